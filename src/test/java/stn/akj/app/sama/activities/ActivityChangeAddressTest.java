/*
 * Drives the address-change screen through Robolectric against the stub server, reaching it from
 * the home map's location button and from the profile's address row. Each test registers a fresh
 * user and moves the chosen point by a picked suggestion, a map tap or the device position. It
 * then saves and compares three things: the screen, the user record from StubServer.store() and
 * the shared preferences. The third test denies the location permission and points
 * WebServiceUrls.MAPS_URL elsewhere for a single tap, restoring it in a finally block.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.map;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.row;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitUntil;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.StubServer;
import stubserver.Store;

/** The change of the user's address, from the home map and from the profile, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangeAddressTest {

    @Before
    public void setUp() {
        // Called before each test, as every test starts by registering a user on the server.
        ScreenHelper.startServer();
    }

    @Test
    public void anAddressPickedFromTheSuggestionsAndHiddenIsSavedAndTheHomeMapFollows() throws Exception {
        JSONObject user = registerUser("Aminata", "Diop");
        ActivityController<HomeActivity> homeController = ScreenHelper.signInController(user);
        HomeActivity home = homeController.get();
        // The location button starts out selected; the end of the test expects it unselected once
        // the saved address is in place and the home screen has resumed.
        assertTrue(home.findViewById(R.id.ll_changelocation).isSelected());
        home.findViewById(R.id.ll_changelocation).performClick();
        ActivityChangeAddress change = next(home, ActivityChangeAddress.class);
        assertEquals("Dakar, Senegal", text(change, R.id.et_search_map));

        final AutoCompleteTextView search = change.findViewById(R.id.et_search_map);
        search.performClick();
        search.setText("Plat");
        // The suggestions come in asynchronously, so the test waits for the adapter to fill before
        // reading its first item.
        waitUntil(() -> search.getAdapter().getCount() > 0);
        assertEquals("Plateau, Dakar, Senegal", search.getAdapter().getItem(0));
        // A tap on the first row of the suggestions under the box.
        search.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(row(suggestions, 0), 0, 0);
        // The coordinates appear only after the picked suggestion has been resolved, so the test
        // waits for the text instead of asserting at once.
        waitUntil(() -> text(change, R.id.tv_lat_lng).equals("14.6708, -17.4381"));
        // Turning the visibility switch off shows the alert text and leads to status "0" on the
        // server and in the preferences; the second test never touches it and gets "1".
        change.findViewById(R.id.original_address_visibility_switch).performClick();
        assertTrue(change.findViewById(R.id.txt_alert_switch_off).isShown());
        change.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(change.isFinishing());
        Store.User held = StubServer.store().user(user.getString("id"));
        // Location and both coordinates are joined into one string so a single assertion checks
        // all three stored fields.
        assertEquals("Plateau, Dakar, Senegal 14.6708 -17.4381", held.location + " " + held.orig_latitude + " " + held.orig_longitude);
        assertEquals("0", held.origional_address_visibility_status);
        SharedPreferences prefs = ScreenHelper.prefs();
        assertEquals("Plateau, Dakar, Senegal", prefs.getString("address", ""));
        assertEquals("14.6708", prefs.getString("origin_lat", ""));
        assertEquals("0", prefs.getString("origional_address_visibility_status", ""));
        // Pause, stop, restart and resume make the home screen take up the saved address again, so
        // the assertions below see its state after the change.
        homeController.pause().stop().restart().resume();
        assertFalse(home.findViewById(R.id.ll_changelocation).isSelected());
        assertEquals(home.getString(R.string.txt_set_my_location), text(home, R.id.tv_change_location_text));
    }

    @Test
    public void aTappedPointThenTheDevicesPositionIsSavedFromTheProfile() throws Exception {
        JSONObject user = registerUser("Lamine", "Sane");
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        profile.findViewById(R.id.tv_address_setting).performClick();
        ActivityChangeAddress change = next(profile, ActivityChangeAddress.class);

        // The tap moves the point directly, and the search field then shows the address found for
        // the tapped coordinates.
        map(change, R.id.profile_mapview).performMapClick(new LatLng(14.7236, -17.4908));
        assertEquals("14.7236, -17.4908", text(change, R.id.tv_lat_lng));
        assertEquals("Ouakam,Dakar,Dakar,Senegal", text(change, R.id.et_search_map));

        change.findViewById(R.id.iv_current_location).performClick();
        // The position is supplied after the current-location button was clicked; -17.4750 is
        // expected as -17.475 because the double prints without its trailing zero.
        ScreenHelper.locate(14.7561, -17.4750);
        assertEquals("14.7561, -17.475", text(change, R.id.tv_lat_lng));
        assertEquals("Yoff,Dakar,Dakar,Senegal", text(change, R.id.et_search_map));
        change.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(change.isFinishing());
        Store.User held = StubServer.store().user(user.getString("id"));
        assertEquals("Yoff,Dakar,Dakar,Senegal 14.7561 -17.475", held.location + " " + held.orig_latitude + " " + held.orig_longitude);
        // With the switch left alone the stored visibility status stays "1".
        assertEquals("1", held.origional_address_visibility_status);
        assertEquals("Yoff,Dakar,Dakar,Senegal", ScreenHelper.prefs().getString("address", ""));
        assertEquals("-17.475", ScreenHelper.prefs().getString("origin_long", ""));
    }

    @Test
    public void withoutTheLocationPermissionTheAddressIsShownAndASuggestionNotFoundMovesNothing() throws Exception {
        JSONObject user = registerUser("Seynabou", "Ka");
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        // Fine location is denied before the screen opens, so it shows the stored address and
        // coordinates (the two assertions below) instead of a device position.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        profile.findViewById(R.id.tv_address_setting).performClick();
        ActivityChangeAddress change = next(profile, ActivityChangeAddress.class);

        GoogleMap map = map(change, R.id.profile_mapview);
        assertEquals("Dakar, Senegal", text(change, R.id.et_search_map));
        assertEquals("14.6928, -17.4467", text(change, R.id.tv_lat_lng));
        assertFalse(map.getMarkers().isEmpty());
        map.performMapClick(new LatLng(14.7236, -17.4908));
        assertEquals("14.7236, -17.4908", text(change, R.id.tv_lat_lng));

        // A suggestion picked while the geocoding service cannot be reached.
        final AutoCompleteTextView search = change.findViewById(R.id.et_search_map);
        search.performClick();
        search.setText("Plat");
        waitUntil(() -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The toast count before the tap lets the wait below tell a new toast from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        String maps = WebServiceUrls.MAPS_URL;
        // Appending a path segment to MAPS_URL makes the lookup of the picked suggestion fail;
        // finally puts the static back so later code reaches the service again.
        WebServiceUrls.MAPS_URL = maps + "offline/";
        try {
            suggestions.performItemClick(row(suggestions, 0), 0, 0);
            // The wait ends on either a new toast or a moved point, so a point that does move
            // fails the coordinate assertion below instead of hanging the test.
            waitUntil(() -> ShadowToast.shownToastCount() > toasts || !text(change, R.id.tv_lat_lng).startsWith("14.7236"));
        } finally {
            WebServiceUrls.MAPS_URL = maps;
        }
        assertEquals(change.getString(R.string.noresponse), ScreenHelper.latestToast());
        assertEquals("14.7236, -17.4908", text(change, R.id.tv_lat_lng));
    }
}
