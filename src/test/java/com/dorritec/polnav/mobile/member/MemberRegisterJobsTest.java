/*
 * Drives sign-up through its screens against a local member server. It covers the registration
 * form's own input checks, the duplicate-account answer, the verification screen's resend lock,
 * and forgot password. Forgot password leads to verification or to a sent-mail screen, depending
 * on whether the account is activated. The helpers register and forget each build a fresh
 * activity, fill it and tap submit. They then pump the app until a screen is started or a dialog
 * or toast appears, and return the started intent or null.
 */
package com.dorritec.polnav.mobile.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.CloudSyncManager;
import com.dorritec.polnav.standin.MemberServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, verify (resend locked for its time) and forgot password against the member server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberRegisterJobsTest {
    /**
     * A new server per test, so the account under test starts unregistered.
     */
    private MemberServer server;

    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new MemberServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        CloudSyncManager.getInstance().startSync();
    }

    @After public void tearDown() {
        CloudMemberManager.getInstance().logout();
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    /** Fills the form and submits it when its checks let the button on; the screen the answer opens, or null. */
    private static Intent register(String account, String password, String again) throws InterruptedException {
        // Each call builds a new form, so no input carries over between calls, while ShadowDialog
        // still counts dialogs across all of them.
        MemberRegActivity form = Robolectric.buildActivity(MemberRegActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.member_reg_account_layout_account_edittext)).setText(account);
        ((EditText) form.findViewById(R.id.member_reg_passwd_layout_passwd_edittext)).setText(password);
        ((EditText) form.findViewById(R.id.member_reg_passwd_check_layout_check_edittext)).setText(again);
        // A disabled button means the form's own checks refused the input, so nothing is sent; the
        // too-short password case ends here with null.
        if (!form.findViewById(R.id.member_reg_reg_btn).isEnabled()) return null;
        // With 3 dialogs shown by earlier calls, for example, the target is 5, and the wait ends
        // once both new dialogs are up.
        int dialogs = ShadowDialog.getShownDialogs().size() + 2; // the wait dialog, then maybe the answer's
        form.findViewById(R.id.member_reg_reg_btn).performClick();
        // Waits at most 50 rounds of 200 ms, about 10 s; peeking leaves the started intent in
        // place for the return below.
        for (int i = 0; i < 50 && shadowOf(form).peekNextStartedActivity() == null
                && ShadowDialog.getShownDialogs().size() < dialogs; i++) AppStart.run(200);
        // getNextStartedActivity takes the intent off the queue, and it is null when the answer
        // was only a dialog, as for a duplicate account.
        return shadowOf(form).getNextStartedActivity();
    }

    private static Intent forget(String account) throws InterruptedException {
        MemberForgetActivity form = Robolectric.buildActivity(MemberForgetActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.member_forget_account_layout_account_edittext)).setText(account);
        // Toasts are reset first, so the loop below waits for this submit's toast and not one left
        // from an earlier step.
        ShadowToast.reset();
        form.findViewById(R.id.member_forget_submit_btn).performClick();
        for (int i = 0; i < 50 && shadowOf(form).peekNextStartedActivity() == null
                && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.run(200);
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void memberRegistersVerifiesAndRecoversThePassword() throws Exception {
        assertNull(register("cy@example.com", "abc1234", "abc1234"));     // too short: button stays off
        assertNull(register("cy@example.com", "Secret123", "Secret124")); // not repeated
        // A valid, repeated password opens verification; the intent is kept so that screen can be
        // launched with it later.
        Intent auth = register("cy@example.com", "Secret123", "Secret123");
        assertEquals(MemberAuthActivity.class.getName(), auth.getComponent().getClassName());
        // A second registration of the same account starts no screen, and the answer's dialog
        // carries the duplicate message.
        assertNull(register("cy@example.com", "Other1234", "Other1234"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.member_reg_duplicate_toast_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        // not yet verified: forgot password sends to verification, where the mail is sent again
        assertEquals(MemberAuthActivity.class.getName(), forget("cy@example.com").getComponent().getClassName());
        // The verification screen is built from the intent registration produced, so it sees what
        // registration passed to it.
        MemberAuthActivity verify = Robolectric.buildActivity(MemberAuthActivity.class, auth).setup().get();
        verify.findViewById(R.id.member_auth_re_auth_btn).performClick();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.run(200);
        assertEquals("Verification e-mail sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.findViewById(R.id.member_auth_re_auth_btn).isEnabled()); // locked 300 s from the tap
        // Advances main looper time by 300 s without waiting in real time, so the button coming
        // back on shows the lock's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(verify.findViewById(R.id.member_auth_re_auth_btn).isEnabled());

        // Once the account is activated, forgot password leads to the sent-mail screen instead of
        // verification.
        server.activate("cy@example.com");
        Intent check = forget("cy@example.com");
        assertEquals(MemberForgetCheckActivity.class.getName(), check.getComponent().getClassName());
        MemberForgetCheckActivity sent = Robolectric.buildActivity(MemberForgetCheckActivity.class, check).setup().get();
        sent.findViewById(R.id.member_forget_check_return_btn).performClick();
        // The return button finishes the screen with RESULT_OK for whatever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(sent).getResultCode());
        // An unknown account starts no screen and is answered only by a toast.
        assertNull(forget("nobody@example.com"));
        assertEquals("This account does not exist.", ShadowToast.getTextOfLatestToast());
    }
}
