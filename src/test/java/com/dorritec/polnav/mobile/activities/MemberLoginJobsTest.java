/*
 * Runs the member log-in screen against a member server started for each test on a local address,
 * which the polnav.server system property points the app to. setUp starts the server, points the
 * property at it, starts the app and cloud sync; tearDown logs out and restores the property to
 * the unserved address it held before. The logIn helper fills the form on a fresh screen and
 * returns either "disabled" or the toast the click produced. The first test takes one account
 * through registration, the form's checks, a wrong password, log in, log out, deregistering and a
 * stopped server. The second reaches the log-in screen from My favorites and feeds it cancelled
 * and empty Facebook sign-in results.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.standin.MemberServer;
import com.dorritec.polnav.mobile.activities.itinerary.WhereToGoActivity;
import com.facebook.FacebookActivity;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member log-in screen against the member server stand-in: the form's checks, log in, log out, deregister. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginJobsTest {
    private MemberServer server;

    /**
     * A field initializer runs when the test instance is built, before setUp, so it captures the
     * property's value before setUp overwrites it.
     */
    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    /**
     * The server is started and the property set before AppStart.ready and the sync start, so the
     * app sees the server's address from its first call.
     */
    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        AppStart.installProviders();
        CloudSyncManager.getInstance().startSync();
    }

    /**
     * Logs out first so the shared member manager carries no login into the next test. The
     * property is then restored, and the server is stopped last.
     */
    @After public void tearDown() {
        CloudMemberManager.getInstance().logout();
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    /**
     * Returns "disabled" when the form's checks keep the button off. Otherwise it clicks and waits
     * up to 150 rounds of AppStart.run(200) for a toast, and returns that toast's text, or null if
     * none came. ShadowToast.reset clears the toast left by an earlier call, so the loop waits for
     * the one this click makes.
     */
    private static String logIn(String account, String password) throws InterruptedException {
        MemberLoginActivity screen = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.member_login_account_layout_account_edittext)).setText(account);
        ((EditText) screen.findViewById(R.id.member_login_account_layout_passwd_edittext)).setText(password);
        if (!screen.findViewById(R.id.member_login_login_btn).isEnabled()) return "disabled";
        ShadowToast.reset();
        screen.findViewById(R.id.member_login_login_btn).performClick();
        // The loop stops at the first toast, so the result is whatever message the log-in attempt
        // produced first.
        for (int i = 0; i < 150 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.run(200);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Clicks confirm in the most recent dialog, so it must follow directly after the click that
     * opens the dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void memberLogsInOutAndDeregisters() throws Exception {
        CloudMemberManager members = CloudMemberManager.getInstance();
        List<JSONObject> registered = new ArrayList<>();
        // Registers the account through the manager, with a callback that collects the server's
        // reply. The loop below waits up to 300 rounds of 200 ms for that reply.
        members.setAliasName("ann@example.com", "Secret123", registered::add);
        for (int i = 0; i < 300 && registered.isEmpty(); i++) AppStart.run(200);
        // server.activate is called on the account registered above before any log-in attempt.
        server.activate("ann@example.com");

        // An empty password, and the five-character "short", both leave the log-in button
        // disabled, so no request is made.
        assertEquals("disabled", logIn("ann@example.com", ""));
        assertEquals("disabled", logIn("ann@example.com", "short"));
        assertEquals("Wrong account or password.", logIn("ann@example.com", "Wrong1234"));
        assertEquals("Logged in.", logIn("ann@example.com", "Secret123"));
        // Login type 1 after an account log-in; 0 is checked after log-out and deregistering.
        assertEquals(1, members.getLoginType());
        assertEquals("ann@example.com", members.getMemberId());

        // Opened while logged in, the screen shows the member info with the log-out and deregister
        // buttons used below.
        MemberLoginActivity info = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        info.findViewById(R.id.member_info_logout_btn).performClick();
        confirm();
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, members.getLoginType());

        logIn("ann@example.com", "Secret123");
        info = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        info.findViewById(R.id.member_deregister_btn).performClick();
        confirm();
        // Deregistering completes later, so the loop waits until the login type drops to 0 before
        // the toast is read.
        for (int i = 0; i < 150 && members.getLoginType() != 0; i++) AppStart.run(200);
        assertEquals("Account deleted.", ShadowToast.getTextOfLatestToast());
        // A deleted account gets the same answer as a wrong password.
        assertEquals("Wrong account or password.", logIn("ann@example.com", "Secret123"));

        server.stop();
        // With the server stopped, the click produces the timeout message instead of a server
        // answer.
        assertEquals("The connection timed out.", logIn("ann@example.com", "Secret123"));
    }

    @Test
    public void facebookSignInFromMyFavouritesCancelledOrRefusedLeavesTheMemberLoggedOut() throws Exception {
        // Find -> My favorites -> the cloud action, logged out: the app opens its log-in screen
        WhereToGoActivity find = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        // My favorites starts the list screen, and the next line builds it from exactly the intent
        // that was started.
        find.findViewById(R.id.my_favorite).performClick();
        ListItemActivity favourites = Robolectric.buildActivity(ListItemActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
        // The cloud action is found by its tag, an ActionBar.Action with the cloud download
        // drawable, and not by its position in the bar.
        ShopJobsTest.find(favourites.getWindow().getDecorView(), v -> v.getTag() instanceof ActionBar.Action
                && ((ActionBar.Action) v.getTag()).getDrawable() == R.drawable.cloud_download_selector).performClick();
        // Gives the posted work time to start the log-in screen before the next started intent is
        // read.
        AppStart.run(1000);
        Intent login = shadowOf(favourites).getNextStartedActivity();
        MemberLoginActivity screen = Robolectric.buildActivity(MemberLoginActivity.class, login).setup().get();

        // the Facebook button starts the SDK's sign-in activity; with no Facebook app or network here it closes
        // cancelled, and a result with no sign-in in it reaches the screen's callback as an error
        screen.findViewById(R.id.member_login_fb_btn).performClick();
        // The Facebook button starts the SDK's activity for a result, and its request is replayed
        // below with two different results.
        ShadowActivity.IntentForResult sdk = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), sdk.intent.getComponent().getClassName());
        // A cancelled result with no data leaves the member logged out.
        shadowOf(screen).receiveResult(sdk.intent, Activity.RESULT_CANCELED, null);
        AppStart.run(500);
        assertEquals(0, CloudMemberManager.getInstance().getLoginType());
        // RESULT_OK with null data has no sign-in in it either, so the login type stays 0 and the
        // screen stays open.
        shadowOf(screen).receiveResult(sdk.intent, Activity.RESULT_OK, null);
        AppStart.run(500);
        assertEquals(0, CloudMemberManager.getInstance().getLoginType());
        assertFalse(screen.isFinishing());
    }
}
