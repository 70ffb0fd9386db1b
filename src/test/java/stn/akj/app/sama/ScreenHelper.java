package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * What the screen tests share: the stub server, users registered through its register call, the
 * app's preferences, waiting for a screen's request and reading what the user is shown.
 */
public final class ScreenHelper {
    public static final String PASSWORD = "secret12";
    private static final AtomicInteger COUNT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    private ScreenHelper() {
    }

    public static void startServer() {
        try {
            StubServerSupport.ensureStarted();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a private user as the sign-up's last step sends it and returns the reply's data.
     * Each call makes a new e-mail and phone number, since the server keeps its users for the
     * whole test run. fields are more name/value pairs, sent after (and so in place of) these.
     */
    public static JSONObject registerUser(String firstName, String lastName, String... fields) throws Exception {
        int n = COUNT.incrementAndGet();
        MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Custom_Register, "UTF-8");
        multipart.addFormField("user_name", firstName.toLowerCase() + n);
        multipart.addFormField("first_name", firstName);
        multipart.addFormField("last_name", lastName);
        multipart.addFormField("email", firstName.toLowerCase() + n + "@example.com");
        multipart.addFormField("password", PASSWORD);
        multipart.addFormField("mobile", String.valueOf(770000000 + n));
        multipart.addFormField("user_type", "Normal");
        multipart.addFormField("country_code", "+221");
        multipart.addFormField("country_name", "Senegal");
        multipart.addFormField("account_type", "normal");
        multipart.addFormField("device_type", "Android");
        multipart.addFormField("device_token", "token" + n);
        multipart.addFormField("device_id", "device" + n);
        multipart.addFormField("visibility", "1");
        multipart.addFormField("address", "Dakar, Senegal");
        multipart.addFormField("orig_latitude", "14.6928");
        multipart.addFormField("orig_longitude", "-17.4467");
        multipart.addFormField("origional_address_visibility_status", "1");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            multipart.addFormField(fields[i], fields[i + 1]);
        }
        JSONObject json = new JSONObject(multipart.finish1());
        assertTrue(json.toString(), json.getBoolean("status"));
        return json.getJSONObject("data");
    }

    /** Registers a Pro user (a business) as the business sign-up sends it. */
    public static JSONObject registerProUser(String company, String firstName, String lastName) throws Exception {
        return registerUser(firstName, lastName, "user_type", "Pro", "company_name", company);
    }

    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper until the screen's request has ended, that is, until its progress
     * dialog has been shown and dismissed again.
     */
    public static void waitForRequest() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !dialog.isShowing()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the request did not end");
    }

    /** Runs the main looper until the condition holds (the screens' background work runs on real threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("the screen did not get there");
    }

    /**
     * The activity that the screen started last, or null.
     */
    public static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.isEmpty()) {
            return text;
        }
        return firstText(toast.getView());
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Signs the user in on the login screen, with the location permission granted, and returns the
     * home map that the login opens.
     */
    public static HomeActivity signIn(JSONObject user) throws Exception {
        return signInController(user).get();
    }

    /** As signIn, with the home map's controller, for a test that drives its lifecycle. */
    public static ActivityController<HomeActivity> signInController(JSONObject user) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return nextController(login(user.getString("email"), PASSWORD), HomeActivity.class);
    }

    /** The login screen, once its request with this e-mail (or phone number) and password has ended. */
    public static LoginActivity login(String emailOrPhone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(emailOrPhone);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitForRequest();
        return login;
    }

    /** Builds and shows the screen that the activity started last, as the host would; it must be of this class. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return nextController(from, screen).get();
    }

    /** Taps the view (a drawer entry, a button) and shows the screen it starts, once that screen's request has ended. */
    public static <T extends Activity> T open(Activity from, int view, Class<T> screen) {
        from.findViewById(view).performClick();
        T opened = next(from, screen);
        waitForRequest();
        return opened;
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * A device fix at this place, handed by the GPS to the screen that asked for updates; then waits
     * for the request that the screen makes with it.
     */
    public static void locate(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idle();
        fix(latitude, longitude);
        waitForRequest();
    }

    /** A device fix at this place, handed by the GPS to the screen that asked for updates. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A friend request from one user to the other, as the friend buttons of the map and the search send it. */
    public static void sendFriendRequest(JSONObject from, JSONObject to) throws Exception {
        JSONObject params = new JSONObject().put("user_id", from.getString("id")).put("friend_id", to.getString("id")).put("type", "1");
        assertTrue(post(WebServiceUrls.Add_remove_friend, params).getBoolean("status"));
    }

    /** Takes back the user's friend request (or ends a friendship), as the map's friend button sends it. */
    public static void cancelFriendRequest(JSONObject from, JSONObject to) throws Exception {
        JSONObject params = new JSONObject().put("user_id", from.getString("id")).put("friend_id", to.getString("id")).put("type", "0");
        assertTrue(post(WebServiceUrls.Add_remove_friend, params).getBoolean("status"));
    }

    /** Makes the users friends: a request from the first, accepted by the second as the friends screen accepts it. */
    public static void befriend(JSONObject first, JSONObject second) throws Exception {
        sendFriendRequest(first, second);
        JSONArray requests = post(WebServiceUrls.friend_request, new JSONObject().put("user_id", second.getString("id"))).getJSONArray("data");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("id").equals(first.getString("id"))) {
                JSONObject params = new JSONObject().put("user_id", second.getString("id")).put("friend_id", first.getString("id"))
                        .put("request_id", requests.getJSONObject(i).getString("request_id")).put("status", "Accepted");
                assertTrue(post(WebServiceUrls.Accept_friend_request, params).getBoolean("status"));
            }
        }
    }

    /** Adds the other user to the user's favourites, as the map's favourite button sends it. */
    public static void addFavourite(JSONObject user, JSONObject other) throws Exception {
        JSONObject params = new JSONObject().put("user_id", user.getString("id")).put("favorite_id", other.getString("id")).put("type", "1");
        assertTrue(post(WebServiceUrls.User_favorite, params).getBoolean("status"));
    }

    /** The user blocks the other, as the map's more menu sends it. */
    public static void block(JSONObject user, JSONObject other) throws Exception {
        JSONObject params = new JSONObject().put("user_id", user.getString("id")).put("blocked_id", other.getString("id"));
        assertTrue(post(WebServiceUrls.Block_request, params).getBoolean("status"));
    }

    /** A place saved as the "name your address" screen (AddPlaceActivity) sends it. */
    public static void savePlace(JSONObject user, String name, String value, String lat, String lng) throws Exception {
        JSONObject reply = post(WebServiceUrls.add_address, new JSONObject().put("user_id", user.getString("id"))
                .put("address_type", name).put("address_value", value).put("address_lat", lat).put("address_lang", lng));
        assertTrue(reply.toString(), reply.getBoolean("status"));
    }

    /** Sets who may see the user ("Everyone", "My Friends", "Only Me"), as the privacy screen sends it. */
    public static void setPrivacy(JSONObject user, String status) throws Exception {
        MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
        multipart.addFormField("user_id", user.getString("id"));
        multipart.addFormField("confidentialite_status", status);
        assertTrue(new JSONObject(multipart.finish1()).getBoolean("status"));
    }

    /** A call to the web service as the app sends it (UtilClass), and its reply. */
    public static JSONObject post(String url, JSONObject params) throws Exception {
        return new JSONObject(UtilClass.sendAndRetrievData(url, "POST", "" + params));
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** A tap on the field (which makes some fields editable), then the text. */
    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.performClick();
        field.setText(text);
    }

    /** The row of the list at this position, as its adapter makes it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of the list at this position, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The rows that the list shows. */
    public static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        if (list.isShown()) {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The rows that the list shows, laid out on a phone-wide screen tall enough for all of them. */
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        if (list.isShown()) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The text of the view with this id in each row. */
    public static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(text(row, id));
        }
        return texts;
    }

    /** A tap on the list's row that shows the text. */
    public static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(firstText(row(list, i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row " + text);
    }

    /** Taps the confirmation dialog's yes. */
    public static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map that the screen's MapView (with this id) hands out. */
    public static GoogleMap map(Activity activity, int id) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map[0]);
        return map[0];
    }
}
