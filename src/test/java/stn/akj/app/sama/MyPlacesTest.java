package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.registerUser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DBhelper;
import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.activities.MyAddressActivity;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * My places (issue 10): the saved and shared lists, a place's row, adding a place and finding one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void myPlacesListsMySavedPlacesAndThePlacesFriendsSharedWithMe() throws Exception {
        JSONObject me = registerUser("Khady", "Sow");
        JSONObject friend = registerUser("Awa", "Diop");
        savePlace(me, "Bureau", "Plateau, Dakar, Senegal", "14.6708", "-17.4381");
        savePlace(me, "Maison", "14.7447,-17.5155", "14.7447", "-17.5155");
        makeFriends(me, friend);
        sharePlace(friend, me, "Plage", "Yoff, Dakar, Senegal", "14.7561", "-17.475");

        MyAddressActivity places = openMyPlaces(home(me));
        ListView list = (ListView) places.findViewById(R.id.address_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 0, "PRINCIPALE", "Dakar, Senegal");
        assertRow(list, 1, "MAISON", "14.7447,-17.5155");
        assertRow(list, 2, "BUREAU", "Plateau, Dakar, Senegal");

        places.findViewById(R.id.shared_address).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View row = assertRow(list, 0, "Plage", "Yoff, Dakar, Senegal");
        assertEquals("de Awa Diop", text(row, R.id.tv_address_sender_name));
        assertTrue(row.findViewById(R.id.tv_address_sender_name).getVisibility() == View.VISIBLE);

        DBhelper db = new DBhelper(places);
        assertEquals(2, db.getAddressData("saved").size());
        assertEquals(1, db.getAddressData("shared").size());
    }

    @Test
    public void anEmptyTabShowsItsEmptyText() throws Exception {
        MyAddressActivity places = openMyPlaces(home(registerUser("Ousmane", "Diallo")));
        places.findViewById(R.id.shared_address).performClick();
        assertEquals(View.VISIBLE, places.findViewById(R.id.tv_error).getVisibility());
        assertEquals(View.GONE, places.findViewById(R.id.address_listview).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    /** Signs in through the login screen and opens the home map it starts. */
    static HomeActivity home(JSONObject user) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(user.getString("email"));
        ((EditText) login.findViewById(R.id.edt_password)).setText(ScreenHelper.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        settle();
        HomeActivity home = next(login, HomeActivity.class);
        settle();
        return home;
    }

    /** My places, from the home map's drawer. */
    static MyAddressActivity openMyPlaces(HomeActivity home) {
        home.findViewById(R.id.tv_location).performClick();
        MyAddressActivity places = next(home, MyAddressActivity.class);
        settle();
        return places;
    }

    /** Builds the activity that {@code from} started last, from its intent, as the host would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until no AsyncTask is left running and nothing is due on the looper. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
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

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View assertRow(ListView list, int position, String type, String name) {
        View row = row(list, position);
        assertEquals(type, text(row, R.id.tv_address_type));
        assertEquals(name, text(row, R.id.tv_address_name));
        return row;
    }

    static JSONObject post(String url, JSONObject body) throws Exception {
        return new JSONObject(UtilClass.sendAndRetrievData(url, "POST", body.toString()));
    }

    /** A place saved as AddPlaceActivity sends it. */
    static void savePlace(JSONObject user, String name, String value, String lat, String lng) throws Exception {
        JSONObject reply = post(WebServiceUrls.add_address, new JSONObject().put("user_id", user.getString("id"))
                .put("address_type", name).put("address_value", value).put("address_lat", lat).put("address_lang", lng));
        assertTrue(reply.toString(), reply.getBoolean("status"));
    }

    /** {@code friend} asks {@code user} to be friends and {@code user} accepts, as the map's panel sends it. */
    static void makeFriends(JSONObject user, JSONObject friend) throws Exception {
        JSONObject reply = post(WebServiceUrls.Add_remove_friend, new JSONObject().put("user_id", friend.getString("id"))
                .put("friend_id", user.getString("id")).put("type", "1"));
        assertTrue(reply.toString(), reply.getBoolean("status"));
        JSONObject status = post(WebServiceUrls.Chk_request_status, new JSONObject().put("user_id", user.getString("id"))
                .put("friend_id", friend.getString("id")));
        reply = post(WebServiceUrls.Accept_friend_request, new JSONObject().put("user_id", user.getString("id"))
                .put("friend_id", friend.getString("id")).put("request_id", status.getJSONObject("data").getString("request_id"))
                .put("status", "Accepted"));
        assertTrue(reply.toString(), reply.getBoolean("status"));
    }

    /** {@code from} shares a saved place with {@code to}, as ShareLocationActivity sends it. */
    static void sharePlace(JSONObject from, JSONObject to, String type, String address, String lat, String lng) throws Exception {
        JSONObject reply = post(WebServiceUrls.share_location, new JSONObject().put("user_id", from.getString("id"))
                .put("lat", lat).put("lng", lng).put("receiver_id", to.getString("id")).put("type", type)
                .put("tag", "share_address").put("address", address));
        assertTrue(reply.toString(), reply.getBoolean("status"));
    }
}
