/*
 * Tests the home map screen with Robolectric against the stub server. Users are registered at
 * chosen coordinates and become pins around the signed-in device. Tapping a pin opens a panel, and
 * its buttons are checked against the screen and against the store. Some tests swap static
 * WebServiceUrls entries, or the store's app version, and restore them in finally blocks. Others
 * clear the activity's map field by reflection to act as if the map were not ready, or check the
 * drawer entries, the unread-chat icon, logout and the update prompt.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitUntil;
import static stn.akj.app.sama.activities.SocialScreens.drawable;
import static stn.akj.app.sama.activities.SocialScreens.linked;
import static stn.akj.app.sama.activities.SocialScreens.map;
import static stn.akj.app.sama.activities.SocialScreens.markerAt;
import static stn.akj.app.sama.activities.SocialScreens.openHome;
import static stn.akj.app.sama.activities.SocialScreens.pin;
import static stn.akj.app.sama.activities.SocialScreens.tap;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;

import database.DBhelper;
import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;
import stubserver.StubServer;

/** The home map: the users around the device, what a pin offers, the drawer and the version check. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    /**
     * isShown is true only if the view and all its ancestors are visible, so a button inside a
     * hidden panel counts as hidden.
     */
    private static boolean shown(HomeActivity home, int id) {
        return home.findViewById(id).isShown();
    }

    @Test
    public void theUsersAroundTheDeviceAreItsPinsAndATappedPinShowsItsPanelInRed() throws Exception {
        // The device user is at 15.30. Awa is 0.05 degrees north and the pro 0.05 degrees south,
        // and both are pinned. Khady at 16.00 is not pinned, which is why exactly two markers are
        // expected.
        JSONObject me = registerUser("Moussa", "Diallo", "orig_latitude", "15.30", "orig_longitude", "-13.90");
        JSONObject awa = registerUser("Awa", "Ndiaye", "orig_latitude", "15.35", "orig_longitude", "-13.90");
        SocialScreens.uploadPhoto(awa);
        registerUser("Ibou", "Sarr", "user_type", "Pro", "company_name", "Garage Sarr", "category_id", "8",
                "orig_latitude", "15.25", "orig_longitude", "-13.90");
        registerUser("Khady", "Faye", "orig_latitude", "16.00", "orig_longitude", "-13.90");

        final HomeActivity home = openHome(me, 15.30, -13.90);
        GoogleMap map = map(home);
        assertEquals(2, map.getMarkers().size());
        Marker awaPin = markerAt(map, 15.35, -13.90);
        Marker garagePin = markerAt(map, 15.25, -13.90);
        // Before any tap, an ordinary user's pin uses map_pin_yellow and a pro's pin uses pin.
        assertEquals("map_pin_yellow", pin(awaPin));
        assertEquals("pin", pin(garagePin));
        // Opening home sent the device position to the server, which holds the latitude as 15.3.
        assertEquals("15.3", StubServer.store().user(me.getString("id")).latitude);

        map.performMarkerClick(awaPin);
        // The panel photo loads asynchronously. Waiting until it becomes a RoundedBitmapDrawable
        // ensures the uploaded photo has been fetched and drawn before the panel is checked.
        waitUntil(() -> ((ImageView) home.findViewById(R.id.user_image)).getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(shown(home, R.id.detail_layout));
        assertFalse(shown(home, R.id.location_register_layout));
        assertEquals("Awa Ndiaye", text(home, R.id.tv_name));
        // A gap of 0.05 degrees of latitude is shown as 5,6 km, with one decimal and a comma as
        // separator.
        assertEquals("\u00e0 5,6 km", text(home, R.id.tv_distance));
        assertEquals("map_pin_red", pin(awaPin));

        // Tapping a second pin returns the first to its normal icon, so only the tapped pin is
        // red. A pro's panel also offers the info action.
        map.performMarkerClick(garagePin);
        assertEquals("Garage Sarr", text(home, R.id.tv_name));
        assertTrue(shown(home, R.id.action_info));
        assertEquals("map_pin_yellow", pin(awaPin));
        assertEquals("map_pin_red", pin(garagePin));

        // Back closes the panel, restores the pro's own pin icon and shows the location layout
        // again.
        home.onBackPressed();
        assertEquals("pin", pin(garagePin));
        assertFalse(shown(home, R.id.detail_layout));
        assertTrue(shown(home, R.id.location_register_layout));
    }

    @Test
    public void anEmptyAnswerAfterATappedPinClearsTheMapAndBackStillWorks() throws Exception {
        JSONObject me = registerUser("Modou", "Seck", "orig_latitude", "15.30", "orig_longitude", "-12.90");
        registerUser("Astou", "Mbaye", "orig_latitude", "15.35", "orig_longitude", "-12.90");
        HomeActivity home = openHome(me, 15.30, -12.90);
        GoogleMap map = map(home);
        map.performMarkerClick(markerAt(map, 15.35, -12.90));
        assertTrue(shown(home, R.id.detail_layout));

        // At 16.80 the device is too far from Astou, so the search returns no users. The markers
        // are cleared and the none-found toast shows, while the panel opened earlier stays open
        // until back is pressed.
        SocialScreens.moveDevice(16.80, -12.90);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(home.getString(R.string.no_user_found), ScreenHelper.latestToast());
        home.onBackPressed();
        assertFalse(shown(home, R.id.detail_layout));
    }

    @Test
    public void withoutItsFriendStateAPinHidesWhatItsUserHidesAndAFailedReloadKeepsThePins() throws Exception {
        JSONObject me = registerUser("Lamine", "Diop", "orig_latitude", "15.30", "orig_longitude", "-7.90");
        registerUser("Awa", "Sene", "orig_latitude", "15.35", "orig_longitude", "-7.90");
        JSONObject bamba = registerUser("Bamba", "Toure", "orig_latitude", "15.25", "orig_longitude", "-7.90");
        // Bamba limits himself to friends while Awa keeps the default, so Awa's panel shows call
        // and directions.
        ScreenHelper.setPrivacy(bamba, "My Friends");
        HomeActivity home = openHome(me, 15.30, -7.90);
        GoogleMap map = map(home);
        tap(map, 15.35, -7.90);
        assertTrue(shown(home, R.id.action_call));
        assertTrue(shown(home, R.id.action_go_for));

        // Both URLs are static fields. They are saved here and restored in finally, so other tests
        // still reach the working endpoints.
        String status = WebServiceUrls.Chk_request_status, search = WebServiceUrls.Serachuser;
        try {
            // With the friend-status endpoint unreachable, Bamba's panel has no friend state, and
            // his friends-only level hides call and directions.
            WebServiceUrls.Chk_request_status = status + "_down";
            tap(map, 15.25, -7.90);
            assertFalse(shown(home, R.id.action_call));
            assertFalse(shown(home, R.id.action_go_for));

            // With the search endpoint also down, the reload after the move fails. After back,
            // Bamba's pin is still on the map with its yellow icon.
            WebServiceUrls.Serachuser = search + "_down";
            SocialScreens.moveDevice(15.30, -7.90);
            home.onBackPressed();
            assertTrue(shown(home, R.id.location_register_layout));
            assertEquals("map_pin_yellow", pin(markerAt(map, 15.25, -7.90)));
        } finally {
            WebServiceUrls.Chk_request_status = status;
            WebServiceUrls.Serachuser = search;
        }
    }

    @Test
    public void usersThatCameBeforeTheMapWasReadyArePinnedOnceItIs() throws Exception {
        JSONObject me = registerUser("Abdou", "Kane", "orig_latitude", "15.30", "orig_longitude", "1.10");
        registerUser("Awa", "Cisse", "orig_latitude", "15.35", "orig_longitude", "1.10");
        // Idling the main looper lets home finish its pending setup before the map field is
        // cleared.
        HomeActivity home = ScreenHelper.signIn(me);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // As on a device whose map is not ready yet when the first fix and its users come.
        Field mMap = HomeActivity.class.getDeclaredField("mMap");
        mMap.setAccessible(true);
        mMap.set(home, null);
        SocialScreens.moveDevice(15.30, 1.10);
        // The map is fetched again, and Awa's pin must be on it, so users received before the map
        // was ready are pinned afterwards.
        assertNotNull(markerAt(map(home), 15.35, 1.10));
    }

    /**
     * Returns the store's friend request between the two users in either direction, or null when
     * there is none.
     */
    private static Store.FriendRequest request(JSONObject a, JSONObject b) throws Exception {
        for (Store.FriendRequest request : StubServer.store().friendRequests) {
            if ((request.from.equals(a.getString("id")) && request.to.equals(b.getString("id")))
                    || (request.from.equals(b.getString("id")) && request.to.equals(a.getString("id")))) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aPinsPanelSetsTheFavouriteAndTheFriendshipAsTheServerAnswers() throws Exception {
        JSONObject me = registerUser("Cheikh", "Ba", "orig_latitude", "15.30", "orig_longitude", "-11.90");
        JSONObject awa = registerUser("Awa", "Gueye", "orig_latitude", "15.35", "orig_longitude", "-11.90");
        JSONObject bamba = registerUser("Bamba", "Kane", "orig_latitude", "15.25", "orig_longitude", "-11.90");
        // Bamba has already sent a request to the device user, so on his panel the friend button
        // answers that request.
        ScreenHelper.sendFriendRequest(bamba, me);
        HomeActivity home = openHome(me, 15.30, -11.90);
        GoogleMap map = map(home);
        Store store = StubServer.store();

        tap(map, 15.35, -11.90);
        ImageView star = (ImageView) home.findViewById(R.id.action_fav);
        assertFalse(star.isSelected());
        // The store is checked straight after each click, so every star click toggles both the
        // star and the favourite link in the store.
        star.performClick();
        assertTrue(star.isSelected());
        assertTrue(linked(store.favourites, me, awa));
        star.performClick();
        assertFalse(star.isSelected());
        assertFalse(linked(store.favourites, me, awa));

        ImageView friend = (ImageView) home.findViewById(R.id.action_friend);
        assertTrue(friend.isShown());
        assertFalse(friend.isSelected());
        // Awa has no request yet, so the friend button sends one. The button is hidden, the
        // hourglass is shown, and the store holds a Waiting request from the device user.
        friend.performClick();
        assertFalse(friend.isShown());
        assertTrue(shown(home, R.id.action_request_is_wait));
        assertEquals(me.getString("id"), request(me, awa).from);
        assertEquals("Waiting", request(me, awa).status);

        // For Bamba, the friend button accepts his request and sets it to Accepted. A second click
        // removes the friendship, so no request remains in the store.
        tap(map, 15.25, -11.90);
        assertTrue(friend.isShown());
        assertFalse(friend.isSelected());
        assertFalse(shown(home, R.id.action_request_is_wait));
        friend.performClick();
        assertTrue(friend.isSelected());
        assertEquals("Accepted", request(me, bamba).status);
        friend.performClick();
        assertFalse(friend.isSelected());
        assertNull(request(me, bamba));
    }

    @Test
    public void aRefusedFriendRequestShowsTheFriendButtonAgainOrTheBlockNotTheHourglass() throws Exception {
        JSONObject me = registerUser("Idrissa", "Gomis", "orig_latitude", "15.30", "orig_longitude", "-1.90");
        JSONObject awa = registerUser("Awa", "Dia", "orig_latitude", "15.35", "orig_longitude", "-1.90");
        JSONObject bamba = registerUser("Bamba", "Sall", "orig_latitude", "15.25", "orig_longitude", "-1.90");
        HomeActivity home = openHome(me, 15.30, -1.90);
        GoogleMap map = map(home);
        ImageView friend = (ImageView) home.findViewById(R.id.action_friend);

        tap(map, 15.25, -1.90);
        // The request arrives after the panel has been shown, so the panel's friend state is out
        // of date when the button is clicked.
        ScreenHelper.sendFriendRequest(bamba, me);
        friend.performClick();
        // This click sends no new request: the button stays shown and unselected, and the
        // hourglass stays hidden.
        assertTrue(friend.isShown());
        assertFalse(friend.isSelected());
        assertFalse(shown(home, R.id.action_request_is_wait));

        tap(map, 15.35, -1.90);
        // Awa blocks the device user after her panel has opened. The click then shows the blocked
        // mark instead of the friend button or the hourglass, and no request is stored.
        ScreenHelper.block(awa, me);
        friend.performClick();
        assertTrue(shown(home, R.id.action_isBlock));
        assertFalse(friend.isShown());
        assertFalse(shown(home, R.id.action_request_is_wait));
        assertNull(request(me, awa));
    }

    @Test
    public void theMoreMenuBlocksTheUser() throws Exception {
        JSONObject me = registerUser("Ousmane", "Sy", "orig_latitude", "15.30", "orig_longitude", "-10.90");
        JSONObject awa = registerUser("Awa", "Thiam", "orig_latitude", "15.35", "orig_longitude", "-10.90");
        HomeActivity home = openHome(me, 15.30, -10.90);
        GoogleMap map = map(home);
        tap(map, 15.35, -10.90);

        home.findViewById(R.id.action_more_info).performClick();
        // The popup's first item is the block entry. Its listener is called directly and the main
        // looper is idled, so the answer updates the panel before the checks.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem block = popup.getMenu().getItem(0);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(block);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(home, R.id.action_isBlock));
        assertFalse(shown(home, R.id.action_friend));
        assertTrue(linked(StubServer.store().blocks, me, awa));

        // Once Awa is blocked, the star stays unselected and no favourite is stored.
        home.findViewById(R.id.action_fav).performClick();
        assertFalse(home.findViewById(R.id.action_fav).isSelected());
        assertFalse(linked(StubServer.store().favourites, me, awa));
    }

    @Test
    public void aPinCallsWithThePhonePermissionAndNavigatesAndAProsCardOpensItsWebsiteAndMail() throws Exception {
        JSONObject me = registerUser("Pape", "Cisse", "orig_latitude", "15.30", "orig_longitude", "-9.90");
        JSONObject awa = registerUser("Awa", "Kebe", "orig_latitude", "15.35", "orig_longitude", "-9.90");
        registerUser("Rokhaya", "Fall", "user_type", "Pro", "company_name", "Boulangerie Fall", "category_id", "7",
                "website", "boulangerie-fall.example", "contact_email", "contact@boulangerie-fall.example",
                "city", "Kidira", "country", "Senegal", "orig_latitude", "15.25", "orig_longitude", "-9.90");
        // The maps app is installed so the directions intent can target its package, as checked
        // below.
        SocialScreens.installMapsApp();
        HomeActivity home = openHome(me, 15.30, -9.90);
        GoogleMap map = map(home);
        tap(map, 15.35, -9.90);

        home.findViewById(R.id.action_call).performClick();
        // Without the permission, the call click starts no ACTION_CALL and requests CALL_PHONE
        // instead.
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(home).getNextStartedActivity().getAction()));
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // When the request is answered as denied, home shows a dialog explaining why the phone
        // permission is needed.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.msg_access_phone_permission),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.findViewById(R.id.action_call).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With the permission granted, the call URI joins the user's country code and phone
        // number.
        assertEquals("tel:" + awa.getString("country_code") + awa.getString("phone"), call.getDataString());

        home.findViewById(R.id.action_go_for).performClick();
        Intent navigation = shadowOf(home).getNextStartedActivity();
        // The navigation URI carries the pin's coordinates as numbers, so -9.90 appears as -9.9.
        assertEquals("google.navigation:q=15.35,-9.9", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        tap(map, 15.25, -9.90);
        home.findViewById(R.id.action_info).performClick();
        assertTrue(shown(home, R.id.pro_user_layout));
        assertEquals("Boulangerie Fall", text(home, R.id.tv_name_pro));
        // City and country are joined by a comma with no space.
        assertEquals("Kidira,Senegal", text(home, R.id.tv_city_country_pro));
        home.findViewById(R.id.action_website_pro).performClick();
        assertEquals("http://boulangerie-fall.example", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.action_contact_pro).performClick();
        // The started intent carries the mail in EXTRA_INTENT, so the ACTION_SEND and its address
        // are read from there.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@boulangerie-fall.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Each call takes the next intent off the activity's started queue, so the clicks below are
     * checked one at a time in order.
     */
    private static String startedScreen(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theDrawerOpensTheUsersScreensAndSharesTheInvitationAndTheCopyright() throws Exception {
        JSONObject me = registerUser("Aminata", "Sow");
        HomeActivity home = ScreenHelper.signIn(me);
        assertEquals("Aminata Sow", text(home, R.id.tv_username));

        home.findViewById(R.id.tv_profile).performClick();
        assertEquals(MyProfileActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.tv_faveriot).performClick();
        assertEquals(FavriotActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.tv_location).performClick();
        assertEquals(MyAddressActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.ll_my_friend).performClick();
        // My friends is started for a result, so it is read from the for-result queue.
        assertEquals(MyFriendsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        home.findViewById(R.id.tv_invite).performClick();
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The invitation is the share message, then a newline, then the app's store link.
        assertEquals(home.getString(R.string.share_msg) + "\nhttp://play.google.com/store/apps/details?id=stn.akj.app.sama",
                invite.getStringExtra(Intent.EXTRA_TEXT));
        home.findViewById(R.id.tv_email).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        home.findViewById(R.id.iv_drawer_info).performClick();
        Dialog copyright = ShadowDialog.getLatestDialog();
        assertTrue(copyright.isShowing());
        home.onBackPressed();
        assertFalse(copyright.isShowing());
    }

    /** The drawable that the drawer (home) button shows, e.g. "menu". */
    private static String navigationIcon(HomeActivity home) {
        // Takes the toolbar's navigation icon as a bitmap and names it with the drawable helper.
        return drawable(((BitmapDrawable) ((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon()).getBitmap());
    }

    @Test
    public void theUnreadChatMarkFollowsTheServersCountAndTheChatNotification() throws Exception {
        JSONObject me = registerUser("Ndeye", "Diouf");
        JSONObject sender = registerUser("Saliou", "Mane");
        JSONObject message = new JSONObject();
        message.put("sender_id", sender.getString("id"));
        message.put("receiver_id", me.getString("id"));
        message.put("msg", "Salut !");
        message.put("chat_id", "");
        // An unread message from the sender to the device user is posted straight to the server
        // before sign-in.
        assertTrue(ScreenHelper.post(WebServiceUrls.CHAT_Notification, message).getBoolean("success"));

        ActivityController<HomeActivity> controller = ScreenHelper.signInController(me);
        final HomeActivity home = controller.get();
        // The drawer icon turns to menu_notify once home has fetched the unread count.
        waitUntil(() -> navigationIcon(home).equals("menu_notify"));

        JSONObject read = new JSONObject();
        read.put("user_id", me.getString("id"));
        read.put("receiver_id", sender.getString("id"));
        read.put("chat_id", "");
        // After the chat is marked read on the server, restarting and resuming home reloads the
        // count, and the icon returns to menu.
        ScreenHelper.post(WebServiceUrls.UPDATE_MSG_READ_STATUS, read);
        controller.pause().stop().restart().resume();
        waitUntil(() -> navigationIcon(home).equals("menu"));

        // A chatNotify broadcast marks the icon as soon as the looper has run, with no server
        // request in between.
        Intent notification = new Intent("notification");
        notification.putExtra("notify_type", "chatNotify");
        RuntimeEnvironment.getApplication().sendBroadcast(notification);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("menu_notify", navigationIcon(home));
    }

    @Test
    public void logoutEndsTheSessionEmptiesTheLocalDatabaseAndOpensTheLogin() throws Exception {
        JSONObject me = registerUser("Babacar", "Ndour");
        HomeActivity home = openHome(me, 15.30, -8.90);
        // An address row is put in the local database so the test can show that logout empties it.
        DBhelper db = new DBhelper(home);
        db.insertJsonArrayAddressData(new JSONArray("[{\"id\":\"1\",\"address_type\":\"Maison\",\"address_value\":\"Thi\u00e8s\","
                + "\"latitude\":\"14.791\",\"longitude\":\"-16.9359\"}]"), "address");
        assertEquals(1, db.getAddressData("address").size());

        // Logout waits for the confirmation. It then clears user_id, sets user_first_time, empties
        // the static latitude and the address table, and starts the login in a new, cleared task
        // while home finishes.
        home.findViewById(R.id.tv_logout).performClick();
        ScreenHelper.confirm();
        SharedPreferences prefs = ScreenHelper.prefs();
        assertEquals("", prefs.getString("user_id", ""));
        assertTrue(prefs.getBoolean("user_first_time", false));
        assertEquals("", HomeActivity.lattitude);
        assertTrue(db.getAddressData("address").isEmpty());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(home.isFinishing());
        assertEquals(home.getString(R.string.msg_logout_successfully), ScreenHelper.latestToast());
    }

    @Test
    public void aNewerVersionOnTheServerAsksForTheUpdateAndTheSameVersionDoesNot() throws Exception {
        JSONObject me = registerUser("Mariama", "Ba");
        Store store = StubServer.store();
        // The store's version is raised to 1.1 and restored in finally, so the second half of the
        // test sees the original version.
        String version = store.appVersion;
        store.appVersion = "1.1";
        try {
            final HomeActivity home = ScreenHelper.signIn(me);
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(home.getString(R.string.title_update_new_version),
                    ((TextView) update.findViewById(android.R.id.message)).getText().toString());
            // The positive button opens the app's market page once the looper has run.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("market://details?id=stn.akj.app.sama", shadowOf(home).getNextStartedActivity().getDataString());
        } finally {
            store.appVersion = version;
        }

        // After the dialogs are reset, opening home again with the store's own version shows no
        // alert, so the prompt appears only when the versions differ.
        ShadowDialog.reset();
        openHome(me, 15.30, -8.90);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
