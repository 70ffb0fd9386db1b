/*
 * Runs one scenario with Robolectric against the stub server. A user picks the friends-only level
 * on the privacy screen, reached from her profile. The choice is checked in the server's store and
 * in the local preferences. Then a second user's home map is opened to check that her pin hides
 * the call and directions actions until the two are friends. The steps depend on their order,
 * since the map check relies on the level saved earlier.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.activities.SocialScreens.map;
import static stn.akj.app.sama.activities.SocialScreens.markerAt;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stubserver.StubServer;

/** Who may see the user, chosen on the privacy screen of the profile, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ConfidentialSettingActivityTest {

    @Before
    public void setUp() {
        // The server must be running before any registration, sign-in or screen request in the
        // test can reach it.
        ScreenHelper.startServer();
    }

    @Test
    public void theChosenLevelIsHeldByTheServerAndDecidesWhatOthersSeeOnTheirMap() throws Exception {
        // The two users share a longitude and are 0.05 degrees of latitude apart, close enough for
        // Binta to appear as a pin on Cheikh's map below.
        JSONObject binta = registerUser("Binta", "Kane", "orig_latitude", "13.40", "orig_longitude", "-16.60");
        JSONObject cheikh = registerUser("Cheikh", "Mbaye", "orig_latitude", "13.45", "orig_longitude", "-16.60");
        ActivityController<HomeActivity> bintasHome = ScreenHelper.signInController(binta);
        MyProfileActivity profile = open(bintasHome.get(), R.id.tv_profile, MyProfileActivity.class);
        profile.findViewById(R.id.tv_privacy_setting).performClick();
        ConfidentialSettingActivity privacy = next(profile, ConfidentialSettingActivity.class);
        // Before any choice, the everybody tick is visible and the friends-only tick is hidden.
        assertTrue(privacy.findViewById(R.id.iv_everybody).isShown());
        assertFalse(privacy.findViewById(R.id.iv_myFriends).isShown());
        privacy.findViewById(R.id.rl_myFriends).performClick();
        privacy.findViewById(R.id.tv_save).performClick();
        // The save is answered asynchronously, so the finishing screen and the stored level are
        // checked only after the request has completed.
        ScreenHelper.waitForRequest();
        assertTrue(privacy.isFinishing());
        assertEquals("My Friends", StubServer.store().user(binta.getString("id")).confidentialite_status);
        assertEquals("My Friends", ScreenHelper.prefs().getString("Confidential_status", ""));
        // Binta's home is taken to the stopped state, so only Cheikh's home is running when his
        // map is checked.
        bintasHome.pause().stop();

        // On Cheikh's phone: Binta's pin shows neither her phone nor the way to her until they are friends.
        ScreenHelper.prefs().edit().clear().commit();
        // Cheikh's home is opened at his registered position, which puts Binta's pin 0.05 degrees
        // south of him.
        HomeActivity home = SocialScreens.openHome(cheikh, 13.45, -16.60);
        GoogleMap map = map(home);
        Marker bintasPin = markerAt(map, 13.40, -16.60);
        map.performMarkerClick(bintasPin);
        assertFalse(home.findViewById(R.id.action_call).isShown());
        assertFalse(home.findViewById(R.id.action_go_for).isShown());
        // The same pin is tapped again after the friendship exists, so the panel is rebuilt and
        // must now show both actions.
        befriend(binta, cheikh);
        map.performMarkerClick(bintasPin);
        assertTrue(home.findViewById(R.id.action_call).isShown());
        assertTrue(home.findViewById(R.id.action_go_for).isShown());
    }
}
