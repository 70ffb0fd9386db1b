package stn.akj.app.sama;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * What the screen tests share: the stub server, users registered through its register call, the
 * app's preferences, waiting for a screen's request and reading what the user is shown.
 */
public final class ScreenHelper {
    public static final String PASSWORD = "secret12";
    private static final AtomicInteger COUNT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    private ScreenHelper() {
    }

    public static void startServer() {
        try {
            StubServerSupport.ensureStarted();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a private user as the sign-up's last step sends it and returns the reply's data.
     * Each call makes a new e-mail and phone number, since the server keeps its users for the
     * whole test run.
     */
    public static JSONObject registerUser(String firstName, String lastName) throws Exception {
        int n = COUNT.incrementAndGet();
        MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Custom_Register, "UTF-8");
        multipart.addFormField("user_name", firstName.toLowerCase() + n);
        multipart.addFormField("first_name", firstName);
        multipart.addFormField("last_name", lastName);
        multipart.addFormField("email", firstName.toLowerCase() + n + "@example.com");
        multipart.addFormField("password", PASSWORD);
        multipart.addFormField("mobile", String.valueOf(770000000 + n));
        multipart.addFormField("user_type", "Normal");
        multipart.addFormField("country_code", "+221");
        multipart.addFormField("country_name", "Senegal");
        multipart.addFormField("account_type", "normal");
        multipart.addFormField("device_type", "Android");
        multipart.addFormField("device_token", "token" + n);
        multipart.addFormField("device_id", "device" + n);
        multipart.addFormField("visibility", "1");
        multipart.addFormField("address", "Dakar, Senegal");
        multipart.addFormField("orig_latitude", "14.6928");
        multipart.addFormField("orig_longitude", "-17.4467");
        multipart.addFormField("origional_address_visibility_status", "1");
        JSONObject json = new JSONObject(multipart.finish1());
        assertTrue(json.toString(), json.getBoolean("status"));
        return json.getJSONObject("data");
    }

    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper until the screen's request has ended, that is, until its progress
     * dialog has been shown and dismissed again.
     */
    public static void waitForRequest() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !dialog.isShowing()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the request did not end");
    }

    /**
     * The activity that the screen started last, or null.
     */
    static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.isEmpty()) {
            return text;
        }
        return firstText(toast.getView());
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
