package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.inactive;
import static stubserver.StubServer.reply;

/*
 * Part of the stub server; stands in for the web service's calls on the relations between users:
 * friend requests (add_remove_friend_latest, with the FCM push it would send to the asked user, kept in
 * Store.notifications; accept_friend_request), favourites (user_favorite),
 * blocks (block_request, unblock_request), the lists of the friends and favourites screens
 * (user_friends_and_favorite, friend_request, favorite_user_list_latest) and sharing a position
 * with a friend (share_location, kept in Store.sharedPlaces).
 */
final class Friends {

    static void routes() {
        StubServer.on("webservices/user_favorite", Friends::favourite);
        StubServer.on("webservices/add_remove_friend_latest", Friends::addRemoveFriend);
        StubServer.on("webservices/accept_friend_request", Friends::acceptRequest);
        StubServer.on("webservices/block_request", Friends::block);
        StubServer.on("webservices/unblock_request", Friends::unblockAll);
        StubServer.on("webservices/user_friends_and_favorite", Friends::friendList);
        StubServer.on("webservices/friend_request", Friends::requestList);
        StubServer.on("webservices/favorite_user_list_latest", Friends::favouriteList);
        StubServer.on("webservices/share_location", Friends::shareLocation);
    }

    /** JSON {user_id, favorite_id, type: "1" add | "0" remove}; fav_total_count: the asker's favourites now. */
    private static Object favourite(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        Store.User other = store.user(r.get("favorite_id"));
        if (other == null || other == me) {
            return reply(false, "Cet utilisateur n'existe pas.");
        }
        Store.Link link = Social.link(store.favourites, me.id, other.id);
        Map<String, Object> reply;
        if (r.get("type").equals("1")) {
            if (Social.blocked(store, me.id, other.id)) {
                return reply(false, "Vous ne pouvez pas ajouter cet utilisateur \u00e0 vos favoris.");
            }
            if (link == null) {
                link = new Store.Link();
                link.from = me.id;
                link.to = other.id;
                store.favourites.add(link);
            }
            reply = reply(true, name(other) + " a \u00e9t\u00e9 ajout\u00e9 \u00e0 vos favoris.");
        } else {
            store.favourites.remove(link);
            reply = reply(true, name(other) + " a \u00e9t\u00e9 retir\u00e9 de vos favoris.");
        }
        reply.put("fav_total_count", Social.favouriteCount(store, me.id));
        return reply;
    }

    /**
     * JSON {user_id, friend_id, type}: "1" sends a friend request from user_id to friend_id; "0"
     * removes whatever is between them (a friendship, a request either way: cancel or reject).
     * friend_total_count: user_id's friends now; is_user_blocked 1 when a block stops the request.
     */
    private static Object addRemoveFriend(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        Store.User other = store.user(r.get("friend_id"));
        if (other == null || other == me) {
            return reply(false, "Cet utilisateur n'existe pas.");
        }
        Store.FriendRequest request = Social.request(store, me.id, other.id);
        Map<String, Object> reply;
        if (r.get("type").equals("1")) {
            if (Social.blocked(store, me.id, other.id)) {
                reply = reply(false, "Vous ne pouvez pas envoyer de demande d'ami \u00e0 cet utilisateur.");
                reply.put("is_user_blocked", 1);
                return reply;
            }
            if (request != null) {
                return reply(false, request.status.equals("Accepted") ? "Vous \u00eates d\u00e9j\u00e0 amis."
                        : request.from.equals(me.id) ? "Votre demande d'ami est d\u00e9j\u00e0 envoy\u00e9e."
                        : name(other) + " vous a d\u00e9j\u00e0 envoy\u00e9 une demande d'ami.");
            }
            request = new Store.FriendRequest();
            request.id = store.newId();
            request.from = me.id;
            request.to = other.id;
            store.friendRequests.add(request);
            Store.Notification push = new Store.Notification();
            push.to = other.id;
            push.data = new LinkedHashMap<>();
            push.data.put("user_id", other.id);
            push.data.put("notify_type", "friend_request");
            push.data.put("title", name(me));
            push.data.put("message", name(me) + " vous a envoy\u00e9 une demande d'ami.");
            store.notifications.add(push);
            reply = reply(true, "Demande d'ami envoy\u00e9e \u00e0 " + name(other) + ".");
        } else {
            if (request == null) {
                return reply(false, "Aucune demande d'ami ni amiti\u00e9 avec cet utilisateur.");
            }
            store.friendRequests.remove(request);
            reply = reply(true, request.status.equals("Accepted") ? name(other) + " a \u00e9t\u00e9 retir\u00e9 de vos amis."
                    : "La demande d'ami a \u00e9t\u00e9 supprim\u00e9e.");
        }
        reply.put("friend_total_count", Social.friendCount(store, me.id));
        return reply;
    }

    /**
     * JSON {user_id, friend_id, request_id, status}: user_id answers the waiting request that friend_id
     * sent (by request_id, or the one between them): "Accepted" makes them friends, any other status
     * refuses it. friend_total_count: user_id's friends now.
     */
    private static Object acceptRequest(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        Store.FriendRequest request = null;
        for (Store.FriendRequest each : store.friendRequests) {
            if (each.id.equals(r.get("request_id"))) {
                request = each;
            }
        }
        if (request == null) {
            request = Social.request(store, me.id, r.get("friend_id"));
        }
        if (request == null || !request.to.equals(me.id) || !request.status.equals("Waiting")) {
            return reply(false, "Cette demande d'ami n'existe plus.");
        }
        Store.User other = store.user(request.from);
        Map<String, Object> reply;
        if (r.get("status").equals("Accepted")) {
            request.status = "Accepted";
            reply = reply(true, "Vous \u00eates maintenant amis avec " + name(other) + ".");
        } else {
            store.friendRequests.remove(request);
            reply = reply(true, "La demande d'ami de " + name(other) + " a \u00e9t\u00e9 refus\u00e9e.");
        }
        reply.put("friend_total_count", Social.friendCount(store, me.id));
        return reply;
    }

    /** JSON {user_id, blocked_id}: the block also ends their friendship or requests and their favourites of each other. */
    private static Object block(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        Store.User other = store.user(r.get("blocked_id"));
        if (other == null || other == me) {
            return reply(false, "Cet utilisateur n'existe pas.");
        }
        if (Social.link(store.blocks, me.id, other.id) == null) {
            Store.Link link = new Store.Link();
            link.from = me.id;
            link.to = other.id;
            store.blocks.add(link);
        }
        store.friendRequests.remove(Social.request(store, me.id, other.id));
        store.favourites.remove(Social.link(store.favourites, me.id, other.id));
        store.favourites.remove(Social.link(store.favourites, other.id, me.id));
        return reply(true, name(other) + " a \u00e9t\u00e9 bloqu\u00e9.");
    }

    /** JSON {user_id}: unblocks every user that user_id blocked. */
    private static Object unblockAll(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        if (!store.blocks.removeIf(link -> link.from.equals(me.id))) {
            return reply(false, "Vous n'avez bloqu\u00e9 aucun utilisateur.");
        }
        return reply(true, "Tous les utilisateurs bloqu\u00e9s ont \u00e9t\u00e9 d\u00e9bloqu\u00e9s.");
    }

    /**
     * JSON {user_id}: the user's friends (is_friend "1") and the requests they sent that wait
     * (is_friend "0"), each with "lmd", the last chat message between them, when there is one.
     */
    private static Object friendList(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        List<Object> data = new ArrayList<>();
        for (Store.FriendRequest request : store.friendRequests) {
            boolean mine = request.from.equals(me.id);
            Store.User other = store.user(mine ? request.to : request.from);
            if ((mine || request.to.equals(me.id)) && other != null && (mine || request.status.equals("Accepted"))) {
                Map<String, Object> row = Social.row(store, me.id, other);
                Map<String, Object> lmd = lastMessage(store, me.id, other.id);
                if (lmd != null) {
                    row.put("lmd", lmd);
                }
                data.add(row);
            }
        }
        return list(data, "Liste de vos amis.", "Vous n'avez pas encore d'amis.");
    }

    /** JSON {user_id}: the users whose friend request to user_id waits, with its request_id. */
    private static Object requestList(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        List<Object> data = new ArrayList<>();
        for (Store.FriendRequest request : store.friendRequests) {
            Store.User other = store.user(request.from);
            if (request.to.equals(me.id) && request.status.equals("Waiting") && other != null) {
                Map<String, Object> row = Social.row(store, me.id, other);
                row.put("request_id", request.id);
                data.add(row);
            }
        }
        return list(data, "Demandes d'ami re\u00e7ues.", "Aucune demande d'ami.");
    }

    /** JSON {user_id}: the user's favourites. */
    private static Object favouriteList(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        List<Object> data = new ArrayList<>();
        for (Store.Link link : store.favourites) {
            Store.User other = store.user(link.to);
            if (link.from.equals(me.id) && other != null) {
                data.add(Social.row(store, me.id, other));
            }
        }
        return list(data, "Liste de vos favoris.", "Vous n'avez pas encore de favoris.");
    }

    /**
     * JSON {user_id, receiver_id, lat, lng, type, tag, address}: shares a position with a friend,
     * kept as a Store.SharedPlace in sharedPlaces (from user_id, to receiver_id, type, address, lat, lng, tag),
     * with the FCM push it would send to the friend, kept in Store.notifications.
     */
    private static Object shareLocation(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        Store.User other = store.user(r.get("receiver_id"));
        if (other == null || !Social.friends(store, me.id, other.id)) {
            return reply(false, "Vous ne pouvez partager une position qu'avec vos amis.");
        }
        Store.SharedPlace place = new Store.SharedPlace();
        place.id = store.newId();
        place.from = me.id;
        place.to = other.id;
        place.type = r.get("type");
        place.address = r.get("address");
        place.lat = r.get("lat");
        place.lng = r.get("lng");
        place.tag = r.get("tag");
        place.time = System.currentTimeMillis();
        store.sharedPlaces.add(place);
        Store.Notification push = new Store.Notification();
        push.to = other.id;
        push.data = new LinkedHashMap<>();
        push.data.put("user_id", other.id);
        push.data.put("notify_type", "share_location");
        push.data.put("title", name(me));
        push.data.put("message", name(me) + " a partag\u00e9 une position avec vous.");
        push.data.put("lat", place.lat);
        push.data.put("lng", place.lng);
        push.data.put("address", place.address);
        push.data.put("sender_name", name(me));
        push.data.put("sender_id", me.id);
        store.notifications.add(push);
        return reply(true, "Position partag\u00e9e avec " + name(other) + ".");
    }

    /** The last chat message between the two users as "lmd", or null; is_read "1" while the receiver has not read it. */
    private static Map<String, Object> lastMessage(Store store, String me, String other) {
        Store.Message last = null;
        for (Store.Message m : store.messages) {
            if (((me.equals(m.sender_id) && other.equals(m.receiver_id)) || (other.equals(m.sender_id) && me.equals(m.receiver_id)))
                    && (last == null || m.created >= last.created)) {
                last = m;
            }
        }
        if (last == null) {
            return null;
        }
        Map<String, Object> lmd = new LinkedHashMap<>();
        lmd.put("sender_id", last.sender_id);
        lmd.put("receiver_id", last.receiver_id);
        lmd.put("chat_id", last.chat_id == null ? "" : last.chat_id);
        lmd.put("created", String.valueOf(last.created));
        lmd.put("modified", String.valueOf(last.created));
        lmd.put("last_message", last.msg == null ? "" : last.msg);
        lmd.put("is_read", last.read ? "0" : "1");
        return lmd;
    }

    private static Map<String, Object> list(List<Object> data, String message, String empty) {
        if (data.isEmpty()) {
            return reply(false, empty);
        }
        Map<String, Object> reply = reply(true, message);
        reply.put("data", data);
        return reply;
    }

    /** How the messages name a user: the company for a Pro user, else first and last name. */
    private static String name(Store.User u) {
        return u.user_type.equalsIgnoreCase("Pro") ? u.company_name : (u.first_name + " " + u.last_name).trim();
    }
}
