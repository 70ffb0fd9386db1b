/*
 * Checks how the app's messaging service turns server pushes into notifications and what tapping
 * them opens. Each test registers users on the stub server and triggers a server action such as a
 * chat message, a friend request or a shared position. It then reads the push the server's Store
 * keeps for the receiver and hands its data to a MyFcmListenerService that Robolectric sets up.
 * Posted notifications are read from the shadow notification manager, and their content intents
 * are opened as activities. tearDown closes any chat screens left open, since an open chat changes
 * whether a message is notified.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.post;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.row;
import static stn.akj.app.sama.ScreenHelper.sendFriendRequest;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.ScreenHelper.waitUntil;
import static stn.akj.app.sama.activities.SocialScreens.markers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model_classes.UserDetail;

import org.json.JSONObject;
import org.junit.After;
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

/** The pushes that the server keeps, delivered to the app's messaging service as the host would. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    @After
    public void tearDown() {
        ChatHistoryActivityTest.leaveTheChats();
    }

    /**
     * Returns the notifications the shadow manager holds at the moment of the call.
     */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Delivers the push to a new instance of the service and returns the notification it posted last. */
    static Notification deliver(Store.Notification push) {
        // Each call sets up a new service instance; the assertion fails the test when the push
        // posted nothing, so this helper fits only pushes that must notify.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("server", push.data));
        List<Notification> shown = notifications();
        assertFalse(shown.isEmpty());
        return shown.get(shown.size() - 1);
    }

    /** What tapping the notification opens. */
    static Intent tap(Notification notification) {
        // The content intent is a PendingIntent; the shadow gives back the Intent it wraps, which
        // the tests then open themselves.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The friend's message, as his chat screen sends it to the server after pushing it to the room; returns its push. */
    static Store.Notification writes(JSONObject from, JSONObject to, String text) throws Exception {
        // The room id puts the smaller user id first, so both sides get the same id: users 3 and 7
        // share 3_asdf_7 whoever sends.
        String room = Math.min(from.getInt("id"), to.getInt("id")) + "_asdf_" + Math.max(from.getInt("id"), to.getInt("id"));
        JSONObject params = new JSONObject().put("sender_id", from.getString("id")).put("receiver_id", to.getString("id"))
                .put("msg", text).put("chat_id", room);
        // Posting to the chat notification endpoint makes the server store a push for the
        // receiver, and the newest one for that receiver is returned.
        post(WebServiceUrls.CHAT_Notification, params);
        List<Store.Notification> pushes = ChatHistoryActivityTest.pushes(to);
        return pushes.get(pushes.size() - 1);
    }

    /** Whose chat each notification opens, in the order of the ids. */
    static List<String> chatsOpened() {
        List<String> partners = new ArrayList<>();
        for (Notification notification : notifications()) {
            Intent intent = tap(notification);
            // Every notification must open the chat screen; the partner's id is read from the
            // UserDetail parcel under "data".
            assertEquals(ChatHistoryActivity.class.getName(), intent.getComponent().getClassName());
            partners.add(((UserDetail) intent.getParcelableExtra("data")).getUser_id());
        }
        // Sorting by numeric value rather than as text keeps the id order right across digit
        // counts: 9 comes before 10 here, while a text sort would put 10 first.
        partners.sort(Comparator.comparing(Integer::valueOf));
        return partners;
    }

    @Test
    public void aFriendsChatMessagePostsANotificationThatOpensTheChatWithHim() throws Exception {
        JSONObject awa = registerUser("Awa", "Thiam");
        JSONObject moussa = registerUser("Moussa", "Ka");
        JSONObject ibou = registerUser("Ibou", "Faye");
        befriend(moussa, awa);
        befriend(ibou, awa);
        signIn(awa);
        // Two service instances are set up so that deliveries through different instances can be
        // compared.
        MyFcmListenerService first = Robolectric.setupService(MyFcmListenerService.class);
        MyFcmListenerService second = Robolectric.setupService(MyFcmListenerService.class);

        first.onMessageReceived(new RemoteMessage("server", writes(moussa, awa, "Tu es l\u00e0 ?").data));
        second.onMessageReceived(new RemoteMessage("server", writes(ibou, awa, "On se voit demain").data));
        assertEquals(Arrays.asList(moussa.getString("id"), ibou.getString("id")), chatsOpened());
        // A third message, from Ibou but through the first instance, still leaves two
        // notifications, and both open Ibou's chat: Moussa's is gone and each of Ibou's two
        // messages has its own.
        first.onMessageReceived(new RemoteMessage("server", writes(ibou, awa, "\u00c0 10 h").data));
        assertEquals(Arrays.asList(ibou.getString("id"), ibou.getString("id")), chatsOpened());
        Set<String> shown = new HashSet<>();
        for (Notification notification : notifications()) {
            shown.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        // Title and text are compared as a set, so the order in which the manager returns
        // notifications doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList("Ibou Faye: On se voit demain", "Ibou Faye: \u00c0 10 h")), shown);

        // Both notifications open Ibou's chat, so the first one is tapped and the chat title
        // checked.
        ChatHistoryActivity chat = ChatHistoryActivityTest.openedChat(tap(notifications().get(0)));
        assertEquals("Ibou Faye", text(chat, R.id.txt_name));
    }

    @Test
    public void whileTheChatIsOpenTheFriendsMessageIsNotNotifiedButMarksTheChatRead() throws Exception {
        JSONObject awa = registerUser("Awa", "Mane");
        JSONObject moussa = registerUser("Moussa", "Dia");
        befriend(moussa, awa);
        ChatHistoryActivityTest.openChat(awa, moussa);

        Store.Notification push = writes(moussa, awa, "Tu es l\u00e0 ?");
        // With the chat screen open, the server still counts the new message as one unread chat
        // for the receiver.
        assertEquals(1, StubServer.store().unreadChats(awa.getString("id")));
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("server", push.data));
        // Delivering its push posts no notification, and the unread count drops to zero only
        // later, so the test polls for it.
        assertTrue(notifications().isEmpty());
        waitUntil(() -> StubServer.store().unreadChats(awa.getString("id")) == 0);
    }

    @Test
    public void aFriendRequestOpensMyFriendsOnTheRequestsAndASharedPositionOpensItOnTheMap() throws Exception {
        JSONObject awa = registerUser("Awa", "Gaye");
        JSONObject gora = registerUser("Gora", "Mbaye");
        JSONObject moussa = registerUser("Moussa", "Ndour");
        befriend(moussa, awa);
        signIn(awa);

        sendFriendRequest(gora, awa);
        Notification request = deliver(last(awa));
        assertEquals("Gora Mbaye", shadowOf(request).getContentTitle().toString());
        // Tapping the request opens the friends screen on the shared_friend tab with a single row,
        // Gora, even though Moussa is already a friend.
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class, tap(request)).setup().get();
        waitForRequest();
        assertTrue(friends.findViewById(R.id.shared_friend).isSelected());
        ListView list = (ListView) friends.findViewById(R.id.friend_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gora Mbaye", text(row(list, 0), R.id.tv_friend_name));

        // The share payload carries the position both as lat and lng fields and as an address
        // string.
        JSONObject share = new JSONObject().put("user_id", moussa.getString("id")).put("lat", "14.7167").put("lng", "-17.4677")
                .put("receiver_id", awa.getString("id")).put("type", "My Location").put("tag", "share_my_position")
                .put("address", "14.7167,-17.4677");
        post(WebServiceUrls.share_location, share);
        // The shared position notification opens the search map, which must hold a single marker;
        // its coordinates are compared as text, so they must come back as exactly 14.7167 and
        // -17.4677.
        Intent map = tap(deliver(last(awa)));
        assertEquals(HomeSearchActivity.class.getName(), map.getComponent().getClassName());
        HomeSearchActivity screen = Robolectric.buildActivity(HomeSearchActivity.class, map).setup().get();
        waitForRequest();
        List<Marker> markers = markers(screen);
        assertEquals(1, markers.size());
        LatLng position = markers.get(0).getPosition();
        assertEquals("14.7167,-17.4677", position.latitude + "," + position.longitude);
    }

    /** The push that the server keeps last for the user. */
    static Store.Notification last(JSONObject user) throws Exception {
        Store.Notification last = null;
        // Walks a copy of the Store's list, so additions during the loop don't disturb it; the
        // last match wins, and null is returned when the user has no push.
        for (Store.Notification each : new ArrayList<>(StubServer.store().notifications)) {
            if (each.to.equals(user.getString("id"))) {
                last = each;
            }
        }
        return last;
    }

    @Test
    public void theRefreshedTokenIsTheOneTheNextSignInSends() throws Exception {
        JSONObject awa = registerUser("Awa", "Diouf");
        // The token from before the refresh is kept to show that the later sign-in sends a
        // different one.
        String before = MyInstanceIDListenerService.getRefreshedToken();
        // Firebase gives the device a new token (the stand-in keeps it in these preferences) and tells the app
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        // The refresh callback runs on a newly set up service after the stored token has been
        // cleared.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        signIn(awa);
        // The token stored for the user at sign-in must equal the one the instance id now reports
        // and differ from the earlier one.
        String token = StubServer.store().user(awa.getString("id")).device_token;
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertNotEquals(before, token);
    }
}
