package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.inactive;

/*
 * Part of the stub server; stands in for the web service's chat calls: init_chat (the room of two
 * users), chat_notification (keeps the message and the FCM push it would send, Store.notifications),
 * chat_list (the conversation kept on the server, the one with the support account "1"),
 * report_user, and APIInterface's update_msg_read_status, delete_chat and
 * get_timestamp_delete_chat. The messages themselves travel through Firebase; the server holds
 * what these calls tell it. Times are kept in ms; chat_list sends each message's time as the
 * database's date-time text.
 */
final class Chats {

    static void routes() {
        StubServer.on("webservices/init_chat", Chats::initChat);
        StubServer.on("webservices/chat_notification", Chats::chatNotification);
        StubServer.on("webservices/chat_list", Chats::chatList);
        StubServer.on("webservices/report_user", Chats::reportUser);
        StubServer.on("webservices/update_msg_read_status", Chats::updateMsgReadStatus);
        StubServer.on("webservices/delete_chat", Chats::deleteChat);
        StubServer.on("webservices/get_timestamp_delete_chat", Chats::getTimestampDeleteChat);
    }

    /** JSON {sender_id, receiver_id, msg, chat_id}: makes the room of the two users unless it exists. */
    private static Object initChat(Request r) {
        Store store = StubServer.store();
        if (store.user(r.get("sender_id")) == null) {
            return gone();
        }
        if (store.user(r.get("receiver_id")) == null) {
            return answer(false, "Cet utilisateur n'existe pas.");
        }
        room(store, r.get("sender_id"), r.get("receiver_id"), true);
        return answer(true, "La discussion a commenc\u00e9.");
    }

    /**
     * JSON {sender_id, receiver_id, msg, chat_id}: keeps the message, unread, and the push for the
     * receiver: data {title, message: JSON text {notify_type "chatNotify", user_id, title, message,
     * data {id, first_name, last_name, user_type, image} of the sender}}.
     */
    private static Object chatNotification(Request r) {
        Store store = StubServer.store();
        Store.User sender = store.user(r.get("sender_id"));
        if (sender == null) {
            return gone();
        }
        Store.User receiver = store.user(r.get("receiver_id"));
        if (receiver == null) {
            return answer(false, "Cet utilisateur n'existe pas.");
        }
        Store.Message message = new Store.Message();
        message.id = store.newId();
        message.chat_id = room(store, sender.id, receiver.id, true).id;
        message.sender_id = sender.id;
        message.receiver_id = receiver.id;
        message.msg = r.get("msg");
        message.created = System.currentTimeMillis();
        store.messages.add(message);

        String title = (sender.first_name + " " + sender.last_name).trim();
        Map<String, Object> from = new LinkedHashMap<>();
        from.put("id", sender.id);
        from.put("first_name", sender.first_name);
        from.put("last_name", sender.last_name);
        from.put("user_type", sender.user_type);
        from.put("image", sender.image);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("notify_type", "chatNotify");
        push.put("user_id", receiver.id);
        push.put("title", title);
        push.put("message", message.msg);
        push.put("data", from);
        Store.Notification notification = new Store.Notification();
        notification.to = receiver.id;
        notification.data = new LinkedHashMap<>();
        notification.data.put("title", title);
        notification.data.put("message", Json.write(push));
        store.notifications.add(notification);
        return answer(true, "La notification a \u00e9t\u00e9 envoy\u00e9e.");
    }

    /**
     * JSON {user_id, reciever_id (so spelled)}: data [{id, message, sender_id, receiver_id, created
     * (yyyy-MM-dd HH:mm:ss)}], the messages between the two since the user last deleted the chat,
     * oldest first.
     */
    private static Object chatList(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        String partner = r.get("reciever_id");
        if (store.user(user) == null) {
            return gone();
        }
        if (store.user(partner) == null) {
            return answer(false, "Cet utilisateur n'existe pas.");
        }
        long deleted = deleted(room(store, user, partner, false), user);
        List<Object> data = new ArrayList<>();
        for (Store.Message message : store.messages) {
            if (message.created > deleted && (user.equals(message.sender_id) && partner.equals(message.receiver_id)
                    || partner.equals(message.sender_id) && user.equals(message.receiver_id))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", message.id);
                item.put("message", message.msg);
                item.put("sender_id", message.sender_id);
                item.put("receiver_id", message.receiver_id);
                item.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.created)));
                data.add(item);
            }
        }
        Map<String, Object> reply = answer(true, "Vos messages.");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id, against_id, report}. */
    private static Object reportUser(Request r) {
        Store store = StubServer.store();
        if (store.user(r.get("user_id")) == null) {
            return gone();
        }
        if (store.user(r.get("against_id")) == null) {
            return answer(false, "Cet utilisateur n'existe pas.");
        }
        Store.Report report = new Store.Report();
        report.id = store.newId();
        report.user_id = r.get("user_id");
        report.against_id = r.get("against_id");
        report.report = r.get("report");
        store.reports.add(report);
        return answer(true, "Votre signalement a \u00e9t\u00e9 envoy\u00e9.");
    }

    /** JSON {user_id, receiver_id (the partner), chat_id}: the partner's messages to the user are read. */
    private static Object updateMsgReadStatus(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return gone();
        }
        for (Store.Message message : store.messages) {
            if (user.equals(message.receiver_id) && r.get("receiver_id").equals(message.sender_id)) {
                message.read = true;
            }
        }
        return answer(true, "Messages lus.");
    }

    /** JSON {user_id, chat_id, user_one, user_two}: the time sent on the user's side becomes their deletion time. */
    private static Object deleteChat(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return gone();
        }
        String partner = partner(store, r.get("chat_id"), user);
        if (partner == null) {
            return answer(false, "Cette discussion n'existe pas.");
        }
        Store.Chat chat = room(store, user, partner, true);
        boolean one = user.equals(chat.user_one);
        String time = r.get(one ? "user_one" : "user_two");
        if (time.isEmpty()) {
            return answer(false, "L'heure de suppression manque.");
        }
        if (one) {
            chat.user_one_deleted = Long.parseLong(time);
        } else {
            chat.user_two_deleted = Long.parseLong(time);
        }
        return answer(true, "La discussion a \u00e9t\u00e9 supprim\u00e9e.");
    }

    /** JSON {user_id, chat_id}: data {user_one, user_two}, each side's deletion time ("0" for never). */
    private static Object getTimestampDeleteChat(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return gone();
        }
        String partner = partner(store, r.get("chat_id"), user);
        if (partner == null) {
            return answer(false, "Cette discussion n'existe pas.");
        }
        Store.Chat chat = room(store, user, partner, false);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_one", String.valueOf(chat == null ? 0 : chat.user_one_deleted));
        data.put("user_two", String.valueOf(chat == null ? 0 : chat.user_two_deleted));
        Map<String, Object> reply = answer(true, "Heures de suppression de la discussion.");
        reply.put("data", data);
        return reply;
    }

    /** The reply envelope of these calls, which read "success" where the others read "status". */
    private static Map<String, Object> answer(boolean success, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        reply.put("message", message);
        reply.put("active", true);
        return reply;
    }

    /** The reply for an account that does not exist (any more). */
    private static Map<String, Object> gone() {
        Map<String, Object> reply = answer(false, (String) inactive().get("message"));
        reply.put("active", false);
        return reply;
    }

    /** The room of two existing users, made (and kept) if create and it does not exist yet, else null. */
    private static Store.Chat room(Store store, String a, String b, boolean create) {
        boolean swap = Long.parseLong(a) > Long.parseLong(b);
        String one = swap ? b : a;
        String two = swap ? a : b;
        Store.Chat chat = store.chats.get(one + "_asdf_" + two);
        if (chat == null && create) {
            chat = new Store.Chat();
            chat.id = one + "_asdf_" + two;
            chat.user_one = one;
            chat.user_two = two;
            store.chats.put(chat.id, chat);
        }
        return chat;
    }

    /** The other user of a room id that names this user, if that user exists; else null. */
    private static String partner(Store store, String chatId, String user) {
        String[] ids = chatId.split("_asdf_");
        if (ids.length != 2 || !ids[0].equals(user) && !ids[1].equals(user)) {
            return null;
        }
        String partner = ids[0].equals(user) ? ids[1] : ids[0];
        return store.user(partner) == null ? null : partner;
    }

    private static long deleted(Store.Chat chat, String user) {
        if (chat == null) {
            return 0;
        }
        return user.equals(chat.user_one) ? chat.user_one_deleted : chat.user_two_deleted;
    }
}
