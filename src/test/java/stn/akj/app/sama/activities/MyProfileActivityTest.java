/*
 * Drives the user's own profile screen under Robolectric against the stub server, which setUp
 * starts before each test. Tests register private or Pro users, sign in, open the profile from the
 * home screen, type into fields and press save, then compare the stub store's user record and the
 * SharedPreferences with what was entered. Two tests block AsyncTask's serial executor with a
 * latch, so the screen can be checked while it shows only what the prefs hold; countDown releases
 * the executor and waitForRequest waits for the server's answer. Photo tests write JPEG files with
 * writePhoto and feed them back as gallery or camera results through ShadowActivity.receiveResult.
 * assertServedPhoto then downloads the saved image URL and compares its centre colour.
 */
package stn.akj.app.sama.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.block;
import static stn.akj.app.sama.ScreenHelper.clickRow;
import static stn.akj.app.sama.ScreenHelper.confirm;
import static stn.akj.app.sama.ScreenHelper.map;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.open;
import static stn.akj.app.sama.ScreenHelper.registerUser;
import static stn.akj.app.sama.ScreenHelper.setPrivacy;
import static stn.akj.app.sama.ScreenHelper.signIn;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.type;
import static stn.akj.app.sama.ScreenHelper.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import stn.akj.app.sama.R;
import stn.akj.app.sama.ScreenHelper;
import stn.akj.app.sama.camera_custom.CameraActivity;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.WebServiceUrls;
import stubserver.StubServer;
import stubserver.Store;

/** The user's own profile screen, reached from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so the stub server is up before any registration or any request
        // from the screen.
        ScreenHelper.startServer();
    }

    @Test
    public void theDrawerOpensTheStoredProfileThenTheServers() throws Exception {
        JSONObject user = registerUser("Moussa", "Ndiaye");
        HomeActivity home = signIn(user);
        // The profile changes on the server after the sign-in (from another device).
        MultipartUtility edit = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
        edit.addFormField("user_id", user.getString("id"));
        edit.addFormField("first_name", "Mamadou");
        edit.finish1();

        // The screen's requests wait until the stored profile has been seen.
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back every
        // AsyncTask the screen queues until hold is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(hold));
        home.findViewById(R.id.tv_profile).performClick();
        // next returns the profile screen that the click started from the home screen.
        MyProfileActivity profile = next(home, MyProfileActivity.class);
        // While the server request is held back, the fields show the names stored in the prefs at
        // sign-in.
        assertEquals("Moussa", text(profile, R.id.profile_first_name));
        assertEquals("Ndiaye", text(profile, R.id.profile_name));
        assertEquals(user.getString("email"), text(profile, R.id.edt_email));
        assertTrue(profile.findViewById(R.id.tv_privacy_setting).isShown());
        assertTrue(profile.findViewById(R.id.unblock_all_users).isShown());
        // The sign-in kept no account type: the password row waits for the server's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.edt_pass_inputlayout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_address_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.edt_name_bussiness_inputlayout).getVisibility());

        // Releases the executor; the screen's request then runs, and waitForRequest waits for its
        // answer before the server's values are checked.
        hold.countDown();
        ScreenHelper.waitForRequest();
        assertEquals("Mamadou", text(profile, R.id.profile_first_name));
        assertEquals(user.getString("user_name"), text(profile, R.id.profile_user_name));
        assertTrue(profile.findViewById(R.id.edt_pass_inputlayout).isShown());
        assertEquals("+221", text(profile, R.id.country_code));
        // The server's first name has also replaced the one in the prefs.
        assertEquals("Mamadou", ScreenHelper.prefs().getString("first_name", ""));
    }

    @Test
    public void theHeaderPhotoOpensAProfessionalsProfileWithItsBusinessFields() throws Exception {
        // Extra key and value pairs register a Pro user with a company, a category, an address and
        // its coordinates.
        JSONObject pro = registerUser("Ibrahima", "Fall", "user_type", "Pro", "company_name", "Fall Plomberie",
                "category_id", "2", "address", "Plateau, Dakar, Senegal", "orig_latitude", "14.6708", "orig_longitude", "-17.4381");
        HomeActivity home = signIn(pro);
        // The header's profile image opens the same screen as the drawer entry.
        MyProfileActivity profile = open(home, R.id.iv_profile_image, MyProfileActivity.class);

        // Fields that only private users have are hidden for a Pro user.
        for (int hidden : new int[]{R.id.first_name_input_layout, R.id.last_name_input_layout, R.id.tv_privacy_setting,
                R.id.ll_original_address_visibility_layout, R.id.unblock_all_users, R.id.ll_address_change}) {
            assertEquals(View.GONE, profile.findViewById(hidden).getVisibility());
        }
        assertTrue(profile.findViewById(R.id.profile_address_layout).isShown());
        assertEquals("Fall Plomberie", text(profile, R.id.edt_name_bussiness));
        // The registered category id "2" is shown by its name.
        assertEquals("Plomberie", text(profile, R.id.tv_services));
        assertEquals("Plateau, Dakar, Senegal", text(profile, R.id.et_search_map));
        // The profile map's first marker sits at the registered coordinates.
        LatLng pin = map(profile, R.id.profile_mapview).getMarkers().get(0).getPosition();
        assertEquals(14.6708, pin.latitude, 1e-6);
        assertEquals(-17.4381, pin.longitude, 1e-6);
    }

    @Test
    public void aPrivateUsersEditsReachTheServerAndThePrefs() throws Exception {
        JSONObject user = registerUser("Awa", "Diallo");
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        type(profile, R.id.profile_first_name, "Aïssatou");
        type(profile, R.id.profile_name, "Ba");
        // The user name is typed with a space; the server record asserted below holds it without
        // the space.
        type(profile, R.id.profile_user_name, "aissa ba");
        // The user's id is part of the address, so each run of the test uses an email address that
        // no other user has.
        type(profile, R.id.edt_email, "aissatou.ba" + user.getString("id") + "@example.fr");
        // The country picker is a dialog whose list is filtered by the typed text before the
        // matching row is clicked.
        profile.findViewById(R.id.country_code_layout).performClick();
        Dialog countries = ShadowDialog.getLatestDialog();
        ((EditText) countries.findViewById(R.id.et_search_country)).setText("fra");
        clickRow((ListView) countries.findViewById(R.id.filter_categories_layout), "France");
        type(profile, R.id.edt_telephone, "612345678");
        // Each switch is clicked once from its starting state; the server and the prefs then both
        // hold "0" for visibility and for the original address visibility.
        profile.findViewById(R.id.visibility_switch).performClick();
        profile.findViewById(R.id.original_address_visibility_switch).performClick();
        profile.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        // A successful save closes the screen.
        assertTrue(profile.isFinishing());
        Store.User held = StubServer.store().user(user.getString("id"));
        assertEquals("Aïssatou Ba aissaba", held.first_name + " " + held.last_name + " " + held.user_name);
        assertEquals("aissatou.ba" + user.getString("id") + "@example.fr", held.email);
        assertEquals("+33 France 612345678", held.country_code + " " + held.country_name + " " + held.phone);
        assertEquals("0", held.visibility);
        assertEquals("0", held.origional_address_visibility_status);
        SharedPreferences prefs = ScreenHelper.prefs();
        assertEquals("Aïssatou", prefs.getString("first_name", ""));
        assertEquals("+33", prefs.getString("country_code", ""));
        assertEquals("612345678", prefs.getString("mobile", ""));
        assertEquals("0", prefs.getString("visible", ""));
        assertEquals("0", prefs.getString("origional_address_visibility_status", ""));
    }

    @Test
    public void aProfessionalsEditsKeepTheirPrivacyLevel() throws Exception {
        JSONObject pro = registerUser("Ibrahima", "Fall", "user_type", "Pro", "company_name", "Fall Plomberie",
                "category_id", "2", "address", "Plateau, Dakar, Senegal", "orig_latitude", "14.6708", "orig_longitude", "-17.4381");
        // The level that the privacy screen sends, chosen before (Pro users no longer reach it).
        setPrivacy(pro, "My Friends");
        MyProfileActivity profile = open(signIn(pro), R.id.tv_profile, MyProfileActivity.class);
        type(profile, R.id.edt_name_bussiness, "Fall Coiffure");
        type(profile, R.id.edt_description, "Coupes et tresses");
        type(profile, R.id.edt_website, "www.fall-coiffure.sn");
        type(profile, R.id.edt_contact_email, "contact@fall-coiffure.sn");
        profile.findViewById(R.id.tv_services).performClick();
        // The category list appears in a dialog, and the test waits until that dialog has its list
        // before picking a row.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout) != null);
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout), "Coiffure");
        // The chosen category is shown at once, before saving.
        assertEquals("Coiffure", text(profile, R.id.tv_services));
        profile.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(profile.isFinishing());
        Store.User held = StubServer.store().user(pro.getString("id"));
        assertEquals("Fall Coiffure", held.company_name);
        assertEquals("Coupes et tresses", held.description);
        assertEquals("www.fall-coiffure.sn contact@fall-coiffure.sn", held.website + " " + held.contact_email);
        // Choosing the category by name stores its id, "4", at the server.
        assertEquals("4", held.category_id);
        // Saving keeps the privacy level set earlier, both at the server and in the prefs.
        assertEquals("My Friends", held.confidentialite_status);
        assertEquals("Coiffure", ScreenHelper.prefs().getString("category_name", ""));
        assertEquals("My Friends", ScreenHelper.prefs().getString("Confidential_status", ""));
    }

    @Test
    public void anInvalidEmailOrWebsiteIsRefusedBeforeAnyRequest() throws Exception {
        JSONObject pro = ScreenHelper.registerProUser("Sow Transport", "Ibrahima", "Sow");
        MyProfileActivity profile = open(signIn(pro), R.id.tv_profile, MyProfileActivity.class);
        // The latest dialog before any save, kept so the test can later show that no save opened a
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        type(profile, R.id.edt_email, "ibrahima.fall@");
        profile.findViewById(R.id.tv_save).performClick();
        // An address missing its domain is refused with a toast before any request.
        assertEquals(profile.getString(R.string.msg_invalid_email), ScreenHelper.latestToast());

        type(profile, R.id.edt_email, pro.getString("email"));
        type(profile, R.id.edt_website, "sow transport");
        profile.findViewById(R.id.tv_save).performClick();
        // A website containing a space is refused with its own message.
        assertEquals(profile.getString(R.string.msg_invalid_website), ScreenHelper.latestToast());

        type(profile, R.id.edt_website, "sow-transport.sn");
        type(profile, R.id.edt_contact_email, "contact@sow");
        profile.findViewById(R.id.tv_save).performClick();
        // The contact email is checked too, with the same message as the main email.
        assertEquals(profile.getString(R.string.msg_invalid_email), ScreenHelper.latestToast());

        // None of the three refused saves opened a dialog, closed the screen or changed the
        // website at the server.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(profile.isFinishing());
        assertEquals("", StubServer.store().user(pro.getString("id")).website);
    }

    @Test
    public void aPhotoFromTheGalleryIsServedAtTheProfilesImageUrl() throws Exception {
        JSONObject user = registerUser("Khady", "Sarr");
        // Reading the gallery's file needs READ_EXTERNAL_STORAGE, granted on the shadow
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_0042.jpg");
        // The file's bytes as written, used to prove later that the app left the gallery's picture
        // unchanged.
        byte[] original = writePhoto(picture, 0x2255CC);
        // A gallery app's picture, which it answers with its file path in the DATA column.
        Uri uri = Uri.parse("content://gallery.example/images/42");
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        media.setResults(new Object[][]{{picture.getAbsolutePath()}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, media);

        // Picking comes before saving, so the save uploads the picture that was read through the
        // cursor.
        pickFromGallery(profile, uri);
        profile.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(profile.isFinishing());
        assertServedPhoto(user, 0x2255CC);
        // The uploaded photo matches the colour written, while the file on disk is still byte for
        // byte the original.
        assertArrayEquals(original, Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void aPickedImageWithoutAFileLeavesTheProfilePhotoAsItWas() throws Exception {
        JSONObject user = registerUser("Mame", "Diouf");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        // One gallery answers no cursor, another a row without a file path.
        Uri noPath = Uri.parse("content://gallery.example/images/44");
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        media.setResults(new Object[][]{{null}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(noPath, media);
        // No cursor is registered for this uri, so the pick has no file to read.
        pickFromGallery(profile, Uri.parse("content://gallery.example/images/43"));
        pickFromGallery(profile, noPath);
        profile.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(profile.isFinishing());
        // Neither pick set a photo, so the saved profile keeps an empty image.
        assertEquals("", StubServer.store().user(user.getString("id")).image);
    }

    @Test
    public void theStoredPointIsOnTheMapBeforeTheServerAnswers() throws Exception {
        JSONObject pro = registerUser("Ibrahima", "Fall", "user_type", "Pro", "company_name", "Fall Plomberie",
                "address", "Plateau, Dakar, Senegal", "orig_latitude", "14.6708", "orig_longitude", "-17.4381");
        HomeActivity home = signIn(pro);
        // As an earlier visit of the profile stored it.
        ScreenHelper.prefs().edit().putString("address", "Plateau, Dakar, Senegal")
                .putString("origin_lat", "14.6708").putString("origin_long", "-17.4381").commit();
        CountDownLatch hold = new CountDownLatch(1);
        // Holds the serial executor, so the server's profile cannot arrive before the map is
        // checked.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(hold));
        home.findViewById(R.id.tv_profile).performClick();
        // The marker must already be placed from the prefs while the server request is still held
        // back.
        try {
            List<Marker> pins = map(next(home, MyProfileActivity.class), R.id.profile_mapview).getMarkers();
            assertFalse(pins.isEmpty());
            assertEquals(14.6708, pins.get(0).getPosition().latitude, 1e-6);
            assertEquals(-17.4381, pins.get(0).getPosition().longitude, 1e-6);
        } finally {
            // Counting down in finally releases the executor even when an assertion fails;
            // otherwise later AsyncTasks would wait on it forever.
            hold.countDown();
        }
        // Lets the held request finish before the test ends.
        ScreenHelper.waitForRequest();
    }

    @Test
    public void aPhotoFromTheCameraIsServedAtTheProfilesImageUrl() throws Exception {
        JSONObject user = registerUser("Ousmane", "Faye");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfileActivity profile = open(signIn(user), R.id.tv_profile, MyProfileActivity.class);
        // The photo button opens a choice dialog: item 0 takes a picture with the camera, item 1
        // picks from the gallery.
        profile.findViewById(R.id.pic_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The profile starts CameraActivity for a result, and the test builds that activity from
        // the same intent.
        ShadowActivity.IntentForResult toCamera = shadowOf(profile).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();

        // The camera app writes its picture into the file it was asked for (the FileProvider's
        // "photos" path, res/xml/camera_paths.xml).
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("photos", output.getPathSegments().get(0));
        // The test plays the camera app: it writes the picture into the photos directory under the
        // uri's last segment, where CameraActivity will look for it.
        writePhoto(new File(new File(camera.getFilesDir(), "photos"), output.getLastPathSegment()), 0xCC3322);
        // Answering the capture with RESULT_OK makes CameraActivity finish with its own result.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // That result code and intent are passed on to the profile, as the system would on return.
        shadowOf(profile).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        profile.findViewById(R.id.tv_save).performClick();
        ScreenHelper.waitForRequest();

        assertTrue(profile.isFinishing());
        assertServedPhoto(user, 0xCC3322);
    }

    @Test
    public void unblockingAllThenDeletingTheAccountLeavesTheServerWithoutMeAndTheNextStartAtTheIntro() throws Exception {
        JSONObject me = registerUser("Seynabou", "Thiam");
        JSONObject ablaye = registerUser("Ablaye", "Ka");
        JSONObject bamba = registerUser("Bamba", "Dia");
        block(me, ablaye);
        block(me, bamba);
        block(bamba, me);
        MyProfileActivity profile = open(signIn(me), R.id.tv_profile, MyProfileActivity.class);
        profile.findViewById(R.id.unblock_all_users).performClick();
        ScreenHelper.waitForRequest();
        assertEquals(1, StubServer.store().blocks.stream().filter(b -> b.from.equals(me.optString("id"))
                || b.to.equals(me.optString("id"))).count());
        // Unblocking everyone leaves the screen open.
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.delete_acc).performClick();
        // Deleting the account needs the confirmation.
        confirm();
        ScreenHelper.waitForRequest();
        assertNull(StubServer.store().user(me.getString("id")));
        // After the deletion the user is gone and the store has no block against me.
        assertTrue(StubServer.store().blocks.stream().noneMatch(b -> b.to.equals(me.optString("id"))));
        assertTrue(profile.isFinishing());
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts in a cleared, new task, so the back button cannot return to the
        // deleted user's screens.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // The stored user id is emptied, so the next launch sees no signed-in user.
        assertEquals("", ScreenHelper.prefs().getString("user_id", ""));

        // A fresh start shows the intro with its skip button and stays on it instead of moving on.
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(start.findViewById(R.id.btn_skip).isShown());
        assertFalse(start.isFinishing());
    }

    /** The profile photo's "gallery" choice, answered with this picture. */
    private static void pickFromGallery(MyProfileActivity profile, Uri uri) {
        profile.findViewById(R.id.pic_image).performClick();
        // Item 1 of the photo choice dialog is the gallery, which starts an ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result carries the picked picture's uri as its data, as a gallery app returns it.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Writes a 300x200 JPEG of one colour, as a camera or the gallery would hold it. */
    static byte[] writePhoto(File file, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                // Every pixel gets the same colour, so any point of the image, such as the centre
                // read by assertServedPhoto, holds it.
                image.setRGB(x, y, rgb);
            }
        }
        // The parent directories are created first so ImageIO can write the file when they are
        // missing.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        // Returns the bytes as they ended up on disk, for a later byte for byte comparison.
        return Files.readAllBytes(file.toPath());
    }

    /** The profile's image URL (on the server and in the prefs) serves the user's new photo. */
    static void assertServedPhoto(JSONObject user, int rgb) throws Exception {
        String url = StubServer.store().user(user.getString("id")).image;
        // The prefs hold the same image URL as the server's record.
        assertEquals(url, ScreenHelper.prefs().getString("FB_profile_pic", ""));
        BufferedImage served;
        // Downloads the image from that URL and decodes it.
        try (InputStream in = new URL(url).openStream()) {
            served = ImageIO.read(in);
        }
        // The centre pixel is compared channel by channel, blue, green then red, each within 8,
        // because JPEG compression shifts colours slightly; a channel written as 100 passes if
        // read back between 92 and 108.
        int centre = served.getRGB(served.getWidth() / 2, served.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((rgb >> shift) & 0xFF, (centre >> shift) & 0xFF, 8);
        }
    }

    /**
     * Waits on the latch for use in a Runnable, which cannot throw InterruptedException; on
     * interruption it sets the thread's interrupt flag again and returns, which frees the
     * executor.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
