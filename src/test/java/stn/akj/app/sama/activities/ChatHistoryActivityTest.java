/*
 * Tests the chat between two friends against the stub server, opened from the friends list or from
 * a tapped push. The static helpers open a chat and wait for its room, read its messages back as
 * "> " and "< " strings, and send a message while waiting for the server to hold its push. Every
 * chat opened goes into the chats list so tearDown can close it. The tests cover stored messages
 * and pushes, and the unread marks on the home menu icon and the friend's bubble. They also cover
 * reporting and blocking from the menu, deletion for one side only, and the support conversation.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.befriend;
import static stn.akj.app.sama.ScreenHelper.latestToast;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.post;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.row;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.ScreenHelper.waitUntil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;
import stubserver.StubServer;

/** The chat with a friend, opened from "my friends", against the stub server and the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {

    /** The chat screens a test opened; they are left (paused and stopped) after it, as the statics of the chat stay in the JVM. */
    private static final List<ActivityController<ChatHistoryActivity>> chats = new ArrayList<>();

    @Before
    public void setUp() {
        ScreenHelper.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so no chat left open carries over to the
        // next.
        leaveTheChats();
    }

    static void leaveTheChats() {
        // Each controller goes through pause, stop and destroy in that order before the list is
        // emptied.
        for (ActivityController<ChatHistoryActivity> chat : chats) {
            chat.pause().stop().destroy();
        }
        chats.clear();
    }

    /** Signs the user in, opens "my friends" from the drawer and the chat from the friend's row, and waits for the room. */
    static ChatHistoryActivity openChat(JSONObject user, JSONObject friend) throws Exception {
        MyFriendsActivity friends = open(signIn(user), R.id.ll_my_friend, MyFriendsActivity.class);
        // The row's chat icon starts the chat; openedChat then builds it from the intent that
        // click started.
        friendRow(friends, friend).findViewById(R.id.action_chat).performClick();
        return openedChat(friends);
    }

    /** The chat that the screen opened, once it shows the room. */
    static ChatHistoryActivity openedChat(Activity from) throws Exception {
        // Takes the next intent the screen started, so it must follow the click that opened the
        // chat.
        return openedChat(shadowOf(from).getNextStartedActivity());
    }

    /** The chat that the intent opens, once it shows the room. */
    static ChatHistoryActivity openedChat(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; it joins chats before the
        // wait so tearDown still closes it if the wait fails.
        ActivityController<ChatHistoryActivity> controller = Robolectric.buildActivity(ChatHistoryActivity.class, intent).setup();
        chats.add(controller);
        final ChatHistoryActivity chat = controller.get();
        // The room counts as shown when the input row and message list are both visible, or when
        // the recycler view is visible; && binds tighter than ||.
        waitUntil(() -> chat.findViewById(R.id.ll_sendMessageOuter).getVisibility() == View.VISIBLE
                && chat.findViewById(R.id.listView).getVisibility() == View.VISIBLE
                || chat.findViewById(R.id.recyclerView).getVisibility() == View.VISIBLE);
        return chat;
    }

    /** The row of the friend in the friends list. */
    static View friendRow(MyFriendsActivity friends, JSONObject friend) throws Exception {
        ListView list = (ListView) friends.findViewById(R.id.friend_listview);
        String name = friend.getString("first_name") + " " + friend.getString("last_name");
        // Rows are matched by full name; the first match is returned and no match fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.tv_friend_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** The messages the chat shows, "> " for the user's own, "< " for the friend's. */
    static List<String> messages(ChatHistoryActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> messages = new ArrayList<>();
        // A list with no adapter yet gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            messages.add(message(adapter.getView(i, null, list)));
        }
        return messages;
    }

    /** The messages that the support's conversation shows. */
    static List<String> history(ChatHistoryActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recyclerView);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            messages.add(message(row(list, i)));
        }
        return messages;
    }

    private static String message(View row) {
        // A row is the user's own when its right-hand side is visible, and the text is then read
        // from that side.
        boolean mine = row.findViewById(R.id.ll_right).getVisibility() == View.VISIBLE;
        TextView text = (TextView) row.findViewById(mine ? R.id.tv_message_right : R.id.tv_message_left);
        return (mine ? "> " : "< ") + text.getText();
    }

    static void type(ChatHistoryActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edt_message)).setText(text);
        chat.findViewById(R.id.iv_send).performClick();
    }

    /** Sends the message and waits until the server holds its push for the friend. */
    static void send(ChatHistoryActivity chat, JSONObject friend, String text) throws Exception {
        // The count is taken before typing so the wait can tell the new push from earlier ones.
        final int before = pushes(friend).size();
        type(chat, text);
        waitUntil(() -> pushes(friend).size() > before);
    }

    /** The chat pushes that the server keeps for the user. */
    static List<Store.Notification> pushes(JSONObject user) throws Exception {
        List<Store.Notification> pushes = new ArrayList<>();
        // The store's list is copied first, so the loop walks a snapshot even if the server adds
        // to it meanwhile.
        for (Store.Notification each : new ArrayList<>(StubServer.store().notifications)) {
            // Only notifications to this user whose message payload contains chatNotify count as
            // chat pushes.
            if (each.to.equals(user.getString("id")) && each.data.get("message").contains("chatNotify")) {
                pushes.add(each);
            }
        }
        return pushes;
    }

    @Test
    public void twoFriendsSeeEachOthersMessagesInTheirRoomAndEachIsKeptWithItsPush() throws Exception {
        JSONObject awa = registerUser("Awa", "Diop");
        JSONObject moussa = registerUser("Moussa", "Sow");
        befriend(awa, moussa);

        ChatHistoryActivity awaChat = openChat(awa, moussa);
        assertEquals("Moussa Sow", text(awaChat, R.id.txt_name));
        // Input of only spaces is refused with a toast.
        type(awaChat, "   ");
        assertEquals(awaChat.getString(R.string.msg_enter_message), latestToast());
        send(awaChat, moussa, "Bonjour Moussa");
        assertEquals(Arrays.asList("> Bonjour Moussa"), messages(awaChat));
        // A sent message clears the input field.
        assertEquals("", ((EditText) awaChat.findViewById(R.id.edt_message)).getText().toString());

        ChatHistoryActivity moussaChat = openChat(moussa, awa);
        assertEquals(Arrays.asList("< Bonjour Moussa"), messages(moussaChat));
        send(moussaChat, awa, "Salut Awa");
        waitUntil(() -> messages(awaChat).size() == 2);
        assertEquals(Arrays.asList("> Bonjour Moussa", "< Salut Awa"), messages(awaChat));
        assertEquals(Arrays.asList("< Bonjour Moussa", "> Salut Awa"), messages(moussaChat));

        Store.Message last = StubServer.store().messages.get(StubServer.store().messages.size() - 1);
        // The room id puts the smaller user id first and the larger last around _asdf_, so both
        // friends share one room: ids 7 and 3 give 3_asdf_7.
        String room = Math.min(awa.getInt("id"), moussa.getInt("id")) + "_asdf_" + Math.max(awa.getInt("id"), moussa.getInt("id"));
        assertEquals(room, last.chat_id);
        assertEquals(moussa.getString("id"), last.sender_id);
        assertEquals("Salut Awa", last.msg);
        // Each message sent gives its receiver one push carrying the text.
        assertEquals(1, pushes(moussa).size());
        assertTrue(pushes(moussa).get(0).data.get("message").contains("Bonjour Moussa"));
    }

    /** The drawable resource that the image shows. */
    static int drawable(Drawable image) {
        // Reads back the resource id a drawable was created from, so icons compare by resource.
        return shadowOf(image).getCreatedFromResId();
    }

    @Test
    public void openingTheChatMarksTheFriendsMessagesReadAndTheUnreadMarksOfTheMapAndTheFriendsFollow() throws Exception {
        JSONObject awa = registerUser("Awa", "Ndoye");
        JSONObject moussa = registerUser("Moussa", "Gueye");
        befriend(awa, moussa);
        send(openChat(awa, moussa), moussa, "Tu viens ce soir ?");

        HomeActivity home = signIn(moussa);
        final Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The home screen's menu icon switches to the notify variant while a chat is unread.
        waitUntil(() -> drawable(toolbar.getNavigationIcon()) == R.drawable.menu_notify);
        MyFriendsActivity friends = open(home, R.id.ll_my_friend, MyFriendsActivity.class);
        ImageView bubble = (ImageView) friendRow(friends, awa).findViewById(R.id.action_chat);
        assertEquals(R.drawable.speech_bubble_notify, drawable(bubble.getDrawable()));

        bubble.performClick();
        ChatHistoryActivity chat = openedChat(friends);
        assertEquals(Arrays.asList("< Tu viens ce soir ?"), messages(chat));
        // Once the chat has shown the message, the store counts no unread chats for the receiver.
        waitUntil(() -> StubServer.store().unreadChats(moussa.getString("id")) == 0);
        chat.onBackPressed();

        // Calling onStart on the home screen again makes it take up the unread state anew, so the
        // icon can go back to the plain menu.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        waitUntil(() -> drawable(toolbar.getNavigationIcon()) == R.drawable.menu);
        friends = open(home, R.id.ll_my_friend, MyFriendsActivity.class);
        bubble = (ImageView) friendRow(friends, awa).findViewById(R.id.action_chat);
        assertEquals(R.drawable.speech_bubble, drawable(bubble.getDrawable()));
    }

    /** Picks the item of the chat's menu and answers its confirmation with the button. */
    static void fromTheMenu(ChatHistoryActivity chat, int item, int button) {
        // clickMenuItem returns false when the item could not be clicked, which fails the test.
        assertTrue(shadowOf(chat).clickMenuItem(item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void theUserIsReportedOnlyAfterTheConfirmationAndBlockingEndsTheChat() throws Exception {
        JSONObject awa = registerUser("Awa", "Fall");
        JSONObject moussa = registerUser("Moussa", "Diallo");
        befriend(awa, moussa);
        ChatHistoryActivity chat = openChat(awa, moussa);
        int reports = StubServer.store().reports.size();

        // The negative button cancels, so the store's report count must stay the same.
        fromTheMenu(chat, R.id.action_report, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(reports, StubServer.store().reports.size());
        fromTheMenu(chat, R.id.action_report, DialogInterface.BUTTON_POSITIVE);
        waitForRequest();
        assertEquals("Votre signalement a \u00e9t\u00e9 envoy\u00e9.", latestToast());
        Store.Report report = StubServer.store().reports.get(StubServer.store().reports.size() - 1);
        assertEquals(awa.getString("id") + " " + moussa.getString("id") + " Reported", report.user_id + " " + report.against_id + " " + report.report);

        // Blocking also needs the confirmation, and once confirmed the chat finishes.
        fromTheMenu(chat, R.id.action_block, DialogInterface.BUTTON_POSITIVE);
        waitForRequest();
        assertTrue(chat.isFinishing());
        assertEquals("Moussa Diallo a \u00e9t\u00e9 bloqu\u00e9.", latestToast());
        Store.Link block = StubServer.store().blocks.get(StubServer.store().blocks.size() - 1);
        assertEquals(awa.getString("id") + " " + moussa.getString("id"), block.from + " " + block.to);
    }

    @Test
    public void deletingTheChatHidesTheEarlierMessagesForMeOnly() throws Exception {
        JSONObject awa = registerUser("Awa", "Sy");
        JSONObject moussa = registerUser("Moussa", "Cisse");
        befriend(awa, moussa);
        final ChatHistoryActivity awaChat = openChat(awa, moussa);
        send(awaChat, moussa, "Avant");
        // The adapter from before the delete is kept to check that it stops receiving messages.
        ListAdapter before = ((ListView) awaChat.findViewById(R.id.listView)).getAdapter();

        fromTheMenu(awaChat, R.id.action_delete_chat, DialogInterface.BUTTON_POSITIVE);
        // The delete empties the list only for the one who deleted; the friend below still sees
        // both messages.
        waitUntil(() -> messages(awaChat).isEmpty());
        send(awaChat, moussa, "Apr\u00e8s");
        assertEquals(Arrays.asList("> Apr\u00e8s"), messages(awaChat));
        assertEquals(1, before.getCount()); // the list from before the delete no longer hears the room

        ChatHistoryActivity moussaChat = openChat(moussa, awa);
        assertEquals(Arrays.asList("< Avant", "< Apr\u00e8s"), messages(moussaChat));
    }

    @Test
    public void theSupportsConversationIsTheServersHistoryAndCannotBeAnswered() throws Exception {
        JSONObject awa = registerUser("Awa", "Seck");
        signIn(awa);
        // The push is posted straight to the chat-notification URL with sender id 1, in the room
        // 1_asdf_ followed by the user's id.
        JSONObject params = new JSONObject().put("sender_id", "1").put("receiver_id", awa.getString("id"))
                .put("msg", "Bienvenue sur Sama !").put("chat_id", "1_asdf_" + awa.getString("id"));
        post(WebServiceUrls.CHAT_Notification, params);
        Store.Notification push = pushes(awa).get(0);

        // The stored push is delivered and tapped through MyFcmListenerServiceTest's helpers, and
        // the chat is built from the intent the tap gives.
        ChatHistoryActivity chat = openedChat(MyFcmListenerServiceTest.tap(MyFcmListenerServiceTest.deliver(push)));
        waitUntil(() -> history(chat).size() == 1);
        assertEquals(Arrays.asList("< Bienvenue sur Sama !"), history(chat));
        // The time shows as digits in yyyy-MM-dd HH:mm:ss form.
        assertTrue(text(row((RecyclerView) chat.findViewById(R.id.recyclerView), 0), R.id.tv_time_left)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_back).getVisibility());
        // The input row is invisible, so this conversation cannot be answered, while the back
        // button is shown.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.ll_sendMessageOuter).getVisibility());
        waitUntil(() -> StubServer.store().unreadChats(awa.getString("id")) == 0);
    }
}
