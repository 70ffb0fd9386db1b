/*
 * Drives the map search screen end to end under Robolectric against the stub server that
 * ScreenHelper starts. Users are registered on the server, the app is signed in at a position, and
 * the screen is reached the way a user would: through the filter form, the people search or the
 * saved places list. Each test then reads the screen back through map markers and their pin names,
 * visible views and the intents the screen starts, and checks the server's Store for the
 * favourites, friend requests and blocks the taps produced. One test points static web service
 * URLs at failing paths and restores them in a finally block.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.row;
import static stn.akj.app.sama.ScreenHelper.rows;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.ScreenHelper.waitUntil;
import static stn.akj.app.sama.activities.SocialScreens.linked;
import static stn.akj.app.sama.activities.SocialScreens.map;
import static stn.akj.app.sama.activities.SocialScreens.markerAt;
import static stn.akj.app.sama.activities.SocialScreens.openHome;
import static stn.akj.app.sama.activities.SocialScreens.pin;
import static stn.akj.app.sama.activities.SocialScreens.tap;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;
import stubserver.StubServer;

/** The search map: professionals by category, place and distance; a found user's pin; a saved place. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

    /**
     * Runs before every test, since every test registers its users on the server first.
     */
    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    private static JSONObject registerPro(String company, String category, String lat, String lng) throws Exception {
        return registerUser("Pro", company, "user_type", "Pro", "company_name", company, "category_id", category,
                "website", "www." + company.toLowerCase().replace(" ", "") + ".example", "contact_email", "info@example.sn",
                "orig_latitude", lat, "orig_longitude", lng);
    }

    @Test
    public void aCategoryAPlaceAndADistanceGiveTheProsThereOnTheMapAndInTheList() throws Exception {
        // The searcher is signed in far from every pro, so the two results the test expects lie
        // near the typed place, not near her.
        JSONObject me = registerUser("Alioune", "Badji", "orig_latitude", "15.30", "orig_longitude", "-3.90");
        // Of the five users registered next, only the first two are expected: Garage Tamba has
        // category 8 instead of 5, Cabinet Loin shares category 5 but sits at latitude 14.40,
        // north of the others, and Daouda is registered without the Pro user type.
        registerPro("Clinique Tamba", "5", "13.80", "-13.67");
        registerPro("Pharmacie Ba", "5", "13.95", "-13.67");
        registerPro("Garage Tamba", "8", "13.78", "-13.66");
        registerPro("Cabinet Loin", "5", "14.40", "-13.67");
        registerUser("Daouda", "Sane", "orig_latitude", "13.79", "orig_longitude", "-13.67");
        HomeActivity home = openHome(me, 15.30, -3.90);

        home.findViewById(R.id.iv_filter_toolbar).performClick();
        NewFilterSearchActivity filter = next(home, NewFilterSearchActivity.class);
        filter.findViewById(R.id.tv_services).performClick();
        // The category dialog appears asynchronously, so the test waits until the latest dialog
        // exists and already holds the category list.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout) != null);
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout);
        // Picks the item at list position 5, after which the services field must read the chosen
        // category name.
        categories.performItemClick(null, 5, 0);
        assertEquals("Sant\u00e9", text(filter, R.id.tv_services));
        ((EditText) filter.findViewById(R.id.et_search_location)).setText("Tambacounda");
        ((EditText) filter.findViewById(R.id.edt_distance)).setText("30");
        filter.findViewById(R.id.btn_search).performClick();
        // Waits for the request the search button sends before the next screen is read.
        waitForRequest();

        HomeSearchActivity search = next(filter, HomeSearchActivity.class);
        // The results screen sends its own request after opening, hence a second wait before the
        // map is read.
        waitForRequest();
        GoogleMap map = map(search);
        // Exactly two markers, both at the matching pros, so the searcher gets no marker of her
        // own on this screen.
        assertEquals(2, map.getMarkers().size());
        assertEquals("pin", pin(markerAt(map, 13.80, -13.67)));
        assertEquals("pin", pin(markerAt(map, 13.95, -13.67)));
        assertEquals(13.7707, map.getCircles().get(0).getCenter().latitude, 1e-9);

        // Switching to the list hides the map layout; the rows must show the same two pros in this
        // order.
        search.findViewById(R.id.iv_listview).performClick();
        assertFalse(search.findViewById(R.id.map_layout).isShown());
        RecyclerView list = (RecyclerView) search.findViewById(R.id.user_in_list);
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("Clinique Tamba", text(rows.get(0), R.id.tv_name));
        assertEquals("Pharmacie Ba", text(rows.get(1), R.id.tv_name));
        // The info action on the second row fills the professional panel with that row's data,
        // which the website and contact taps then use.
        rows.get(1).findViewById(R.id.pro_action_info).performClick();
        assertTrue(search.findViewById(R.id.pro_user_layout).isShown());
        assertEquals("Pharmacie Ba", text(search, R.id.tv_name_pro));
        search.findViewById(R.id.action_website_pro).performClick();
        assertEquals("http://www.pharmacieba.example", shadowOf(search).getNextStartedActivity().getDataString());
        search.findViewById(R.id.action_contact_pro).performClick();
        // The contact tap starts a chooser, so the mail intent is read from its EXTRA_INTENT and
        // must name the pro's contact_email as first recipient.
        Intent mail = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.sn", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Back on the map view the marker count must still be two after the list detour.
        search.findViewById(R.id.iv_mapview).performClick();
        assertTrue(search.findViewById(R.id.map_layout).isShown());
        assertEquals(2, map.getMarkers().size());
    }

    /** Signs the user in at (lat, lng), finds the other user by name in the people search and opens the map that shows him. */
    private static HomeSearchActivity findOnTheMap(JSONObject me, double lat, double lng, String name) throws Exception {
        HomeActivity home = openHome(me, lat, lng);
        AddFriendActivity people = open(home, R.id.card_view_search_layout, AddFriendActivity.class);
        ((EditText) people.findViewById(R.id.et_search_user)).setText(name);
        // Takes the first result row, so the name fragment passed in must single out the wanted
        // user among those registered.
        rows((RecyclerView) people.findViewById(R.id.search1_recycler_view)).get(0)
                .findViewById(R.id.tv_search_text).performClick();
        HomeSearchActivity search = next(people, HomeSearchActivity.class);
        waitForRequest();
        return search;
    }

    @Test
    public void aFoundUsersPinOffersTheFavouriteTheFriendRequestTheCallTheWayAndTheBlock() throws Exception {
        // The two users are 0.02 degrees of latitude apart, so the other user's pin is near the
        // signed-in position.
        JSONObject me = registerUser("Samba", "Diaw", "orig_latitude", "15.30", "orig_longitude", "-2.90");
        JSONObject aida = registerUser("Aida", "Mbengue", "orig_latitude", "15.32", "orig_longitude", "-2.90");
        // Both permissions are granted before the screen opens, so the call tap is checked with
        // the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        SocialScreens.installMapsApp();
        HomeSearchActivity search = findOnTheMap(me, 15.30, -2.90, "aida mb");
        GoogleMap map = map(search);
        Marker pinOfAida = markerAt(map, 15.32, -2.90);
        // Tapping at the other user's position selects her pin, which shows red and fills the
        // detail panel with her name.
        tap(map, 15.32, -2.90);
        assertEquals("Aida Mbengue", text(search, R.id.tv_name));
        assertEquals("map_pin_red", pin(pinOfAida));
        Store store = StubServer.store();

        // The star toggles: each click flips its selected state and adds or removes the favourite
        // link in the Store, checked both ways.
        View star = search.findViewById(R.id.action_fav);
        star.performClick();
        assertTrue(star.isSelected());
        assertTrue(linked(store.favourites, me, aida));
        star.performClick();
        assertFalse(star.isSelected());
        assertFalse(linked(store.favourites, me, aida));

        search.findViewById(R.id.action_friend).performClick();
        assertTrue(search.findViewById(R.id.action_request_is_wait).isShown());
        // The newest Store request must go from the signed-in user to her, compared as "from>to"
        // ids.
        Store.FriendRequest request = store.friendRequests.get(store.friendRequests.size() - 1);
        assertEquals(me.getString("id") + ">" + aida.getString("id"), request.from + ">" + request.to);

        search.findViewById(R.id.action_call).performClick();
        Intent call = shadowOf(search).getNextStartedActivity();
        // The dialled number is the country code and phone joined with no separator.
        assertEquals("tel:" + aida.getString("country_code") + aida.getString("phone"), call.getDataString());
        search.findViewById(R.id.action_go_for).performClick();
        // The way intent prints the coordinates as doubles, so the stored -2.90 appears as -2.9.
        assertEquals("google.navigation:q=15.32,-2.9", shadowOf(search).getNextStartedActivity().getDataString());

        // The popup's first item is invoked through the shadow's listener; the work it posts runs
        // only once the main looper is idled, after which the block state replaces the waiting
        // indicator and a block link exists in the Store.
        search.findViewById(R.id.action_more_info).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.findViewById(R.id.action_isBlock).isShown());
        assertFalse(search.findViewById(R.id.action_request_is_wait).isShown());
        assertTrue(linked(store.blocks, me, aida));

        // Back closes the detail panel, and the deselected pin then shows yellow.
        search.onBackPressed();
        assertFalse(search.findViewById(R.id.detail_layout).isShown());
        assertEquals("map_pin_yellow", pin(pinOfAida));
    }

    @Test
    public void withoutItsFriendStateAPinHidesWhatItsUserHidesAndAFailedReloadKeepsThePins() throws Exception {
        // Coumba keeps the default privacy while Khadim is limited to "My Friends", so only
        // Khadim's call and way actions depend on the friend state the screen asks for.
        JSONObject me = registerUser("Souleymane", "Faye", "orig_latitude", "15.30", "orig_longitude", "2.10");
        registerUser("Coumba", "Diouf", "orig_latitude", "15.32", "orig_longitude", "2.10");
        JSONObject khadim = registerUser("Khadim", "Mbaye", "orig_latitude", "15.28", "orig_longitude", "2.10");
        ScreenHelper.setPrivacy(khadim, "My Friends");
        HomeActivity home = openHome(me, 15.30, 2.10);
        home.findViewById(R.id.iv_filter_toolbar).performClick();
        NewFilterSearchActivity filter = next(home, NewFilterSearchActivity.class);
        // The filter search is sent with no field filled.
        filter.findViewById(R.id.btn_search).performClick();
        waitForRequest();
        // The results screen is built from the intent the filter started instead of through next,
        // so the test holds its controller and can drive its lifecycle later.
        ActivityController<HomeSearchActivity> controller =
                Robolectric.buildActivity(HomeSearchActivity.class, shadowOf(filter).getNextStartedActivity()).setup();
        HomeSearchActivity search = controller.get();
        waitForRequest();
        GoogleMap map = map(search);
        tap(map, 15.32, 2.10);
        assertTrue(search.findViewById(R.id.action_call).isShown());
        assertTrue(search.findViewById(R.id.action_go_for).isShown());

        // Both URLs are static fields, so their values are saved here and restored in finally even
        // when an assertion fails, keeping later tests on the working paths.
        String status = WebServiceUrls.Chk_request_status, users = WebServiceUrls.Serachuser;
        try {
            // With "_down" appended the status check fails, so Khadim's friend state stays unknown
            // and the call and way actions stay hidden.
            WebServiceUrls.Chk_request_status = status + "_down";
            tap(map, 15.28, 2.10);
            assertFalse(search.findViewById(R.id.action_call).isShown());
            assertFalse(search.findViewById(R.id.action_go_for).isShown());

            // With the user search failing too, pausing, stopping, restarting and resuming the
            // screen triggers a reload whose request fails.
            WebServiceUrls.Serachuser = users + "_down";
            controller.pause().stop().restart().resume();
            waitForRequest();
            search.onBackPressed();
            // After back closes the panel, Khadim's pin is still found at its position and shows
            // yellow, so the failed reload kept the existing markers.
            assertEquals("map_pin_yellow", pin(markerAt(map, 15.28, 2.10)));
        } finally {
            WebServiceUrls.Chk_request_status = status;
            WebServiceUrls.Serachuser = users;
        }
    }

    @Test
    public void aFriendRequestRefusedOnTheSearchMapShowsTheButtonAgainOrTheBlock() throws Exception {
        JSONObject me = registerUser("Mamadou", "Ly", "orig_latitude", "15.30", "orig_longitude", "-0.90");
        JSONObject ndella = registerUser("Ndella", "Seye", "orig_latitude", "15.31", "orig_longitude", "-0.90");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeSearchActivity search = findOnTheMap(me, 15.30, -0.90, "ndella s");
        GoogleMap map = map(search);
        tap(map, 15.31, -0.90);
        View friend = search.findViewById(R.id.action_friend);

        // The other user has already sent a request to the signed-in one, so the friend tap leaves
        // no pending request: the button stays and no waiting indicator appears.
        ScreenHelper.sendFriendRequest(ndella, me);
        friend.performClick();
        assertTrue(friend.isShown());
        assertFalse(search.findViewById(R.id.action_request_is_wait).isShown());

        // Once that request is withdrawn and the other user blocks the signed-in one, the next
        // friend tap shows the block state and hides both the button and the waiting indicator.
        ScreenHelper.cancelFriendRequest(ndella, me);
        ScreenHelper.block(ndella, me);
        friend.performClick();
        assertTrue(search.findViewById(R.id.action_isBlock).isShown());
        assertFalse(friend.isShown());
        assertFalse(search.findViewById(R.id.action_request_is_wait).isShown());
    }

    @Test
    public void aSavedPlaceIsOneGreenPinThatTheMapsAppNavigatesTo() throws Exception {
        JSONObject me = registerUser("Fama", "Camara");
        // The place is saved on the server before sign in, so the places list loads it when
        // opened.
        ScreenHelper.savePlace(me, "March\u00e9", "Thi\u00e8s, Senegal", "14.791", "-16.9359");
        HomeActivity home = ScreenHelper.signIn(me);
        MyAddressActivity places = open(home, R.id.tv_location, MyAddressActivity.class);
        row((ListView) places.findViewById(R.id.address_listview), 1).findViewById(R.id.tv_address_name).performClick();

        HomeSearchActivity search = next(places, HomeSearchActivity.class);
        // Idles the main looper so the work the screen posts on opening has run before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(search);
        // A saved place gives exactly one marker, green, titled with the place's address rather
        // than its name.
        assertEquals(1, map.getMarkers().size());
        Marker place = markerAt(map, 14.791, -16.9359);
        assertEquals("map_pin_green", pin(place));
        assertEquals("Thi\u00e8s, Senegal", place.getTitle());
        search.findViewById(R.id.iv_navigation).performClick();
        Intent navigation = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation intent is bound to the Maps app package, and daddr prints the coordinates
        // with six decimals, so 14.791 becomes 14.791000 and -16.9359 becomes -16.935900, followed
        // by the address in parentheses.
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("http://maps.google.com/maps?daddr=14.791000,-16.935900 (Thi\u00e8s, Senegal)", navigation.getDataString());
    }
}
