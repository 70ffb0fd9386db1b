/*
 * Lets a signed-in user change their password by sending the old and new passwords to the server.
 * onCreate loads the fonts, builds the views through setUI, then wires the toolbar save text to
 * checkValidation. checkValidation tests the three fields in turn and, when all pass and a
 * connection exists, starts the ChangePassword task. The task copies the field values on the UI
 * thread, posts them with the stored user_id, and on success shows the server's message and closes
 * the screen.
 */
package stn.akj.app.sama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class ChangePasswordActivity extends AppCompatActivity {


    private Activity mActivity;
    /**
     * Medium is used for the input layout hints, Light for the typed text.
     */
    private Typeface HelveticaNeue_Medium, HelveticaNeueLight;
    /**
     * The toolbar's save text, relabelled in setUI and used as the submit button.
     */
    private TextView validater;
    /**
     * Read only by the ChangePassword task, for user_id.
     */
    private SharedPreferences prefeMain ;

    private EditText old_password,new_password,confirm_password;

    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Both fonts must exist before setUI, which applies them to the input layouts and their
        // fields.
        HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");

        setContentView(R.layout.activity_change_password);
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name),
                Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);

        // validater is assigned inside setUI, so this listener can only be attached after setUI
        // has run.
        validater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkValidation();
            }
        });


    }

    /**
     * Each TextInputLayout's getEditText result is used directly, so every layout must wrap an
     * EditText.
     */
    private void setUI() {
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


        TextInputLayout old_pass_input_layout = (TextInputLayout) findViewById(R.id.old_pass_input_layout);
        TextInputLayout new_pass_input_layout = (TextInputLayout) findViewById(R.id.new_pass_input_layout);
        TextInputLayout conf_pass_input_layout = (TextInputLayout) findViewById(R.id.conf_pass_input_layout);

        new_pass_input_layout.setTypeface(HelveticaNeue_Medium);
        old_pass_input_layout.setTypeface(HelveticaNeue_Medium);
        conf_pass_input_layout.setTypeface(HelveticaNeue_Medium);
        old_pass_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        new_pass_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        conf_pass_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_password));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        validater = (TextView) findViewById(R.id.tv_save);
        validater.setText(getString(R.string.txt_valider));
        validater.setTextColor(ContextCompat.getColor(this, R.color.white));

        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        confirm_password = (EditText) findViewById(R.id.confirm_password);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    /**
     * Checks old, new and confirm in that order and reports only the first failing field, with one
     * toast for empty and another for fewer than six characters. Lengths count the raw text
     * without trimming, so six spaces pass. Example: old "secret1" and new "abc" stop at the new
     * field with the less-than-six toast.
     */
    private void checkValidation() {

        if (!old_password.getText().toString().isEmpty() && old_password.getText().toString().length() >= 6) {
            if (!new_password.getText().toString().isEmpty() && new_password.getText().toString().length() >= 6) {
                if (!confirm_password.getText().toString().isEmpty() && confirm_password.getText().toString().length() >= 6) {
                    // Exact, case-sensitive comparison: "Secret1" and "secret1" do not match.
                    if (!confirm_password.getText().toString().equals(new_password.getText().toString()))
                        MyCustomeToast.showToast(mActivity, getString(R.string.alert_confirm_password_match_error));
                    else {    /* All field Critera Matched.*/
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            new ChangePassword().execute();

                        } else {
                            // No connection: a dialog is shown and no request is made.
                            DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                        }
                    }
                } else {
                    if (confirm_password.getText().toString().isEmpty())
                        MyCustomeToast.showToast(mActivity, getString(R.string.msg_confirm_password_error));
                    else
                        MyCustomeToast.showToast(mActivity, getString(R.string.msg_confirm_password_lessthen_six_error));
                }

            } else {
                if (new_password.getText().toString().isEmpty())
                    MyCustomeToast.showToast(mActivity, getString(R.string.msg_new_password_error));
                else
                    MyCustomeToast.showToast(mActivity, getString(R.string.msg_new_password_lessthen_six_error));
            }

        } else {
            if (old_password.getText().toString().isEmpty())
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_error));
            else
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_lessthen_six_error));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Sends the password change on a worker thread; its fields carry the parsed reply from
     * doInBackground to onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class ChangePassword extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message;
        /**
         * Stays true unless the reply has an active key; optBoolean gives false for a non-boolean
         * value.
         */
        boolean active = true;
        /**
         * Copied from the views in onPreExecute so doInBackground, on a worker thread, never reads
         * them.
         */
        String old_pass, newPass;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            old_pass = old_password.getText().toString();
            newPass = new_password.getText().toString();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String URL = WebServiceUrls.Change_password;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id",""));
                paramsData.put("old_password", old_pass);
                paramsData.put("new_password", newPass);

                response = UtilClass.sendAndRetrievData(URL, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {

                    JSONObject json = new JSONObject(response);
                    // message is read before status, so a reply with a message but no status keeps
                    // that message with status false and it is toasted as a failure.
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty reply, including after an IOException, or one without a message shows
                // the no-response toast.
                if (response != null && response.length() > 0 && message != null) {
                    if (status) {
                        // On success the server's message is shown and the screen closes.
                        MyCustomeToast.showToast(mActivity, message);
                        finish();
                    } else {
                        // A deactivated account gets the deactivation dialog instead of a toast.
                        if (!active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        } else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
