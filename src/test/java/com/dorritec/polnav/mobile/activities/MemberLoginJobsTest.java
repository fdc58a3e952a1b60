package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.standin.MemberServer;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member log-in screen against the member server stand-in: the form's checks, log in, log out, deregister. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginJobsTest {
    private MemberServer server;

    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        // what the Facebook SDK's init provider does on a device (the app's Facebook app id is a placeholder here)
        FacebookSdk.setApplicationId("0");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        CloudSyncManager.getInstance().startSync();
    }

    @After public void tearDown() {
        CloudMemberManager.getInstance().logout();
        System.clearProperty("polnav.server");
        server.stop();
    }

    private static String logIn(String account, String password) throws InterruptedException {
        MemberLoginActivity screen = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.member_login_account_layout_account_edittext)).setText(account);
        ((EditText) screen.findViewById(R.id.member_login_account_layout_passwd_edittext)).setText(password);
        if (!screen.findViewById(R.id.member_login_login_btn).isEnabled()) return "disabled";
        ShadowToast.reset();
        screen.findViewById(R.id.member_login_login_btn).performClick();
        for (int i = 0; i < 150 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.run(200);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void memberLogsInOutAndDeregisters() throws Exception {
        CloudMemberManager members = CloudMemberManager.getInstance();
        List<JSONObject> registered = new ArrayList<>();
        members.setAliasName("ann@example.com", "Secret123", registered::add);
        for (int i = 0; i < 300 && registered.isEmpty(); i++) AppStart.run(200);
        server.activate("ann@example.com");

        assertEquals("disabled", logIn("ann@example.com", ""));
        assertEquals("disabled", logIn("ann@example.com", "short"));
        assertEquals("Wrong account or password.", logIn("ann@example.com", "Wrong1234"));
        assertEquals("Logged in.", logIn("ann@example.com", "Secret123"));
        assertEquals(1, members.getLoginType());
        assertEquals("ann@example.com", members.getMemberId());

        MemberLoginActivity info = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        info.findViewById(R.id.member_info_logout_btn).performClick();
        confirm();
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, members.getLoginType());

        logIn("ann@example.com", "Secret123");
        info = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        info.findViewById(R.id.member_deregister_btn).performClick();
        confirm();
        for (int i = 0; i < 150 && members.getLoginType() != 0; i++) AppStart.run(200);
        assertEquals("Account deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong account or password.", logIn("ann@example.com", "Secret123"));

        server.stop();
        assertEquals("The connection timed out.", logIn("ann@example.com", "Secret123"));
    }

    @Test
    public void cancelledOrRefusedFacebookSignInLeavesTheMemberLoggedOut() throws Exception {
        MemberLoginActivity screen = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        // the SDK's sign-in activity (no Facebook app or network here) closes cancelled: its result, under the
        // SDK's log-in request code, reaches the screen's callback
        screen.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
        AppStart.run(500);
        assertEquals(0, CloudMemberManager.getInstance().getLoginType());
        // refused: a result with no sign-in in it reaches the callback as an error
        screen.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, null);
        AppStart.run(500);
        assertEquals(0, CloudMemberManager.getInstance().getLoginType());
        assertFalse(screen.isFinishing());
    }
}
