/*
 * Exercises the password change opened from the profile, against the stub server. The first test
 * saves a new password, then shows through the login screen that the old one is refused and the
 * new one accepted. The second test checks the refusals made before any request: a five-character
 * password and a confirmation that differs. Both show a toast and open no new dialog. It then
 * checks the server's refusal of a wrong old password, which leaves the stored password unchanged.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.type;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stubserver.StubServer;

/** The password change, from the user's profile, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    @Test
    public void theNewPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        JSONObject user = registerUser("Fatou", "Gueye");
        ChangePasswordActivity change = openChangePassword(user);
        type(change, R.id.old_password, ScreenHelper.PASSWORD);
        type(change, R.id.new_password, "baobab2024");
        type(change, R.id.confirm_password, "baobab2024");
        change.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();
        assertTrue(change.isFinishing());
        // The store holds the password exactly as typed, so the new value compares directly.
        assertEquals("baobab2024", StubServer.store().user(user.getString("id")).password);

        // Logging in with the old password must fail and leave the login screen open for a second
        // try with the new one.
        LoginActivity login = ScreenHelper.login(user.getString("email"), ScreenHelper.PASSWORD);
        assertFalse(login.isFinishing());
        type(login, R.id.edt_password, "baobab2024");
        login.findViewById(R.id.btn_login).performClick();
        ScreenHelper.waitForRequest();
        // The test needs the home screen to be what the login screen starts next.
        next(login, HomeActivity.class);
    }

    @Test
    public void aShortOrUnmatchedPasswordIsRefusedBeforeAnyRequestAndAWrongOneByTheServer() throws Exception {
        JSONObject user = registerUser("Mariama", "Cisse");
        ChangePasswordActivity change = openChangePassword(user);
        // The latest dialog is kept so the test can show afterwards that neither refusal opened a
        // new one, the sign that no request went out.
        Dialog before = ShadowDialog.getLatestDialog();
        type(change, R.id.old_password, ScreenHelper.PASSWORD);
        // Five characters, one fewer than the six the error message is about.
        type(change, R.id.new_password, "abc12");
        type(change, R.id.confirm_password, "abc12");
        change.findViewById(R.id.tv_save).performClick();
        assertEquals(change.getString(R.string.msg_new_password_lessthen_six_error), ScreenHelper.latestToast());
        type(change, R.id.new_password, "baobab2024");
        // Differs only in the case of its first letter, so the match check is case-sensitive.
        type(change, R.id.confirm_password, "Baobab2024");
        change.findViewById(R.id.tv_save).performClick();
        assertEquals(change.getString(R.string.alert_confirm_password_match_error), ScreenHelper.latestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // The old password is now wrong while new and confirm agree, so only the server can refuse
        // the change.
        type(change, R.id.old_password, "wrong-password");
        type(change, R.id.confirm_password, "baobab2024");
        change.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();
        assertEquals("L'ancien mot de passe est incorrect.", ScreenHelper.latestToast());
        assertFalse(change.isFinishing());
        assertEquals(ScreenHelper.PASSWORD, StubServer.store().user(user.getString("id")).password);
    }

    /** The profile's password row opens the password change. */
    private static ChangePasswordActivity openChangePassword(JSONObject user) throws Exception {
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        profile.findViewById(R.id.edt_password).performClick();
        return next(profile, ChangePasswordActivity.class);
    }
}
