/*
 * Lets the user choose who can see their profile from three options, marks the saved choice with a
 * check image, and sends a new choice to the server. onCreate reads "Confidential_status" from the
 * app-named preferences, marks the matching row and sets up the click listeners. onClick changes
 * str_confidential_status and the check images. The save button starts EditProfile, which posts
 * user_id and the status as multipart form fields in the background. On success it writes the
 * returned id and status back to preferences and closes the screen, so the status string is the
 * only state passed from selection to upload.
 */
package stn.akj.app.sama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class ConfidentialSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used as the context for preferences, dialogs, toasts and the background task.
     */
    private Activity mActivity = this;
    private SharedPreferences prefMain;
    private TextView tv_save;
    /**
     * Holds "Everyone", "My Friends", "Only Me", or "" when nothing has been saved. It is the
     * exact value sent when the user taps save.
     */
    private String str_confidential_status = "";
    private RelativeLayout rl_onlyMe, rl_myFriends, rl_everybody;
    private ImageView iv_onlyMe, iv_myFriends, iv_everybody;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confidential_setting);

        // The same preferences file supplies the user_id that EditProfile sends, so both keys must
        // live under the app-name file.
        prefMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // Trimming makes a stored value of only spaces fall into the empty case below.
        str_confidential_status = prefMain.getString("Confidential_status", "").trim();

        // Must run before the switch, because setUI assigns the three image views the switch uses;
        // otherwise their fields are still null.
        setUI();

        // A stored value that is none of the four strings matches no case and leaves the images as
        // the layout defines them. The empty case hides all three, so no row looks selected.
        switch (str_confidential_status) {
            case "Everyone":
                iv_onlyMe.setVisibility(View.GONE);
                iv_myFriends.setVisibility(View.GONE);
                iv_everybody.setVisibility(View.VISIBLE);
                break;
            case "My Friends":
                iv_onlyMe.setVisibility(View.GONE);
                iv_myFriends.setVisibility(View.VISIBLE);
                iv_everybody.setVisibility(View.GONE);
                break;
            case "Only Me":
                iv_onlyMe.setVisibility(View.VISIBLE);
                iv_myFriends.setVisibility(View.GONE);
                iv_everybody.setVisibility(View.GONE);
                break;
            case "":
                iv_onlyMe.setVisibility(View.GONE);
                iv_myFriends.setVisibility(View.GONE);
                iv_everybody.setVisibility(View.GONE);
                break;
        }

        tv_save.setOnClickListener(this);
        rl_onlyMe.setOnClickListener(this);
        rl_myFriends.setOnClickListener(this);
        rl_everybody.setOnClickListener(this);
    }

    /**
     * Binds the views and sets up the toolbar with a back arrow and a custom title text view in
     * place of the built-in title.
     */
    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero insets keep the custom title from being shifted by the toolbar's default start
            // padding.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_confidentialité));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setText(getString(R.string.txt_unreggistrer));
        tv_save.setTextColor(ContextCompat.getColor(this, R.color.white));

        rl_onlyMe = (RelativeLayout) findViewById(R.id.rl_onlyMe);
        rl_myFriends = (RelativeLayout) findViewById(R.id.rl_myFriends);
        rl_everybody = (RelativeLayout) findViewById(R.id.rl_everybody);

        iv_onlyMe = (ImageView) findViewById(R.id.iv_onlyMe);
        iv_everybody = (ImageView) findViewById(R.id.iv_everybody);
        iv_myFriends = (ImageView) findViewById(R.id.iv_myFriends);
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so leaving this way discards any unsaved
     * choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps only change the in-memory choice and the check images. Nothing is stored or sent
     * until the save text is tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_everybody:
                iv_onlyMe.setVisibility(View.GONE);
                iv_myFriends.setVisibility(View.GONE);
                iv_everybody.setVisibility(View.VISIBLE);
                str_confidential_status = "Everyone";
                break;
            case R.id.rl_myFriends:
                iv_onlyMe.setVisibility(View.GONE);
                iv_myFriends.setVisibility(View.VISIBLE);
                iv_everybody.setVisibility(View.GONE);
                str_confidential_status = "My Friends";
                break;
            case R.id.rl_onlyMe:
                iv_onlyMe.setVisibility(View.VISIBLE);
                iv_myFriends.setVisibility(View.GONE);
                iv_everybody.setVisibility(View.GONE);
                str_confidential_status = "Only Me";
                break;
            // If nothing was tapped, save sends whatever value was loaded from preferences, which
            // can be "". With no connection a dialog is shown and no request is made.
            case R.id.tv_save:
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    new EditProfile().execute();
                } else {
                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                }
                break;
        }
    }

    /**
     * Non-static inner task, so str_confidential_status and prefMain are read when it runs, not
     * when it is created.
     */
    @SuppressLint("StaticFieldLeak")
    private class EditProfile extends AsyncTask<Void, Void, Void> {

        String response, message;
        private ProgressDialog progressDialog;
        /**
         * active starts true, so a failed response without an "active" key shows a plain toast and
         * not the deactivation dialog.
         */
        boolean status, active = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen is blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.e("confidentialite_status",str_confidential_status);
                MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");

                // Sends "" as user_id if no id has been stored.
                multipart.addFormField("user_id", prefMain.getString("user_id", ""));
                multipart.addFormField("confidentialite_status", str_confidential_status.trim());


                // Any exception leaves response null, and onPostExecute shows the no-response toast.
                response = multipart.finish1();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getBoolean("status");
                    message = jsonObject.getString("message");
                    // "active" is optional in the response. It changes the flag only when present,
                    // and optBoolean gives false if its value is not a boolean.
                    if (jsonObject.has("active")) {
                        active = jsonObject.optBoolean("active");
                    }
                    // On success the status stored locally is the one the server returns, not the
                    // local choice, so the next visit shows what the server accepted.
                    if (status) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        SharedPreferences.Editor editor = prefMain.edit();
                        editor.putString("user_id", data.getString("id"));
                        editor.putString("Confidential_status", data.getString("confidentialite_status"));
                        editor.apply();
                        editor.commit();
                        MyCustomeToast.showToast(mActivity, message);
                        finish();
                    } else {
                        // A failure with active false means the server reported the account as
                        // deactivated. Any other failure shows the server's message, and the
                        // screen stays open for another try.
                        if (!active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        } else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (JSONException e) {
                // A missing "status", "message" or "data" key ends up here. The no-response toast
                // is shown and the screen stays open.
                System.out.print("" + e);
                MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
            }
        }
    }


}
