package stn.akj.app.sama.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.Store;

/**
 * What the tests of the map and search screens share besides ScreenHelper: the home map at a
 * position, the next fixes, the map of a screen and its pins, the server's links, a profile photo, a maps app.
 */
final class SocialScreens {

    private SocialScreens() {
    }

    /** Signs the user in and opens the home map with the device at (lat, lng), once the users around it are in. */
    static HomeActivity openHome(JSONObject user, double lat, double lng) throws Exception {
        HomeActivity home = ScreenHelper.signIn(user);
        moveDevice(lat, lng);
        return home;
    }

    /** The next GPS fix, five minutes on (the screens ask for one every five minutes), at (lat, lng). */
    static void moveDevice(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        ScreenHelper.locate(lat, lng);
    }

    /** The map of the screen's MapView (R.id.mapview). */
    static GoogleMap map(Activity activity) {
        return ScreenHelper.map(activity, R.id.mapview);
    }

    /** The markers on the screen's map. */
    static List<Marker> markers(Activity screen) {
        return new ArrayList<>(map(screen).getMarkers());
    }

    /** Taps the pin at this point. */
    static void tap(GoogleMap map, double lat, double lng) {
        map.performMarkerClick(markerAt(map, lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pin at this point, or null. */
    static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            LatLng at = marker.getPosition();
            if (Math.abs(at.latitude - lat) < 1e-6 && Math.abs(at.longitude - lng) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The drawable that the pin is drawn from, e.g. "map_pin_yellow". */
    static String pin(Marker marker) {
        return drawable(marker.getIcon().getBitmap());
    }

    /** The drawable that the bitmap was decoded from, e.g. "menu". */
    static String drawable(Bitmap bitmap) {
        return shadowOf(bitmap).getDescription().replaceAll(".*drawable/(\\w+).*", "$1");
    }

    /** Whether the marker's pin is drawn green (in the pin's body, under its white hole). */
    static boolean green(Marker marker) {
        Bitmap pin = marker.getIcon().getBitmap();
        int pixel = pin.getPixel(pin.getWidth() / 2, pin.getHeight() * 3 / 5);
        return Color.green(pixel) > 2 * Color.red(pixel) && Color.green(pixel) > 2 * Color.blue(pixel);
    }

    /** Whether the server holds the link (a favourite, a block) from the first user to the second. */
    static boolean linked(List<Store.Link> links, JSONObject from, JSONObject to) throws Exception {
        for (Store.Link link : links) {
            if (link.from.equals(from.getString("id")) && link.to.equals(to.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** The user sets a profile photo, as the profile screen sends it. */
    static void uploadPhoto(JSONObject user) throws Exception {
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
        multipart.addFormField("user_id", user.getString("id"));
        multipart.addFilePart("image", png);
        assertTrue(new JSONObject(multipart.finish1()).getBoolean("status"));
        png.delete();
    }

    /** A maps app on the device that takes the navigation intents. */
    static void installMapsApp() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, filter);
    }
}
