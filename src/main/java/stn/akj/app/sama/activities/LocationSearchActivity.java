/*
 * Lets the user choose an address to save, either by typing a query that fills a list of Places
 * autocomplete suggestions or by taking the device's current fused-location coordinates. Each
 * keystroke starts a DemoTask, which runs autocomplete in the background and installs a
 * SearchListAdapter; tapping a row geocodes it through getLocationInfo and getLatLong1 and posts
 * it with Add_address_service, which closes the activity when the server reports success. The
 * current-location path starts when onStart connects the GoogleApiClient: onConnected calls
 * setLocationRequest, whose settings check leads to getLocationUpdated, and later updates arrive
 * in onLocationChanged and go through setLocationData. The fields str_latitude, str_longitude and
 * isCurrentAddress, plus the preference keys current_lat and current_long, carry the fix between
 * these callbacks and the click handlers.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.services.GPSTracker;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Implements the client's connection callbacks and the fused LocationListener, so connect, suspend
 * and failure events and every location update all arrive on this one activity instance.
 */
public class LocationSearchActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    String LOG_TAG = "LocationSearchActivity";
    /**
     * The last list of suggestions that autocomplete returned. Each successful call fills a new
     * list, so the list behind the adapter on screen never changes under it.
     */
    private ArrayList<String> resultList = new ArrayList<String>();
    private Typeface HelveticaNeueLight;

    private Activity mActivity;
    private ProgressDialog progressDialog;
    private SharedPreferences prefeMain;
    private ImageView iv_clear, iv_Current_location;
    private AutoCompleteTextView et_search_map;
    private RecyclerView search_list;
    private TextView tv_current_address;

    //New Location Service
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    /**
     * Request code given to startResolutionForResult for the location-settings dialog and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1000;
    /**
     * Request code passed to the Play services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private AlertDialog dialogLocation = null;
    /**
     * Read only by checkLocationPermission2 to decide whether to show the location settings
     * dialog.
     */
    private boolean statusOfGPS = false;

    private String TAG_LOCATION = "LocationConnection EventsFrag";

    private String TAG = "EventsFragment";
    private static final int REQUEST_LOCATION_LOAD = 101;
    private LocationRequest mLocationRequest;
    private AlertDialog alertDialogLocation = null;
    /**
     * Checked by onBackPressed so that Back closes this dialog before it leaves the activity.
     */
    private AlertDialog alert = null;

    /**
     * Overwritten by each location-settings check result in setLocationRequest.
     */
    protected LocationSettingsStates locationSettingsStates;
    protected com.google.android.gms.common.api.Status status;
    /**
     * Built in onCreate only when Play services are available, so it stays null otherwise and
     * every null check on it skips the whole location flow.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Set from getLastLocation and from each onLocationChanged; cleared on stop, on suspension or
     * failure, and when the user cancels the settings dialog.
     */
    protected Location mLastLocation;
    private LocationSettingsRequest.Builder builder;
    private IntentFilter myFilter;
    /**
     * An empty string marks "no usable fix yet"; setLocationData and the settings callback empty
     * both fields before they fill them, and the current-location click handler tests str_latitude
     * for emptiness.
     */
    private String str_latitude = "", str_longitude = "";
    /**
     * Set when the user asked for the current location before any fix existed, so that
     * setLocationData fills the search box as soon as an update arrives; that fill sets it back to
     * false.
     */
    private boolean isCurrentAddress;

    @Override
    public void onBackPressed() {
        // Back first dismisses the open alert and stays on this screen; only when no alert is
        // showing does it leave the activity.
        if(alert!=null&&alert.isShowing()){
            alert.dismiss();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Connects on every start rather than in onCreate, pairing with the disconnect in onStop; the
     * connection completes later in onConnected or onConnectionFailed.
     */
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "OnStart Call");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            Log.e(TAG, "OnStart connect");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop Call");
        // Disconnects only a connected client and drops the cached fix, so a restart waits for a
        // fresh location instead of reusing an old one.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.e(TAG, "onStop disconnect");
            mLastLocation = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy Call");

        // Disconnects again on destroy whether or not the client is connected, because it may have
        // reconnected since onStop.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            Log.e(TAG, "onDestroy disconnect");
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Returns true on every API level below 23, where permissions are granted at install; from API
     * 23 on it returns true only when fine location has been granted.
     */
    private boolean checkLocationPermission() {
        boolean isGranted = true;
        int res = mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && res != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
        }
        Log.e(TAG_LOCATION, "checkLocationPermission() : " + isGranted);
        return isGranted;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for a user-resolvable error it also shows
     * the Play services dialog, yet it still returns false, so no client is built during this
     * creation.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        boolean isPlayServicesAvailable = true;
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            isPlayServicesAvailable = false;
        }
        return isPlayServicesAvailable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        // Above API 15 the thread policy permits all operations, which lets network calls run on
        // the main thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mActivity = this;
        // One non-cancelable progress dialog shared by every Add_address_service run; each task
        // shows it before it starts and dismisses it when it ends.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);
        // The typeface has to be created before setUI runs, because setUI applies it to the search
        // box.
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        // Preferences file named after the app name string; it supplies user_id and stores
        // current_lat and current_long for the current-address save.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Assigns every view field that the listeners below use, so it has to run before any of
        // them are attached.
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        //Location set up for Get Current Location
        myFilter = new IntentFilter();
        // Filter for location-provider on/off broadcasts, built here and held in myFilter.
        myFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        // Without Play services mGoogleApiClient stays null and onStart never connects, so the
        // current-location path gets no updates.
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }

        // Clearing the text fires the TextWatcher, which, when not in current-location mode,
        // starts an autocomplete request with an empty query.
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search_map.setText("");
                iv_clear.setVisibility(View.GONE);
            }
        });

        // Tapping the box leaves current-location mode by deselecting the icon and hiding the
        // save-current-address button; the coordinate text itself stays.
        et_search_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search_map.setFocusable(true);
                et_search_map.setFocusableInTouchMode(true);
                et_search_map.clearFocus();
                iv_Current_location.setSelected(false);
                tv_current_address.setVisibility(View.GONE);
            }
        });

        // Toggles use of the current location as the address
        iv_Current_location.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon's selected state is the mode flag: while it is selected the box holds
                // coordinates and the TextWatcher skips autocomplete.
                if (!iv_Current_location.isSelected())
                {
                    // Without permission the tap only starts the permission request; the grant
                    // result continues in onRequestPermissionsResult.
                    if (!checkLocationPermission()) {
                        requestLocationPermission();
                        return;
                    }

                    // Only subscribes to updates and caches getLastLocation; it never writes
                    // str_latitude, so the test below sees whatever the last onLocationChanged
                    // left there.
                    getLocationUpdated();
                    // No fix yet: isCurrentAddress makes the next setLocationData fill the box on
                    // its own, and the settings check is run again to obtain one.
                    if (str_latitude.isEmpty()) {
                        isCurrentAddress = true;
                        setLocationRequest();
                        return;
                    } else {
                        // The icon is selected before setText so that the TextWatcher sees
                        // current-location mode and does not send the coordinates to autocomplete.
                        et_search_map.setFocusable(false);
                        iv_Current_location.setSelected(true);

                        // Coordinates go through preferences because the save-current-address
                        // click reads them back from there; the box then shows "lat, long", for
                        // example "12.5, 77.6".
                        prefeMain.edit().putString("current_lat", str_latitude).apply();
                        prefeMain.edit().putString("current_long", str_longitude).apply();
                        et_search_map.setText((prefeMain.getString("current_lat", "") + ", " + prefeMain.getString("current_long", "")));
                        tv_current_address.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Deselect branch: the icon is deselected before the text is cleared, so the
                    // watcher does run an empty autocomplete query.
                    tv_current_address.setVisibility(View.GONE);
                    iv_clear.setVisibility(View.GONE);
                    iv_Current_location.setSelected(false);
                    et_search_map.setText("");
                }
                // Runs on both branches, so after any tap on the icon the clear button is hidden.
                iv_clear.setVisibility(View.GONE);
            }
        });

        // Saves the current location as an address
        tv_current_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    // Sends the box text (the "lat, long" string) as the address value together
                    // with the stored coordinates; the task's parameter order is address,
                    // latitude, longitude.
                    new Add_address_service().execute(et_search_map.getText().toString().trim(), prefeMain.getString("current_lat", ""), prefeMain.getString("current_long", ""));
                } else {
                    DialogClasses.showDialogInternetAlert(mActivity);
                }
            }
        });

        // Set up the autocomplete text box
        et_search_map.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while the icon is selected, so coordinate text written by the code never
                // becomes a suggestion query.
                if (!iv_Current_location.isSelected())
                {
                    final String str_search = et_search_map.getText().toString().trim();
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        // TextWatcher callbacks already run on the UI thread, where AsyncTask must
                        // be started; one DemoTask is created per change, and whichever finishes
                        // last sets the list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new DemoTask(str_search).execute();
                            }
                        });
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                    // The clear icon tracks the trimmed text, so whitespace-only input hides it.
                    if (str_search.length() > 0) {
                        iv_clear.setVisibility(View.VISIBLE);
                    } else {
                        iv_clear.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Removes the toolbar's start inset so the custom title view sits flush with the left
            // edge.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Replaces the default up arrow with the app's back drawable; the up tap is handled in
            // onOptionsItemSelected.
            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        TextView tv_ab_title = findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_add_an_address));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        TextView tv_save = findViewById(R.id.tv_save);
        // This screen saves through list and button taps, so the toolbar's save action is hidden.
        tv_save.setVisibility(View.GONE);

        tv_current_address = findViewById(R.id.tv_current_address);
        et_search_map = findViewById(R.id.et_search_map);
        iv_clear = findViewById(R.id.iv_clear);
        iv_Current_location = findViewById(R.id.iv_Current_location);
        search_list = findViewById(R.id.search_recycler_view);
        // A GridLayoutManager with a span count of 1 lays suggestions out as a single column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);
        search_list.setLayoutManager(mLayoutManager);

        et_search_map.setTypeface(HelveticaNeueLight);
        tv_current_address.setText(getString(R.string.txt_current_locayion));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so an open alert is dismissed first
            // there too.
            case android.R.id.home:
                onBackPressed();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * Shares the download, parse and resultList handling of autocomplete below.
     */
    private ArrayList<String> autocomplete2(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String Url = WebServiceUrls.MAPS_URL + "maps/api/place/autocomplete/json?sensor=false&key=" + getString(R.string.app_map_android_key) + "input=" + URLEncoder.encode(input, "utf8");
            Log.e("url", Url.replace(getString(R.string.app_map_android_key), "<key>"));
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            JSONArray predsJsonArray = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
            Log.e(LOG_TAG, "predictions: " + predsJsonArray);
            resultList = new ArrayList<String>();
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }

    /**
     * Blocking Places Autocomplete call, run from DemoTask.doInBackground; it returns resultList,
     * holding each prediction's description in server order.
     */
    private ArrayList<String> autocomplete(String input) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The query is URL-encoded as UTF-8, so "Main St" becomes "Main+St" before it is
            // appended after &input=.
            String Url = WebServiceUrls.MAPS_URL + "maps/api/place/autocomplete/json?sensor=false&key=" + getString(R.string.app_map_android_key) + "&input=" + URLEncoder.encode(input, "utf8");
            // The logged URL has the key replaced with "<key>" so it does not appear in logcat.
            Log.e("url", Url.replace(getString(R.string.app_map_android_key), "<key>"));
            URL url = new URL(Url);
            conn = (HttpURLConnection) url.openConnection();
            // 15000 ms gives a 15-second limit on opening the connection.
            conn.setConnectTimeout(15000);
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            // Reads 1024-char chunks until read returns -1, appending only the read count so a
            // short last chunk adds no stale characters.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            // On a URL or network error the list is returned untouched, so the previous query's
            // suggestions come back again.
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // Runs on both the success and the error returns, so every connection opened here is
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            // A response without a "predictions" array throws before the clear below, leaving the
            // old entries in place.
            JSONArray predsJsonArray = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
            Log.e(LOG_TAG, "predictions: " + predsJsonArray);
            // The new list comes only after parsing succeeded; if a later entry lacks
            // "description", the list keeps the entries added before it.
            resultList = new ArrayList<String>();
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }

    /**
     * Returns true only when fine location is granted and statusOfGPS is true; without the
     * permission it opens GeoLocationActivity with CLEAR_TOP and finishes this activity.
     */
    public boolean checkLocationPermission2() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent mainIntent = new Intent(mActivity, GeoLocationActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(mainIntent);
            finish();
            return false;
        } else if (!statusOfGPS) {
            dialogLocationSetting(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads a fix from GPSTracker when there is a connection; without one it shows only the
     * internet alert dialog.
     */
    private void getLatLong() {
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            GPSTracker gpsTracker = new GPSTracker(mActivity);
            if (gpsTracker.canGetLocation()) {
                // Coordinates are stored and shown only when getLatitude() is at least 0.
                if (gpsTracker.getLatitude() >= 0) {
                    prefeMain.edit().putString("current_lat", String.valueOf(gpsTracker.getLatitude())).apply();
                    prefeMain.edit().putString("current_long", String.valueOf(gpsTracker.getLongitude())).apply();
                    et_search_map.setText((prefeMain.getString("current_lat", "") + ", " + prefeMain.getString("current_long", "")));
                }
            }
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * Takes results[0].geometry.location from a geocoding response; any JSONException leaves the
     * unread values at 0.0, so an empty object gives LatLng(0.0, 0.0).
     */
    private LatLng getLatLong1(JSONObject jsonObject) {
        double longitute = 0.0;
        double latitude = 0.0;
        try {
            // Longitude is read first, so if it fails both values stay 0.0, while a failure on the
            // latitude keeps the longitude already read.
            longitute = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new LatLng(latitude, longitute);
    }

    /**
     * Never returns null: an IOException, a null or empty response, or invalid JSON all give an
     * empty JSONObject, which getLatLong1 turns into (0.0, 0.0).
     */
    private JSONObject getLocationInfo(String address, String map_key) {
        String stringUrl = "";
        String response = "";
        try {
            // The address is URL-encoded as UTF-8 and sent with the key the caller passes in; the
            // suggestion tap passes the server key, not the android key used by autocomplete.
            stringUrl = WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + map_key + "&address=" + URLEncoder.encode(address, "utf8") + "&sensor=false";
            response = UtilClass.sendAndRetrievDatas3(stringUrl, "GET");
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            if (response != null) {
                if (!response.isEmpty()) {
                    jsonObject = new JSONObject(response);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Posts one address; execute takes, in order, the address text, latitude and longitude as
     * strings, and the result closes the activity or shows the server message.
     */
    private class Add_address_service extends AsyncTask<String, String, Void> {
        String response = "";
        String message;
        boolean status;
        /**
         * Defaults to true, so a response without an "active" key is handled as an active account
         * and gets a toast rather than the deactivate dialog.
         */
        boolean active = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog!=null&&!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the UI thread; any JSON or IO failure is logged and leaves status false,
            // with the no-response message.
            try {
                String url = WebServiceUrls.add_address;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                // address_type comes from the static AddPlaceActivity.address_name, so that value
                // has to be set before this screen saves.
                paramsData.put("address_type", AddPlaceActivity.address_name);
                paramsData.put("address_value", params[0]);
                paramsData.put("address_lat", params[1]);
                paramsData.put("address_lang", params[2]);

                // The body is the JSON object's string form sent as a POST; params[2], the
                // longitude, goes under the key address_lang.
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length()>0) {
                    JSONObject json = new JSONObject(response);
                    // getBoolean and getString throw when a key is missing, which skips the
                    // "active" read and keeps status false.
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (json.has("active")){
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
            // The dialog is dismissed on every outcome, including an empty response, before the
            // result is examined.
            if (progressDialog!=null&&progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // With an empty response nothing is shown and the activity stays open; success
                // always finishes it.
                if (response != null && response.length() > 0) {
                    if (status) {
                        finish();
                    }else {
                        if (!active){
                            DialogClasses.showDialogDeactivate(mActivity,message);
                        }else {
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
     * Holds the query captured at the keystroke and, in the background, swaps list for what
     * autocomplete returns, which is resultList.
     */
    private class DemoTask extends AsyncTask<Void, Void, Void> {
        ArrayList<String> list = new ArrayList<>();

        String message;
        boolean status;
        String input = "";

        DemoTask(String input) {
            this.input = input;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // autocomplete handles its own network and JSON errors, so this catch only guards
                // anything else it throws, leaving list as the empty list it started with.
                list = autocomplete(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Detaching the old adapter first means an empty result leaves the list blank rather
            // than showing stale rows.
            search_list.setAdapter(null);
            // After a network failure autocomplete returns the unchanged last list, so the
            // previous suggestions are shown again here.
            if (list != null && list.size() > 0) {
                SearchListAdapter searchListAdapter = new SearchListAdapter(list);
                search_list.setAdapter(searchListAdapter);
                searchListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Displays the place suggestions in the recyclerview
     **/
    private class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.MyViewHolder> {
        /**
         * Shadows the activity's RecyclerView field of the same name; inside this adapter the name
         * refers to the list of suggestion strings.
         */
        private ArrayList<String> search_list;

        SearchListAdapter(ArrayList<String> feeds) {
            search_list = feeds;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_place_search, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            Log.d("size_array", "" + search_list.size());
            // Row text is the prediction description, which is also the address string geocoded
            // and saved on tap.
            holder.autoText.setText(search_list.get(position));

            // The listener captures the position at bind time and reads search_list when tapped;
            // that list is never changed once the adapter holds it.
            holder.autoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        // The geocoding request runs on a background thread; the progress dialog
                        // holds further taps off until the save ends.
                        progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // When geocoding fails or yields nothing, getLatLong1 gives (0.0,
                                // 0.0): the user is told, and nothing is saved.
                                final LatLng latLng = getLatLong1(getLocationInfo(search_list.get(position), getString(R.string.app_map_server_key)));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (latLng.latitude != 0.0 || latLng.longitude != 0.0) {
                                            new Add_address_service().execute(search_list.get(position), latLng.latitude + "", latLng.longitude + "");
                                        } else {
                                            progressDialog.dismiss();
                                            MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return search_list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout predictedRow;
            private TextView autoText;

            MyViewHolder(View view) {
                super(view);
                // Only the text view is looked up; the whole row's content is the one description
                // string.
                autoText = view.findViewById(R.id.tv_search_text);
            }
        }
    }

    /**
     * Builds the client without connecting it; onStart connects it, and the suspend and failure
     * callbacks replace it with a fresh, unconnected one.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

    }

    /**
     * Every successful connection, including the one after each onStart, restarts the settings
     * check and location updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e(TAG_LOCATION, "Successfully Connected connectionHint: " + connectionHint);
        setLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        mLastLocation = null;

        str_latitude = "";
        str_longitude = "";
        // The replacement client is not connected here; it connects at the next onStart.
        buildGoogleApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i("LocationConnection", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        mLastLocation = null;

        str_latitude = "";
        str_longitude = "";
        buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("LocationConnection", "onLocationChanged: " + location);

        Log.e("isRequestFilterOk", "isRequestFilterOk: ");
        // Every update replaces the cached fix and goes through setLocationData, which rebuilds
        // str_latitude and str_longitude from it.
        mLastLocation = location;
        Log.e("isCurrentAddress", "" + isCurrentAddress);
        setLocationData();
    }

    /**
     * Without permission it only starts the request; otherwise it builds the request, asks the
     * settings API whether it can be met, and acts on the answer asynchronously.
     */
    private void setLocationRequest() {
        if (!checkLocationPermission())
            requestLocationPermission();
        else if (mGoogleApiClient != null) {
            mLocationRequest = LocationRequest.create();
            // 5 * 60 * 1000 = 300000 ms, so updates are requested and accepted at most once every
            // five minutes.
            mLocationRequest.setInterval(5 * 60 * 1000);
            mLocationRequest.setFastestInterval(5 * 60 * 1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            if (builder != null) {
                builder = null;
            }

            builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // Asks the settings API to offer the user the settings-change dialog instead of
            // failing without it.
            builder.setAlwaysShow(true);
            final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {

                    // The callback empties the coordinate strings before branching, so until the
                    // next onLocationChanged the click handler treats the location as unknown.
                    status = result.getStatus();
                    locationSettingsStates = result.getLocationSettingsStates();
                    str_latitude = "";
                    str_longitude = "";

                    // Only SUCCESS subscribes at once; RESOLUTION_REQUIRED continues in
                    // onActivityResult, and SETTINGS_CHANGE_UNAVAILABLE starts no updates.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location requests here.
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SUCCESS");
                            getLocationUpdated();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                            // If the settings dialog cannot be launched the exception is ignored,
                            // and no updates start until the next connection.
                            try {
                                // Ask to turn on GPS automatically
                                status.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            break;
                    }
                }
            });
        }
    }

    /**
     * Subscribes this activity to fused updates and caches the last known fix; mLocationRequest
     * must already have been built by setLocationRequest.
     */
    private void getLocationUpdated() {
        // Checked again here with ActivityCompat so the update request below is reached only with
        // the permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        // Without Play services there is no client to ask.
        if (mGoogleApiClient == null) return;
        // Updates are delivered to onLocationChanged on this activity until the client disconnects
        // in onStop or onDestroy.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        // getLastLocation can return null; the value is only cached and logged here and is not
        // passed through setLocationData.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Log.e("LocationConnection", "getLocationUpdated");
        if (mLastLocation != null) {
            Log.e(TAG_LOCATION, "getLocationUpdated: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
        }

        Log.e("LocationConnection", "getLocationUpdated");
    }

    /*
     * Method to display the location on UI
     */
    private void setLocationData() {
        // Resets first, so a rejected fix leaves both strings empty and the click handler treats
        // the location as unknown.
        str_latitude = "";
        str_longitude = "";
        if (mLastLocation != null) {
            Log.i(TAG_LOCATION, "setLocationData Lat Lng: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
            // A coordinate exactly at zero is rejected: a fix of latitude 12.5 and longitude 0.0
            // gives the string "0.0" for longitude and is skipped.
            if (!(String.valueOf(mLastLocation.getLatitude()).equals("null") || String.valueOf(mLastLocation.getLatitude()).isEmpty() || String.valueOf(mLastLocation.getLatitude()).equalsIgnoreCase("0.0") || String.valueOf(mLastLocation.getLongitude()).equalsIgnoreCase("0.0"))) {
                str_latitude = String.valueOf(mLastLocation.getLatitude());
                str_longitude = String.valueOf(mLastLocation.getLongitude());

                Log.e("isCurrentAddress", "" + isCurrentAddress);
                // Fills the box only when the user asked for the current location before a fix was
                // ready; other updates just refresh the strings.
                if (isCurrentAddress) {
                    et_search_map.setFocusable(false);
                    iv_Current_location.setSelected(true);

                    prefeMain.edit().putString("current_lat", str_latitude).apply();
                    prefeMain.edit().putString("current_long", str_longitude).apply();
                    et_search_map.setText((prefeMain.getString("current_lat", "") + ", " + prefeMain.getString("current_long", "")));
                    tv_current_address.setVisibility(View.VISIBLE);
                    // Answered once: later updates leave the box alone.
                    isCurrentAddress = false;
                }
            }
        }
    }

    /**
     * Either shows the explanation dialog, whose OK requests the permission, or requests it
     * directly; the answer arrives in onRequestPermissionsResult with request code 1001.
     */
    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        Log.i(TAG, "Location has NOT been granted. Requesting permission.");

        // True when an earlier request was refused without "don't ask again", so an explanation is
        // shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Log.i(TAG, "Displaying Location rationale to provide additional context.");
            dialogLocationSetting(false);
        } else {
            // Request code 1001 routes the answer to the REQUEST_LOCATION_PERMISSION case below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Shows a single location dialog at a time; from_result true sends OK to the app's system
     * settings page, false requests the permission again.
     */
    private void dialogLocationSetting(final boolean from_result) {
        // A dialog still showing is dismissed first, so repeated calls never stack two dialogs.
        if (alertDialogLocation != null && alertDialogLocation.isShowing()) {
            alertDialogLocation.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_location_service));
        builder.setMessage(getString(R.string.msg_location_service_permission)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                // After a refusal the system may not show its prompt again, so the app details
                // page is opened where the user can grant it by hand.
                if (from_result) {
                    Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // "package:" plus this app's package name targets this app's own details page;
                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of the back stack and
                    // recents.
                    i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                } else {
                    // Location permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                }
            }
        }).setNegativeButton(getString(R.string.btn_cancel), null);
        alertDialogLocation = builder.create();
        alertDialogLocation.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");
        Log.e(TAG_LOCATION, "requestCode: " + requestCode + ", permissions[]: " + Arrays.toString(permissions) + ", grantResults[]: " + Arrays.toString(grantResults));

        switch (requestCode) {
            // Accepts only exactly one result equal to PERMISSION_GRANTED; an empty array, as
            // after a cancelled prompt, counts as a refusal.
            case REQUEST_LOCATION_PERMISSION: {
                // Check if the only required permission has been granted
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location permission has been granted, preview can be displayed
                    Log.i(TAG, "Location permission has now been granted. Showing preview.");
                    // The grant restarts the chain, and setLocationRequest now passes its
                    // permission check and goes on to the settings check.
                    setLocationRequest();
                } else {
                    Log.i(TAG, "Location permission was NOT granted.");
                    // A refusal opens the dialog in settings mode, pointing the user to the app
                    // details page.
                    dialogLocationSetting(true);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Handles only the location-settings dialog result; every other request code is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            //For GPS
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // The user turned location on, so updates start directly without another
                    // settings check.
                    case RESULT_OK:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_OK");
                        getLocationUpdated();
                        break;
                    // The user declined, so both the in-memory fix and the stored coordinates are
                    // cleared.
                    case RESULT_CANCELED:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_CANCELED");
                        mLastLocation = null;

                        str_latitude = "";
                        str_longitude = "";
                        // Empties the stored coordinates, so a save of the current address
                        // afterwards sends empty latitude and longitude strings.
                        prefeMain.edit().putString("current_lat", "").apply();
                        prefeMain.edit().putString("current_long", "").apply();
                        break;
                }
                break;
        }
    }

}
