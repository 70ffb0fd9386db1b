/*
 * Robolectric tests of the my-places screens, run against the stub server: the saved and shared
 * lists, the actions on a place's row, and adding a place from the home map or through the
 * location search. Each test registers new users and seeds places and friendships through direct
 * web-service calls. It then signs in and opens each screen from the intent the previous screen
 * started. setUp routes every AsyncTask through a counting executor that shares TASKS with settle,
 * so assertions made after settle see what the background requests produced. offline points the
 * geocoding base URL elsewhere only while its work runs.
 */
package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.confirm;
import static stn.akj.app.sama.ScreenHelper.fix;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.row;
import static stn.akj.app.sama.ScreenHelper.savePlace;
import static stn.akj.app.sama.ScreenHelper.text;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import database.DBhelper;
import stn.akj.app.sama.activities.AddPlaceActivity;
import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.HomeSearchActivity;
import stn.akj.app.sama.activities.LocationSearchActivity;
import stn.akj.app.sama.activities.MyAddressActivity;
import stn.akj.app.sama.activities.ShareLocationActivity;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;
import stubserver.StubServer;

/**
 * My places: the saved and shared lists, a place's row, adding a place and finding one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {

    /**
     * Number of AsyncTasks handed to the executor that have not yet ended. The executor lambda
     * changes it and settle reads it; it is static, so it is not reset between tests.
     */
    private static final AtomicInteger TASKS = new AtomicInteger();

    @Before
    public void setUp() {
        // Starts the stub server if it is not already running and turns an IOException into an
        // AssertionError, so setup fails the test instead of declaring the exception.
        ScreenHelper.startServer();
        // The app's AsyncTasks run as before, one after the other, and are counted till they end.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up when the task is submitted, not when it starts, so settle cannot
            // see zero while a task still waits in the serial queue.
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The decrement is in finally so that a task that throws still brings the
                    // count back; otherwise settle would spin until its limit and fail.
                    TASKS.decrementAndGet();
                }
            });
        });
        // Granting the permission and enabling the GPS provider lets the screens register for
        // location updates, which fix() later feeds through simulateLocation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(ScreenHelper.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void myPlacesListsMySavedPlacesAndThePlacesFriendsSharedWithMe() throws Exception {
        JSONObject me = registerUser("Khady", "Sow");
        JSONObject friend = registerUser("Awa", "Diop");
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        savePlace(me, "Maison", "14.7447,-17.5155", "14.7447", "-17.5155");
        befriend(friend, me);
        sharePlace(friend, me, "Plage", "Yoff, Dakar, Senegal", "14.7561", "-17.475");

        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);
        // Three rows: the profile's registration address as row 0, then the two saved places,
        // newest first, so Maison (saved second) comes before Bureau.
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 0, "PRINCIPALE", "Dakar, Senegal");
        // A value that is already a coordinate pair is listed as given, while the type is shown in
        // upper case.
        assertRow(list, 1, "MAISON", "14.7447,-17.5155");
        assertRow(list, 2, "BUREAU", "Plateau, Dakar, Senegal");

        // The shared tab reuses the same ListView, so list now holds the shared places rather than
        // the saved ones.
        places.findViewById(R.id.shared_address).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View row = assertRow(list, 0, "Plage", "Yoff, Dakar, Senegal");
        assertEquals("de Awa Diop", text(row, R.id.tv_address_sender_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_address_sender_name).getVisibility());

        // The local database holds the two saved places but not the profile's row, plus the one
        // shared place, each under its own key.
        DBhelper db = new DBhelper(places);
        assertEquals(2, db.getAddressData("saved").size());
        assertEquals(1, db.getAddressData("shared").size());
    }

    @Test
    public void anEmptyTabShowsItsEmptyText() throws Exception {
        // A new user has no shared places, so opening the shared tab swaps the list for the empty
        // text.
        MyAddressActivity places = openMyPlaces(home(registerUser("Ousmane", "Diallo")));
        places.findViewById(R.id.shared_address).performClick();
        assertEquals(View.VISIBLE, places.findViewById(R.id.tv_error).getVisibility());
        assertEquals(View.GONE, places.findViewById(R.id.address_listview).getVisibility());
    }

    @Test
    public void aPlacesRowNavigatesToItSharesItWithAFriendAndOpensItOnTheMap() throws Exception {
        JSONObject me = registerUser("Mariama", "Faye");
        JSONObject friend = registerUser("Cheikh", "Gueye");
        befriend(friend, me);
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        savePlace(me, "Club", "Fann", "", "");
        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);

        // Saved without coordinates: geocoded from its name.
        row(list, 1).findViewById(R.id.go_to_location).performClick();
        // Row 1 is Club, since row 0 is the profile address and places follow newest first.
        Intent navigation = shadowOf(places).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The destination has six decimals and the place's name in parentheses, so the point comes
        // from geocoding "Fann", not from the empty stored coordinates.
        assertEquals("http://maps.google.com/maps?daddr=14.688000,-17.465000 (Club)", navigation.getData().toString());

        // Row 2 is Bureau, the older of the two saved places.
        row(list, 2).findViewById(R.id.share).performClick();
        ShareLocationActivity share = next(places, ShareLocationActivity.class);
        // Waits for the friends-list request so that the list has its one row.
        settle();
        ListView friends = (ListView) share.findViewById(R.id.friend_listview);
        assertEquals("Cheikh Gueye", text(row(friends, 0), R.id.tv_friend_name));
        friends.performItemClick(row(friends, 0), 0, 0);
        confirm();
        // The confirmed share is a background request; the screen finishes only once it has ended.
        settle();
        assertTrue(share.isFinishing());
        // The store keeps entries for the whole test run, so the share just sent is the last one
        // in the list.
        Store.SharedPlace shared = StubServer.store().sharedPlaces.get(StubServer.store().sharedPlaces.size() - 1);
        assertEquals(me.getString("id"), shared.from);
        assertEquals(friend.getString("id"), shared.to);
        assertEquals("Bureau", shared.type);
        assertEquals("Plateau, Dakar, Senegal", shared.address);
        assertEquals("14.6708,-17.4381", shared.lat + "," + shared.lng);

        // Tapping a place's name closes my places and opens the map search on that place.
        row(list, 2).findViewById(R.id.tv_address_name).performClick();
        assertTrue(places.isFinishing());
        // The toast count is taken before the search screen is built, so any toast it shows, such
        // as "no user found", would raise it.
        int toasts = ShadowToast.shownToastCount();
        HomeSearchActivity search = next(places, HomeSearchActivity.class);
        settle();
        // The place alone, with no search for users (nor its "no user found").
        assertEquals(toasts, ShadowToast.shownToastCount());
        List<Marker> markers = ScreenHelper.map(search, R.id.mapview).getMarkers();
        // One marker only, at the saved coordinates, titled with the address.
        assertEquals(1, markers.size());
        assertEquals("Plateau, Dakar, Senegal", markers.get(0).getTitle());
        assertEquals(14.6708, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-17.4381, markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void aPlaceIsDeletedOnlyAfterTheConfirmationAtTheServerAndOnTheDevice() throws Exception {
        JSONObject me = registerUser("Ndeye", "Mbaye");
        JSONObject friend = registerUser("Modou", "Kane");
        befriend(friend, me);
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        sharePlace(friend, me, "Plage", "Yoff, Dakar, Senegal", "14.7561", "-17.475");
        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);
        DBhelper db = new DBhelper(places);

        // Row 1 is Bureau; the negative button below dismisses the dialog, and the count that
        // follows shows nothing was deleted.
        row(list, 1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, placesOf(me).size());
        // The row is fetched again from the adapter, since the list may have been rebuilt after
        // the cancelled dialog.
        row(list, 1).findViewById(R.id.delete).performClick();
        confirm();
        settle();
        assertEquals(0, placesOf(me).size());
        assertEquals(0, db.getAddressData("saved").size());
        // After the delete is confirmed on the server and removed from the database, only the
        // profile row is left.
        assertEquals(1, list.getAdapter().getCount());

        // The same list now shows the shared tab, with Plage at row 0.
        places.findViewById(R.id.shared_address).performClick();
        row(list, 0).findViewById(R.id.delete).performClick();
        confirm();
        settle();
        // No shared place addressed to this user is left on the server.
        for (Store.SharedPlace shared : StubServer.store().sharedPlaces) {
            assertFalse(me.getString("id").equals(shared.to));
        }
        assertEquals(0, db.getAddressData("shared").size());
        // With the last shared place deleted, the empty text takes the list's place.
        assertEquals(View.VISIBLE, places.findViewById(R.id.tv_error).getVisibility());
    }

    @Test
    public void aPlaceSetAsMyAddressBecomesTheProfilesAddressAndTheFirstRow() throws Exception {
        JSONObject me = registerUser("Binta", "Camara");
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);

        // Row 1 is Bureau; its set-as-main action updates the server, the preferences and the
        // first row together.
        row(list, 1).findViewById(R.id.tv_set_as_main_address).performClick();
        settle();
        Store.User user = StubServer.store().user(me.getString("id"));
        assertEquals("Plateau, Dakar, Senegal", user.location);
        assertEquals("14.6708,-17.4381", user.orig_latitude + "," + user.orig_longitude);
        assertEquals("Plateau, Dakar, Senegal", ScreenHelper.prefs().getString("address", ""));
        assertRow(list, 0, "PRINCIPALE", "Plateau, Dakar, Senegal");
        assertEquals("Votre nouvelle adresse principale a bien \u00e9t\u00e9 d\u00e9finie.", ScreenHelper.latestToast());
        // The progress dialog of the request is dismissed on success as well.
        assertFalse(progressShown());
    }

    @Test
    public void aRefusedSetAsMyAddressClosesItsProgressDialog() throws Exception {
        JSONObject me = registerUser("Lamine", "Diouf");
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);
        // Deleting the account first makes the server refuse the set-main request that follows.
        ScreenHelper.post(WebServiceUrls.Delete_account, new JSONObject().put("user_id", me.getString("id")));

        row(list, 1).findViewById(R.id.tv_set_as_main_address).performClick();
        settle();
        assertFalse(progressShown());
        // The latest dialog is still showing while no progress dialog is, so the refusal is shown
        // in a dialog of its own.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The preferences keep the registration address after the refusal.
        assertEquals("Dakar, Senegal", ScreenHelper.prefs().getString("address", ""));
    }

    @Test
    public void registerMyPositionFromTheHomeMapSavesItUnderItsNameAndMyPlacesShowsIt() throws Exception {
        JSONObject me = registerUser("Fatou", "Ndiaye");
        // The fix comes before the home map opens, so the add screen shows its coordinates as the
        // current address.
        fix(14.7447, -17.5155);
        HomeActivity home = home(me);
        home.findViewById(R.id.tv_register_my_position).performClick();
        AddPlaceActivity add = next(home, AddPlaceActivity.class);
        assertEquals("14.7447,-17.5155", text(add, R.id.tv_current_address));

        // With the name left empty, the screen shows a toast, saves nothing and stays open.
        add.findViewById(R.id.btn_register_address).performClick();
        settle();
        assertEquals(add.getString(R.string.alert_address_type_empty), ScreenHelper.latestToast());
        assertEquals(0, placesOf(me).size());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.edt_address_type)).setText("Maison");
        add.findViewById(R.id.btn_register_address).performClick();
        settle();
        assertTrue(add.isFinishing());
        Store.Place place = placesOf(me).get(0);
        assertEquals("Maison", place.type);
        assertEquals("14.7447,-17.5155", place.value);
        assertEquals("14.7447,-17.5155", place.lat + "," + place.lng);
        // After saving, the add screen starts my places, where the new place is row 1 under the
        // profile row.
        MyAddressActivity places = next(add, MyAddressActivity.class);
        settle();
        assertRow((ListView) places.findViewById(R.id.address_listview), 1, "MAISON", "14.7447,-17.5155");
    }

    @Test
    public void withoutAPositionAPlaceIsFoundByNameAndSavedUnderTheGivenName() throws Exception {
        JSONObject me = registerUser("Aissatou", "Ba");
        MyAddressActivity places = openMyPlaces(home(me));
        places.findViewById(R.id.iv_add).performClick();
        AddPlaceActivity add = next(places, AddPlaceActivity.class);
        // With no fix, the current-address line is hidden, so registering goes on to the search.
        assertEquals(View.GONE, add.findViewById(R.id.tv_current_address).getVisibility());
        ((EditText) add.findViewById(R.id.edt_address_type)).setText("Ecole");
        add.findViewById(R.id.btn_register_address).performClick();
        // Finishing happens right away, with no request, so no settle is needed before checking
        // it.
        assertTrue(add.isFinishing());

        LocationSearchActivity search = next(add, LocationSearchActivity.class);
        settle();
        ((EditText) search.findViewById(R.id.et_search_map)).setText("Ouak");
        // Waits for the suggestion query that the typed text starts.
        settle();
        RecyclerView suggestions = (RecyclerView) search.findViewById(R.id.search_recycler_view);
        assertEquals(1, suggestions.getAdapter().getItemCount());
        View suggestion = row(suggestions, 0);
        assertEquals("Ouakam, Dakar, Senegal", text(suggestion, R.id.tv_search_text));
        suggestion.findViewById(R.id.tv_search_text).performClick();
        // Polls until the search screen closes, which happens once the tapped suggestion has been
        // geocoded and saved.
        ScreenHelper.waitUntil(search::isFinishing);
        Store.Place place = placesOf(me).get(0);
        assertEquals("Ecole", place.type);
        assertEquals("Ouakam, Dakar, Senegal", place.value);
        assertEquals("14.7236,-17.4908", place.lat + "," + place.lng);
    }

    @Test
    public void withoutAPositionTheCurrentPositionIsSavedFromTheSearchOnceItArrives() throws Exception {
        JSONObject me = registerUser("Pape", "Sarr");
        HomeActivity home = home(me);
        home.findViewById(R.id.tv_register_my_position).performClick();
        AddPlaceActivity add = next(home, AddPlaceActivity.class);
        // Without a fix the current address is empty.
        assertEquals("", text(add, R.id.tv_current_address));
        ((EditText) add.findViewById(R.id.edt_address_type)).setText("Travail");
        add.findViewById(R.id.btn_register_address).performClick();

        LocationSearchActivity search = next(add, LocationSearchActivity.class);
        settle();
        // Asking for the current location first, then delivering the fix, covers a position that
        // arrives after the request.
        search.findViewById(R.id.iv_Current_location).performClick();
        settle();
        fix(14.6836, -17.4497);
        settle();
        // The search box shows "lat, lng" with a space; the saved value keeps the space, while the
        // stored lat and lng are the bare numbers.
        assertEquals("14.6836, -17.4497", text(search, R.id.et_search_map));
        View save = search.findViewById(R.id.tv_current_address);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        settle();
        assertTrue(search.isFinishing());
        Store.Place place = placesOf(me).get(0);
        assertEquals("Travail", place.type);
        assertEquals("14.6836, -17.4497", place.value);
        assertEquals("14.6836,-17.4497", place.lat + "," + place.lng);
    }


    @Test
    public void aStreetWithADotAndACommaIsListedAndGeocodedNotReadAsCoordinates() throws Exception {
        JSONObject me = registerUser("Omar", "Seck");
        // The value has a dot and a comma like a coordinate pair, but no coordinates were saved
        // with it.
        savePlace(me, "Club", "Av. Bourguiba, Fann", "", "");
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        HomeActivity home = home(me);
        // The list comes while the geocoding service cannot be reached: the street keeps no point.
        MyAddressActivity places = offline(() -> openMyPlaces(home));
        ListView list = (ListView) places.findViewById(R.id.address_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 2, "CLUB", "Av. Bourguiba, Fann");

        // Shared, it is geocoded from its name.
        row(list, 2).findViewById(R.id.share).performClick();
        // The list was loaded offline, but the share happens after offline has restored the URL,
        // so the name can be geocoded; the extras carry the point as plain strings.
        Intent share = shadowOf(places).getNextStartedActivity();
        assertEquals("14.688,-17.465", share.getStringExtra("lat") + "," + share.getStringExtra("lng"));
    }

    @Test
    public void aSuggestionNotFoundIsNotSavedAndOneTappedWhileTheNextQueryRunsIsSaved() throws Exception {
        JSONObject me = registerUser("Rokhaya", "Fall");
        MyAddressActivity places = openMyPlaces(home(me));
        places.findViewById(R.id.iv_add).performClick();
        AddPlaceActivity add = next(places, AddPlaceActivity.class);
        ((EditText) add.findViewById(R.id.edt_address_type)).setText("Ecole");
        add.findViewById(R.id.btn_register_address).performClick();
        LocationSearchActivity search = next(add, LocationSearchActivity.class);
        settle();
        EditText box = (EditText) search.findViewById(R.id.et_search_map);
        box.setText("Ouak");
        settle();
        // The suggestion row is bound while the service is reachable, and the same view is tapped
        // twice below.
        View shown = row((RecyclerView) search.findViewById(R.id.search_recycler_view), 0);

        offline(() -> {
            shown.findViewById(R.id.tv_search_text).performClick();
            // Waiting for the progress dialog to close shows that the offline lookup has ended
            // before the URL is restored.
            ScreenHelper.waitUntil(() -> !progressShown());
            return null;
        });
        assertEquals(search.getString(R.string.noresponse), ScreenHelper.latestToast());
        assertFalse(search.isFinishing());
        assertEquals(0, placesOf(me).size());

        // More letters: their query ends in the background (nothing found) while the row is shown.
        box.setText("Ouakx");
        // Up to 400 rounds of 20 ms, about 8 s, for the new query to end. Unlike settle, this loop
        // does not idle the main looper, so what the query posts back is not yet delivered when
        // the old row is tapped. It does not fail if tasks remain.
        for (int i = 0; i < 400 && TASKS.get() > 0; i++) {
            Thread.sleep(20);
        }
        shown.findViewById(R.id.tv_search_text).performClick();
        ScreenHelper.waitUntil(search::isFinishing);
        assertEquals("Ouakam, Dakar, Senegal", placesOf(me).get(0).value);
    }

    // ---------------------------------------------------------------------------------------------

    /** Signs in through the login screen and opens the home map it starts. */
    private static HomeActivity home(JSONObject user) throws Exception {
        HomeActivity home = ScreenHelper.signIn(user);
        // Lets the home map finish the tasks it starts on opening before the caller taps its
        // drawer.
        settle();
        return home;
    }

    /** My places, from the home map's drawer. */
    private static MyAddressActivity openMyPlaces(HomeActivity home) {
        // The drawer's location entry starts my places, and settle waits for its list request.
        home.findViewById(R.id.tv_location).performClick();
        MyAddressActivity places = next(home, MyAddressActivity.class);
        settle();
        return places;
    }

    /** Does the work while the geocoding service cannot be reached. */
    private static <T> T offline(Callable<T> work) throws Exception {
        // MAPS_URL is a mutable static, so only requests built while work runs use the changed
        // base.
        String maps = WebServiceUrls.MAPS_URL;
        WebServiceUrls.MAPS_URL = maps + "offline/";
        try {
            return work.call();
        } finally {
            // Restored in finally so that a failing work leaves later calls and tests on the
            // normal base URL.
            WebServiceUrls.MAPS_URL = maps;
        }
    }

    /** Runs the main looper until no AsyncTask is left and nothing is due on the looper. */
    private static void settle() {
        // At most 400 rounds with a 20 ms sleep, about 8 s of waiting, before the test fails.
        for (int i = 0; i < 400; i++) {
            // Idling first runs what finished tasks posted back; that can start new tasks, which
            // is why both the count and the looper are checked after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the background work did not end");
    }

    /** The places that the server holds for the user. */
    private static List<Store.Place> placesOf(JSONObject user) throws Exception {
        List<Store.Place> places = new ArrayList<>();
        // The store holds the places of every user for the whole test run, so they are filtered by
        // the user's id in from.
        for (Store.Place place : StubServer.store().places) {
            if (user.getString("id").equals(place.from)) {
                places.add(place);
            }
        }
        return places;
    }

    /** Whether a progress dialog is still up. */
    private static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Progress dialogs that were shown and then dismissed are skipped, so this is true
            // only while one is still up.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static View assertRow(ListView list, int position, String type, String name) {
        // Builds the row through the adapter, so the texts are checked without layout; the row is
        // returned for further checks.
        View row = row(list, position);
        assertEquals(type, text(row, R.id.tv_address_type));
        assertEquals(name, text(row, R.id.tv_address_name));
        return row;
    }

    /** {@code from} shares a saved place with {@code to}, as ShareLocationActivity sends it. */
    private static void sharePlace(JSONObject from, JSONObject to, String type, String address, String lat, String lng) throws Exception {
        // Sends the same fields, including the share_address tag, that the share screen sends,
        // with the sender as user_id and the receiver as receiver_id.
        JSONObject reply = ScreenHelper.post(WebServiceUrls.share_location, new JSONObject().put("user_id", from.getString("id"))
                .put("lat", lat).put("lng", lng).put("receiver_id", to.getString("id")).put("type", type)
                .put("tag", "share_address").put("address", address));
        // The reply is the assertion's message, so a refused share shows what the server answered.
        assertTrue(reply.toString(), reply.getBoolean("status"));
    }
}
