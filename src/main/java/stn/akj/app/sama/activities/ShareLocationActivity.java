/*
 * Shares one location with a friend. onCreate reads the location from the intent extras into
 * fields, shows it, and starts GetFriendsList, which fetches the user's friends and favourites and
 * keeps only accepted friends for the list. Tapping a friend asks for confirmation, and yes runs
 * ShareLocation, which posts the location fields with the friend's id and finishes the screen when
 * the server reports success. Both tasks share the wait dialog, and each reads the reply's active
 * flag and can show the deactivation dialog from it.
 */
package stn.akj.app.sama.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Lists the user's accepted friends and shares the location given in the extras ("lat", "lng",
 * "type", "tag" and, for a saved address, "addres") with the friend that is tapped.
 */
public class ShareLocationActivity extends AppCompatActivity {
    private Activity mActivity;
    private ProgressDialog pDialog;
    private SharedPreferences prefeMain;
    private Typeface HelveticaNeue_Medium, HelveticaNeueLight;
    private ListView friend_listview;
    private TextView tv_error, tv_share_address;
    /**
     * Accepted friends only, in the server's order; a tapped row's position is the index into this
     * list.
     */
    private List<UserDetail> friendsList = new ArrayList<>();
    private FriendsAdapter friendsAdapter;
    /**
     * Each stays empty when its extra is missing. A non-empty addres decides both the text shown
     * and the address sent; otherwise the coordinates are used for both.
     */
    private String lat = "", lng = "", type = "", addres = "", tag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        mActivity = ShareLocationActivity.this;
        HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // All extras are read before setUI, which builds the shown address from them.
        if (getIntent().hasExtra("lat"))
            lat = getIntent().getStringExtra("lat");
        if (getIntent().hasExtra("lng"))
            lng = getIntent().getStringExtra("lng");
        if (getIntent().hasExtra("type"))
            type = getIntent().getStringExtra("type");
        if (getIntent().hasExtra("addres"))
            addres = getIntent().getStringExtra("addres");
        if (getIntent().hasExtra("tag"))
            tag = getIntent().getStringExtra("tag");
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        pDialog.setCancelable(false);
        // Created here but attached to the ListView only once GetFriendsList has found at least
        // one friend.
        friendsAdapter = new FriendsAdapter();

        friend_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // There is no header row, so i indexes friendsList directly.
                show_confirmation_popup(friendsList.get(i));
            }
        });

        // Without a connection nothing is fetched; the list stays empty and tv_error stays hidden
        // as setUI left it.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            new GetFriendsList().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * Sets up the toolbar with a back arrow and the share-location title, binds the views and
     * fills the address line from the fields read in onCreate.
     */
    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(mActivity, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_share_location_title));
        tv_ab_title.setTypeface(HelveticaNeue_Medium);

        tv_share_address = (TextView) findViewById(R.id.tv_share_address);
        friend_listview = (ListView) findViewById(R.id.friend_listview);
        tv_error = (TextView) findViewById(R.id.tv_error);
        tv_share_address.setTypeface(HelveticaNeueLight);
        tv_error.setTypeface(HelveticaNeueLight);
        // Hidden until the friend fetch ends without any friend to show.
        tv_error.setVisibility(View.GONE);
        // The place being shared: its type, then the address or the coordinates. The type
        // "My Location" is shown as DBhelper shows it in My places; it is sent as it is.
        String shown = type.equalsIgnoreCase("My Location") ? "Ma position" : type;
        if (!addres.isEmpty()) {
            tv_share_address.setText(String.format("%s\n%s", shown, addres));
        } else {
            tv_share_address.setText(String.format("%s\n%s,%s", shown, lat, lng));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        switch (item.getItemId()) {
            // The up arrow acts as back and shares nothing.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    /**
     * Puts the friend's full name in the question. Only Yes sends, after a connectivity check; No
     * or a tap outside just closes the dialog.
     */
    private void show_confirmation_popup(final UserDetail friend) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_share_location, friend.first_name + " " + friend.last_name))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            new ShareLocation(friend.user_id).execute();
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                }).setNegativeButton(getString(R.string.btn_no), null)
                .show();
    }

    /**
     * Shows the first and last name of each friend; getItem and getItemId are plain lookups by
     * position.
     */
    private class FriendsAdapter extends BaseAdapter {
        LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return friendsList.size();
        }

        public Object getItem(int position) {
            return friendsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.share_friend_row_itemview, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_friend_name.setText(String.format("%s %s", friendsList.get(position).first_name, friendsList.get(position).last_name));
            return convertView;
        }

        private class ViewHolder {
            private TextView tv_friend_name;

            ViewHolder(View v) {
                tv_friend_name = (TextView) v.findViewById(R.id.tv_friend_name);
                // The font is set once per inflated row; recycled rows reuse the holder and keep
                // it.
                tv_friend_name.setTypeface(HelveticaNeueLight);
            }
        }
    }

    //________________________________________Get Friends List_____________________________________

    private class GetFriendsList extends AsyncTask<Void, Void, Void> {
        /**
         * active starts true, so a reply without an "active" key is not treated as a deactivation.
         */
        String response = "";
        boolean status;
        String message;
        boolean active = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog != null && !pDialog.isShowing())
                pDialog.show();
            // Cleared on the UI thread before the worker adds rows, so each run starts from an
            // empty list.
            friendsList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.user_friends_and_favorite;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                    if (status) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsb = jsonArray.getJSONObject(i);
                            // The list also holds favourites and requests still pending; only
                            // accepted friends can receive a location.
                            if (jsb.optString("is_friend").equalsIgnoreCase("1")) {
                                UserDetail userDetail = new UserDetail();
                                userDetail.user_id = jsb.optString("id");
                                userDetail.first_name = jsb.optString("first_name");
                                userDetail.last_name = jsb.optString("last_name");
                                friendsList.add(userDetail);
                            }
                        }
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
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // The deactivation dialog needs a reply that both refuses and carries active
                // false. Any other outcome, including no reply or a refusal with active true,
                // falls through to the list or, when no friend was kept, to tv_error.
                if (response != null && response.length() > 0 && !status && !active) {
                    DialogClasses.showDialogDeactivate(mActivity, message);
                } else if (friendsList.size() > 0) {
                    tv_error.setVisibility(View.GONE);
                    friend_listview.setVisibility(View.VISIBLE);
                    friend_listview.setAdapter(friendsAdapter);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                    friend_listview.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //________________________________________Share Location_____________________________________

    private class ShareLocation extends AsyncTask<Void, Void, Void> {
        /**
         * response stays "" when the request never completes, which onPostExecute reports as no
         * response; active starts true as in GetFriendsList.
         */
        String response = "";
        boolean status;
        String message;
        boolean active = true;
        String receiver_id;

        ShareLocation(String receiver_id) {
            this.receiver_id = receiver_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog != null && !pDialog.isShowing())
                pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String url = WebServiceUrls.share_location;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("lat", lat);
                paramsData.put("lng", lng);
                // receiver_id is the tapped friend's id; type and tag go out as they came in the
                // extras.
                paramsData.put("receiver_id", receiver_id);
                paramsData.put("type", type);
                paramsData.put("tag", tag);
                // A saved address is shared under its own text; the current position as
                // "lat,lng". Without a stored position Double.valueOf throws, the catch below
                // takes it and nothing is sent.
                if (!addres.isEmpty()) {
                    paramsData.put("address", addres);
                } else {
                    // Double.valueOf also reformats the numbers: lat "48.50" and lng "2.30" are
                    // sent as "48.5,2.3".
                    paramsData.put("address", Double.valueOf(lat) + "," + Double.valueOf(lng));
                }
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Takes the NumberFormatException from Double.valueOf above; response is still ""
                // then, so onPostExecute shows the no-response toast.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                if (response != null && response.length() > 0) {
                    // An inactive reply shows the deactivation dialog whatever its status.
                    // Otherwise the server's message is shown as a toast on success and on refusal
                    // alike.
                    if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                        // Once shared, the user goes back to the screen that opened this one.
                        if (status)
                            finish();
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
