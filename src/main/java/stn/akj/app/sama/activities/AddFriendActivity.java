/*
 * Lets the signed-in user find other app users and people from the phone's address book, then open
 * a location search for them, send or answer a friend request, or send an SMS invite. On creation,
 * FindAllUsers posts an empty search name and fills list_for_search with every user the server
 * returns. The contacts tab reads numbers from the local database or the address book and posts
 * them through CheckContactInAppAsynkTask; taskCompleteListenerInterface then merges the matches
 * into mainContact_list and list_for_search. SearchListAdapter shows rows copied from
 * list_for_search, filtered by the current tab and the typed text. While the progress bar is
 * visible, the tabs and the search field ignore taps, and choosing a user writes search values
 * into static fields of HomeActivity before HomeSearchActivity starts.
 */
package stn.akj.app.sama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import database.DBhelper;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import model_classes.CheckContactInAppAsynkTask;
import model_classes.OnTaskCompleteListenerInterface;
import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.AddDelete;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class AddFriendActivity extends AppCompatActivity {
    /**
     * Contacts taken from the address book by fetchContact or from the database cache.
     * onTaskComplete replaces matched entries in place with the server's user record, and
     * mobileNumberList removes repeated numbers from it before each server check.
     */
    private List<UserDetail> mainContact_list;
    private RecyclerView search_list;
    /**
     * A new instance is built each time the shown list is refreshed, and the text watcher filters
     * whichever instance is current. It stays null until the first rebuild.
     */
    private SearchListAdapter searchListAdapter;
    private SearchMyContactListAdapter searchMyContactListAdapter;
    private ProgressDialog progressDialog;
    private SharedPreferences prefeMain;
    private Activity mActivity;
    private AutoCompleteTextView et_search_user;
    private  TextView tab_my_mobile,tab_utilisateur;
    private Typeface HelveticaNeueLight;
    /**
     * Shown while contacts are read and checked on the server. The tab handlers and the search
     * field's click handler do nothing while it is visible, and only onTaskComplete hides it
     * again.
     */
    private ProgressBar progressBar;
    private DBhelper db;
    MyContentObserver contentObserver = new MyContentObserver();
    /**
     * The list behind the search. FindAllUsers fills it with every server user, and onTaskComplete
     * swaps in contact entries and appends contacts that are not app users. SearchListAdapter
     * copies its rows from here, and the add-friend handler writes changed entries back by user
     * id.
     */
    private ArrayList<UserDetail> list_for_search = new ArrayList<>();
    /**
     * Null or empty text is rejected before the platform's PHONE pattern must match the whole
     * string, so "77 123 45 67" passes while "call me" does not.
     */
    private static boolean isValidPhoneNumber(CharSequence target) {
        if (target == null || TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }

    private String TAG = "AddFriendActivity";
    /**
     * Receives the reply of CheckContactInAppAsynkTask for the numbers built by check_mobile. Each
     * returned user is parsed as in FindAllUsers, matched against the address book entries and
     * written over the matching contact. Then list_for_search is merged with the contacts, the
     * result is cached in the database, the list is rebuilt and the busy state ends. A
     * JSONException stops parsing at the entry where it happens, but the merge and the rebuild
     * below still run with whatever was matched before it.
     */
    OnTaskCompleteListenerInterface taskCompleteListenerInterface= new OnTaskCompleteListenerInterface() {
        @Override
        public void onTaskComplete(String response) {
            Log.d("response", response);
            if (response != null && response.length() > 0) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The value is dropped, but getString throws when the key is missing, which
                    // ends parsing before any user is read.
                    json.getString("message");
                    // Without a true status the data array is not read, and only the merge below
                    // runs.
                    boolean status = json.getBoolean("status");
                    if ( json.has("active")) {
                        json.optBoolean("active");
                    }
                    if (status) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsb1 = jsonArray.getJSONObject(i);
                            // Each data entry nests the profile under u, the friendship state
                            // under 0, the favourite marker under fv and the request id under fr.
                            JSONObject jsb =  jsb1.optJSONObject("u");
                            UserDetail userDetail = new UserDetail();
                            userDetail.setUser_id(jsb.optString("id"));
                            userDetail.setFirst_name(jsb.optString("first_name"));
                            userDetail.setLast_name(jsb.optString("last_name"));
                            userDetail.setImage(jsb.optString("image"));
                            userDetail.setMobile(jsb.optString("phone"));
                            userDetail.setUser_type(jsb.optString("user_type"));
                            userDetail.setCompany_name(jsb.optString("company_name"));
                            userDetail.setCountry_code(jsb.optString("country_code"));
                            userDetail.setAddress(jsb.optString("location"));
                            userDetail.setWebsite(jsb.optString("website"));
                            userDetail.setContact_email(jsb.optString("contact_email"));
                            userDetail.setCountry(jsb.optString("country"));
                            userDetail.setCity(jsb.optString("city"));
                            // Blank coordinates are skipped, as in the check below.
                            if (!jsb.optString("latitude").trim().isEmpty() && !jsb.optString("longitude").trim().isEmpty()) {
                                userDetail.setLat(Double.valueOf(jsb.optString("latitude")));
                                userDetail.setLat(Double.valueOf(jsb.optString("longitude")));
                            }
                            userDetail.setDescription(jsb.optString("description"));
                            userDetail.setEmail(jsb.optString("email"));
                            // Runs after the setCountry call above, so the value of country_name
                            // replaces the one read from country.
                            userDetail.setCountry(jsb.optString("country_name"));
                            // The original coordinates are set only when both strings are
                            // non-blank.
                            if (jsb.has("orig_latitude") && !jsb.optString("orig_latitude").trim().isEmpty() && !jsb.optString("orig_longitude").trim().isEmpty()) {
                                userDetail.setOrig_lat(Double.valueOf(jsb.optString("orig_latitude")));
                                userDetail.setOrig_lng(Double.valueOf(jsb.optString("orig_longitude")));
                            }
                            // These setters run last, so they decide the stored latitude and
                            // longitude whenever both strings are non-blank.
                            if (jsb.has("latitude") && !jsb.optString("latitude").trim().isEmpty() && !jsb.optString("longitude").trim().isEmpty()) {
                                userDetail.setLat(Double.valueOf(jsb.optString("latitude")));
                                userDetail.setLng(Double.valueOf(jsb.optString("longitude")));
                            }
                            if (jsb.has("confidentialite_status")) {
                                userDetail.setConfidential_status(jsb.optString("confidentialite_status"));
                            }
                            // Without the 0 object, the friend, waiting and request-side flags are
                            // left as UserDetail sets them.
                            if (jsb1.has("0")) {
                                // Accepted makes the user a friend, Waiting marks a pending
                                // request, and any other text, including an empty one, clears both
                                // flags.
                                switch (jsb1.optJSONObject("0").optString("status")) {
                                    case "Accepted":
                                        userDetail.setIsFriend(true);
                                        userDetail.setIs_waiting(false);
                                        break;
                                    case "Waiting":
                                        userDetail.setIs_waiting(true);
                                        userDetail.setIsFriend(false);
                                        break;
                                    default:
                                        userDetail.setIsFriend(false);
                                        userDetail.setIs_waiting(false);
                                }
                                // request_form tells who sent the pending request: 1 means the
                                // signed-in user, 2 means the other user, and anything else means
                                // neither. The add-friend handler uses the second case to accept
                                // the request instead of sending a new one.
                                switch (jsb1.optJSONObject("0").optString("request_form")) {
                                    case "1":
                                        userDetail.setRequest_side_from_me(true);
                                        userDetail.setRequest_side_from_him(false);
                                        break;
                                    case "2":
                                        userDetail.setRequest_side_from_him(true);
                                        userDetail.setRequest_side_from_me(false);
                                        break;
                                    default:
                                        userDetail.setRequest_side_from_him(false);
                                        userDetail.setRequest_side_from_me(false);
                                }
                            }
                            // Any fav_status other than the text null, in any letter case, marks
                            // the user as a favourite.
                            if (!jsb1.optJSONObject("fv").optString("fav_status").equalsIgnoreCase("null")) {
                                userDetail.setIsfav(true);
                            } else {
                                userDetail.setIsfav(false);
                            }

                            // Kept for setParams2, which sends it when a request from the other
                            // user is accepted.
                            userDetail.setRequest_id(jsb1.optJSONObject("fr").optString("request_id"));
                            // A contact matches when its trimmed number equals the server's
                            // country code plus phone, or the phone alone, ignoring case. With
                            // country code 221 and phone 771234567, both 221771234567 and
                            // 771234567 match. Each matching contact is replaced by this server
                            // user, flagged as a phone contact. set keeps the list size, so the
                            // for-each loop does not end in a ConcurrentModificationException.
                            for (UserDetail ud : mainContact_list ) {
                                if (ud.getMobile().trim().equalsIgnoreCase(userDetail.getCountry_code().trim() + userDetail.getMobile().trim()) || ud.getMobile().trim().equalsIgnoreCase(userDetail.getMobile().trim())) {
                                    userDetail.setInMyMobileContact(true);
                                    mainContact_list.set(mainContact_list.indexOf(ud), userDetail);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.e("before_contact_add",""+list_for_search.size());
            // Replace search entries with the matching phone contacts
            for (UserDetail list_ud: list_for_search ) {
                for (UserDetail main_ud: mainContact_list) {
                    // Numbers are compared exactly, without trimming, and only the first matching
                    // contact is used. Because matched contacts were replaced above, a server user
                    // found in the address book ends up here as the same object held in
                    // mainContact_list, with its phone-contact flag set.
                    if(list_ud.getMobile().equalsIgnoreCase(main_ud.getMobile())){
                        list_for_search.set(list_for_search.indexOf(list_ud),main_ud);
                        break;
                    }
                }


            }
            // Contacts whose user type is still empty were not replaced by a server user. They are
            // added to the search list as entries that open an SMS invite when tapped, unless an
            // earlier check added them already (the loop above put this very entry in its place).
            for(UserDetail u:mainContact_list)
            {
                if(u.getUser_type().isEmpty()) {
                    u.setInMyMobileContact(true);
                    if (!list_for_search.contains(u))
                        list_for_search.add(u);
                }

            }

            // Caches the merged contacts. When the contacts tab is switched to later, its click
            // handler reloads mainContact_list from this cache instead of reading the address
            // book.
            db.setContactList(mainContact_list);
            Log.e("after_contact_add",""+list_for_search.size());
            List<UserDetail> phone_contacts = new ArrayList<UserDetail>();
            for (UserDetail ud: list_for_search) {
                if (ud.isInMyMobileContact()) {
                    phone_contacts.add(ud);
                }
            }

            Log.e("phone_contacts","in_mainlist : "+phone_contacts.size());

            System.out.print(phone_contacts.toString());

            // When the merged list is empty, the previous adapter stays in place. A new
            // SearchListAdapter takes its first rows from getSamaContactFromPhone when the
            // contacts tab is selected, and starts empty on the users tab.
            if (list_for_search != null && list_for_search.size() > 0) {
                search_list.setAdapter(null);
                searchListAdapter = new SearchListAdapter();
                search_list.setAdapter(searchListAdapter);
                searchListAdapter.notifyDataSetChanged();
            }

            // Ends the busy state set by fetchContact or the contacts tab, so the tabs and the
            // search field react to taps again.
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Builds the views, registers the contacts observer, wires the search field and both tabs, and
     * then loads all users when a connection is available, or shows the no-internet dialog
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // Set first, because the adapters, dialogs and tasks below all use it as their context.
        mActivity = this;
        db = new DBhelper(mActivity);
        // Preferences named after the app label. They hold the signed-in user's id and type and
        // the two see_on_map settings that the row handlers read.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
        // Must be loaded before setUI, which applies it to the search field.
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(),"HelveticaNeueLight.ttf");

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);
        // Created empty here. fetchContact, the database reload in the contacts tab and
        // onTaskComplete all work on this same list object.
        mainContact_list = new ArrayList<>();
        searchMyContactListAdapter = new SearchMyContactListAdapter(mActivity,mainContact_list);
        // Registered on the application context with notifyForDescendants true, so a change to any
        // contact below this URI triggers a reload. onDestroy unregisters it.
        this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

        // setUI assigns the search field, tabs, list and progress bar that every listener below
        // uses, so it has to run first.
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout),mActivity);
        et_search_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setUI makes the field unfocusable, so it can take input only after a tap made
                // while no check is running. Once made focusable, it stays that way.
                if (progressBar.getVisibility() != View.VISIBLE){
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    show_keyboard(et_search_user);

                }
            }
        });
        et_search_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased with the default locale to match the lowercased names in filter. Each
                // edit rebuilds the shown rows from list_for_search, and an empty field leaves the
                // list empty.
                String text = et_search_user.getText().toString()
                        .trim().toLowerCase(Locale.getDefault());

                // Null until the first list is built, so typing before FindAllUsers or the contact
                // check has finished changes nothing.
                if (searchListAdapter != null) {
                    searchListAdapter.filter(text);

                }
            }
        });
        tab_utilisateur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching from the other tab, and only while no check is running.
                if(!tab_utilisateur.isSelected()) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        tab_utilisateur.setSelected(true);
                        tab_my_mobile.setSelected(false);

                        tab_utilisateur.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                        tab_my_mobile.setTextColor(ContextCompat.getColor(mActivity, R.color.black35));

                        // Clearing the text fires the watcher, which empties the rows of the old
                        // adapter before the new one is built.
                        et_search_user.setText("");
                        et_search_user.setHint(getString(R.string.search_user_name));
                        // The new adapter starts empty on this tab, so rows appear only once the
                        // user types.
                        if (list_for_search != null && list_for_search.size() > 0) {
                            search_list.setAdapter(null);
                            searchListAdapter = new SearchListAdapter();
                            search_list.setAdapter(searchListAdapter);
                            searchListAdapter.notifyDataSetChanged();

                        }
                    }
                }
            }
        });
        tab_my_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the users tab, the steps after the selection block also run when this tab
                // is already selected. A second tap therefore rebuilds the list or reads the
                // contacts again.
                if (progressBar.getVisibility() != View.VISIBLE) {

                    if (!tab_my_mobile.isSelected()) {

                        tab_my_mobile.setSelected(true);
                        tab_utilisateur.setSelected(false);

                        tab_my_mobile.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                        tab_utilisateur.setTextColor(ContextCompat.getColor(mActivity,R.color.black35));

                        et_search_user.setText("");
                        et_search_user.setHint(getString(R.string.search_user_mobile));

                        // On a switch, the list is refilled from the database cache written by
                        // onTaskComplete. Without a cache it stays empty, and the else branch
                        // below reads the address book.
                        mainContact_list.clear();
                        List<UserDetail> userDetailList = db.getContactList();
                        if (userDetailList != null && userDetailList.size() > 0) {
                            mainContact_list.addAll(userDetailList);
                        }
                    }
                    if (mainContact_list != null && mainContact_list.size() > 0) {

                        Log.d("Contacts", "Contact fatched success");

                        // check_mobile also drops repeated numbers from mainContact_list, so this
                        // call changes the list even when no request is sent.
                        JSONObject paramsData = check_mobile();
                        Log.d("Contacts", paramsData.toString() + "");
                        Log.e("Contacts_size_befor_api", "" + mainContact_list.size());
                        // Only the first visit that finds contacts asks the server. Later visits
                        // reuse list_for_search as merged by onTaskComplete.
                        if (first_time_click_on_my_contact) {
                            first_time_click_on_my_contact = false;
                            // The listener is handed to the task, and onTaskComplete is where this
                            // busy state ends.
                            progressBar.setVisibility(View.VISIBLE);
                            new CheckContactInAppAsynkTask(mActivity, paramsData, taskCompleteListenerInterface).execute();
                        } else {
                            if (list_for_search != null && list_for_search.size() > 0) {
                                search_list.setAdapter(null);
                                searchListAdapter = new SearchListAdapter();
                                search_list.setAdapter(searchListAdapter);
                                searchListAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Clearing the flag here keeps later visits from sending a second check,
                        // since fetchContact sends its own request when it finds contacts.
                        first_time_click_on_my_contact = false;
                        fetchContact();
                    }

                }
            }
        });

        // All users are requested only from here, once per creation of the activity.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            new FindAllUsers().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * Looks up the views the handlers use and sets their starting state.
     */
    private void setUI() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        /* Toolbar title*/
        TextView tv_ab_title = findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_search1));
        tv_ab_title.setTextColor(ContextCompat.getColor(this,R.color.white));

        /* 'Save' text*/
        TextView tv_save = findViewById(R.id.tv_save);
        tv_save.setVisibility(View.GONE);

        et_search_user = findViewById(R.id.et_search_user);
        et_search_user.setTypeface(HelveticaNeueLight);
        // Kept unfocusable until a tap; see the click handler in onCreate.
        et_search_user.setFocusable(false);

        tab_utilisateur = findViewById(R.id.tab_utilisateur);  tab_my_mobile = findViewById(R.id.tab_my_mobile);
        tab_utilisateur.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        // The users tab is the starting tab. The handlers tell the tabs apart only through
        // isSelected.
        tab_utilisateur.setSelected(true);
        search_list = findViewById(R.id.search1_recycler_view);
        // A grid with a span count of 1 lays the rows out as a single column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);
        search_list.setLayoutManager(mLayoutManager);


        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate on the same application context, so the observer
        // stops calling fetchContact once the activity is gone.
        this.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Sends one add, remove or accept request and reports whether the server confirmed it. get()
     * waits for the AddDelete task, so the add-friend handler continues only after getResponse has
     * parsed the reply. Without a connection, it shows the no-connection dialog and returns false
     * without sending anything. An interruption or a failed task also returns false.
     */
    @SuppressWarnings("unchecked")
    private boolean callWebservice(String url, JSONObject jsonObject) {
        boolean status = false;

        if (CheckInternetConection.isInternetConnection(mActivity)) {

            String response = null;
            try {
                response = new AddDelete(url, jsonObject,mActivity).execute().get();
                status = getResponse(response);

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                 status = false;

            }
        } else {
            DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
        }
        return status;
    }


    /**
     * Returns the status flag of the reply and shows its message: a toast on success, or the
     * deactivation dialog when both status and active are false. A null or empty reply, a missing
     * message or status key, or malformed JSON all return false. active counts as true unless the
     * reply says otherwise.
     */
    private boolean getResponse(String response) {
        boolean status = false;
        if (response != null && response.length() > 0) {
            try {
                JSONObject json = new JSONObject(response);
                String message = json.getString("message");
                status = json.getBoolean("status");
                boolean active = true;
                if ( json.has("active")) {
                    active = json.optBoolean("active");
                }
                if (status) {
                    MyCustomeToast.showToast(mActivity,message);
                } else {
                    if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * Body for the add or remove endpoint: the signed-in user's id (empty when none is stored),
     * the other user's id, and type 1 to send a request or 0 to remove a friend, chosen from the
     * icon's selected state.
     */
    private JSONObject setParams(String fav_id, String str_type) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("friend_id",fav_id );
            jsonObject.put("type",str_type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Starts true, so the first visit to the contacts tab that finds cached contacts sends them to
     * the server. The tab handler clears it on that visit, or before reading the address book.
     */
    private boolean first_time_click_on_my_contact = true;

    // Accept friend request from search_list user name

    private JSONObject setParams2(UserDetail userDetail, String str_type) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("friend_id",userDetail.user_id);
            jsonObject.put("request_id",userDetail.request_id);
            jsonObject.put("status","Accepted");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;

    }

    /**
     * Returns true when contacts can be read now: below API level M, where the permission is
     * granted at install, or when it is already granted. Otherwise it starts the runtime request
     * and returns false, and the read happens later from onRequestPermissionsResult.
     */
    private boolean mayRequestContacts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);

        }
        return false;
    }

    /**
     * The request code that onRequestPermissionsResult matches to tell that a result belongs to
     * the contacts request.
     */
    private static final int REQUEST_READ_CONTACTS = 444;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // A single granted result starts the contact read. A refusal does nothing here,
                // and the next fetchContact call goes through requestPermissions again.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchContact();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void show_keyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard to stay open until it is closed explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
    // --------------------------------------------------------------------
    private class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.MyViewHolder> {

        /**
         * The rows currently shown. They are the same objects as in list_for_search, so flag
         * changes made by the add-friend handler are visible there too. filter replaces the
         * contents on each edit of the search field.
         */
        private ArrayList<UserDetail> userDetailList;

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView autoText;
            private ImageView iv_add_friend,iv_request_in_wait,iv_view_pro_detail;

            MyViewHolder(View view) {
                super(view);
                autoText =  view.findViewById(R.id.tv_search_text);
                iv_add_friend = view.findViewById(R.id.iv_add_friend);
                iv_request_in_wait = view.findViewById(R.id.iv_request_in_wait);
                iv_view_pro_detail = view.findViewById(R.id.iv_view_pro_detail);
            }
        }

        /**
         * On the contacts tab, the first rows are the phone contacts that are also app users. On
         * the users tab nothing is shown until text is typed.
         */
        SearchListAdapter() {
            userDetailList =  new ArrayList<>();
            if (tab_my_mobile.isSelected()) {
                userDetailList = getSamaContactFromPhone();
            }

        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_user_search, parent, false);

            return new MyViewHolder(itemView);
        }

        /**
         * Hides the add and waiting icons first because views are recycled, then chooses the label
         * and icons from the current tab, the signed-in user's type and the row's friendship
         * flags. The click handlers capture this row's object and position.
         */
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            final int p = holder.getAdapterPosition();
            final UserDetail userDetail = userDetailList.get(p);

            holder.iv_add_friend.setVisibility(View.GONE);
            holder.iv_request_in_wait.setVisibility(View.GONE);

            // Users tab: a Pro row is labelled with its company name and offers only the profile
            // icon. Any other row offers the add icon, shown selected for a friend, or the waiting
            // icon when the signed-in user sent a pending request.
            if(!tab_my_mobile.isSelected()) {

                if (userDetail.getUser_type().equalsIgnoreCase("Pro")) {
                    holder.autoText.setText(userDetail.getCompany_name());
                }
                else {
                    holder.autoText.setText(userDetail.getFirst_name()+" "+userDetail.getLast_name());
                }

                // A signed-in Pro user never gets the add icon.
                if (prefeMain.getString("user_type","").equalsIgnoreCase("Pro")){
                    holder.iv_add_friend.setVisibility(View.GONE);
                }
                else {

                    if (userDetail.user_type.equalsIgnoreCase("Pro")) {
                        holder.iv_add_friend.setVisibility(View.GONE);
                        holder.iv_view_pro_detail.setVisibility(View.VISIBLE);
                    } else {
                        holder.iv_view_pro_detail.setVisibility(View.GONE);
                        holder.iv_add_friend.setVisibility(View.VISIBLE);

                        if (userDetail.isFriend()) {
                            holder.iv_add_friend.setSelected(true);
                            holder.iv_request_in_wait.setVisibility(View.GONE);
                        } else {
                            // A pending request from the other user keeps the add icon unselected,
                            // and tapping it accepts that request.
                            if (userDetail.isIs_waiting() && userDetail.isRequest_side_from_me()) {
                                holder.iv_add_friend.setVisibility(View.GONE);
                                holder.iv_request_in_wait.setVisibility(View.VISIBLE);
                            } else {
                                holder.iv_add_friend.setSelected(false);
                                holder.iv_request_in_wait.setVisibility(View.GONE);
                            }

                        }
                    }
                }
            } else {

                // Contacts tab: only entries flagged as phone contacts get a label and icons. Pro
                // rows get the profile icon. Normal rows get the selected add icon for a friend,
                // the waiting icon for a pending request from either side, no icon when blocked,
                // and the add icon otherwise. Rows of any other type, such as contacts who are not
                // app users, get no icon.
                if (userDetail.isInMyMobileContact()) {
                    if (prefeMain.getString("user_type","").equalsIgnoreCase("Pro")) {
                        holder.iv_add_friend.setVisibility(View.GONE);
                    } else {
                        holder.iv_add_friend.setVisibility(View.GONE);
                        holder.iv_request_in_wait.setVisibility(View.GONE);
                        holder.iv_view_pro_detail.setVisibility(View.GONE);

                        if (userDetail.getUser_type().equalsIgnoreCase("Pro")) {
                            holder.iv_view_pro_detail.setVisibility(View.VISIBLE);
                        } else {
                            if (userDetail.getUser_type().equalsIgnoreCase("Normal")) {
                                if (userDetail.isFriend()) {
                                    holder.iv_add_friend.setVisibility(View.VISIBLE);
                                    holder.iv_add_friend.setSelected(true);


                                } else {
                                    if (userDetail.isIs_waiting()) {
                                        holder.iv_add_friend.setVisibility(View.GONE);
                                        holder.iv_request_in_wait.setVisibility(View.VISIBLE);


                                    } else {
                                        if (userDetail.isBlock()) {
                                            holder.iv_add_friend.setVisibility(View.GONE);
                                            holder.iv_request_in_wait.setVisibility(View.GONE);

                                        } else {
                                            holder.iv_add_friend.setVisibility(View.VISIBLE);
                                            holder.iv_request_in_wait.setVisibility(View.GONE);

                                        }
                                    }
                                }
                            } else {
                                holder.iv_add_friend.setVisibility(View.GONE);
                                holder.iv_request_in_wait.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The label puts the number on a second line, with the country code and a
                    // space in front when one is set. Code 221 and mobile 771234567 give 221
                    // 771234567; an empty code gives 771234567 alone.
                    if(userDetail.getUser_type().equalsIgnoreCase("Pro")) {
                        holder.autoText.setText(String.format("%s\n%s", userDetail.getCompany_name(), userDetail.getCountry_code().trim().isEmpty() ? userDetail.getMobile().trim() : userDetail.getCountry_code().trim() + " " + userDetail.getMobile().trim()));
                    }
                    else {
                        holder.autoText.setText(String.format("%s %s\n%s", userDetail.getFirst_name(), userDetail.getLast_name(), userDetail.getCountry_code().trim().isEmpty() ? userDetail.getMobile().trim() : userDetail.getCountry_code().trim() + " " + userDetail.getMobile().trim()));
                    }
                }
            }

            // Tapping the label fills the search field, which also fires the watcher and narrows
            // the rows to that text.
            holder.autoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The contacts tab fills in the number, the users tab the shown label.
                    if (tab_my_mobile.isSelected()) {
                        et_search_user.setText(userDetail.getMobile());
                        et_search_user.setSelection(et_search_user.getText().length());
                    } else {
                        et_search_user.setText(holder.autoText.getText().toString());
                        et_search_user.setSelection(et_search_user.getText().length());
                    }
                    // The HomeActivity search fields are reset on every tap, before the branches
                    // below decide whether a search starts.
                    HomeActivity.isServiceSelected = "0";
                    HomeActivity.isSearchProUser = false;
                    HomeActivity.searchaddress_latitude = "";
                    HomeActivity.searchaddress_longitude = "";
                    // An empty user type marks an address book entry that is not an app user, so
                    // its number is handed to an SMS app with an invitation text.
                    if (userDetail.getUser_type().isEmpty()) {
                        et_search_user.setText(userDetail.getMobile());
                        et_search_user.setSelection(et_search_user.getText().length());

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + userDetail.getMobile().trim()));
                        String shareBody = "Rejoins moi sur l’application SAMAPOSITION. Télécharge là gratuitement ici : http://download.example/app";
                        i.putExtra("sms_body", shareBody);
                        startActivity(i);
                    } else {
                        // Only Normal users lead to a search. For a Pro row the tap ends after
                        // filling the field, and its profile opens from the separate icon instead.
                        if (!userDetail.getUser_type().isEmpty() && userDetail.getUser_type().equalsIgnoreCase("Normal")) {
                            // The checks run in this order, and the first that holds shows a toast
                            // and stops: the user hides their position from everyone; both
                            // see_on_map settings are 1 and the user is neither a favourite nor a
                            // friend; only friends are allowed and the user is not one; only
                            // favourites are allowed and the user is not one; the user shares with
                            // friends only and is not a friend. With isAddedFriend_see_on_map 0,
                            // isFav_see_on_map 1 and a user who is not a favourite, the only_fav
                            // toast is shown.
                            if (userDetail.getConfidential_status().equalsIgnoreCase("Only Me")) {
                                MyCustomeToast.showToast(mActivity, getString(R.string.msg_search_user_only_me));
                            } else if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1")
                                    && prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1")
                                    && !userDetail.isfav() && !userDetail.isFriend()) {
                                MyCustomeToast.showToast(mActivity, getResources().getString(R.string.both_can_display));
                            } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1")
                                    && prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("0")
                                    && !userDetail.isFriend()) {
                                MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_friend_can_display));
                            } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("0")
                                    && prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1")
                                    && !userDetail.isfav()) {
                                MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_fav_can_display));
                            } else if (userDetail.getConfidential_status().equalsIgnoreCase("My friends")) {
                                if (!userDetail.isFriend()) {
                                    MyCustomeToast.showToast(mActivity, "Vous ne pouvez pas voir la position de l'utilisateur");
                                } else {
                                    // Hands the search to HomeSearchActivity through static fields
                                    // of HomeActivity: the typed name, the user id, an empty
                                    // location and category, a distance of 50 and the favourite
                                    // setting. finish() then closes this screen.
                                    HomeActivity.str_user_name = et_search_user.getText().toString().trim();
                                    HomeActivity.str_search_user_id = userDetail.user_id;
                                    HomeActivity.str_search_location = "";
                                    HomeActivity.cat_id = "";
                                    HomeActivity.distance = "50";

                                    HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                    startActivity(i);
                                    finish();
                                }

                            } else {
                                // The same hand-off as above, for users whose settings allow the
                                // search.
                                HomeActivity.str_user_name = et_search_user.getText().toString().trim();
                                HomeActivity.str_search_user_id = userDetail.user_id;
                                HomeActivity.str_search_location = "";
                                HomeActivity.cat_id = "";
                                HomeActivity.distance = "50";

                                HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                                Intent i = new Intent(mActivity, HomeSearchActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            });
            // Opens the search for a Pro user by id alone, with an empty name and without the
            // visibility checks that the label tap applies.
            holder.iv_view_pro_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HomeActivity.str_user_name = "";
                    HomeActivity.str_search_user_id = userDetail.user_id;
                    HomeActivity.str_search_location = "";
                    HomeActivity.cat_id = "";
                    HomeActivity.distance = "50";

                    HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                    Intent i = new Intent(mActivity, HomeSearchActivity.class);

                    startActivity(i);
                    finish();
                }
            });

            // Sends the request through callWebservice, which waits for the reply, and then
            // updates the row's flags from the result.
            holder.iv_add_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean status;
                    String str_type;
                    // A selected icon means the user is already a friend, so the tap sends type 0
                    // to remove them. An unselected icon sends type 1.
                    if (!holder.iv_add_friend.isSelected()) {
                        str_type = "1";
                    } else {
                        str_type = "0";
                    }

                    // A pending request from the other user is accepted through its own endpoint.
                    // Every other tap goes to the add or remove endpoint.
                    if (userDetail.isIs_waiting() && userDetail.isRequest_side_from_him() ) {
                        status = callWebservice(WebServiceUrls.Accept_friend_request, setParams2(userDetail, str_type));
                    } else {
                        status = callWebservice(WebServiceUrls.Add_remove_friend, setParams(userDetail.getUser_id(), str_type));
                    }

                    Log.e("TAG", "" + status);
                    if (status) {
                        // Success with type 1 turns a request received from the other user into a
                        // friendship, or marks a newly sent request as pending, shown by the
                        // waiting icon.
                        if (str_type.equalsIgnoreCase("1")) {

                            if (userDetail.isIs_waiting() && userDetail.isRequest_side_from_him()) {
                                holder.iv_request_in_wait.setVisibility(View.GONE);
                                holder.iv_add_friend.setVisibility(View.VISIBLE);
                                holder.iv_add_friend.setSelected(true);
                                userDetail.setIs_waiting(false);
                                userDetail.setIsFriend(true);
                            }
                            else {
                                holder.iv_add_friend.setVisibility(View.GONE);
                                holder.iv_request_in_wait.setVisibility(View.VISIBLE);
                                userDetail.setIs_waiting(true);
                                userDetail.setIsFriend(false);
                                userDetail.setRequest_side_from_me(true);
                            }
                        } else {
                            if (str_type.equalsIgnoreCase("0")) {

                                holder.iv_add_friend.setSelected(false);
                                userDetail.setIsFriend(false);
                                userDetail.setIs_waiting(false);
                            }

                        }

                        // Writes the updated row back into list_for_search at the entry with the
                        // same user id, so the next filter or rebuild shows the new state.
                        UserDetail data = userDetailList.get(p);
                        for (UserDetail ud:list_for_search) {
                            if(ud.getUser_id().equals(data.getUser_id())){
                                list_for_search.set(list_for_search.indexOf(ud),data);
                                break;
                            }
                        }

                    } else {
                        holder.iv_add_friend.setSelected(false);
                    }

                    // Rebinding every row recomputes the icons from the flags, so the state that
                    // onBindViewHolder derives, not the direct view changes above, is what stays
                    // on screen.
                    SearchListAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {

            return userDetailList == null ? 0 : userDetailList.size();
        }

        /**
         * Rebuilds the shown rows from list_for_search, and empty text shows nothing. On the users
         * tab it keeps Normal users matched by name, email, country code plus number, or number
         * alone. On the contacts tab it keeps phone contacts matched by number, with or without
         * country code, or by name. Every test is a prefix test, so 77 finds 771234567 and 22177
         * finds code 221 with number 771234567.
         */
        public void filter(String charText) {

            charText = charText.toLowerCase(Locale.getDefault());
            if (userDetailList != null && !userDetailList.isEmpty()) {
                userDetailList.clear();
            }
            if (charText.length() == 0) {
                userDetailList.clear();

            } else
                for (UserDetail wp : list_for_search) {
                    if (tab_utilisateur.isSelected()) {
                        // Pro users are never found by typing on the users tab.
                        if (wp.getUser_type().equalsIgnoreCase("Normal")) {
                            if ((wp.getFirst_name().trim()+" "+wp.getLast_name().trim()).toLowerCase(Locale.getDefault()).startsWith(charText)
                                    || wp.getEmail().trim().startsWith(charText)
                                    || (wp.getCountry_code().trim() + wp.getMobile().trim()).startsWith(charText)
                                    || wp.getMobile().trim().startsWith(charText)) {
                                userDetailList.add(wp);
                            }
                        }


                    } else {

                        // Contacts who are not app users are included here, so typing on the
                        // contacts tab can also show invite-only rows that the first list from
                        // getSamaContactFromPhone leaves out.
                        if (wp.isInMyMobileContact()) {

                            if ((wp.getCountry_code().trim() + wp.getMobile().trim()).startsWith(charText)
                            || wp.getMobile().trim().startsWith(charText) || (wp.getFirst_name().trim()+" "+wp.getLast_name().trim()).toLowerCase(Locale.getDefault()).startsWith(charText)) {
                                userDetailList.add(wp);

                            }

                        }
                    }
                }
            this.notifyDataSetChanged();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DemoTask extends AsyncTask<Void, Void, Void> {
        String message;
        boolean status;
        String input = "";
        boolean active = true;
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                try {

                    list_for_search.clear();
                    String url = WebServiceUrls.search_user;
                    JSONObject paramsData = new JSONObject();
                    paramsData.put("user_id", prefeMain.getString("user_id", ""));
                    paramsData.put("search_user_name", input);
                    paramsData.put("user_type", "Normal");

                    response = UtilClass.sendAndRetrievData(url, "POST", paramsData + "");

                    if (response != null && response.length() > 0) {
                        JSONObject json = new JSONObject(response);
                        message = json.getString("message");
                        status = json.getBoolean("status");
                        if ( json.has("active")) {
                        active = json.optBoolean("active");
                         }
                        if (status) {
                            JSONArray jsonArray = json.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsb1 = jsonArray.getJSONObject(i);
                                JSONObject jsb = jsb1.optJSONObject("u");
                                UserDetail userDetail = new UserDetail();
                                userDetail.user_id = jsb.optString("id");
                                userDetail.first_name = jsb.optString("first_name");
                                userDetail.last_name = jsb.optString("last_name");
                                userDetail.company_name = jsb.optString("company_name");
                                userDetail.mobile = jsb.optString("phone");
                                userDetail.user_type = jsb.optString("user_type");
                                userDetail.description = jsb.optString("description");
                                userDetail.image = jsb.optString("image");
                                userDetail.address = jsb.optString("location");
                                userDetail.country_code = jsb.optString("country_code");
                                userDetail.email = jsb.optString("email");
                                if (jsb.has("orig_latitude") && !jsb.optString("orig_latitude").trim().isEmpty()) {
                                    userDetail.orig_lat = Double.valueOf(jsb.optString("orig_latitude"));
                                    userDetail.orig_lng = Double.valueOf(jsb.optString("orig_longitude"));
                                } else {
                                    userDetail.orig_lat = 0.0;
                                    userDetail.orig_lng = 0.0;
                                }
                                if (jsb.has("latitude") && !jsb.optString("latitude").trim().isEmpty()) {
                                    userDetail.lat = Double.valueOf(jsb.optString("latitude"));
                                    userDetail.lng = Double.valueOf(jsb.optString("longitude"));
                                } else {
                                    userDetail.lat = 0.0;
                                    userDetail.lng = 0.0;
                                }
                                if (jsb.has("confidentialite_status")) {
                                    userDetail.Confidential_status = jsb.optString("confidentialite_status");
                                }

                                switch (jsb1.optJSONObject("0").optString("status")) {
                                    case "Accepted":
                                        userDetail.setIsFriend(true);
                                        userDetail.setIs_waiting(false);
                                        break;
                                    case "Waiting":
                                        userDetail.setIs_waiting(true);
                                        userDetail.setIsFriend(false);
                                        break;
                                    default:
                                        userDetail.setIsFriend(false);
                                        userDetail.setIs_waiting(false);
                                }

                                switch (jsb1.optJSONObject("0").optString("request_form")) {
                                    case "1":
                                        userDetail.setRequest_side_from_me(true);
                                        userDetail.setRequest_side_from_him(false);
                                        break;
                                    case "2":
                                        userDetail.setRequest_side_from_him(true);
                                        userDetail.setRequest_side_from_me(false);
                                        break;
                                    default:
                                        userDetail.setRequest_side_from_him(false);
                                        userDetail.setRequest_side_from_me(false);
                                }

                                if (!jsb1.optJSONObject("fv").optString("fav_status").equalsIgnoreCase("null")) {
                                    userDetail.setIsfav(true);
                                } else {
                                    userDetail.setIsfav(false);
                                }
                                userDetail.request_id = jsb1.optJSONObject("fr").optString("request_id");

                                list_for_search.add(userDetail);
                            }
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            search_list.setAdapter(null);
            if (response != null && response.length() > 0) {
                if (status) {
                    if (list_for_search != null && list_for_search.size() > 0) {

                        searchListAdapter = new SearchListAdapter();
                        search_list.setAdapter(searchListAdapter);
                        searchListAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    }
                }
            }
        }

    }

    /**
     * Loads all users that can be searched.
     */
    private class FindAllUsers extends AsyncTask<String, Void, Void> {
        /**
         * A dialog separate from the activity's progressDialog. Whether it is still showing
         * decides whether onPostExecute asks for the contacts permission.
         */
        private ProgressDialog progressDialog;
        /**
         * Always empty, so the search request carries no name.
         */
        String input = "";
        boolean status;
        String message;
        boolean active = true;
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs off the main thread. It posts the user id with an empty name to search_user and
         * parses each returned entry with the same field mapping as onTaskComplete.
         */
        @Override
        protected Void doInBackground(String... arg0) {

            try {
                // Cleared before the request, so a failed reply or a false status leaves no users
                // to search.
                list_for_search.clear();
                String url = WebServiceUrls.search_user;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("search_user_name", input);

                response = UtilClass.sendAndRetrievData(url, "POST", paramsData + "");

                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if ( json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    if (status) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsb1 = jsonArray.getJSONObject(i);
                            JSONObject jsb =  jsb1.optJSONObject("u");
                            UserDetail userDetail = new UserDetail();
                            userDetail.setUser_id(jsb.optString("id"));
                            userDetail.setFirst_name(jsb.optString("first_name"));
                            userDetail.setLast_name(jsb.optString("last_name"));
                            userDetail.setImage(jsb.optString("image"));
                            userDetail.setMobile(jsb.optString("phone"));
                            userDetail.setUser_type(jsb.optString("user_type"));
                            userDetail.setCompany_name(jsb.optString("company_name"));
                            userDetail.setCountry_code(jsb.optString("country_code"));
                            userDetail.setAddress(jsb.optString("location"));
                            userDetail.setWebsite(jsb.optString("website"));
                            userDetail.setContact_email(jsb.optString("contact_email"));
                            userDetail.setCountry(jsb.optString("country"));
                            userDetail.setCity(jsb.optString("city"));
                            // Blank coordinates are skipped, as in the check below.
                            if (!jsb.optString("latitude").trim().isEmpty() && !jsb.optString("longitude").trim().isEmpty()) {
                                userDetail.setLat(Double.valueOf(jsb.optString("latitude")));
                                userDetail.setLat(Double.valueOf(jsb.optString("longitude")));
                            }
                            userDetail.setDescription(jsb.optString("description"));
                            userDetail.setEmail(jsb.optString("email"));
                            // As in onTaskComplete, country_name replaces the value read from
                            // country.
                            userDetail.setCountry(jsb.optString("country_name"));
                            if (jsb.has("orig_latitude") && !jsb.optString("orig_latitude").trim().isEmpty() && !jsb.optString("orig_longitude").trim().isEmpty()) {
                                userDetail.setOrig_lat(Double.valueOf(jsb.optString("orig_latitude")));
                                userDetail.setOrig_lng(Double.valueOf(jsb.optString("orig_longitude")));
                            }
                            if (jsb.has("latitude") && !jsb.optString("latitude").trim().isEmpty() && !jsb.optString("longitude").trim().isEmpty()) {
                                userDetail.setLat(Double.valueOf(jsb.optString("latitude")));
                                userDetail.setLng(Double.valueOf(jsb.optString("longitude")));
                            }
                            if (jsb.has("confidentialite_status")) {
                                userDetail.setConfidential_status(jsb.optString("confidentialite_status"));
                            }
                            if (jsb1.has("0")) {
                                switch (jsb1.optJSONObject("0").optString("status")) {
                                    case "Accepted":
                                        userDetail.setIsFriend(true);
                                        userDetail.setIs_waiting(false);
                                        break;
                                    case "Waiting":
                                        userDetail.setIs_waiting(true);
                                        userDetail.setIsFriend(false);
                                        break;
                                    default:
                                        userDetail.setIsFriend(false);
                                        userDetail.setIs_waiting(false);
                                }
                                switch (jsb1.optJSONObject("0").optString("request_form")) {
                                    case "1":
                                        userDetail.setRequest_side_from_me(true);
                                        userDetail.setRequest_side_from_him(false);
                                        break;
                                    case "2":
                                        userDetail.setRequest_side_from_him(true);
                                        userDetail.setRequest_side_from_me(false);
                                        break;
                                    default:
                                        userDetail.setRequest_side_from_him(false);
                                        userDetail.setRequest_side_from_me(false);
                                }
                            }
                            if (!jsb1.optJSONObject("fv").optString("fav_status").equalsIgnoreCase("null")) {
                                userDetail.setIsfav(true);
                            } else {
                                userDetail.setIsfav(false);
                            }

                            userDetail.setRequest_id(jsb1.optJSONObject("fr").optString("request_id"));
                            // Server users start outside the address book, and onTaskComplete sets
                            // this flag when their number is among the contacts.
                            userDetail.setInMyMobileContact(false);
                            list_for_search.add(userDetail);
                        }
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The permission request only happens while this dialog is still showing. The list is
            // built either way, so a refusal still leaves the search by name and number; after a
            // grant fetchContact's check rebuilds the list from the callback. When the permission
            // is already held, the server list is shown without reading contacts.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    mayRequestContacts();
                }
            }
            // On success the list is rebuilt, which shows nothing yet on the users tab. A false
            // status with active false opens the deactivation dialog, and any other failure leaves
            // the screen as it was.
            if (response != null && response.length() > 0) {
                if (status) {
                    search_list.setAdapter(null);
                    if (list_for_search != null && list_for_search.size() > 0) {

                        searchListAdapter = new SearchListAdapter();
                        search_list.setAdapter(searchListAdapter);
                        searchListAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    }
                }
            }
        }
    }

    /**
     * Reads every phone and email row of the address book into mainContact_list and sends the
     * numbers to the server, with the reply arriving in onTaskComplete. It returns at once when
     * the permission is not held, after mayRequestContacts has asked for it. The progress bar it
     * shows stays up until onTaskComplete hides it.
     */
    private void fetchContact()
    {
        if (!mayRequestContacts()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        List<UserDetail> list = new LinkedList<>();

        LongSparseArray<UserDetail> array = new LongSparseArray<>();
        UserDetail addressBookContact;

        final long startTime = System.currentTimeMillis();

        // Column order does not matter because each column is looked up by name below, so a
        // HashSet with no fixed order is enough.
        final Set<String> PROJECTION_SET = new HashSet<String>();
        PROJECTION_SET.add(ContactsContract.Data.MIMETYPE);
        PROJECTION_SET.add(ContactsContract.Data.CONTACT_ID);
        PROJECTION_SET.add(ContactsContract.Data.DISPLAY_NAME);
        PROJECTION_SET.add(ContactsContract.CommonDataKinds.Contactables.DATA);
        PROJECTION_SET.add(ContactsContract.CommonDataKinds.Contactables.TYPE);

        String[] projection = PROJECTION_SET.toArray(new String[0]);

        String select = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?, ?)";
        String[] selectArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        String sortOrder = ContactsContract.CommonDataKinds.Contactables.SORT_KEY_ALTERNATIVE;
        Uri uri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;

        Cursor cursor = getContentResolver().query(uri, projection, select, selectArgs, sortOrder);
        int indexMimeType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.MIMETYPE);
        int indexContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID);
        int indexDisplayName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);

        int indexData = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA);
        int indexType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.TYPE);
        // Each row becomes its own entry, so a contact with two numbers yields two entries with
        // the same name. Entries are appended to whatever the list already holds, and
        // mobileNumberList later drops repeated numbers.
        while (cursor.moveToNext()) {
            long contactId = cursor.getLong(indexContactId);

            addressBookContact = new UserDetail();

            String displayName = cursor.getString(indexDisplayName);
            // The whole display name goes into the first name; the last name is not set for
            // address book entries.
            addressBookContact.setFirst_name(displayName);

            int type = cursor.getInt(indexType);
            String data = cursor.getString(indexData);
            String mimeType = cursor.getString(indexMimeType);
            // Email rows store the address and leave the number unset.
            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                addressBookContact.setEmail(data);
            } else {
                if (isValidPhoneNumber(data)) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {

                        Phonenumber.PhoneNumber numberProto = phoneUtil.parse(data, "");
                        String code =""+numberProto.getCountryCode();
                        if(data.startsWith(code)) {
                            addressBookContact.setCountry_code(code);
                        }
                        data.replace(code,"");
                    }

                    catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }

                    // Valid numbers lose spaces and the listed punctuation, while + and digits
                    // stay, so +221 77-123 45 67 becomes +221771234567. Strings that fail
                    // isValidPhoneNumber are stored unchanged.
                    data = data.replace(" ", "");
                    data = data.replaceAll("[;\\/:*?\"<>|&'()-]", "");

                }
                addressBookContact.setMobile(data);

                // Marks the entry as not yet known to be an app user.
                addressBookContact.setUserInApp(false);
            }

            mainContact_list.add(addressBookContact);
        }
        final long endTime = System.currentTimeMillis();

        final long totalTime = endTime - startTime;
        cursor.close();


        Log.e(TAG, "time taken to read : " + totalTime);
        Log.e(TAG, "Total contacts : " + mainContact_list.size());
        // Only a non-empty list is sent. check_mobile also drops repeated numbers from the list
        // before the request is built.
        if (mainContact_list != null && mainContact_list.size() > 0) {
            Log.d("Contacts", "Contact fatched success");
            JSONObject paramsData = check_mobile();
            Log.d("Contacts", paramsData.toString() + "");
            Log.e("Contacts_size_befor_api", "" + mainContact_list.size());
            new CheckContactInAppAsynkTask(mActivity, paramsData, taskCompleteListenerInterface).execute();

        }
    }

    /**
     * Request body for the contact check: the signed-in user's id and the comma-joined numbers
     * from mobileNumberList, which also removes from mainContact_list the entries whose number is
     * already in the joined text. A JSONException keeps the fields put so far.
     */
    private JSONObject check_mobile()
    {
        JSONObject paramsData = new JSONObject();
        try {
            paramsData.put("user_id",prefeMain.getString("user_id",""));
            paramsData.put("mobileno",mobileNumberList());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsData;
    }


    private JSONArray check_contact_inApp()
    {
        JSONObject jsb;
        JSONArray contact_array = new JSONArray();
        try {
            for (int i = 0; i < mainContact_list.size(); i++) {
                jsb = new JSONObject();
                jsb.put("id",mainContact_list.get(i).getUser_id());
                jsb.put("request_id",mainContact_list.get(i).getRequest_id());
                jsb.put("first_name", mainContact_list.get(i).getFirst_name());
                jsb.put("last_name", mainContact_list.get(i).getLast_name());
                jsb.put("user_name", mainContact_list.get(i).getUser_name());
                jsb.put("user_type", mainContact_list.get(i).getUser_type());
                jsb.put("company_name", mainContact_list.get(i).getCompany_name());
                jsb.put("image", mainContact_list.get(i).getImage());
                jsb.put("country_code", mainContact_list.get(i).getCountry_code());
                jsb.put("phone", mainContact_list.get(i).getMobile());
                jsb.put("location", mainContact_list.get(i).getAddress());
                jsb.put("email", mainContact_list.get(i).getEmail());
                jsb.put("description", mainContact_list.get(i).getDescription());
                jsb.put("website", mainContact_list.get(i).getWebsite());
                jsb.put("contact_email",mainContact_list.get(i).getContact_email());
                jsb.put("country", mainContact_list.get(i).getCountry());
                jsb.put("city", mainContact_list.get(i).getCity());
                jsb.put("confidentialite_status", mainContact_list.get(i).getConfidential_status());
                jsb.put("latitude", ""+mainContact_list.get(i).getLat());
                jsb.put("longitude", ""+mainContact_list.get(i).getLng());
                jsb.put("distance", mainContact_list.get(i).distance);
                jsb.put("request_from", mainContact_list.get(i).getRequest_from());
                jsb.put("request_status", mainContact_list.get(i).getRequest_status());
                jsb.put("fav_status", "0");
                jsb.put("is_friend", "0");
                jsb.put("is_mine_friend", "0");
                jsb.put("is_waiting", "0");
                jsb.put("isBlock", "0");
                jsb.put("request_side_from_him", "0");
                jsb.put("request_side_from_me", "0");
                jsb.put("isUserInApp",mainContact_list.get(i).isUserInApp() );
                jsb.put("orig_latitude", ""+mainContact_list.get(i).getOrig_lat());
                jsb.put("orig_longitude",""+mainContact_list.get(i).getOrig_lng());

                contact_array.put(jsb);
            }
        } catch (JSONException e) {

        }
        Log.e("total_contact_from_api",""+mainContact_list.size());
        return contact_array;
    }

    /**
     * Joins the numbers with commas and removes every entry whose number is already contained in
     * the text built so far. i steps back after a removal, so the entry that moved into its place
     * is checked too. The test is a case-insensitive substring match, so 771234567 after
     * 221771234567 is removed, and an entry with an empty or null number is always removed, since
     * every string contains the empty one. The trailing comma is cut off: 771234567 and
     * 221771234567, in that order, give 771234567,221771234567.
     */
    private String mobileNumberList() {
        StringBuilder stringBuilder = new StringBuilder();
        try {

            for (int i = 0; i < mainContact_list.size(); i++) {
               if(contains(stringBuilder.toString(),mainContact_list.get(i).getMobile())) {
                mainContact_list.remove(i);
                i--;
               }
               else{
                   stringBuilder.append(mainContact_list.get(i).getMobile()).append(",");
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("total_contact_from_api",""+mainContact_list.size());

        Log.e("mobile_list",stringBuilder.substring(0, stringBuilder.length() - 1).trim());
        return stringBuilder.substring(0, stringBuilder.length() - 1).trim();

    }
    /**
     * Null arguments count as empty strings, and both sides are lowercased with the default locale
     * before the substring test, so contains("a", null) is true.
     */
    public boolean contains(String haystack, String needle) {
        if(needle == null)
            needle = "";
        if(haystack == null)
            haystack = "";
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }
    // --------------------------------------------------------------------
    private class SearchMyContactListAdapter extends RecyclerView.Adapter<SearchMyContactListAdapter.MyViewHolder> {

        List<UserDetail> contactList = new ArrayList<>();
        LayoutInflater inflater;

        private List<UserDetail> data_ist = null;
        private List<UserDetail> list_for_search = null;

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_search_text;
            private ImageView iv_add_friend,iv_request_in_wait;
            private View itemView = null;

            MyViewHolder(View view) {
                super(view);
                itemView = view;
                tv_search_text = view.findViewById(R.id.tv_search_text);
                iv_add_friend = view.findViewById(R.id.iv_add_friend);
                iv_request_in_wait =  view.findViewById(R.id.iv_request_in_wait);

            }
        }

        SearchMyContactListAdapter(Context context, List<UserDetail> contactList) {
            inflater = LayoutInflater.from(context);
            this.data_ist = contactList;
            this.contactList = contactList;
            list_for_search = new ArrayList<>();
            list_for_search.addAll(data_ist);
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_user_search, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
            final int p = holder.getAdapterPosition();
            holder.iv_request_in_wait.setVisibility(View.GONE);
            holder.iv_add_friend.setVisibility(View.GONE);
           if(contactList.get(p).isUserInApp()){
               if (contactList.get(p).getUser_type().equalsIgnoreCase("Pro")){
                   holder.iv_add_friend.setVisibility(View.GONE);
               } else {
                   if (contactList.get(p).isFriend()) {
                       holder.iv_add_friend.setVisibility(View.VISIBLE);
                       holder.iv_add_friend.setSelected(true);
                   }else {
                       if (contactList.get(p).isIs_waiting()) {
                           holder.iv_add_friend.setVisibility(View.GONE);
                           holder.iv_request_in_wait.setVisibility(View.VISIBLE);
                       } else {
                           if (contactList.get(p).isBlock()) {
                               holder.iv_add_friend.setVisibility(View.GONE);
                               holder.iv_request_in_wait.setVisibility(View.GONE);
                           } else {
                               holder.iv_add_friend.setVisibility(View.VISIBLE);
                           }
                       }
                   }
               }

               if (contactList.get(p).getUser_type().equalsIgnoreCase("Pro")){
                   holder.tv_search_text.setText(contactList.get(p).getCompany_name()+"\n"+contactList.get(p).getMobile());
               }
               else {
                   holder.tv_search_text.setText(contactList.get(p).getFirst_name()+"\n"+contactList.get(p).getMobile());
               }

            }
           else {
               holder.tv_search_text.setText(contactList.get(p).getFirst_name()+"\n"+contactList.get(p).getMobile());
           }
           holder.tv_search_text.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

               }
           });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    if (!contactList.get(p).isUserInApp() ) {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + contactList.get(p).getMobile()));
                            String shareBody = "Rejoins moi sur l’application SAMAPOSITION. Télécharge là gratuitement ici : http://download.example/app";
                            i.putExtra("sms_body", shareBody);
                            startActivity(i);
                    }
                }
            });

            holder.iv_add_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        }

        @Override
        public int getItemCount() {

            return contactList == null ? 0 : contactList.size();
        }

        public void filter(String charText) {

            charText = charText.toLowerCase(Locale.getDefault());
            if (contactList != null && !contactList.isEmpty()) {
                contactList.clear();
            }
            if (charText.length() == 0) {

                contactList.addAll(list_for_search);

            } else
                for (UserDetail wp : list_for_search) {
                    if (wp.getFirst_name().toLowerCase().startsWith(charText)) {
                        contactList.add(wp);
                    }
                }
            Log.e("category_list_size",""+contactList.size());

            this.notifyDataSetChanged();
        }
    }


    /**
     * Any change under the contacts URI re-reads the whole address book and reruns the server
     * check, on the main thread, since fetchContact updates the views and the lists.
     */
    private class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.e("contactList:", "update");
            // fetchContact returns early, and asks for the permission again, when it is not held.
            fetchContact();
        }
    }

    /**
     * Returns a new list of the list_for_search entries that are phone contacts with a non-empty
     * user type, that is, app users found in the address book. SearchListAdapter starts from it on
     * the contacts tab, and an empty list_for_search gives an empty list.
     */
    private ArrayList<UserDetail> getSamaContactFromPhone(){

        ArrayList<UserDetail> temp_list = new ArrayList<>();
        if (list_for_search.size() > 0) {
            for (UserDetail wp : list_for_search) {
                if (wp.isInMyMobileContact() && !wp.getUser_type().isEmpty()) {
                    temp_list.add(wp);

                }

            }
        }
        return temp_list;
    }
}
