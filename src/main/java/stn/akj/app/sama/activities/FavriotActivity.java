/*
 * Shows the signed-in user's favourite users in a list, loaded from a web service each time the
 * screen starts and sorted by display name. Fav_list fetches rows off the UI thread, and only its
 * onPostExecute replaces fav_list and binds a new FavAdapter. Remove_fav posts a removal for
 * user_fav_id, which a row's delete button sets before showDialogRemove, and reruns Fav_list when
 * the server reports success. The fields fav_list, user_fav_id and mobile_no are shared by the
 * adapter's click handlers, the two tasks and the permission callback. The isFav_see_on_map
 * preference is toggled by option_switch, reset to "0" when the server reports no favourites, and
 * passed on when a name is tapped.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Both AsyncTask classes and FavAdapter are inner classes, so they read and write this activity's
 * fields directly. The view fields are bound in setUI, which onCreate runs before onStart can
 * start any task.
 */
public class FavriotActivity extends AppCompatActivity {
    private Activity mActivity;
    /**
     * Loaded in onCreate before setUI runs, because setUI applies both faces to the option input
     * layout and its edit text.
     */
    private Typeface HelveticaNeue_Medium, HelveticaNeueLight;
    private ProgressDialog progressDialog;
    private RelativeLayout option_layout;
    private ImageView option_switch;
    private TextView tv_error;
    private RecyclerView fav_listview;
    /**
     * Rows currently bound to the list. Fav_list.onPostExecute clears and refills this same
     * object, then assigns it the result of order, which is the same list sorted in place.
     */
    private List<UserDetail> fav_list = new ArrayList<>();
    /**
     * Id of the row whose delete button was tapped last. Remove_fav reads it in the background, so
     * it must be set before showDialogRemove is called.
     */
    private String user_fav_id = "";
    private SharedPreferences prefeMain;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches it to know the
     * answer is for the phone call.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE = 849;
    /**
     * Number kept by a phone tap while CALL_PHONE is not granted, so the call can be placed once
     * permission arrives. It is country_code followed by mobile; for example "33" and "612345678"
     * give "33612345678".
     */
    private String mobile_no = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favriot);

        mActivity = FavriotActivity.this;
        HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        // Every preference key used here lives in this private file named by the app_name string:
        // user_id, user_type, isFav_see_on_map and isAddedFriend_see_on_map.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        // Must come after the fonts and prefeMain are set, because setUI reads both.
        setUI();

        // One dialog is shared by both tasks. It cannot be cancelled, so it stays up until a
        // task's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);

        // Each tap flips the switch and stores "1" when selected or "0" when not. setUI reads the
        // stored value back the next time the screen is created, and name taps pass it on to the
        // search screen.
        option_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!option_switch.isSelected()) {
                    option_switch.setSelected(true);
                    prefeMain.edit().putString("isFav_see_on_map", "1").apply();
                }
                else {
                    option_switch.setSelected(false);
                    prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                }
            }
        });

    }

    /**
     * Binds the views and sets up the toolbar with a custom title view and back icon. It also
     * restores option_switch: only a stored "1", in any case, selects it, while a missing, empty
     * or other value leaves it off.
     */
    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Removes the toolbar's default insets so the custom title layout can start at the
            // edges.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // The title comes from tv_ab_title rather than the action bar, so the built-in title
            // is turned off.
            actionBar.setDisplayShowTitleEnabled(false);
            //change back arrow icon
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        TextInputLayout option_text_input_layout = (TextInputLayout) findViewById(R.id.option_text_input_layout);
        option_text_input_layout.setTypeface(HelveticaNeue_Medium);
        option_text_input_layout.getEditText().setTypeface(HelveticaNeueLight);

        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_my_favourites));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        // This screen has nothing to save, so the shared toolbar's save action is hidden.
        tv_save.setVisibility(View.GONE);

        fav_listview = (RecyclerView) findViewById(R.id.fav_listview);
        EditText option = (EditText) findViewById(R.id.edt_option);
        option_switch = (ImageView) findViewById(R.id.option_switch);
        option_layout = (RelativeLayout) findViewById(R.id.option_layout);
        tv_error = (TextView) findViewById(R.id.tv_error);

        // Not focusable, so the field works as a label beside the switch and cannot be typed into.
        option.setFocusable(false);
        // The option section and error text start hidden. Fav_list.onPostExecute later chooses
        // between them and the list.
        option_layout.setVisibility(View.GONE);
        tv_error.setVisibility(View.GONE);

        if (!prefeMain.getString("isFav_see_on_map","").isEmpty()) {
            if (prefeMain.getString("isFav_see_on_map","").equalsIgnoreCase("1")) {
                option_switch.setSelected(true);
            }
            else {
                option_switch.setSelected(false);
            }
        }
        else {
            option_switch.setSelected(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow behaves like the back key. Every other item goes to the
        // superclass.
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
    protected void onStart() {
        super.onStart();

        // Reloads the list on every start, including when the user comes back from another screen.
        // Without a connection nothing is requested, and the views keep their current state; on a
        // first start the option section and error text stay hidden.
        if ( CheckInternetConection.isInternetConnection( mActivity ) ) {
            new Fav_list().execute();
        }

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
     * Asks the user to confirm removing user_fav_id. Back presses cannot dismiss the dialog, so
     * one of its two buttons must be chosen.
     */
    public void showDialogRemove() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        builder1.setTitle(getString(R.string.txt_Remove));
        builder1.setMessage(getString(R.string.msg_ask_remove))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Yes starts Remove_fav only when online; otherwise it shows the shared
                        // no-internet alert. No just cancels the dialog.
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            new Remove_fav().execute();
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }

                    }
                })
                .setNegativeButton(getString(R.string.txt_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Removes one favourite by posting user_id, favorite_id and type "0" to the favourite
     * endpoint. The JSON reply carries status and message, with optional active and
     * fav_total_count.
     */
    @SuppressLint("StaticFieldLeak")
    private class Remove_fav extends AsyncTask<Void, Void, Void> {
        /**
         * response stays "" if the request throws, and onPostExecute treats that as no answer.
         * active starts true, so a reply without that key counts as an active account.
         */
        String response = "";
        boolean status;
        boolean active = true;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown only when not already visible, because Fav_list uses the same dialog.
            if (progressDialog != null && ! progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String Url = WebServiceUrls.User_favorite;
                JSONObject Params_Data = new JSONObject();
                // An empty user_id is sent if none was stored.
                Params_Data.put("user_id", prefeMain.getString("user_id", ""));
                Params_Data.put("favorite_id", user_fav_id);
                Params_Data.put("type", "0");
                // The body is the JSON object's text form, produced by string concatenation.
                response = UtilClass.sendAndRetrievData(Url, "POST", ""+Params_Data);

                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);

                    // getBoolean and getString throw when a key is missing. The catch below then
                    // leaves status false.
                    status = json.getBoolean("status");
                    message = json.getString("message");

                    if (json.has("active"))
                        active = json.optBoolean("active");

                    // When the server says no favourites remain, the map preference is set back to
                    // "0".
                    if (json.has("fav_total_count")) {
                        if (json.getInt("fav_total_count") == 0) {
                            prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                        }
                    }

                }
            }
            catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Dismissed first so it does not cover the toast or dialog that may follow. A
                // rerun of Fav_list shows it again.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response != null && response.length() > 0) {
                    // On success the list is reloaded from the server rather than edited locally,
                    // so row order and flags come from the fresh reply.
                    if (status) {
                        if ( CheckInternetConection.isInternetConnection( mActivity ) ) {
                            // The shared list is emptied here, on the UI thread, and filled again
                            // by this Fav_list run. A failed removal keeps it as shown.
                            fav_list.clear();
                            new Fav_list().execute();
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                    else {
                        // A deactivated account gets the deactivation dialog with the server's
                        // message. Any other failure only shows that message as a toast.
                        if (! active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        }
                        else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Background Async Task to get the favourite users list
     * */
    @SuppressLint("StaticFieldLeak")
    private class Fav_list extends AsyncTask<Void, Void, Void> {
        /**
         * Same reply fields as in Remove_fav, with the same defaults: response "" on failure and
         * active true when absent.
         */
        String response = "";
        boolean status;
        boolean active = true;
        String message;
        /** Filled off the UI thread; onPostExecute puts the rows in fav_list. */
        List<UserDetail> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && ! progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only the stored user_id is sent. The reply's data array holds one object per
                // favourite.
                String Url = WebServiceUrls.favorite_user_list;
                JSONObject Params_Data = new JSONObject();
                Params_Data.put("user_id", prefeMain.getString("user_id", ""));
                response = UtilClass.sendAndRetrievData(Url, "POST", ""+Params_Data);

                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);

                    status = json.getBoolean("status");
                    message = json.getString("message");

                    if (json.has("active"))
                        active = json.optBoolean("active");

                    // The data array is read only when status is true. A missing key in any entry
                    // throws and ends the loop, but rows added before that stay in loaded and are
                    // still shown, because status is already true.
                    if (status) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        // An empty array also sets the map preference back to "0", so favourites
                        // are not marked for the map when there are none.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsb = jsonArray.getJSONObject(i);

                                UserDetail userDetail = new UserDetail();

                                // These keys are read with getString, so each one is required.
                                userDetail.user_id = jsb.getString("id");
                                userDetail.company_name = jsb.getString("company_name");
                                userDetail.first_name = jsb.getString("first_name");
                                userDetail.last_name = jsb.getString("last_name");
                                userDetail.user_name = jsb.getString("user_name");
                                userDetail.mobile = jsb.getString("phone");
                                userDetail.user_type = jsb.getString("user_type");
                                userDetail.description = jsb.getString("description");
                                userDetail.image = jsb.getString("image");
                                userDetail.country_code = jsb.getString("country_code");
                                userDetail.setIsfav(true);

                                // Getting original addressee latitude
                                if (jsb.has("orig_latitude") && !jsb.getString("orig_latitude").trim().isEmpty() && !jsb.getString("orig_longitude").trim().isEmpty()) {
                                    userDetail.orig_lat = Double.valueOf(jsb.getString("orig_latitude"));
                                    userDetail.orig_lng = Double.valueOf(jsb.getString("orig_longitude"));
                                }
                                else {
                                    userDetail.orig_lat = 0.0;
                                    userDetail.orig_lng = 0.0;
                                }

                                // Getting latitude and longitude
                                if (jsb.has("latitude") && ! jsb.getString("latitude").trim().isEmpty() && ! jsb.getString("longitude").trim().isEmpty()) {
                                    userDetail.lat =Double.valueOf(jsb.getString("latitude"));
                                    userDetail.lng =Double.valueOf(jsb.getString("longitude"));
                                }
                                else {
                                    userDetail.lat =0.0;
                                    userDetail.lng = 0.0;
                                }

                                // Getting origional_address_visibility_status and confidential status
                                if (jsb.has("origional_address_visibility_status")) {
                                    if (!jsb.getString("origional_address_visibility_status").trim().isEmpty()) {
                                        userDetail.origional_address_visibility_status = jsb.getString("origional_address_visibility_status");
                                    }
                                }

                                // optString returns "" for a missing key, so the field keeps its
                                // default. FavAdapter's phone, directions and name rules all
                                // depend on this value.
                                if (! jsb.optString("confidentialite_status").isEmpty()) {
                                    userDetail.Confidential_status = jsb.optString("confidentialite_status");
                                }

                                // This decides the final favourite flag. Only "1", in any case,
                                // marks it; a missing key reads as "" and gives false.
                                if (jsb.optString("fav_status").equalsIgnoreCase("1")) {
                                    userDetail.setIsfav(true);
                                }
                                else {
                                    userDetail.setIsfav(false);
                                }

                                // The friend flag feeds the "My Friends" phone rule and the
                                // name-tap checks.
                                if (jsb.optString("is_friend").equalsIgnoreCase("1")) {
                                    userDetail.setIsFriend(true);
                                }
                                else {
                                    userDetail.setIsFriend(false);
                                }

                                if (jsb.optString("is_waiting").equalsIgnoreCase("1")) {
                                    userDetail.setIs_waiting(true);
                                }
                                else {
                                    userDetail.setIs_waiting(false);
                                }

                                loaded.add(userDetail);
                            }
                        }
                        else {
                            prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                        }
                    }

                }
            }
            catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread, so every change to fav_list and every view update happens here.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The loaded rows replace the list here, on the UI thread. A failed request or a
                // false status therefore leaves it empty, and the error text is shown.
                fav_list.clear();
                fav_list.addAll(loaded);
                if (response != null && response.length() > 0) {
                    if (status) {
                        // A non-empty result is sorted and shown with the option section. A new
                        // adapter and layout manager are set on each load instead of notifying the
                        // old adapter.
                        if (fav_list != null && fav_list.size() > 0) {
                            // order sorts in place and returns the same list, so the adapter below
                            // reads exactly what is shown.
                            fav_list = order(fav_list);
                            tv_error.setVisibility(View.GONE);
                            fav_listview.setVisibility(View.VISIBLE);
                            option_layout.setVisibility(View.VISIBLE);
                            // Call adapter class
                            FavAdapter favAdapter = new FavAdapter(fav_list);
                            RecyclerView.LayoutManager mLayoutManager1 = new LinearLayoutManager(getApplicationContext());
                            fav_listview.setLayoutManager(mLayoutManager1);
                            fav_listview.setItemAnimator(new DefaultItemAnimator());
                            fav_listview.setAdapter(favAdapter);
                        }
                        else {
                            // A successful reply with no rows shows the error text instead of the
                            // list.
                            tv_error.setVisibility(View.VISIBLE);
                            fav_listview.setVisibility(View.GONE);
                            option_layout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // For a deactivated account only the dialog is shown, and the views keep
                        // their current visibility.
                        if (! active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        }
                        else {
                            tv_error.setVisibility(View.VISIBLE);
                            fav_listview.setVisibility(View.GONE);
                            option_layout.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    // No reply at all, from a network error or an empty body, is shown like an
                    // empty list.
                    tv_error.setVisibility(View.VISIBLE);
                    fav_listview.setVisibility(View.GONE);
                    option_layout.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Binds one row per favourite: a display name plus phone, directions and delete buttons. The
     * row count comes from the list passed to the constructor, while binding reads the activity's
     * fav_list. Fav_list passes fav_list itself, so both refer to the same object.
     */
    private class FavAdapter extends RecyclerView.Adapter<FavAdapter.MyViewHolder> {

        private List<UserDetail> favs_list;

        /**
         * Looks up the row's views once so each bind can reuse them.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private ImageView phone, delete, gotoLocation;

            public MyViewHolder(View v) {
                super(v);
                name = (TextView) v.findViewById(R.id.fav_name);
                phone = (ImageView) v.findViewById(R.id.phone);
                delete = (ImageView) v.findViewById(R.id.delete);
                gotoLocation = (ImageView) v.findViewById(R.id.go_to_location);
            }

        }


        public FavAdapter(List<UserDetail> favs_list) {
            this.favs_list = favs_list;
        }

        @Override
        public FavAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the row gets the parent's layout
            // params and RecyclerView attaches it itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favriot_row_itemview, parent, false);
            return new FavAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // "Pro" rows, in any case, show the company name. All others show first_name and
            // last_name joined by one space.
            if (fav_list.get(position).user_type.equalsIgnoreCase("Pro")) {
                holder.name.setText(fav_list.get(position).company_name);
            }
            else {
                holder.name.setText(fav_list.get(position).first_name + " " + fav_list.get(position).last_name);
            }

            // Holders are recycled, so the location button is shown again before the rules below
            // hide it.
            holder.gotoLocation.setVisibility(View.VISIBLE);

            // A viewer whose stored user_type is "Pro" sees the phone only for rows whose status
            // is "Everyone", in any case, with a non-empty mobile. The directions button stays
            // visible for that viewer.
            if (prefeMain.getString("user_type","").equalsIgnoreCase("Pro")) {
                if (fav_list.get(position).Confidential_status.equalsIgnoreCase("Everyone")) {
                    if (!fav_list.get(position).mobile.isEmpty()) {
                        holder.phone.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.phone.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.phone.setVisibility(View.GONE);
                }
            }
            else {
                // For other viewers the switch compares exact strings. "Everyone" needs a mobile,
                // "My Friends" also needs the friend flag, and "Only Me" or any unknown status
                // hides both the phone and directions buttons.
                switch (fav_list.get(position).Confidential_status) {
                    case "Everyone":
                        if (!fav_list.get(position).mobile.isEmpty()) {
                            holder.phone.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.phone.setVisibility(View.GONE);
                        }
                        break;

                    case "My Friends":
                        if (fav_list.get(position).isFriend()) {
                            if (! fav_list.get(position).mobile.isEmpty()) {
                                holder.phone.setVisibility(View.VISIBLE);
                            }
                            else {
                                holder.phone.setVisibility(View.GONE);
                            }
                        }
                        else {
                            holder.phone.setVisibility(View.GONE);
                        }
                        break;

                    case "Only Me":
                        holder.phone.setVisibility(View.GONE);
                        holder.gotoLocation.setVisibility(View.GONE);
                        break;

                    default:
                        holder.phone.setVisibility(View.GONE);
                        holder.gotoLocation.setVisibility(View.GONE);
                        break;
                }
            }

            // The number is stored before the permission check so onRequestPermissionsResult can
            // dial it after a grant. With permission already granted, the call starts at once.
            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (fav_list.get(position).mobile != null && !fav_list.get(position).mobile.isEmpty()) {
                        mobile_no = fav_list.get(position).country_code + fav_list.get(position).mobile;
                    }

                    if (!checkPhonePermission()) {
                        requestPhonePermission();
                    }
                    else {
                        // Cleared because the call goes out now and nothing waits for a permission
                        // answer.
                        mobile_no = "";
                        if (fav_list.get(position).mobile != null && !fav_list.get(position).mobile.isEmpty()) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + fav_list.get(position).country_code + fav_list.get(position).mobile));

                            // CALL_PHONE is checked again right before ACTION_CALL, which needs it
                            // at runtime.
                            if (ActivityCompat.checkSelfPermission(mActivity,
                                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                mActivity.startActivity(callIntent);
                            }

                        }
                    }

                }
            });

            // Builds a directions link from lat and lng. Locale.ENGLISH keeps '.' as the decimal
            // mark, so 48.85 and 2.35 give "daddr=48.850000,2.350000 (First Last)". The link is
            // offered to the package set on the intent first, then to any app, and a toast appears
            // if nothing can open it.
            holder.gotoLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", fav_list.get(position).lat, fav_list.get(position).lng, fav_list.get(position).first_name + " " +fav_list.get(position).last_name);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        }
                        catch(ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity, "Veuillez installer une application de carte", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            // Records which row to remove before asking; Remove_fav sends this id.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user_fav_id = fav_list.get(position).user_id;
                    showDialogRemove();
                }
            });

            // A name tap opens the map search for this user unless the privacy rules forbid it.
            // "Only Me" always shows a toast. When friends are shown on the map and favourites are
            // not ("1" and "0"), the row must be a friend. A "My friends" status, in any case,
            // also requires the friend flag.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fav_list.get(position).Confidential_status.equalsIgnoreCase("Only Me")) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                    }
                    else {
                        if (prefeMain.getString("isAddedFriend_see_on_map","").equalsIgnoreCase("1") &&
                                prefeMain.getString("isFav_see_on_map","").equalsIgnoreCase("0")) {
                            if (! fav_list.get(position).isFriend()) {
                                MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_friend_can_display));
                            }
                            else {
                                if (fav_list.get(position).Confidential_status.equalsIgnoreCase("My friends")) {
                                    if (! fav_list.get(position).isFriend()) {
                                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                                    }
                                    else {
                                        // Passes the user id and both map preferences through
                                        // static fields of HomeActivity, then starts
                                        // HomeSearchActivity. finish removes this screen, so back
                                        // does not return here.
                                        HomeActivity.str_search_user_id = fav_list.get(position).user_id;
                                        HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map","");
                                        HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map","");
                                        Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                                else {
                                    HomeActivity.str_search_user_id = fav_list.get(position).user_id;
                                    HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map","");
                                    HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map","");
                                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        }
                        else {
                            if (fav_list.get(position).Confidential_status.equalsIgnoreCase("My friends")) {
                                if (! fav_list.get(position).isFriend()) {
                                    MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                                }
                                else {
                                    HomeActivity.str_search_user_id = fav_list.get(position).user_id;
                                    HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map","");
                                    HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map","");
                                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }
                            else {
                                HomeActivity.str_search_user_id = fav_list.get(position).user_id;
                                HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map","");
                                HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map","");
                                Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            });

        }

        /**
         * Counts the constructor's list, which is the same object as fav_list.
         */
        @Override
        public int getItemCount() {
            return favs_list.size();
        }

    }

    /**
     * With a grant and a stored number, places the call. A denial shows a dialog whose OK button
     * opens this app's settings page so the permission can be turned on there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mobile_no is set only when the tapped row had a mobile, so a grant with no
                    // stored number places no call.
                    if (mobile_no != null && !mobile_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + mobile_no));

                        if (ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }
                    }

                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.msg_access_phone_permission))
                            .setPositiveButton(
                                    getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the details page for this package. The flags
                                            // start it as a new task and keep it out of history
                                            // and recents, so it does not stay behind after the
                                            // user returns.
                                            Intent i = new Intent();
                                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i.addCategory(Intent.CATEGORY_DEFAULT);
                                            i.setData(Uri.parse("package:"
                                                    + mActivity.getPackageName()));
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(i);
                                        }
                                    }).setNegativeButton(getString(R.string.btn_cancel), null).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The permission state is the same for the whole app, so the application context gives the
     * same result as the activity would.
     */
    private boolean checkPhonePermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back through onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_PHONE.
     */
    private void requestPhonePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.CALL_PHONE},
                MY_PERMISSIONS_REQUEST_PHONE);
    }

    /**
     * Sorts the given list in place and returns that same list. "Normal" users, in any case, are
     * keyed by first_name and all other types by company_name. String.compareTo is case-sensitive,
     * so "Zed" sorts before "alpha", and a company "Alpha Cafe" comes before a first name "Bea".
     */
    private List<UserDetail> order(List<UserDetail> persons) {

        Collections.sort(persons, new Comparator<UserDetail>() {
            @Override
            public int compare(UserDetail o1, UserDetail o2) {
                String sortKey1, sortKey2;

                if (o1.getUser_type().equalsIgnoreCase("Normal"))
                    sortKey1 = o1.getFirst_name();
                else
                    sortKey1 = o1.getCompany_name();

                if (o2.getUser_type().equalsIgnoreCase("Normal"))
                    sortKey2 = o2.getFirst_name();
                else
                    sortKey2 = o2.getCompany_name();

                return sortKey1.compareTo(sortKey2);

            }
        });

        return persons;
    }


}
