/*
 * Runs the sign-in screen. onCreate loads two asset fonts before setUI applies them, builds a
 * progress dialog and routes four buttons through onClick. The login button goes through
 * check_validation, which starts the Login task only when both fields are filled and a connection
 * is found. Login shows the dialog and reads the fields on the UI thread, then posts them with
 * device data in the background. When the reply's status is true it saves the profile into the
 * shared preferences; it then dismisses the dialog and either moves on or shows a message.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hidekeywboard.HideKeyboard;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.constants.Constants;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Signs a user in with an email address or a phone number and a password. The reply carries the
 * same profile as the sign-up's, and it is stored the same way; then the user goes on to the map,
 * or first to GeoLocationActivity without the location permission. Also leads to the password
 * recovery and to both sign-ups.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    //ui view
    private Activity mActivity;
    private EditText edt_email, edt_password;
    private TextInputLayout email_input_layout, password_input_layout;
    private TextView btn_login, tv_forgot_password, tv_create_account, tv_business_account;
    //values
    private SharedPreferences prefeMain;
    private ProgressDialog pDialog;
    private Typeface HelveticaNeueLight, HelveticaNeue_Medium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mActivity = this;
        // setUI reads these two typefaces, so they must be created before it runs.
        HelveticaNeueLight = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeueLight.ttf");
        HelveticaNeue_Medium = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue_Medium.ttf");
        // The Login task writes the profile through this file's editor, so any code that reads the
        // profile back must open the same name, the app_name string, in MODE_PRIVATE.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        //main view
        setUI();
        //hide keyboard
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        // One dialog serves every login attempt. It is not cancelable, so back does not close it
        // while the request runs, and only onPostExecute dismisses it.
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        pDialog.setCancelable(false);

        btn_login.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        tv_create_account.setOnClickListener(this);
        tv_business_account.setOnClickListener(this);
    }

    private void setUI() {
        email_input_layout = (TextInputLayout) findViewById(R.id.email_input_layout);
        password_input_layout = (TextInputLayout) findViewById(R.id.password_input_layout);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_password = (EditText) findViewById(R.id.edt_password);
        btn_login = (TextView) findViewById(R.id.btn_login);
        tv_forgot_password = (TextView) findViewById(R.id.tv_forgot_password);
        tv_create_account = (TextView) findViewById(R.id.tv_create_account);
        tv_business_account = (TextView) findViewById(R.id.tv_business_account);

        email_input_layout.setTypeface(HelveticaNeue_Medium);
        password_input_layout.setTypeface(HelveticaNeue_Medium);
        edt_email.setTypeface(HelveticaNeueLight);
        edt_password.setTypeface(HelveticaNeueLight);
        btn_login.setTypeface(HelveticaNeue_Medium);
        tv_forgot_password.setTypeface(HelveticaNeueLight);
        tv_create_account.setTypeface(HelveticaNeue_Medium);
        tv_business_account.setTypeface(HelveticaNeue_Medium);
    }

    @Override
    public void onClick(View v) {
        // Ids outside these four cases fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_login:
                check_validation();
                break;
            case R.id.tv_forgot_password:
                startActivity(new Intent(mActivity, ForgotPasswordActivity.class));
                break;
            case R.id.tv_create_account:
                startActivity(new Intent(mActivity, RegistrationActivity.class));
                break;
            case R.id.tv_business_account:
                startActivity(new Intent(mActivity, StepOneActivity.class));
                break;
        }
    }

    private void check_validation() {
        // The field takes an email address or a phone number, so only emptiness is checked here.
        if (edt_email.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
            edt_email.requestFocus();
        } else if (edt_password.getText().toString().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_error));
            edt_password.requestFocus();
        } else if (CheckInternetConection.isInternetConnection(mActivity)) {
            // A fresh task is made each time, because an AsyncTask instance can be executed only
            // once.
            new Login().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * Without the fine location permission the user goes to GeoLocationActivity, and with it to
     * HomeActivity, in a new task, so back does not return to the login.
     */
    private void checkLocationPermission2() {
        Intent mainIntent;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            mainIntent = new Intent(mActivity, GeoLocationActivity.class);
        } else {
            mainIntent = new Intent(mActivity, HomeActivity.class);
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    //async fetch data to server
    @SuppressLint("StaticFieldLeak")
    private class Login extends AsyncTask<Void, Void, Void> {
        /**
         * These fields are shared between the task's threads: doInBackground fills status, message
         * and response, and onPostExecute reads them afterwards. status stays false whenever the
         * reply is missing or fails to parse.
         */
        boolean status;
        String message, response = "";
        String email, password, device_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The isShowing check keeps show from being called on a dialog that is already on
            // screen.
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
            // The fields are read here on the UI thread, because doInBackground must not touch
            // views.
            email = edt_email.getText().toString().trim();
            password = edt_password.getText().toString();
            // The device's ANDROID_ID is read here as well, together with the field values.
            device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject paramsData = new JSONObject();
                paramsData.put("email", email);
                paramsData.put("password", password);
                paramsData.put("device_type", Constants.DEVICE_TYPE);
                paramsData.put("device_token", MyInstanceIDListenerService.getRefreshedToken());
                paramsData.put("device_id", device_id);
                // Concatenating with "" turns the JSON object into its text form for the request
                // body.
                response = UtilClass.sendAndRetrievData(WebServiceUrls.Custom_Login, "POST", "" + paramsData);
                // A null or empty reply is not parsed; status stays false, and onPostExecute shows
                // the no-response message instead.
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    // getString and getBoolean throw JSONException when a key is missing. If
                    // message is read but status is absent, the catch below leaves status false,
                    // so onPostExecute shows that message.
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (status) {
                        // The profile is saved here, on the background thread and before
                        // onPostExecute runs, so it is in the preferences before
                        // checkLocationPermission2 opens the next screen.
                        NormalStep2Activity.saveUserProfile(prefeMain.edit(), json.getJSONObject("data"));
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed first, on every outcome, so a failed reply does not
                // leave the screen blocked.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // There are three outcomes: a null or empty reply shows the no-response toast, a
                // parsed reply with status false shows the server's message, and status true moves
                // on through checkLocationPermission2.
                if (response != null && response.length() > 0) {
                    if (status) {
                        checkLocationPermission2();
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, "" + getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
