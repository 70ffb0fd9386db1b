package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.inactive;
import static stubserver.StubServer.reply;

/*
 * Part of the stub server; stands in for the web service's searches of users: searchuser_latest (the
 * home map: users around a point, with the asker's friend and favourite states), search_user_latest
 * (the user search by name or phone), match_phone_contact (which phone numbers belong to users),
 * chk_request_status (the friend state between two users) and is_read_chat_notification_count (the
 * unread-chat badge, a Retrofit call). Also the helpers that Friends shares: the relations between two
 * users, where a user stands, the rows of the user lists.
 */
final class Social {

    static void routes() {
        StubServer.on("webservices/searchuser_latest", Social::searchNearby);
        StubServer.on("webservices/search_user_latest", Social::searchUsers);
        StubServer.on("webservices/match_phone_contact", Social::matchPhoneContacts);
        StubServer.on("webservices/chk_request_status", Social::requestStatus);
        StubServer.on("webservices/is_read_chat_notification_count", Social::unreadChats);
    }

    /**
     * JSON {user_id, lat, lng, distance (km), service_id, search_user_name, address, isSeefavUser,
     * search_user_id, isService_selected, isSeefriend, [searchaddress_latitude, searchaddress_longitude]}:
     * the users the asker may see on the map, nearest first. The home screen's call (the one without
     * searchaddress_latitude) carries the asker's own position, which is kept as their latitude/longitude.
     */
    private static Object searchNearby(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        double[] here = point(r.get("lat"), r.get("lng"));
        if (here != null && !r.has("searchaddress_latitude")) {
            me.latitude = r.get("lat").trim();
            me.longitude = r.get("lng").trim();
        }
        double[] centre = point(r.get("searchaddress_latitude"), r.get("searchaddress_longitude"));
        if (centre == null) {
            centre = here;
        }
        double range = 50;
        try {
            range = Double.parseDouble(r.get("distance").trim());
        } catch (NumberFormatException e) {
            // the screens' default
        }
        String userId = r.get("search_user_id").trim();
        String name = r.get("search_user_name").trim().toLowerCase(Locale.ROOT);
        String service = r.get("service_id").trim();
        boolean onlyFriends = r.get("isSeefriend").equals("1");
        boolean onlyFavourites = r.get("isSeefavUser").equals("1");
        List<Map<String, Object>> data = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (u == me || blocked(store, me.id, u.id) || u.visibility.equals("0")
                    || (!userId.isEmpty() && !userId.equals(u.id))) {
                continue;
            }
            boolean friend = friends(store, me.id, u.id);
            boolean favourite = favourite(store, me.id, u.id);
            if ((onlyFriends || onlyFavourites) && !(onlyFriends && friend) && !(onlyFavourites && favourite)) {
                continue;
            }
            if ((!name.isEmpty() && !nameMatches(u, name)) || (!service.isEmpty() && !service.equals(u.category_id))
                    || (r.get("isService_selected").equals("1") && !u.user_type.equalsIgnoreCase("Pro"))) {
                continue;
            }
            double[] there = position(u);
            double km = centre == null || there == null ? -1 : km(centre, there);
            if (userId.isEmpty() && (km < 0 || km > range)) {
                continue;
            }
            Map<String, Object> row = row(store, me.id, u);
            row.put("distance", km < 0 ? "" : String.format(Locale.FRENCH, "%.1f km", km));
            int at = 0;
            while (at < distances.size() && distances.get(at) <= km) {
                at++;
            }
            distances.add(at, km);
            data.add(at, row);
        }
        if (data.isEmpty()) {
            return reply(false, "Aucun utilisateur trouv\u00e9.");
        }
        Map<String, Object> reply = reply(true, data.size() + " utilisateur(s) trouv\u00e9(s).");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id, search_user_name}: every other user (but blocks) whose name or phone holds the text; all for "". */
    private static Object searchUsers(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        String text = r.get("search_user_name").trim().toLowerCase(Locale.ROOT);
        List<Object> data = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (u != me && !blocked(store, me.id, u.id) && (text.isEmpty() || nameMatches(u, text)
                    || (u.country_code + u.phone).contains(text) || u.phone.contains(text))) {
                data.add(searchItem(store, me.id, u));
            }
        }
        if (data.isEmpty()) {
            return reply(false, "Aucun utilisateur trouv\u00e9.");
        }
        Map<String, Object> reply = reply(true, "Liste des utilisateurs.");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id, mobileno: "n1,n2,..."}: the other users (but blocks) whose phone number is one of them. */
    private static Object matchPhoneContacts(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        List<String> numbers = new ArrayList<>();
        for (String number : r.get("mobileno").split(",")) {
            if (!digits(number).isEmpty()) {
                numbers.add(digits(number));
            }
        }
        List<Object> data = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            String phone = digits(u.phone);
            if (u != me && !phone.isEmpty() && !blocked(store, me.id, u.id)
                    && (numbers.contains(phone) || numbers.contains(digits(u.country_code) + phone))) {
                data.add(searchItem(store, me.id, u));
            }
        }
        if (data.isEmpty()) {
            return reply(false, "Aucun de vos contacts n'utilise l'application.");
        }
        Map<String, Object> reply = reply(true, "Contacts qui utilisent l'application.");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id, friend_id}: data {is_friend, is_waiting, req_from_me, req_from_him ("1"/"0"), request_id}. */
    private static Object requestStatus(Request r) {
        Store store = StubServer.store();
        Store.User me = store.user(r.get("user_id"));
        if (me == null) {
            return inactive();
        }
        if (store.user(r.get("friend_id")) == null) {
            return reply(false, "Cet utilisateur n'existe pas.");
        }
        Store.FriendRequest request = request(store, me.id, r.get("friend_id"));
        boolean waiting = request != null && request.status.equals("Waiting");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("is_friend", flag(request != null && request.status.equals("Accepted")));
        data.put("is_waiting", flag(waiting));
        data.put("req_from_me", flag(waiting && request.from.equals(me.id)));
        data.put("req_from_him", flag(waiting && request.to.equals(me.id)));
        data.put("request_id", request == null ? "" : request.id);
        Map<String, Object> reply = reply(true, "\u00c9tat de la relation.");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id}: "success" true when a chat message to the user is unread (the DefaultResponse envelope). */
    private static Object unreadChats(Request r) {
        Store store = StubServer.store();
        Map<String, Object> reply = new LinkedHashMap<>();
        if (store.user(r.get("user_id")) == null) {
            reply.put("success", false);
            reply.put("message", inactive().get("message"));
            reply.put("active", false);
            return reply;
        }
        int unread = 0;
        for (Store.Message m : store.messages) {
            if (r.get("user_id").equals(m.receiver_id) && !m.read) {
                unread++;
            }
        }
        reply.put("success", unread > 0);
        reply.put("message", unread + " message(s) non lu(s).");
        reply.put("active", true);
        return reply;
    }

    /** An item of search_user_latest and match_phone_contact: {"u": user, "0": request, "fv": favourite, "fr": request id}. */
    private static Map<String, Object> searchItem(Store store, String me, Store.User u) {
        Map<String, Object> user = store.userJson(u);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("u", user);
        Store.FriendRequest request = request(store, me, u.id);
        if (request != null) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("status", request.status);
            state.put("request_form", request.from.equals(me) ? "1" : "2");
            item.put("0", state);
        }
        Map<String, Object> fv = new LinkedHashMap<>();
        fv.put("fav_status", favourite(store, me, u.id) ? "1" : null);
        item.put("fv", fv);
        Map<String, Object> fr = new LinkedHashMap<>();
        fr.put("request_id", request == null ? "" : request.id);
        item.put("fr", fr);
        return item;
    }

    /**
     * A user in a flat list (map, friends, requests, favourites): the profile fields, user_id and
     * address besides id and location, and the asker's states: fav_status, is_friend, is_mine_friend,
     * is_waiting ("1"/"0").
     */
    static Map<String, Object> row(Store store, String me, Store.User u) {
        Map<String, Object> row = store.userJson(u);
        row.put("user_id", u.id);
        row.put("address", u.location);
        Store.FriendRequest request = request(store, me, u.id);
        boolean friend = request != null && request.status.equals("Accepted");
        row.put("fav_status", flag(favourite(store, me, u.id)));
        row.put("is_friend", flag(friend));
        row.put("is_mine_friend", flag(friend));
        row.put("is_waiting", flag(request != null && request.status.equals("Waiting")));
        return row;
    }

    /** The friend request (waiting or accepted) between the two users, either way, or null. */
    static Store.FriendRequest request(Store store, String a, String b) {
        for (Store.FriendRequest request : store.friendRequests) {
            if ((request.from.equals(a) && request.to.equals(b)) || (request.from.equals(b) && request.to.equals(a))) {
                return request;
            }
        }
        return null;
    }

    static boolean friends(Store store, String a, String b) {
        Store.FriendRequest request = request(store, a, b);
        return request != null && request.status.equals("Accepted");
    }

    static boolean favourite(Store store, String from, String to) {
        return link(store.favourites, from, to) != null;
    }

    /** Whether either user blocked the other. */
    static boolean blocked(Store store, String a, String b) {
        return link(store.blocks, a, b) != null || link(store.blocks, b, a) != null;
    }

    static Store.Link link(List<Store.Link> links, String from, String to) {
        for (Store.Link link : links) {
            if (link.from.equals(from) && link.to.equals(to)) {
                return link;
            }
        }
        return null;
    }

    static int friendCount(Store store, String id) {
        int count = 0;
        for (Store.FriendRequest request : store.friendRequests) {
            if (request.status.equals("Accepted") && (request.from.equals(id) || request.to.equals(id))) {
                count++;
            }
        }
        return count;
    }

    static int favouriteCount(Store store, String id) {
        int count = 0;
        for (Store.Link link : store.favourites) {
            if (link.from.equals(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Where the app draws the user: Pro users, and users who show their address
     * (origional_address_visibility_status "1"), at orig_latitude/longitude; others at latitude/longitude.
     * Null when that position is not known.
     */
    static double[] position(Store.User u) {
        if (u.user_type.equalsIgnoreCase("Pro") || u.origional_address_visibility_status.equals("1")) {
            return point(u.orig_latitude, u.orig_longitude);
        }
        return point(u.latitude, u.longitude);
    }

    private static double[] point(String lat, String lng) {
        try {
            return new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Haversine distance in km. */
    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Whether the (lower-case) text is in the user's name, user name or company name. */
    private static boolean nameMatches(Store.User u, String text) {
        return (u.first_name + " " + u.last_name).toLowerCase(Locale.ROOT).contains(text)
                || (u.last_name + " " + u.first_name).toLowerCase(Locale.ROOT).contains(text)
                || u.user_name.toLowerCase(Locale.ROOT).contains(text)
                || u.company_name.toLowerCase(Locale.ROOT).contains(text);
    }

    /** The digits of a phone number, without an international "00" or a national "0" in front. */
    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }
}
