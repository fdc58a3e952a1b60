/*
 * Runs the coin balance screen end to end against a local member server. Setup starts the server,
 * puts its URL in the polnav.server property, then starts the app and cloud sync. The test
 * registers an account, activates it, logs in and sets a bonus on the server. It then attaches the
 * fragment to a bare activity and polls its label until the server's value shows, both first and
 * after the value changes. Teardown logs out and puts the property back, so later tests do not
 * reach this server.
 */
package com.dorritec.polnav.mobile.member;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.standin.MemberServer;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The logged-in member's coin balance, fetched from the member server stand-in and refreshed every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class CoinBalanceJobsTest {
    /**
     * A new server is started in each setUp and stopped in tearDown, so each test begins with no
     * accounts.
     */
    private MemberServer server;

    /**
     * The field is set when JUnit builds the instance, before setUp changes the property, so
     * tearDown can put back the value the run started with.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        CloudSyncManager.getInstance().startSync();
    }

    @After public void tearDown() {
        // The member manager is a process-wide singleton, so the login has to be ended here or the
        // next test would start logged in.
        CloudMemberManager.getInstance().logout();
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    /**
     * Pumps the app in 200 ms steps until the label's text differs from old or the time runs out,
     * then returns whatever is shown; a 40 s wait gives the 30 s refresh room to land at least
     * once.
     */
    private static String shownAfter(TextView label, String old, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L; // the fragment's refresh timer runs in real time
        while (System.currentTimeMillis() < end && label.getText().toString().equals(old)) AppStart.run(200);
        return label.getText().toString();
    }

    @Test
    public void balanceIsShownAndRefreshed() throws Exception {
        CloudMemberManager members = CloudMemberManager.getInstance();
        List<JSONObject> registered = new ArrayList<>();
        // Registration answers through the callback; the loop waits at most 300 rounds of 200 ms,
        // about 60 s, for that answer.
        members.setAliasName("di@example.com", "Secret123", registered::add);
        for (int i = 0; i < 300 && registered.isEmpty(); i++) AppStart.run(200);
        server.activate("di@example.com");
        members.loginPolnav("di@example.com", "Secret123", json -> { });
        // A login type of 0 is read here as not yet logged in, and the wait ends as soon as it
        // changes.
        for (int i = 0; i < 300 && members.getLoginType() == 0; i++) AppStart.run(200);
        // The bonus is set only after login, so the first value the fragment can fetch is 7.
        server.setBonus("di@example.com", 7);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CoinFragment coins = new CoinFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, coins).commitNow();
        TextView label = coins.getView().findViewById(R.id.member_coin_label);
        // Waiting for the initial text to change means the test assumes no particular placeholder.
        String first = label.getText().toString();
        assertEquals("7", shownAfter(label, first, 40));
        // Changing the bonus once 7 is shown checks the periodic refresh, not just the first load.
        server.setBonus("di@example.com", 12);
        assertEquals("12", shownAfter(label, "7", 40));
        // commitNow removes the fragment right away, before tearDown logs out and stops the
        // server.
        host.getFragmentManager().beginTransaction().remove(coins).commitNow();
    }
}
