/*
 * Checks where the launcher screen leads, with the stub server started before each test. On a
 * first run the splash shows an intro whose skip button opens the login screen; skipping is
 * remembered, so a second launch has no skip button and goes straight to login. Once a registered
 * user has signed in, a new launch goes to the home map, and the home screen built from that
 * intent shows the user's full name. Both tests rely on state that earlier screens leave behind,
 * so the order of launches inside each test matters.
 */
package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.startedActivity;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    @Test
    public void firstRunShowsTheIntroWhoseSkipOpensTheLoginForGood() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View skip = splash.findViewById(R.id.btn_skip);
        assertTrue(skip.isShown());

        skip.performClick();
        assertEquals(LoginActivity.class.getName(), startedActivity(splash));
        assertTrue(splash.isFinishing());

        // A second launch in the same test finds the intro already skipped and has no skip button.
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(next.findViewById(R.id.btn_skip));
        assertEquals(LoginActivity.class.getName(), startedActivity(next));
        assertTrue(next.isFinishing());
    }

    @Test
    public void aSignedInUserOpensTheHomeMapDirectly() throws Exception {
        JSONObject user = registerUser("Awa", "Diop");
        // The location permission is granted first, so the home map does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Skips the intro once, so the login helper finds the app past its first run.
        Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.btn_skip).performClick();
        LoginActivity login = ScreenHelper.login(user.getString("email"), ScreenHelper.PASSWORD);
        assertEquals(HomeActivity.class.getName(), startedActivity(login));

        // The saved sign-in makes the splash close and start the home screen directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is built from the splash's own intent, so it is tested with the same
        // extras the splash passed.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Awa Diop", ScreenHelper.text(homeActivity, R.id.tv_username));
    }
}
