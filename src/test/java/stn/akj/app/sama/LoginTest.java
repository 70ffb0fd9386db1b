/*
 * Robolectric tests that drive the login screen against a stub server started before each test.
 * They cover signing in by email or phone, the location-permission detour, a wrong password, empty
 * fields, the forgot-password screen and the two sign-up links. Users are created through
 * ScreenHelper.registerUser, and each test checks the shared preferences, the latest toast,
 * dialogs and the next started activity to see what the screens did.
 */
package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.latestToast;
import static stn.akj.app.sama.ScreenHelper.login;
import static stn.akj.app.sama.ScreenHelper.prefs;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.startedActivity;
import static stn.akj.app.sama.ScreenHelper.text;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stn.akj.app.sama.activities.ForgotPasswordActivity;
import stn.akj.app.sama.activities.GeoLocationActivity;
import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.activities.RegistrationActivity;
import stn.akj.app.sama.activities.StepOneActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Started before every test so that registration, login and the password reset have a
        // server to answer them.
        ScreenHelper.startServer();
    }

    @Test
    public void signInWithTheEmailOrThePhoneNumberOpensTheHomeMapWithTheUsersName() throws Exception {
        JSONObject user = registerUser("Moussa", "Ndiaye");
        // Granted before logging in so that the login goes straight to the home map; the next test
        // shows the detour taken without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        for (String emailOrPhone : new String[]{user.getString("email"), user.getString("phone")}) {
            // Cleared on each pass so that the user_id checked below comes from this login and not
            // the previous one.
            prefs().edit().clear().commit();
            LoginActivity login = login(emailOrPhone, ScreenHelper.PASSWORD);
            // A successful login finishes the login screen and stores the user's id.
            assertTrue(login.isFinishing());
            assertEquals(user.getString("id"), prefs().getString("user_id", ""));
            Intent home = shadowOf(login).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

            HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            // The shown name is the first and last name given to registerUser, joined by one
            // space.
            assertEquals("Moussa Ndiaye", text(homeActivity, R.id.tv_username));
        }
    }

    @Test
    public void withoutTheLocationPermissionTheUserIsAskedForItBeforeTheMap() throws Exception {
        JSONObject user = registerUser("Fatou", "Sall");
        // No location permission is granted here, so the login opens GeoLocationActivity instead
        // of the map.
        LoginActivity login = login(user.getString("email"), ScreenHelper.PASSWORD);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(GeoLocationActivity.class.getName(), intent.getComponent().getClassName());

        GeoLocationActivity geo = Robolectric.buildActivity(GeoLocationActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(geo).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Denying both requested permissions keeps the screen open and shows the explanation text.
        geo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(geo.findViewById(R.id.tv_location_message).isShown());
        assertFalse(geo.isFinishing());

        // The allow button asks again; the permissions are granted in the shadow application
        // before the result is delivered, so the screen finds them held and moves on to the map.
        geo.findViewById(R.id.btn_allow_location).performClick();
        request = shadowOf(geo).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        geo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(HomeActivity.class.getName(), startedActivity(geo));
        assertTrue(geo.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        JSONObject user = registerUser("Ibrahima", "Fall");
        // The expected toast is the server's own French message, so this checks that the login
        // shows the reply's message unchanged, stores nothing and opens no screen.
        LoginActivity login = login(user.getString("email"), "wrong-" + ScreenHelper.PASSWORD);
        assertEquals("Mot de passe incorrect.", latestToast());
        assertFalse(login.isFinishing());
        assertNull(startedActivity(login));
        assertEquals("", prefs().getString("user_id", ""));
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the email check fails first; filling in only the email then fails
        // the password check, and no dialog appears for either.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.msg_invalid_email), latestToast());

        ((EditText) login.findViewById(R.id.edt_email)).setText("someone@example.com");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.msg_password_error), latestToast());

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordFromTheLoginShowsTheServersAnswerAndRefusesAnInvalidEmail() throws Exception {
        // An address with a plus and a top-level domain of more than four letters is valid.
        JSONObject user = registerUser("Aminata", "Ba", "email", "aminata+" + System.nanoTime() + "@example.africa");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        EditText email = (EditText) forgot.findViewById(R.id.edt_forgot_email);

        // An address without @ is refused on the screen with the invalid-email toast and no
        // dialog.
        email.setText("not-an-email");
        forgot.findViewById(R.id.btn_find_password).performClick();
        assertEquals(forgot.getString(R.string.msg_invalid_email), latestToast());
        assertNull(ShadowDialog.getLatestDialog());

        email.setText(user.getString("email"));
        forgot.findViewById(R.id.btn_find_password).performClick();
        // The valid address sends the reset request; the test waits for it before checking the
        // server's toast, the screen finishing and the last mail the stub server recorded.
        ScreenHelper.waitForRequest();
        // The escapes are the accented letters of the server's French reply.
        assertEquals("Un nouveau mot de passe a \u00e9t\u00e9 envoy\u00e9 \u00e0 " + user.getString("email") + ".", latestToast());
        assertTrue(forgot.isFinishing());
        assertEquals(user.getString("email"), StubServer.store().mails.get(StubServer.store().mails.size() - 1).to);
    }

    @Test
    public void theLinksOpenBothSignUps() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The create-account link opens the private sign-up, and the business link opens the
        // business sign-up's first step.
        login.findViewById(R.id.tv_create_account).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.tv_business_account).performClick();
        assertEquals(StepOneActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
