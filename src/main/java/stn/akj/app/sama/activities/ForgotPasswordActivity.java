/*
 * Takes an email, checks its format locally and asks the server to start password recovery. A
 * button click runs check_validation, which starts ForagotPassword only if the address is well
 * formed and a connection exists. The task shows the shared progress dialog, posts {"email": …} as
 * JSON, then dismisses the dialog and shows the server's message. The screen closes only when the
 * server reports success.
 */
package stn.akj.app.sama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class ForgotPasswordActivity extends Activity {
    //ui view
    private Activity mActivity;
    private EditText edt_email;
    private TextView btn_find_password;
    //values
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; requesting a window feature after the content is set
        // throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mActivity = this;

        //main view
        setUI();
        //hide keyboard
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        // A single dialog is created once and reused by every task started from this screen.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);

        //button click
        btn_find_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_validation();
            }
        });

    }

    private void setUI() {
        edt_email = (EditText) findViewById(R.id.edt_forgot_email);
        btn_find_password = (TextView) findViewById(R.id.btn_find_password);
    }

    /**
     * An empty or badly formed address shows a toast and refocuses the field, and no request is
     * sent.
     */
    private void check_validation() {
        if (edt_email.getText().toString().trim().isEmpty() || !isEmailValid(edt_email.getText().toString().trim())) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
            edt_email.requestFocus();
        } else {
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                new ForagotPassword().execute();
            } else {
                DialogClasses.showDialogInternetAlert(mActivity);
            }
        }
    }

    private boolean isEmailValid(String email) {
        String expression = "^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    //async fetch data to server
    @SuppressLint("StaticFieldLeak")
    private class ForagotPassword extends AsyncTask<Void, Void, Void> {
        boolean status;
        /**
         * response starts as "", so a failed request leaves it empty and reaches the no-response
         * branch.
         */
        String message, response = "";
        String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The isShowing check keeps a second tap from showing the dialog again while it is
            // already up.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The email is read here on the UI thread, so doInBackground never touches the view.
            email = edt_email.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.Forgot_password;
                JSONObject paramsData = new JSONObject();
                paramsData.put("email", email);
                // The body is the JSON object in string form, sent by POST.
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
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
                // An empty or null response, such as after an exception, or one that is not the
                // expected JSON, shows the no-response message and leaves the screen open.
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    // Both outcomes toast the server's message, but only success closes the
                    // screen.
                    if (status) {
                        MyCustomeToast.showToast(mActivity, message);
                        finish();
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
                MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
            }
        }
    }

}
