/*
 * Drives the private and business sign-up flows through the app's screens with Robolectric,
 * starting from the login screen each time, and checks what the stub server's store and the shared
 * preferences hold afterwards. The per-test number n keeps each test's username, email and phone
 * distinct. Most flows follow the same order: open a form from login, fill it, register, answer
 * the address step's location permission, then submit. The store, the preferences and the main
 * looper are shared, so a test that changes the store's country list puts it back.
 */
package stn.akj.app.sama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stn.akj.app.sama.ScreenHelper.latestToast;
import static stn.akj.app.sama.ScreenHelper.locate;
import static stn.akj.app.sama.ScreenHelper.map;
import static stn.akj.app.sama.ScreenHelper.next;
import static stn.akj.app.sama.ScreenHelper.prefs;
import static stn.akj.app.sama.ScreenHelper.text;
import static stn.akj.app.sama.ScreenHelper.type;
import static stn.akj.app.sama.ScreenHelper.waitForRequest;
import static stn.akj.app.sama.ScreenHelper.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stn.akj.app.sama.activities.GeoLocationActivity;
import stn.akj.app.sama.activities.HomeActivity;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.activities.NormalStep2Activity;
import stn.akj.app.sama.activities.RegistrationActivity;
import stn.akj.app.sama.activities.StepOneActivity;
import stn.akj.app.sama.activities.StepTwoActivity;
import stubserver.Store;
import stubserver.StubServer;

/**
 * The private and business sign-ups, from the login screen to the home map, against the stub
 * server; the location permission screen at their end.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Seeded from the clock so separate runs start from different numbers; for example, a clock
     * ending in 123456 gives the first test n = 123457.
     */
    private static final AtomicInteger COUNT = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

    private Application application;
    private int n;

    @Before
    public void setUp() {
        ScreenHelper.startServer();
        application = RuntimeEnvironment.getApplication();
        // Each test takes the next value, so email(), senegalPhone() and the usernames differ
        // between tests in one run.
        n = COUNT.incrementAndGet();
    }

    @Test
    public void privateSignUpWithTheDeviceFixAndATapOnTheMapOpensTheHomeMap() throws Exception {
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        registration.findViewById(R.id.country_code_layout).performClick();
        // The country picker opens as a dialog; typing "fra" filters the list, and the first row
        // is expected to be France.
        Dialog countries = ShadowDialog.getLatestDialog();
        ((EditText) countries.findViewById(R.id.et_search_country)).setText("fra");
        ((ListView) countries.findViewById(R.id.filter_categories_layout)).performItemClick(null, 0, 0);
        assertEquals("+33", text(registration, R.id.country_code));
        // Seven digits padded with zeros after "60"; for example, n = 123457 gives "600123457",
        // and n = 12345678 gives "612345678" after the modulo.
        fillPrivateForm(registration, email(), "60" + String.format("%07d", n % 10000000));
        registration.findViewById(R.id.btn_register).performClick();

        NormalStep2Activity step2 = next(registration, NormalStep2Activity.class);
        // With the device fix at these coordinates, the map should hold exactly one marker there
        // and the search box should show the place the stub server names for it.
        GoogleMap map = grantAndFix(step2, 14.6928, -17.4467);
        assertPosition(14.6928, -17.4467, map);
        assertEquals("Dakar,Dakar,Senegal", text(step2, R.id.et_search_map));
        // A tap moves the single marker to the tapped point, and that point, not the device fix,
        // is what gets registered.
        map.performMapClick(new LatLng(14.7447, -17.5155));
        assertPosition(14.7447, -17.5155, map);
        step2.findViewById(R.id.btn_register).performClick();
        waitForRequest();

        HomeActivity home = next(step2, HomeActivity.class);
        assertEquals("Awa Diop", text(home, R.id.tv_username));
        Store.User user = StubServer.store().userByLogin(email());
        assertEquals(user.id, prefs().getString("user_id", ""));
        // The stored place and coordinates come from the tapped point, while the country fields
        // keep the France choice made on the first form.
        assertEquals("Almadies,Dakar,Dakar,Senegal", user.location);
        assertEquals("14.7447", user.orig_latitude);
        assertEquals("-17.5155", user.orig_longitude);
        assertEquals("+33", user.country_code);
        assertEquals("France", user.country_name);
        assertEquals("Normal", user.user_type);
    }

    @Test
    public void privateSignUpWithASuggestedAddressAsksForTheLocationPermissionBeforeTheHomeMap() throws Exception {
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        assertEquals("+221", text(registration, R.id.country_code));
        fillPrivateForm(registration, email(), senegalPhone());
        registration.findViewById(R.id.btn_register).performClick();

        NormalStep2Activity step2 = next(registration, NormalStep2Activity.class);
        // Denying the permission leaves no device fix, so the address must come from the search
        // suggestions.
        answerPermission(step2, PackageManager.PERMISSION_DENIED);
        final AutoCompleteTextView search = (AutoCompleteTextView) step2.findViewById(R.id.et_search_map);
        search.performClick();
        search.setText("Plat");
        // Suggestions arrive asynchronously, so the test polls until the adapter has at least one.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() > 0;
            }
        });
        // The suggestions drop down as they come when the window has the focus; here it has none.
        search.showDropDown();
        // Runs the posted work so the popup window exists before the test picks its first row.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(application).getLatestListPopupWindow().performItemClick(0);
        final GoogleMap map = map(step2, R.id.step2_mapview);
        // Choosing a suggestion places a marker only once its coordinates arrive, so the test
        // waits for the marker.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !map.getMarkers().isEmpty();
            }
        });
        assertEquals("Plateau, Dakar, Senegal", search.getText().toString());
        // Turns off the original address visibility, which the store later shows as "0".
        step2.findViewById(R.id.original_address_visibility_switch).performClick();
        step2.findViewById(R.id.btn_register).performClick();
        waitForRequest();

        GeoLocationActivity geo = next(step2, GeoLocationActivity.class);
        // Because the permission was denied at the address step, the next screen asks again for
        // fine location and stays open while it waits for the answer.
        assertTrue(Arrays.asList(shadowOf(geo).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(geo.isFinishing());
        answerPermission(geo, PackageManager.PERMISSION_GRANTED);
        HomeActivity home = next(geo, HomeActivity.class);
        assertEquals("Awa Diop", text(home, R.id.tv_username));
        Store.User user = StubServer.store().userByLogin(email());
        assertEquals(user.id, prefs().getString("user_id", ""));
        assertEquals("Plateau, Dakar, Senegal", user.location);
        assertEquals("14.6708", user.orig_latitude);
        assertEquals("0", user.origional_address_visibility_status);
        assertEquals("+221", user.country_code);
    }

    @Test
    public void aPrivateFormErrorShowsItsMessageAndSendsNothing() {
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        fillPrivateForm(registration, email(), senegalPhone());

        type(registration, R.id.edt_first_name, "");
        assertRefused(registration, R.id.btn_register, R.string.alert_first_name_empty);
        type(registration, R.id.edt_first_name, "Awa");
        // The same password in capitals must be refused, so the comparison is case-sensitive.
        type(registration, R.id.edt_confirm_password, ScreenHelper.PASSWORD.toUpperCase());
        assertRefused(registration, R.id.btn_register, R.string.alert_confirm_password_match_error);
        type(registration, R.id.edt_confirm_password, ScreenHelper.PASSWORD);
        type(registration, R.id.edt_telephone, "------");
        assertRefused(registration, R.id.btn_register, R.string.alert_telephone_invalid);
        // None of the refused attempts reached the server.
        assertNull(StubServer.store().userByLogin(email()));
    }

    @Test
    public void theVisibilitySwitchTurnedOffRegistersAHiddenUserWithAnyValidEmail() throws Exception {
        // An address with a plus and a top-level domain of more than four letters is valid.
        String email = "awa+" + n + "@example.africa";
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        fillPrivateForm(registration, email, senegalPhone());
        // The switch starts selected; one click turns it off, and the user is stored with
        // visibility "0".
        assertTrue(registration.findViewById(R.id.visibility_switch).isSelected());
        registration.findViewById(R.id.visibility_switch).performClick();
        registration.findViewById(R.id.btn_register).performClick();

        NormalStep2Activity step2 = next(registration, NormalStep2Activity.class);
        grantAndFix(step2, 14.6928, -17.4467);
        step2.findViewById(R.id.btn_register).performClick();
        waitForRequest();
        assertEquals("0", StubServer.store().userByLogin(email).visibility);
    }

    @Test
    public void aCountryListWithoutCountriesEndsWithAMessageOnEitherForm() {
        // The list is copied before clearing and restored in finally, so later tests using the
        // same store still see the countries even if an assertion fails.
        List<Store.Country> countries = new ArrayList<>(StubServer.store().countries);
        StubServer.store().countries.clear();
        try {
            openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
            assertEquals(application.getString(R.string.noresponse), latestToast());
            openFromLogin(R.id.tv_business_account, StepOneActivity.class);
            assertEquals(application.getString(R.string.noresponse), latestToast());
        } finally {
            StubServer.store().countries.addAll(countries);
        }
    }

    @Test
    public void aTakenEmailIsRefusedWithTheServersMessage() throws Exception {
        // The email is already in the store, so the form passes its own checks and the server
        // refuses it only at the address step.
        JSONObject taken = ScreenHelper.registerUser("Khady", "Diallo");
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        fillPrivateForm(registration, taken.getString("email"), senegalPhone());
        registration.findViewById(R.id.btn_register).performClick();

        NormalStep2Activity step2 = next(registration, NormalStep2Activity.class);
        grantAndFix(step2, 14.7910, -16.9359);
        step2.findViewById(R.id.btn_register).performClick();
        waitForRequest();

        assertEquals("Cette adresse e-mail est d\u00e9j\u00e0 utilis\u00e9e.", latestToast());
        // After the refusal the address step stays open, starts no screen and saves no user id.
        assertFalse(step2.isFinishing());
        assertNull(shadowOf(step2).getNextStartedActivity());
        assertEquals("", prefs().getString("user_id", ""));
        // The earlier account keeps its first name, so the refused sign-up did not overwrite it.
        assertEquals("Khady", StubServer.store().userByLogin(taken.getString("email")).first_name);
    }

    @Test
    public void businessSignUpNeedsACategoryAndRegistersAProUserWithItsAddress() throws Exception {
        // Granted up front, so the business address step can read the fix without a permission
        // request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StepOneActivity stepOne = openFromLogin(R.id.tv_business_account, StepOneActivity.class);
        assertEquals("+221", text(stepOne, R.id.country_code));
        type(stepOne, R.id.edt_username, "garage" + n);
        type(stepOne, R.id.edt_name_bussiness, "Garage Ndiaye " + n);
        type(stepOne, R.id.edt_email, email());
        type(stepOne, R.id.edt_telephone, senegalPhone());
        type(stepOne, R.id.edt_password, ScreenHelper.PASSWORD);
        type(stepOne, R.id.edt_confirm_password, ScreenHelper.PASSWORD);
        // Every field is valid but no category is chosen, so the category message is the one
        // shown.
        assertRefused(stepOne, R.id.continue_to_step2, R.string.msg_empty_service);
        // The confirmation must match in case too; an address with a plus and a long top-level domain is valid.
        type(stepOne, R.id.edt_confirm_password, ScreenHelper.PASSWORD.toUpperCase());
        // A case mismatch in the confirmation is reported before the missing category, so the
        // password rule is checked first.
        assertRefused(stepOne, R.id.continue_to_step2, R.string.alert_confirm_password_match_error);
        type(stepOne, R.id.edt_confirm_password, ScreenHelper.PASSWORD);
        type(stepOne, R.id.edt_email, "garage+" + n + "@example.travel");
        // The category message again shows that the plus and the long top-level domain passed the
        // email check.
        assertRefused(stepOne, R.id.continue_to_step2, R.string.msg_empty_service);
        type(stepOne, R.id.edt_email, email());

        stepOne.findViewById(R.id.tv_services).performClick();
        // The category dialog fills its list asynchronously, so the test waits until the list view
        // is present.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout) != null;
            }
        });
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_categories_layout)).performItemClick(null, 8, 0);
        assertEquals("M\u00e9canique", text(stepOne, R.id.tv_services));
        stepOne.findViewById(R.id.continue_to_step2).performClick();

        StepTwoActivity stepTwo = next(stepOne, StepTwoActivity.class);
        // Sets the device fix only after step two is open, and the search box should show the
        // place for it.
        locate(14.7910, -16.9359);
        assertEquals("Thi\u00e8s,Thi\u00e8s,Senegal", text(stepTwo, R.id.et_search_map));
        stepTwo.findViewById(R.id.btn_register).performClick();
        waitForRequest();

        HomeActivity home = next(stepTwo, HomeActivity.class);
        assertEquals("Garage Ndiaye " + n, text(home, R.id.tv_username));
        Store.User user = StubServer.store().userByLogin(email());
        assertEquals(user.id, prefs().getString("user_id", ""));
        assertEquals("Pro", user.user_type);
        assertEquals("8", user.category_id);
        assertEquals("Thi\u00e8s,Thi\u00e8s,Senegal", user.location);
        // Stored as "14.791": the trailing zero of 14.7910 does not survive in the saved text.
        assertEquals("14.791", user.orig_latitude);
        assertEquals("M\u00e9canique", prefs().getString("category_name", ""));
    }

    @Test
    public void backToLoginClosesEitherForm() {
        RegistrationActivity registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        registration.findViewById(R.id.back_to_login).performClick();
        assertTrue(registration.isFinishing());

        StepOneActivity stepOne = openFromLogin(R.id.tv_business_account, StepOneActivity.class);
        stepOne.findViewById(R.id.back_to_login).performClick();
        assertTrue(stepOne.isFinishing());

        // From the address step: it returns RESULT_OK, and the form closes on it.
        registration = openFromLogin(R.id.tv_create_account, RegistrationActivity.class);
        fillPrivateForm(registration, email(), senegalPhone());
        registration.findViewById(R.id.btn_register).performClick();
        // The intent is read before next() takes the started activity, because receiveResult below
        // needs it to match the request.
        Intent intent = shadowOf(registration).peekNextStartedActivityForResult().intent;
        NormalStep2Activity step2 = next(registration, NormalStep2Activity.class);
        step2.findViewById(R.id.back_to_login).performClick();
        assertTrue(step2.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        // Hands step two's result back to the form by hand; receiving RESULT_OK makes the form
        // close.
        shadowOf(registration).receiveResult(intent, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
        assertTrue(registration.isFinishing());
        assertNull(StubServer.store().userByLogin(email()));
    }

    /**
     * Builds a fresh login screen, follows the given link and returns the form it starts. The
     * country list is fetched then, so the request must finish before the form is used, and the
     * login screen must stay open underneath.
     */
    private <T extends Activity> T openFromLogin(int link, Class<T> form) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        T activity = next(login, form);
        // The country list comes from the server on a first run.
        waitForRequest();
        assertFalse(login.isFinishing());
        return activity;
    }

    /**
     * Fills every field with valid values, so callers can register directly or break a single
     * field to test one rule.
     */
    private void fillPrivateForm(Activity registration, String email, String phone) {
        type(registration, R.id.edt_username, "awa" + n);
        type(registration, R.id.edt_first_name, "Awa");
        type(registration, R.id.edt_last_name, "Diop");
        type(registration, R.id.edt_email, email);
        type(registration, R.id.edt_telephone, phone);
        type(registration, R.id.edt_password, ScreenHelper.PASSWORD);
        type(registration, R.id.edt_confirm_password, ScreenHelper.PASSWORD);
    }

    private String email() {
        return "signup" + n + "@example.sn";
    }

    /**
     * "78" plus seven padded digits; for example, n = 123457 gives "780123457".
     */
    private String senegalPhone() {
        return "78" + String.format("%07d", n % 10000000);
    }

    /** The address step asks for the permission; the user grants it and the device has a fix. */
    private GoogleMap grantAndFix(NormalStep2Activity step2, double lat, double lng) {
        answerPermission(step2, PackageManager.PERMISSION_GRANTED);
        locate(lat, lng);
        return map(step2, R.id.step2_mapview);
    }

    /** The user answers the screen's last permission request. */
    private void answerPermission(Activity activity, int result) {
        // Runs pending work first, so the screen's permission request has been recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system's permission dialog, started as an activity.
        shadowOf(activity).getNextStartedActivity();
        // One result per requested permission, all set to the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grants the permissions to the application as well, so later permission checks agree
            // with the answer passed to the callback.
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the callback posted, such as starting location updates or the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires exactly one marker, so a leftover marker from an earlier position fails the check;
     * coordinates must match within 1e-9.
     */
    private static void assertPosition(double lat, double lng, GoogleMap map) {
        assertEquals(1, map.getMarkers().size());
        assertEquals(lat, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(lng, map.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    /**
     * A refused click shows the given message as the latest toast and starts no screen.
     */
    private static void assertRefused(Activity form, int button, int message) {
        form.findViewById(button).performClick();
        assertEquals(form.getString(message), latestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
