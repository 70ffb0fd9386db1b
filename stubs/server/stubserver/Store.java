package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Part of the stub server (stands in for the app's web service): everything the web service holds,
 * in memory. Users and their relations (friend requests, favourites, blocks, saved and shared places,
 * chat messages, reports), the uploaded files, the lists it serves (countries, service categories)
 * and the mails it would send. Ids are decimal strings; user ids start at 2, as "1" is the app's own
 * account (the support chat's partner). Tests read it through StubServer.store().
 */
public final class Store {

    /** An account, with the profile fields of the replies (their JSON names). */
    public static final class User {
        public String id;
        public String user_name = "";
        public String first_name = "";
        public String last_name = "";
        public String email = "";
        public String password = "";
        public String phone = "";
        public String country_code = "";
        public String country_name = "";
        public String user_type = "Normal";
        public String account_type = "normal";
        public String company_name = "";
        public String category_id = "";
        public String visibility = "1";
        public String description = "";
        public String website = "";
        public String contact_email = "";
        public String confidentialite_status = "Everyone";
        public String location = "";
        public String orig_latitude = "";
        public String orig_longitude = "";
        public String origional_address_visibility_status = "1";
        public String latitude = "";
        public String longitude = "";
        public String country = "";
        public String city = "";
        public String image = "";
        public String device_type = "";
        public String device_token = "";
        public String device_id = "";
    }

    /** A friend request from one user to another; an "Accepted" one makes them friends. */
    public static final class FriendRequest {
        public String id;
        public String from;
        public String to;
        public String status = "Waiting";
    }

    /** A one-way link between two users: a favourite or a block. */
    public static final class Link {
        public String from;
        public String to;
    }

    /** A place a user saved (add_address), listed by address_list. */
    public static final class Place {
        public String id;
        public String from;
        public String type = "";
        public String value = "";
        public String lat = "";
        public String lng = "";
    }

    /**
     * A position or place that one user shared with another (share_location), listed by the
     * receiver's share_location_list. time in ms.
     */
    public static final class SharedPlace {
        public String id;
        public String from;
        public String to;
        public String type = "";
        public String address = "";
        public String lat = "";
        public String lng = "";
        public String tag = "";
        public long time;
    }

    /** A chat message (chat_notification), also the notification it raises; created in ms. */
    public static final class Message {
        public String id;
        public String chat_id;
        public String sender_id;
        public String receiver_id;
        public String msg;
        public long created;
        public boolean read;
    }

    /**
     * The chat room of two users (init_chat), id "<smaller id>_asdf_<larger id>" as the app builds
     * it; user_one is the smaller id. The deleted times (ms, 0 for never) are when each side last
     * deleted the chat (delete_chat).
     */
    public static final class Chat {
        public String id;
        public String user_one;
        public String user_two;
        public long user_one_deleted;
        public long user_two_deleted;
    }

    /** A push that the web service would send through FCM: to whom, and its data map (RemoteMessage's). */
    public static final class Notification {
        public String to;
        public Map<String, String> data;
    }

    /** A report of one user against another. */
    public static final class Report {
        public String id;
        public String user_id;
        public String against_id;
        public String report;
    }

    public static final class Country {
        public final String id;
        public final String name;
        public final String shortname;
        public final String isd_code;
        /** The flag's three vertical stripes, RGB. */
        public final int[] stripes;

        Country(String id, String name, String shortname, String isd_code, int... stripes) {
            this.id = id;
            this.name = name;
            this.shortname = shortname;
            this.isd_code = isd_code;
            this.stripes = stripes;
        }
    }

    /** A mail the web service would have sent. */
    public static final class Mail {
        public String to;
        public String subject;
        public String text;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<FriendRequest> friendRequests = new ArrayList<>();
    public final List<Link> favourites = new ArrayList<>();
    public final List<Link> blocks = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    public final List<SharedPlace> sharedPlaces = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    /** Chat rooms by id. */
    public final Map<String, Chat> chats = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    /** Files the server serves at uploads/<name>. */
    public final Map<String, Request.Upload> uploads = new LinkedHashMap<>();

    public final List<Country> countries = new ArrayList<>();
    /** Service categories of professional users, id to name. */
    public final Map<String, String> categories = new LinkedHashMap<>();
    public String appVersion = "1.0";
    public boolean forceUpdate = false;

    private int lastUserId = 1;
    private int lastId = 0;

    Store() {
        countries.add(new Country("1", "Senegal", "SN", "221", 0x00853F, 0xFDEF42, 0xE31B23));
        countries.add(new Country("2", "France", "FR", "33", 0x002395, 0xFFFFFF, 0xED2939));
        countries.add(new Country("3", "Mali", "ML", "223", 0x14B53A, 0xFCD116, 0xCE1126));
        countries.add(new Country("4", "Guinea", "GN", "224", 0xCE1126, 0xFCD116, 0x009460));
        countries.add(new Country("5", "Ivory Coast", "CI", "225", 0xF77F00, 0xFFFFFF, 0x009E60));
        countries.add(new Country("6", "Belgium", "BE", "32", 0x000000, 0xFDDA24, 0xEF3340));
        countries.add(new Country("7", "Italy", "IT", "39", 0x009246, 0xFFFFFF, 0xCE2B37));
        countries.add(new Country("8", "Nigeria", "NG", "234", 0x008751, 0xFFFFFF, 0x008751));
        String[] names = {"Restaurant", "Plomberie", "\u00c9lectricit\u00e9", "Coiffure", "Sant\u00e9",
                "Transport", "Commerce", "M\u00e9canique"};
        for (int i = 0; i < names.length; i++) {
            categories.put(String.valueOf(i + 1), names[i]);
        }
        User support = new User();
        support.id = "1";
        support.first_name = "Assistance";
        users.put(support.id, support);
    }

    /** A new id for any record but a user. */
    public String newId() {
        return String.valueOf(++lastId);
    }

    public User addUser() {
        User user = new User();
        user.id = String.valueOf(++lastUserId);
        users.put(user.id, user);
        return user;
    }

    /** How many chat messages to this user are not read yet. */
    public int unreadChats(String userId) {
        int count = 0;
        for (Message message : messages) {
            if (userId.equals(message.receiver_id) && !message.read) {
                count++;
            }
        }
        return count;
    }

    /** The user of this id, or null. */
    public User user(String id) {
        return users.get(id);
    }

    /** The user whose e-mail or phone number (national, or with its country code) this is, or null. */
    public User userByLogin(String login) {
        if (login.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            String full = user.country_code + user.phone;
            if (login.equalsIgnoreCase(user.email) || login.equals(user.phone) || login.equals(full)
                    || ("+" + login).equals(full)) {
                return user;
            }
        }
        return null;
    }

    /** The profile fields of a reply's "data" (or of a user in a list), all as text. */
    public Map<String, Object> userJson(User u) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", u.id);
        json.put("user_name", u.user_name);
        json.put("first_name", u.first_name);
        json.put("last_name", u.last_name);
        json.put("email", u.email);
        json.put("phone", u.phone);
        json.put("image", u.image);
        json.put("user_type", u.user_type);
        json.put("account_type", u.account_type);
        json.put("company_name", u.company_name);
        json.put("country_code", u.country_code);
        json.put("country_name", u.country_name);
        json.put("visibility", u.visibility);
        json.put("category_id", u.category_id);
        String category = categories.get(u.category_id);
        json.put("category_name", category == null ? "" : category);
        json.put("description", u.description);
        json.put("location", u.location);
        json.put("website", u.website);
        json.put("contact_email", u.contact_email);
        json.put("confidentialite_status", u.confidentialite_status);
        json.put("origional_address_visibility_status", u.origional_address_visibility_status);
        json.put("orig_latitude", u.orig_latitude);
        json.put("orig_longitude", u.orig_longitude);
        json.put("latitude", u.latitude);
        json.put("longitude", u.longitude);
        json.put("country", u.country);
        json.put("city", u.city);
        return json;
    }

    /** Removes the user and every record that names them. */
    public void removeUser(String id) {
        users.remove(id);
        friendRequests.removeIf(r -> id.equals(r.from) || id.equals(r.to));
        favourites.removeIf(l -> id.equals(l.from) || id.equals(l.to));
        blocks.removeIf(l -> id.equals(l.from) || id.equals(l.to));
        places.removeIf(p -> id.equals(p.from));
        sharedPlaces.removeIf(p -> id.equals(p.from) || id.equals(p.to));
        messages.removeIf(m -> id.equals(m.sender_id) || id.equals(m.receiver_id));
        reports.removeIf(r -> id.equals(r.user_id) || id.equals(r.against_id));
        chats.values().removeIf(c -> id.equals(c.user_one) || id.equals(c.user_two));
        notifications.removeIf(n -> id.equals(n.to));
    }
}
