package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.inactive;
import static stubserver.StubServer.reply;

/*
 * Part of the stub server; stands in for the web service's places calls: add_address and
 * address_list (the places a user saved), share_location_list (the places others shared with the
 * user, Store.sharedPlaces, which share_location fills), delete_address and delete_shareaddress.
 * Lists are newest first, the order the screen shows.
 */
final class Places {

    static void routes() {
        StubServer.on("webservices/add_address", Places::addAddress);
        StubServer.on("webservices/address_list", Places::addressList);
        StubServer.on("webservices/share_location_list", Places::shareLocationList);
        StubServer.on("webservices/delete_address", Places::deleteAddress);
        StubServer.on("webservices/delete_shareaddress", Places::deleteSharedAddress);
    }

    /** JSON {user_id, address_type, address_value, address_lat, address_lang (the longitude)}. */
    private static Object addAddress(Request r) {
        Store store = StubServer.store();
        if (store.user(r.get("user_id")) == null) {
            return inactive();
        }
        if (r.get("address_value").trim().isEmpty()) {
            return reply(false, "L'adresse est obligatoire.");
        }
        Store.Place place = new Store.Place();
        place.id = store.newId();
        place.from = r.get("user_id");
        place.type = r.get("address_type").trim();
        place.value = r.get("address_value").trim();
        place.lat = r.get("address_lat");
        place.lng = r.get("address_lang");
        store.places.add(place);
        return reply(true, "L'adresse a \u00e9t\u00e9 enregistr\u00e9e.");
    }

    /** JSON {user_id}: data [{id, address_value, latitude, longitude, address_type}]. */
    private static Object addressList(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return inactive();
        }
        List<Object> data = new ArrayList<>();
        for (Store.Place place : store.places) {
            if (user.equals(place.from)) {
                data.add(0, item(place.id, place.value, place.lat, place.lng, place.type));
            }
        }
        Map<String, Object> reply = reply(true, "Vos adresses.");
        reply.put("data", data);
        return reply;
    }

    /**
     * JSON {user_id}: data [{id, address_value, latitude, longitude, address_type, first_name,
     * last_name, user_type, company_name}], the last four of the user who shared the place.
     */
    private static Object shareLocationList(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return inactive();
        }
        List<Object> data = new ArrayList<>();
        for (Store.SharedPlace place : store.sharedPlaces) {
            Store.User sender = store.user(place.from);
            if (user.equals(place.to) && sender != null) {
                Map<String, Object> item = item(place.id, place.address, place.lat, place.lng, place.type);
                item.put("first_name", sender.first_name);
                item.put("last_name", sender.last_name);
                item.put("user_type", sender.user_type);
                item.put("company_name", sender.company_name);
                data.add(0, item);
            }
        }
        Map<String, Object> reply = reply(true, "Les adresses partag\u00e9es avec vous.");
        reply.put("data", data);
        return reply;
    }

    /** JSON {user_id, address_id}: removes a place the user saved. */
    private static Object deleteAddress(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return inactive();
        }
        if (!store.places.removeIf(p -> p.id.equals(r.get("address_id")) && user.equals(p.from))) {
            return reply(false, "Cette adresse n'existe pas.");
        }
        return reply(true, "L'adresse a \u00e9t\u00e9 supprim\u00e9e.");
    }

    /** JSON {user_id, address_id}: removes a place shared with the user. */
    private static Object deleteSharedAddress(Request r) {
        Store store = StubServer.store();
        String user = r.get("user_id");
        if (store.user(user) == null) {
            return inactive();
        }
        if (!store.sharedPlaces.removeIf(p -> p.id.equals(r.get("address_id")) && user.equals(p.to))) {
            return reply(false, "Cette adresse n'existe pas.");
        }
        return reply(true, "L'adresse a \u00e9t\u00e9 supprim\u00e9e.");
    }

    private static Map<String, Object> item(String id, String value, String lat, String lng, String type) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("address_value", value);
        item.put("latitude", lat);
        item.put("longitude", lng);
        item.put("address_type", type);
        return item;
    }
}
