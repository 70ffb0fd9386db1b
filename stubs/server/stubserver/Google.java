/*
 * Loads each line of the places file with at least eight semicolon-separated fields, skipping
 * those starting with #, into one static list, then registers both handlers, which search only
 * that list; routes must run first, since the list starts empty.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Part of the stub server; stands in for Google's Geocoding web API (maps/api/geocode/json, by
 * address= or by latlng=) and Place Autocomplete web API (maps/api/place/autocomplete/json, input=),
 * answered from the places of stubs/server/places.txt (read from the working directory, the project
 * root). The key and sensor parameters are ignored.
 */
final class Google {

    private static final class Place {
        String name;
        String type;
        double lat;
        double lng;
        String locality;
        String region;
        String country;
        String countryCode;
    }

    private static final List<Place> places = new ArrayList<>();

    static void routes() throws IOException {
        for (String line : Files.readAllLines(new File("stubs/server/places.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length < 8) {
                continue;
            }
            Place place = new Place();
            place.name = f[0];
            place.type = f[1];
            place.lat = Double.parseDouble(f[2]);
            place.lng = Double.parseDouble(f[3]);
            place.locality = f[4];
            place.region = f[5];
            place.country = f[6];
            place.countryCode = f[7];
            places.add(place);
        }
        StubServer.on("maps/api/geocode/json", Google::geocode);
        StubServer.on("maps/api/place/autocomplete/json", Google::autocomplete);
    }

    /** address=: the place the text names (its most specific part first); latlng=: the nearest place. */
    private static Object geocode(Request r) {
        Place found = null;
        if (r.has("latlng")) {
            String[] latLng = r.get("latlng").split(",");
            double lat = Double.parseDouble(latLng[0].trim());
            double lng = Double.parseDouble(latLng[1].trim());
            double best = Double.MAX_VALUE;
            // Takes the nearest listed place at any distance, so a non-empty list always gives one
            // result, where Google's reverse geocoding describes the point itself and can answer
            // ZERO_RESULTS.
            for (Place place : places) {
                double dLat = place.lat - lat;
                double dLng = (place.lng - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    found = place;
                }
            }
        } else {
            found = lookUp(r.get("address"));
        }
        List<Object> results = new ArrayList<>();
        if (found != null) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", found.lat);
            location.put("lng", found.lng);
            Map<String, Object> geometry = new LinkedHashMap<>();
            geometry.put("location", location);
            List<Object> components = new ArrayList<>();
            if (found.type.equals("sublocality")) {
                components.add(component(found.name, found.name, "sublocality_level_1", "sublocality", "political"));
            }
            components.add(component(found.locality, found.locality, "locality", "political"));
            components.add(component(found.region, found.region, "administrative_area_level_1", "political"));
            components.add(component(found.country, found.countryCode, "country", "political"));
            // There is no place_id here, nor location_type or viewport in geometry, though
            // Google's results carry them, and there is never more than one result.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("address_components", components);
            result.put("formatted_address", address(found));
            result.put("geometry", geometry);
            result.put("types", found.type.equals("sublocality")
                    ? Arrays.asList("sublocality_level_1", "sublocality", "political")
                    : Arrays.asList("locality", "political"));
            results.add(result);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("results", results);
        reply.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    /** input=: the places whose name (or a word of it) starts with the text, or whose address holds it; five at most. */
    private static Object autocomplete(Request r) {
        String input = plain(r.get("input"));
        List<Object> predictions = new ArrayList<>();
        for (Place place : places) {
            String name = plain(place.name);
            if (!input.isEmpty() && predictions.size() < 5 && (name.startsWith(input)
                    || name.contains(" " + input) || plain(address(place)).contains(input))) {
                // Only description is set; Google's predictions also carry place_id, terms and
                // matched_substrings.
                Map<String, Object> prediction = new LinkedHashMap<>();
                prediction.put("description", address(place));
                predictions.add(prediction);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("predictions", predictions);
        reply.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    /** The place named by a part of the text (parts split at commas, the first that names one), else by a name inside it. */
    private static Place lookUp(String address) {
        String text = plain(address);
        for (String part : text.split(",")) {
            for (Place place : places) {
                if (plain(place.name).equals(part.trim())) {
                    return place;
                }
            }
        }
        Place found = null;
        for (Place place : places) {
            String name = plain(place.name);
            if (!text.isEmpty() && text.contains(name) && (found == null || name.length() > found.name.length())) {
                found = place;
            }
        }
        return found;
    }

    private static String address(Place place) {
        return place.type.equals("sublocality")
                ? place.name + ", " + place.locality + ", " + place.country
                : place.name + ", " + place.country;
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("long_name", longName);
        component.put("short_name", shortName);
        component.put("types", Arrays.asList(types));
        return component;
    }

    /** Lower case, no accents, runs of other characters than letters, digits and commas as one space. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9,]+", " ").trim();
    }
}
