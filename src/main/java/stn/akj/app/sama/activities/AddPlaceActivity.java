/*
 * Lets the user name an address and saves it to the server with the device's current coordinates.
 * onCreate builds the views through setUI, then, when HomeActivity.save_address_page equals
 * "HomeActivity", reads a GPS fix through getLatLong, which stores it in shared preferences under
 * current_lat and current_long and shows it as "lat,long". Tapping the register button runs
 * checkValidation, which either sends the user to LocationSearchActivity when no coordinates are
 * shown or starts Add_address_service. That task posts the name, the shown text and the stored
 * coordinates, then opens MyAddressActivity on success or shows the server's message.
 */
package stn.akj.app.sama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hidekeywboard.HideKeyboard;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.services.GPSTracker;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class AddPlaceActivity extends AppCompatActivity {


    /**
     * Preferences file named after the app; supplies user_id and the last GPS fix under
     * current_lat and current_long.
     */
    private SharedPreferences prefeMain;
    private Activity mActivity;
    Typeface font;
    private ProgressDialog progressDialog;

    /**
     * Public static, so the last name read by checkValidation stays set after this activity
     * finishes; Add_address_service posts it as address_type.
     */
    public static String address_name = "";
    private String current_address = "";

    private EditText edt_address_type;
    private TextView btn_register_address, tv_current_address;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);

        mActivity = this;

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);

        // Created before setUI, which applies it to the address field.
        font = Typeface.createFromAsset(mActivity.getAssets(), "NimbusSanL_Reg.otf");

        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name),
                Context.MODE_PRIVATE);

        // setUI must run before the click listener is attached, because it assigns
        // btn_register_address and tv_current_address.
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        btn_register_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkValidation();
            }
        });

        if (HomeActivity.save_address_page.equalsIgnoreCase("HomeActivity")) {
            // getLatLong stores a fix only when the latitude is non-zero, so an empty current_lat
            // after this call means no fix has been stored yet and the lookup is tried again.
            getLatLong();
            // Otherwise the stored pair is shown, which may come from an earlier fix rather than
            // this call.
            if (prefeMain.getString("current_lat", "").isEmpty()) {
                getLatLong();
            } else {
                tv_current_address.setText(prefeMain.getString("current_lat", "") + "," + prefeMain.getString("current_long", ""));
            }
            tv_current_address.setVisibility(View.VISIBLE);
        }else {
            // Hidden when another screen opened this one; checkValidation still reads its text to
            // decide what to do.
            tv_current_address.setVisibility(View.GONE);
        }
    }


    private void setUI() {

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Display the actionBar.
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true); //enable adding a custom layout
            actionBar.setDisplayShowTitleEnabled(false); //disable the default title element here (for centered title)

            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);

        tv_ab_title.setText(getString(R.string.txt_name_your_address));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        // The toolbar save action is not used on this screen; the register button submits instead.
        tv_save.setVisibility(View.GONE);


        edt_address_type = (EditText) findViewById(R.id.edt_address_type);
        edt_address_type.setTypeface(font);
        btn_register_address = (TextView) findViewById(R.id.btn_register_address);
        tv_current_address = (TextView) findViewById(R.id.tv_current_address);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) acts like back and is reported as handled; every other item goes to the
        // superclass.
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Reads both inputs, then checks in order: an empty name shows a toast, empty coordinate text
     * redirects, the text "0.0,0.0" shows the empty-name toast, and otherwise the request is sent
     * when a connection exists.
     */
    private void checkValidation() {
        current_address = tv_current_address.getText().toString().trim();
        address_name = edt_address_type.getText().toString().trim();

        if (address_name.isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_address_type_empty));
        } else  if (tv_current_address.getText().toString().trim().isEmpty())
        {
            // No coordinates are shown, so the user picks a location on LocationSearchActivity and
            // this screen closes; the typed name stays in the static address_name.
            Intent i  = new Intent(mActivity,LocationSearchActivity.class);
            startActivity(i);
            finish();
        } else  if (tv_current_address.getText().toString().trim().isEmpty() || tv_current_address.getText().toString().trim().equalsIgnoreCase("0.0,0.0"))
        {
            // Example: a fix stored as latitude 0.0 and longitude 0.0 is shown as "0.0,0.0" and
            // stops here.
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_address_type_empty));
        }
        else {

            if (CheckInternetConection.isInternetConnection(mActivity))
            {
                // Argument order matters: index 0 is the shown coordinate text, posted as
                // address_value, and 1 and 2 are the stored latitude and longitude.
                new Add_address_service().execute(current_address,prefeMain.getString("current_lat",""), prefeMain.getString("current_long",""));

            }
            else
                DialogClasses.showDialogInternetAlert(mActivity);
        }
    }


    /**
     * Posts the new address on a worker thread; its fields carry the parsed reply from
     * doInBackground to onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class Add_address_service extends AsyncTask<String, String, Void> {

        String response = "";
        boolean status;
        /**
         * Stays true unless the reply has an active key, so only an explicit false leads to the
         * deactivation dialog.
         */
        boolean active = true;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                String URL = WebServiceUrls.add_address;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("address_type", address_name);
                paramsData.put("address_value", params[0]);
                paramsData.put("address_lat", params[1]);
                paramsData.put("address_lang", params[2]);

                response = UtilClass.sendAndRetrievData(URL, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    // status and message are both required keys; a missing one throws
                    // JSONException and the catch replaces message.
                    status = json.getBoolean("status");
                    message = json.getString("message");

                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                }

            } catch (JSONException | IOException e) {
                e.printStackTrace();
                // A reply that is not the expected JSON gets a message the user can read.
                message = getString(R.string.noresponse);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty reply, as when the call throws IOException before response is assigned,
                // shows nothing and leaves the user here; a non-empty reply that failed to parse
                // arrives with status false and active true, so the readable message is toasted.
                if (response != null && response.length() > 0) {
                    if (status) {
                        // On success the address list opens and this screen closes.
                        Intent i = new Intent(mActivity, MyAddressActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        if (!active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        } else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Needs a connection before asking GPSTracker; without one the internet alert is shown and
     * nothing is stored.
     */
    private void getLatLong() {
        if (CheckInternetConection.isInternetConnection(mActivity)) {

            GPSTracker gpsTracker = new GPSTracker(mActivity);

            if (gpsTracker.canGetLocation()) {
                // A latitude of exactly 0.0 counts as no fix, so nothing is stored or shown.
                // Example: latitude 12.5 and longitude 77.6 are saved as "12.5" and "77.6" and
                // shown as "12.5,77.6".
                if (gpsTracker.getLatitude() != 0.0) {
                    prefeMain.edit().putString("current_lat", String.valueOf(gpsTracker.getLatitude()))
                            .apply();
                    prefeMain.edit().putString("current_long", String.valueOf(gpsTracker.getLongitude()))
                            .apply();
                    tv_current_address.setText(prefeMain.getString("current_lat", "") + "," + prefeMain.getString("current_long", ""));
                }
            }

        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }
}
