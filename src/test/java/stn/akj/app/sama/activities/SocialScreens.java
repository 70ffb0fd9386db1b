package stn.akj.app.sama.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * What the tests of the map and search screens share besides ScreenHelper: the home map at a
 * position, the next fixes, the map of a screen and its pins, a profile photo, a maps app.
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

    static GoogleMap map(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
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
        String description = shadowOf(marker.getIcon().getBitmap()).getDescription();
        return description.replaceAll(".*drawable/(\\w+).*", "$1");
    }

    /** Runs the main looper until the condition holds (the screens' background work runs on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("waited in vain");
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
