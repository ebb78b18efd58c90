/*
 * Checks logging in, registering, resetting a password and editing the profile against the stub
 * API server. assertLoggedIn and assertRefused read the result from the login screen's state, the
 * latest toast and shared preferences. openRegister opens RegisterActivity from a login-screen
 * link and checks its TYPE_REG_KEY. submit asks for a code and reads the issued code back from the
 * stub, then submits. Each step that calls the server waits for the reply before reading its
 * effect.
 */
package com.selmetix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calsabex.recycleviewcollection.countrypick.PickActivity;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.other.SettingsActivity;
import com.selmetix.ui.settings.LoginActivity;
import com.selmetix.ui.settings.RegisterActivity;
import com.selmetix.ui.settings.UserInfoActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Log in, register, forgot password and user info. */
public class AccountTest extends ServerTestBase {

    private static void assertLoggedIn(LoginActivity login, String account) {
        assertTrue(login.isFinishing());
        // The from_home default here is true, so this passes only if the extra is present and
        // false.
        assertFalse(started(ConnectBleHintActivity.class).getBooleanExtra("from_home", true));
        assertFalse(SharedPrefsUtil.getValue(login, "USERSAVETOKEN", "").isEmpty());
        assertFalse(SharedPrefsUtil.getValue(login, "USERSAVEID", "").isEmpty());
        assertEquals(account, SharedPrefsUtil.getValue(login, "USERSAVENAMEKEY", ""));
    }

    private static void assertRefused(LoginActivity login, int message) {
        assertFalse(login.isFinishing());
        assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
        // The empty default means that a missing token also counts as refused.
        assertEquals("", SharedPrefsUtil.getValue(login, "USERSAVETOKEN", ""));
    }

    /** Opens RegisterActivity from the login screen's register or forgot-password link. */
    private static RegisterActivity openRegister(int link, int type) {
        open(LoginActivity.class, new Intent()).findViewById(link).performClick();
        Intent intent = started(RegisterActivity.class);
        // The register link is expected to pass 1 and the forgot-password link 2. The default 0
        // makes a missing extra fail.
        assertEquals(type, intent.getIntExtra("TYPE_REG_KEY", 0));
        return open(RegisterActivity.class, intent);
    }

    /** Asks for a code for the account typed in, then submits the given code and password. */
    private String submit(RegisterActivity register, String account, String code, String password)
            throws InterruptedException {
        // For an email account the email field must be visible. If it is not, chose2Lay is clicked
        // first to switch to it.
        if (account.contains("@") && !register.findViewById(R.id.email_text).isShown()) {
            register.findViewById(R.id.chose2Lay).performClick();
        }
        type(register, account.contains("@") ? R.id.email_text : R.id.phoneEdit, account);
        register.findViewById(R.id.codeBtn).performClick();
        waitForReply();
        // The code the stub issued is used when no code is given. The caller gets it either way.
        String sent = api.lastCode(account);
        type(register, R.id.codeEdit, code != null ? code : sent);
        type(register, R.id.passwordEdit, password);
        register.findViewById(R.id.regBtn).performClick();
        waitForReply();
        return sent;
    }

    @Test
    @Config(qualifiers = "zh")
    public void logInByPhone() throws Exception {
        api.addUser("13800138000", "secret1");
        LoginActivity login = logIn("13800138000", "secret1");
        assertEquals("+86", ((TextView) login.findViewById(R.id.gcodeText)).getText().toString());
        assertLoggedIn(login, "13800138000");
    }

    @Test
    @Config(qualifiers = "zh")
    public void logInByEmail() throws Exception {
        api.addUser("ann@example.com", "secret1");
        assertLoggedIn(logIn("ann@example.com", "secret1"), "ann@example.com");
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        api.addUser("ann@example.com", "secret1");
        assertRefused(logIn("ann@example.com", "secret2"), R.string.login_error_1);
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        assertRefused(logIn("nobody@example.com", "secret1"), R.string.login_error_2);
    }

    @Test
    @Config(qualifiers = "zh")
    public void registerWithThePrintedCodeThenLogIn() throws Exception {
        RegisterActivity register = openRegister(R.id.regBtn, 1);

        register.findViewById(R.id.gcodeLay).performClick();
        ShadowActivity.IntentForResult pickRequest = shadowOf(register).getNextStartedActivityForResult();
        PickActivity pick = open(PickActivity.class, pickRequest.intent);
        // The pick screen's list is the first child of its content view. The entry whose text
        // starts with "China " is clicked, which sets the result handed back below.
        ListView countries = (ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().startsWith("China ")) {
                countries.performItemClick(null, i, i);
            }
        }
        // Robolectric does not pass results between activities by itself, so the pick screen's
        // result code and intent are delivered by hand.
        shadowOf(register).receiveResult(pickRequest.intent, shadowOf(pick).getResultCode(),
                shadowOf(pick).getResultIntent());
        assertEquals("+86", ((TextView) register.findViewById(R.id.gcodeText)).getText().toString());

        submit(register, "13900139000", null, "secret1");
        assertFalse(register.isFinishing()); // the agreement is not ticked yet
        assertEquals(register.getString(R.string.xieyi_hint), ShadowToast.getTextOfLatestToast());
        // Ticking infoBtn and pressing regBtn again resubmits the same fields, now with the
        // agreement accepted.
        register.findViewById(R.id.infoBtn).performClick();
        register.findViewById(R.id.regBtn).performClick();
        waitForReply();
        assertTrue(register.isFinishing());
        assertEquals(register.getString(R.string.loc_reg_ok), ShadowToast.getTextOfLatestToast());

        assertLoggedIn(logIn("13900139000", "secret1"), "13900139000");
    }

    @Test
    public void wrongVerificationCodeIsRefused() throws Exception {
        RegisterActivity register = openRegister(R.id.regBtn, 1);
        // The agreement is ticked first so that the code is the only check that fails.
        register.findViewById(R.id.infoBtn).performClick();
        type(register, R.id.email_text, "ann@example.com");
        register.findViewById(R.id.codeBtn).performClick();
        waitForReply();
        // The wrong code is the sent code plus one, kept within six digits and zero-padded. For
        // example, 000123 becomes 000124 and 999999 wraps to 000000.
        String wrong = String.format("%06d", (Integer.parseInt(api.lastCode("ann@example.com")) + 1) % 1000000);
        type(register, R.id.codeEdit, wrong);
        type(register, R.id.passwordEdit, "secret1");
        register.findViewById(R.id.regBtn).performClick();
        waitForReply();
        assertFalse(register.isFinishing());
        assertNotEquals(register.getString(R.string.loc_reg_ok), ShadowToast.getTextOfLatestToast());

        // The account was never created, so login reports the unknown-user error.
        assertRefused(logIn("ann@example.com", "secret1"), R.string.login_error_2);
    }

    @Test
    @Config(qualifiers = "zh")
    public void forgotPasswordSetsANewOne() throws Exception {
        api.addUser("ann@example.com", "oldpass1");
        RegisterActivity forgot = openRegister(R.id.forgetBtn, 2);
        submit(forgot, "ann@example.com", null, "newpass1");
        assertTrue(forgot.isFinishing());
        assertEquals(forgot.getString(R.string.loc_nodify_ok), ShadowToast.getTextOfLatestToast());

        // The old password now gets the wrong-password error rather than unknown-user, so the
        // account still exists.
        assertRefused(logIn("ann@example.com", "oldpass1"), R.string.login_error_1);
        assertLoggedIn(logIn("ann@example.com", "newpass1"), "ann@example.com");
    }

    @Test
    public void userInfoIsReadAndSaved() throws Exception {
        api.addUser("ann@example.com", "secret1");
        assertLoggedIn(logIn("ann@example.com", "secret1"), "ann@example.com");

        open(SettingsActivity.class, new Intent()).findViewById(R.id.userInfoRow).performClick();
        UserInfoActivity info = open(UserInfoActivity.class, started(UserInfoActivity.class));
        waitForReply();
        assertTrue(((RadioButton) info.findViewById(R.id.radioButton_secrecy)).isChecked());

        type(info, R.id.niNameEdit, "Annie");
        type(info, R.id.nameEdit, "Ann Lee");
        type(info, R.id.addressEdit, "1 Main Street");
        info.findViewById(R.id.radioButton_female).performClick();
        info.findViewById(R.id.rightBtn).performClick();
        waitForReply();
        assertTrue(info.isFinishing());

        Map<String, String> profile = api.profile("ann@example.com");
        assertEquals("Annie", profile.get("nickname"));
        assertEquals("Ann Lee", profile.get("user_name"));
        assertEquals("1 Main Street", profile.get("details_address"));
        // Choosing female is saved as sex "2".
        assertEquals("2", profile.get("sex"));

        // Opened again, the screen shows the saved profile.
        info = open(UserInfoActivity.class, new Intent());
        waitForReply();
        assertEquals("Ann Lee", ((TextView) info.findViewById(R.id.nameEdit)).getText().toString());
        assertEquals("1 Main Street", ((TextView) info.findViewById(R.id.addressEdit)).getText().toString());
        assertTrue(((RadioButton) info.findViewById(R.id.radioButton_female)).isChecked());
    }
}
