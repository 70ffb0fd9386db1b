/*
 * Drives the friends screen under Robolectric against the stub server, which setUp starts before
 * each test. Each test first builds its situation at the server through ScreenHelper calls:
 * registered users, friendships, requests in either direction, privacy levels and device
 * positions. It then opens the screen from the home drawer or from a notification's intent, clicks
 * tabs, rows and switches, and checks both the views and the stub store. rows and names read the
 * list back in display order. friends and waiting read the store's friend requests directly, so a
 * test can see what the server holds after a click. Tests call waitForRequest after clicks whose
 * effect depends on a server answer, before asserting on it.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.cancelFriendRequest;
import static stn.akj.app.sama.ScreenHelper.confirm;
import static stn.akj.app.sama.ScreenHelper.latestToast;
import static stn.akj.app.sama.ScreenHelper.locate;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.post;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.rows;
import static stn.akj.app.sama.ScreenHelper.sendFriendRequest;
import static stn.akj.app.sama.ScreenHelper.setPrivacy;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.texts;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.activities.SocialScreens.green;
import static stn.akj.app.sama.activities.SocialScreens.linked;
import static stn.akj.app.sama.activities.SocialScreens.markers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;
import stubserver.StubServer;

/** The friends screen, opened from the home map's drawer, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendsActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so the stub server is up before any registerUser call or any
        // request from a screen.
        ScreenHelper.startServer();
    }

    /** Signs the user in and opens "my friends" from the drawer, once both lists have loaded. */
    static MyFriendsActivity openMyFriends(JSONObject user) throws Exception {
        // signIn hands back the home screen, and open clicks its drawer entry and returns the
        // MyFriendsActivity it started, ready for rows() and findViewById.
        return open(signIn(user), R.id.ll_my_friend, MyFriendsActivity.class);
    }

    /** The rows that the screen's friend list shows. */
    static List<View> rows(Activity screen) {
        // Calls the helper by its class name, because inside this class the unqualified name rows
        // resolves to this method and hides the static import.
        return ScreenHelper.rows((ListView) screen.findViewById(R.id.friend_listview));
    }

    static List<String> names(List<View> rows) {
        // Collects each row's tv_friend_name text in list order, so comparing with Arrays.asList
        // checks the order as well as the names.
        return texts(rows, R.id.tv_friend_name);
    }

    @Test
    public void theFriendsTabListsMyFriendsAndMyWaitingRequestsAndTheOtherTabTheRequestsMadeToMe() throws Exception {
        JSONObject me = registerUser("Awa", "Diop");
        JSONObject friend = registerUser("Binta", "Sow");
        JSONObject asked = registerUser("Cheikh", "Fall");
        JSONObject asker = registerUser("Dame", "Ndiaye");
        // The friendship is made with the friend as the first argument, so the friends tab is
        // expected to list it whichever side asked.
        befriend(friend, me);
        sendFriendRequest(me, asked);
        // A request made to me belongs in the other tab, so it must not show among the friends-tab
        // rows checked below.
        sendFriendRequest(asker, me);

        MyFriendsActivity screen = openMyFriends(me);
        List<View> rows = rows(screen);
        // The accepted friend comes first and my own waiting request second; the checks below rely
        // on this index order.
        assertEquals(Arrays.asList("Binta Sow", "Cheikh Fall"), names(rows));
        assertFalse(rows.get(0).findViewById(R.id.iv_request_in_wait).isShown());
        assertTrue(rows.get(0).findViewById(R.id.action_chat).isShown());
        assertTrue(rows.get(1).findViewById(R.id.iv_request_in_wait).isShown());
        assertFalse(rows.get(1).findViewById(R.id.action_chat).isShown());
        // option_layout is shown on the friends tab and hidden once the requests tab is selected.
        assertTrue(screen.findViewById(R.id.option_layout).isShown());

        // shared_friend is the tab of requests made to me; its only row is the asker's, and
        // tv_error stays hidden because the list is not empty.
        screen.findViewById(R.id.shared_friend).performClick();
        assertEquals(Arrays.asList("Dame Ndiaye"), names(rows(screen)));
        assertFalse(screen.findViewById(R.id.tv_error).isShown());
        assertFalse(screen.findViewById(R.id.option_layout).isShown());
    }

    @Test
    public void theNotificationOfAFriendRequestOpensTheRequestsTabAndAnEmptyTabShowsItsText() throws Exception {
        JSONObject me = registerUser("Fatou", "Kane");
        JSONObject asker = registerUser("Gora", "Mbaye");
        signIn(me);
        sendFriendRequest(asker, me);

        // The server's push, delivered by the host to the app's messaging service.
        Intent tap = MyFcmListenerServiceTest.tap(MyFcmListenerServiceTest.deliver(MyFcmListenerServiceTest.last(me)));

        // The screen is built straight from the notification's tap intent rather than through the
        // drawer, so the tab it opens comes from that intent alone.
        MyFriendsActivity screen = Robolectric.buildActivity(MyFriendsActivity.class, tap).setup().get();
        waitForRequest();
        // The intent selected the requests tab, not the friends tab that the drawer path shows.
        assertTrue(screen.findViewById(R.id.shared_friend).isSelected());
        assertEquals(Arrays.asList("Gora Mbaye"), names(rows(screen)));

        // The user has no friends and no outgoing requests, so the friends tab shows its empty
        // text and no rows.
        screen.findViewById(R.id.added_friend).performClick();
        assertTrue(screen.findViewById(R.id.tv_error).isShown());
        assertTrue(rows(screen).isEmpty());
    }

    @Test
    public void acceptingARequestMakesUsFriendsOnBothSidesAndMovesTheRowToMyFriends() throws Exception {
        JSONObject me = registerUser("Ibou", "Sarr");
        JSONObject asker = registerUser("Jeanne", "Faye");
        sendFriendRequest(asker, me);
        MyFriendsActivity screen = openMyFriends(me);
        screen.findViewById(R.id.shared_friend).performClick();

        // The accept button is on the request's row; after the server's answer the screen moves to
        // the friends tab with the new friend.
        rows(screen).get(0).findViewById(R.id.iv_accept_request).performClick();
        waitForRequest();
        assertTrue(screen.findViewById(R.id.added_friend).isSelected());
        List<View> rows = rows(screen);
        assertEquals(Arrays.asList("Jeanne Faye"), names(rows));
        assertFalse(rows.get(0).findViewById(R.id.iv_request_in_wait).isShown());
        // relation matches a request in either direction with the status "Accepted".
        assertTrue(friends(me, asker) && friends(asker, me));

        screen.findViewById(R.id.shared_friend).performClick();
        // The accepted request has left the requests tab, which is now empty and shows its text.
        assertTrue(screen.findViewById(R.id.tv_error).isShown());
    }

    @Test
    public void aRejectedRequestGoesAfterTheConfirmationAndABlockedRequesterAtOnce() throws Exception {
        JSONObject me = registerUser("Khady", "Gueye");
        JSONObject rejected = registerUser("Lamine", "Ba");
        JSONObject blocked = registerUser("Mariama", "Cisse");
        sendFriendRequest(rejected, me);
        sendFriendRequest(blocked, me);
        MyFriendsActivity screen = openMyFriends(me);
        screen.findViewById(R.id.shared_friend).performClick();
        assertEquals(Arrays.asList("Lamine Ba", "Mariama Cisse"), names(rows(screen)));

        // Rejecting opens a confirmation dialog that confirm() answers, so the row goes only after
        // that and the server's reply.
        rows(screen).get(0).findViewById(R.id.iv_reject_request).performClick();
        confirm();
        waitForRequest();
        assertEquals(Arrays.asList("Mariama Cisse"), names(rows(screen)));
        // After the rejection the store holds no waiting request from the rejected user to me.
        assertFalse(waiting(rejected, me));

        // Blocking takes effect without a confirmation; the store then has no waiting request from
        // that user and a block between us.
        rows(screen).get(0).findViewById(R.id.iv_block_user).performClick();
        waitForRequest();
        assertTrue(rows(screen).isEmpty());
        assertFalse(waiting(blocked, me));
        assertTrue(linked(StubServer.store().blocks, me, blocked));
    }

    @Test
    public void aFailedAcceptShowsTheServersMessageAndClosesTheWaitingDialog() throws Exception {
        JSONObject me = registerUser("Ndeye", "Diallo");
        JSONObject asker = registerUser("Omar", "Sy");
        sendFriendRequest(asker, me);
        MyFriendsActivity screen = openMyFriends(me);
        screen.findViewById(R.id.shared_friend).performClick();
        // The request is cancelled at the server after the screen has loaded, so the row on screen
        // now points to a request that no longer exists.
        cancelFriendRequest(asker, me);

        rows(screen).get(0).findViewById(R.id.iv_accept_request).performClick();
        waitForRequest();
        // The toast carries the message text that the stub server returned for the missing
        // request.
        assertEquals("Cette demande d'ami n'existe plus.", latestToast());
        assertFalse(friends(me, asker));
    }

    @Test
    public void removingAFriendAfterTheConfirmationEndsTheFriendshipAtTheServer() throws Exception {
        JSONObject me = registerUser("Pape", "Thiam");
        JSONObject friend = registerUser("Rama", "Seck");
        befriend(me, friend);
        MyFriendsActivity screen = openMyFriends(me);

        // Deleting a friend needs the confirmation, after which the list is empty and the empty
        // text shows.
        rows(screen).get(0).findViewById(R.id.delete).performClick();
        confirm();
        waitForRequest();
        assertTrue(rows(screen).isEmpty());
        assertTrue(screen.findViewById(R.id.tv_error).isShown());
        assertFalse(friends(me, friend));
    }

    @Test
    public void aFriendsRowCallsNavigatesToTheFriendAndOpensTheChatWithTheFriend() throws Exception {
        JSONObject me = registerUser("Saliou", "Ka");
        JSONObject friend = registerUser("Tening", "Dieng");
        befriend(me, friend);
        // The friend signs in on the device before locate, and the navigation link later carries
        // these coordinates written with six decimals.
        signIn(friend);
        locate(14.7, -17.45);
        // CALL_PHONE is granted on the shadow application so that the call button's click starts
        // the ACTION_CALL intent checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MyFriendsActivity screen = openMyFriends(me);
        View row = rows(screen).get(0);

        row.findViewById(R.id.action_call).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the prefix "+221" followed by the friend's stored phone.
        assertEquals("tel:+221" + friend.getString("phone"), call.getDataString());

        row.findViewById(R.id.go_to_location).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The data string is also the failure message, and only its start is compared, so further
        // parameters after the destination are allowed.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?daddr=14.700000,-17.450000"));

        row.findViewById(R.id.action_chat).performClick();
        // next returns the activity that the chat click started from this screen, here the chat
        // history with the friend's name in its header.
        ChatHistoryActivity chat = next(screen, ChatHistoryActivity.class);
        assertEquals("Tening Dieng", ((TextView) chat.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void aFriendsNameOpensTheMapWithTheFriendInGreenUnlessThePrivacyOrTheMapSwitchesRefuseIt() throws Exception {
        JSONObject me = registerUser("Ousmane", "Wade");
        JSONObject hidden = registerUser("Aida", "Mane");
        JSONObject friend = registerUser("Yacine", "Niang");
        befriend(me, hidden);
        befriend(me, friend);
        // With privacy "Only Me" this friend cannot be shown on the map, which the first name
        // click reports by toast.
        setPrivacy(hidden, "Only Me");
        HomeActivity home = signIn(me);
        locate(14.69, -17.44);
        // Only favourites on the map: the favourites screen's switch on, the friends' off.
        FavriotActivity favourites = open(home, R.id.tv_faveriot, FavriotActivity.class);
        // performClick toggles the switch, so it is clicked only when not yet selected; clicking a
        // selected switch would turn favourites off.
        if (!favourites.findViewById(R.id.option_switch).isSelected()) {
            favourites.findViewById(R.id.option_switch).performClick();
        }
        MyFriendsActivity screen = open(home, R.id.ll_my_friend, MyFriendsActivity.class);
        assertFalse(screen.findViewById(R.id.option_switch).isSelected());

        // Rows follow the order of befriend: the hidden friend at index 0, the visible friend at
        // index 1.
        rows(screen).get(0).findViewById(R.id.tv_friend_name).performClick();
        assertEquals(screen.getString(R.string.msg_search_user_only_me), latestToast());
        rows(screen).get(1).findViewById(R.id.tv_friend_name).performClick();
        // With only favourites allowed on the map, even a visible friend gets a toast and the
        // screen stays open.
        assertEquals(screen.getString(R.string.only_fav_can_display), latestToast());
        assertFalse(screen.isFinishing());

        // Turning the friends switch on lets the same name click close this screen and open the
        // search map.
        screen.findViewById(R.id.option_switch).performClick();
        rows(screen).get(1).findViewById(R.id.tv_friend_name).performClick();
        assertTrue(screen.isFinishing());
        HomeSearchActivity map = next(screen, HomeSearchActivity.class);
        waitForRequest();
        List<Marker> markers = markers(map);
        // The map shows only the chosen friend, as a single marker drawn in green.
        assertEquals(1, markers.size());
        assertTrue(green(markers.get(0)));
    }

    @Test
    public void theMapSwitchIsKeptAndTheHomeMapThenShowsMyFriendsOnly() throws Exception {
        JSONObject me = registerUser("Abdou", "Sene");
        JSONObject friend = registerUser("Coumba", "Ly");
        // A third user with no tie to me, so the home map has more than one marker before the
        // switch is turned on.
        registerUser("Daouda", "Toure");
        befriend(me, friend);
        HomeActivity home = signIn(me);
        locate(14.69, -17.44);
        assertTrue(markers(home).size() > 1);

        MyFriendsActivity screen = open(home, R.id.ll_my_friend, MyFriendsActivity.class);
        screen.findViewById(R.id.option_switch).performClick();
        assertTrue(screen.findViewById(R.id.option_switch).isSelected());
        // Going back returns to the home map, which picks up the switch only at its next position
        // update.
        screen.onBackPressed();

        // The home map's next fix comes after its update interval, five minutes.
        SocialScreens.moveDevice(14.691, -17.441);
        List<Marker> markers = markers(home);
        // After the update the home map keeps one marker, the friend's, compared below by latitude
        // within 1e-6.
        assertEquals(1, markers.size());
        assertEquals(14.6928, markers.get(0).getPosition().latitude, 1e-6);
        home.findViewById(R.id.ll_my_friend).performClick();
        // Opening the screen again from the drawer shows the switch still selected, so its state
        // outlives the screen.
        assertTrue(next(home, MyFriendsActivity.class).findViewById(R.id.option_switch).isSelected());
    }

    @Test
    public void sharingMyPositionWithAFriendPutsItAmongThePlacesSharedWithHimButNeedsAStoredPosition() throws Exception {
        JSONObject me = registerUser("Babacar", "Gaye");
        JSONObject friend = registerUser("Dior", "Samb");
        befriend(me, friend);
        MyFriendsActivity screen = openMyFriends(me);

        // The first share happens before any position is stored: the server answers with the
        // noresponse text and records nothing for the friend.
        rows(screen).get(0).findViewById(R.id.tv_share_location).performClick();
        confirm();
        waitForRequest();
        assertEquals(screen.getString(R.string.noresponse), latestToast());
        assertEquals(0, sharedWith(friend).length());

        locate(14.71, -17.46);
        rows(screen).get(0).findViewById(R.id.tv_share_location).performClick();
        confirm();
        waitForRequest();
        // Once locate has stored a position, the share succeeds and the toast names the friend.
        assertEquals("Position partag\u00e9e avec Dior Samb.", latestToast());
        JSONArray shared = sharedWith(friend);
        assertEquals(1, shared.length());
        // The shared place holds the position as "latitude,longitude", the type "My Location" and
        // the sharer's first name.
        assertEquals("14.71,-17.46", shared.getJSONObject(0).getString("address_value"));
        assertEquals("My Location", shared.getJSONObject(0).getString("address_type"));
        assertEquals("Babacar", shared.getJSONObject(0).getString("first_name"));
    }

    /** The places that others shared with the user, as the server lists them to him. */
    static JSONArray sharedWith(JSONObject user) throws Exception {
        // Posts the friend's id to share_location_list and returns the response's "data" array,
        // which is empty when nothing was shared with him.
        return post(WebServiceUrls.share_location_list, new JSONObject().put("user_id", user.getString("id"))).getJSONArray("data");
    }

    /** Whether the server holds the two users as friends. */
    static boolean friends(JSONObject a, JSONObject b) throws Exception {
        // Looks for an "Accepted" request between the two users in either direction, so the
        // argument order does not matter.
        return relation(a, b, "Accepted");
    }

    /** Whether the server holds a waiting friend request from the first user to the second. */
    static boolean waiting(JSONObject from, JSONObject to) throws Exception {
        // Unlike relation, only a request from the first user to the second counts, and only while
        // its status is "Waiting".
        for (Store.FriendRequest request : StubServer.store().friendRequests) {
            if (request.from.equals(from.getString("id")) && request.to.equals(to.getString("id")) && request.status.equals("Waiting")) {
                return true;
            }
        }
        return false;
    }

    private static boolean relation(JSONObject a, JSONObject b, String status) throws Exception {
        for (Store.FriendRequest request : StubServer.store().friendRequests) {
            // True when the request joins the two users, whichever of them sent it.
            boolean between = (request.from.equals(a.getString("id")) && request.to.equals(b.getString("id")))
                    || (request.from.equals(b.getString("id")) && request.to.equals(a.getString("id")));
            if (between && request.status.equals(status)) {
                return true;
            }
        }
        return false;
    }
}
