/*
 * Runs the second registration step, where the user picks an original address on a map and then
 * submits the collected registration data. Play services location updates write the current fix
 * into shared preferences under "current_lat"/"current_long", and setupmap reads those keys to
 * place a marker, fill the coordinate field and reverse geocode a readable address. A place picked
 * from the search suggestions is geocoded to coordinates on a worker thread and stored under the
 * same keys. A tap on the map overrides the chosen point. On submit, the address is added to
 * RegistrationActivity.step_data, NormalRegister posts everything as a multipart form, stores the
 * returned profile in preferences, and on success opens the next screen.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.adapter.PlacesAutoCompleteAdapter;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Acts as its own click handler, map-ready callback, Play services connection listener and fused
 * location listener, so all of those callbacks arrive on this instance.
 */
public class NormalStep2Activity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private ImageView original_address_visibility_switch;
    private TextView back_to_login, edt_address, register_now;
    private IntentFilter myFilter;
    private AutoCompleteTextView et_search_map;
    private Activity mActivity;
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Becomes true after a map tap and false again when the search field is tapped; setUI checks
     * it once during onCreate, while it still holds its default false.
     */
    private boolean onMarkerClick;
    private Typeface HelveticaNeueLight, HelveticaNeue_Medium;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step_2);
        mActivity = NormalStep2Activity.this;
        HelveticaNeueLight = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeueLight.ttf");
        HelveticaNeue_Medium = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue_Medium.ttf");
        // Preference file named after the app name string; setupmap, setLocationData, the search
        // handler and NormalRegister all read or write this same file.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);
        myFilter = new IntentFilter();
        myFilter.addAction("android.location.PROVIDERS_CHANGED");
        // The client is built only when Play services is usable; otherwise mGoogleApiClient stays
        // null, so onStart never connects and no location updates arrive.
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }
        try {
            // Initialises the maps library before the MapView is used; a failure is only logged,
            // and the map setup still goes ahead.
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The MapView is fed lifecycle calls by hand; onResume is forwarded right away here,
        // because the activity's own onResume does not forward it.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.onResume();
        // Shown by NormalRegister before the upload and dismissed when it ends; it cannot be
        // cancelled, so the user waits for the request.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);
        // A chosen suggestion is geocoded off the UI thread because the lookup is a blocking HTTP
        // call; only the map refresh goes back to the UI thread.
        et_search_map.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String selectedDestPlace = (String) parent.getItemAtPosition(position);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the lookup or parsing fails, getLatLong yields (0,0), so "0.0" is
                        // stored for both keys and setupmap marks that point; run_web_service then
                        // rejects the resulting "0.0,0.0" coordinate text unless a searched
                        // address is present.
                        LatLng latlng = getLatLong(getLocationInfo(selectedDestPlace));
                        prefeMain.edit().putString("current_lat", String.valueOf(latlng.latitude)).apply();
                        prefeMain.edit().putString("current_long", String.valueOf(latlng.longitude)).apply();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupmap(true);
                            }
                        });
                    }
                }).start();
            }
        });
        // Toggles the selected state, which NormalRegister reads as the visibility flag: selected
        // sends "1" and unselected sends "0". setUI starts it selected.
        original_address_visibility_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!original_address_visibility_switch.isSelected()) {
                    original_address_visibility_switch.setSelected(true);
                } else {
                    original_address_visibility_switch.setSelected(false);
                }
            }
        });
        register_now.setOnClickListener(this);
        back_to_login.setOnClickListener(this);
        et_search_map.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        } else {
            super.onBackPressed();
        }
    }
    @Override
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
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.e(TAG, "onStop disconnect");
            mLastLocation = null;
        }
    }
    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
        Log.e(TAG, "onDestroy Call");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            Log.e(TAG, "onDestroy disconnect");
        }
    }
    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }
    //Location
    //---------------------------------------------------------------location--------------------------------------------
    //---------------------------------------------------------------location--------------------------------------------
    //---------------------------------------------------------------location--------------------------------------------
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Matches the location settings resolution result in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1000;
    /**
     * Matches the runtime permission answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    protected GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest.Builder builder;
    protected Status status;
    protected LocationSettingsStates locationSettingsStates;
    protected Location mLastLocation;
    private String TAG_LOCATION = "LocationConnection";
    private AlertDialog alertDialogLocation = null;

    /**
     * Registers this activity for connection callbacks and the location API; building does not
     * connect, which happens in onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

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
        buildGoogleApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG_LOCATION, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        mLastLocation = null;
        str_latitude = "";
        str_longitude = "";
        buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG_LOCATION, "onLocationChanged: " + location);
        Log.e("isRequestFilterOk", "isRequestFilterOk: ");
        mLastLocation = location;
        setLocationData();
        if (orig_lat.isEmpty()) setupmap(false);
    }

    //------------------------------------------setLocationUpdatedRequest----------------------------------------------------------
    private void setLocationRequest() {
        if (!checkLocationPermission()) {
            requestLocationPermission();
        } else {
            mLocationRequest = LocationRequest.create();
            // Updates at most every 5 minutes: 5 * 60 * 1000 = 300000 ms, with the same value as
            // the fastest interval.
            mLocationRequest.setInterval(5 * 60 * 1000);
            mLocationRequest.setFastestInterval(5 * 60 * 1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A fresh builder is made on every call, so requests from earlier connections are not
            // carried over.
            if (builder != null) {
                builder = null;
            }
            builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    status = result.getStatus();
                    locationSettingsStates = result.getLocationSettingsStates();
                    // Clears the coordinates before acting on the outcome, so only a fix received
                    // after this check can fill them again.
                    str_latitude = "";
                    str_longitude = "";
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.e(TAG_LOCATION, "LocationSettingsStatusCodes.SUCCESS");
                            getLocationUpdated();
                            break;
                        // The user cannot change settings here, so no updates are requested and
                        // the coordinates stay empty.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e(TAG_LOCATION, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.e(TAG_LOCATION, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                            try {
                                // Shows the system dialog asking to change location settings; the
                                // answer comes back to onActivityResult under
                                // REQUEST_CHECK_SETTINGS. A failure to send it is ignored.
                                status.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------
    private void getLocationUpdated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Log.e(TAG_LOCATION, "getLocationUpdated");
            }
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Log.e(TAG_LOCATION, "getLocationUpdated");
        }
    }

    /**
     * Always clears the coordinates first. A fix whose latitude or longitude prints as "0.0" is
     * discarded: latitude 0.0 with longitude 23.1 leaves both fields empty and the preferences
     * unchanged. Otherwise both values are stored as strings for setupmap.
     */
    private void setLocationData() {
        str_latitude = "";
        str_longitude = "";
        if (mLastLocation != null) {
            Log.i(TAG_LOCATION, "setLocationData Lat Lng: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
            if (String.valueOf(mLastLocation.getLatitude()).equals("null") || String.valueOf(mLastLocation.getLatitude()).isEmpty() ||
                    String.valueOf(mLastLocation.getLatitude()).equalsIgnoreCase("0.0") || String.valueOf(mLastLocation.getLongitude()).equalsIgnoreCase("0.0")) {
            } else {
                str_latitude = String.valueOf(mLastLocation.getLatitude());
                str_longitude = String.valueOf(mLastLocation.getLongitude());
                prefeMain.edit().putString("current_lat", str_latitude).apply();
                prefeMain.edit().putString("current_long", str_longitude).apply();
            }
        }
    }

    //------------------------------------------setLocation----------------------------------------------------------
    private void requestLocationPermission() {
        Log.i(TAG, "Location has NOT been granted. Requesting permission.");
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying Location rationale to provide additional context.");
            dialogLocationSetting(false);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * With from_result true, which means after a denial, OK opens this app's system settings page
     * so the permission can be granted there; with false, OK asks for the permission again. Any
     * dialog already showing is dismissed first, so dialogs do not stack.
     */
    private void dialogLocationSetting(final boolean from_result) {
        if (alertDialogLocation != null && alertDialogLocation.isShowing()) {
            alertDialogLocation.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_location_service));
        builder.setMessage(getString(R.string.msg_location_service_permission)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (from_result) {
                    Intent i = new Intent();
                    i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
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
            case REQUEST_LOCATION_PERMISSION: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Location permission has now been granted. Showing preview.");
                    setLocationRequest();
                } else {
                    Log.i(TAG, "Location permission was NOT granted.");
                    dialogLocationSetting(true);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e(TAG_LOCATION, "REQUEST_CHECK_SETTINGS.RESULT_OK");
                        getLocationUpdated();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e(TAG_LOCATION, "REQUEST_CHECK_SETTINGS.RESULT_CANCELED");
                        mLastLocation = null;
                        str_latitude = "";
                        str_longitude = "";
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_to_login:
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.btn_register:
                run_web_service();
                break;
            case R.id.et_search_map:
                onMarkerClick = false;
                et_search_map.setFocusable(true);
                et_search_map.setFocusableInTouchMode(true);
                et_search_map.requestFocus();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return true;
    }

    /**
     * Must run after the typefaces are loaded in onCreate, since it applies them. The coordinate
     * field starts hidden until setupmap shows it, and the search field starts non-focusable until
     * it is tapped.
     */
    private void setUI() {
        original_address_visibility_switch = (ImageView) findViewById(R.id.original_address_visibility_switch);
        register_now = (TextView) findViewById(R.id.btn_register);
        back_to_login = (TextView) findViewById(R.id.back_to_login);
        edt_address = (TextView) findViewById(R.id.edt_address);
        mMapView = (MapView) findViewById(R.id.step2_mapview);
        et_search_map = (AutoCompleteTextView) findViewById(R.id.et_search_map);
        et_search_map.setTypeface(HelveticaNeueLight);
        TextInputLayout address_autocomplete_input_layout = (TextInputLayout) findViewById(R.id.address_autocomplete_input_layout);
        EditText edt_original_address_status = (EditText) findViewById(R.id.edt_original_address_status);
        TextInputLayout original_address_input_layout = (TextInputLayout) findViewById(R.id.original_address_input_layout);
        original_address_input_layout.setTypeface(HelveticaNeue_Medium);
        original_address_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        address_autocomplete_input_layout.setTypeface(HelveticaNeue_Medium);
        edt_original_address_status.setFocusable(false);
        edt_address.setVisibility(View.GONE);
        et_search_map.setFocusable(false);
        original_address_visibility_switch.setSelected(true);
        if (!onMarkerClick) {
            et_search_map.setAdapter(new PlacesAutoCompleteAdapter(mActivity, R.layout.view_place_search));
        }
    }

    /**
     * Below Android M the permission counts as granted without checking res, because it was
     * granted at install.
     */
    private boolean checkLocationPermission() {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = mActivity.checkCallingOrSelfPermission(permission);
        boolean isGranted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? res == PackageManager.PERMISSION_GRANTED : true);
        Log.e(TAG_LOCATION, "checkLocationPermission() : " + isGranted);
        return isGranted;
    }

    /**
     * Shows the Play services resolution dialog when the user can fix the problem, but returns
     * false either way, so no client is built in this activity instance.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The condition groups as (both fields empty) OR (latitude text is "0.0"). For example, empty
     * fields or a coordinate text of "0.0,0.0" both give the empty address toast, even when the
     * search field has text; "0.05,9.4" passes. The searched address is preferred over the raw
     * "lat,lng" text.
     */
    private void run_web_service() {
        if (edt_address.getText().toString().trim().isEmpty() && et_search_map.getText().toString().trim().isEmpty() || edt_address.getText().toString().trim().startsWith("0.0,")) {
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_address_empty));
        } else {
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                if(et_search_map.getText().toString().trim().isEmpty()) {
                    getStepData().put("address", edt_address.getText().toString().trim());
                }else{
                    getStepData().put("address", et_search_map.getText().toString().trim());
                }
                // The address joins the other fields in RegistrationActivity.step_data, and
                // NormalRegister sends every entry of that map.
                new NormalStep2Activity.NormalRegister().execute();
            } else {
                DialogClasses.showDialogInternetAlert2(mActivity);
            }
        }
    }

    /**
     * The sign-up fields that run_web_service completes with the address and NormalRegister
     * sends: the private sign-up's step one here; StepTwoActivity returns the business one.
     */
    protected HashMap<String, String> getStepData() {
        return RegistrationActivity.step_data;
    }

    /**
     * Marker icon built in onMapReady and reused for every marker placed by setupmap and by map
     * taps.
     */
    Bitmap micon = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_yellow);
        micon = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 180, 170, false);
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        mMap.setTrafficEnabled(true);
        mMap.setIndoorEnabled(true);
        mMap.setBuildingsEnabled(true);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-2.51525231143, 23.0767647922), 3.0f));
        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            setupmap(false);
        }
    }

    /**
     * Does nothing when the map is not ready or no latitude is stored, and in that case no tap
     * listener is set either. Otherwise it replaces the marker with the stored point, zooms in,
     * and installs the map tap listener. The reverse geocoding task reads edt_address, so the
     * coordinate text has to be set before the task runs; get() waits for its result.
     */
    private void setupmap(boolean searchAdapterClicked) {
        if (mMap != null) {
            mMap.clear();
            if (!prefeMain.getString("current_lat", "").isEmpty()) {
                double latitude = Double.valueOf(prefeMain.getString("current_lat", ""));
                double longitude = Double.valueOf(prefeMain.getString("current_long", ""));
                orig_lat = String.valueOf(latitude);
                orig_lng = String.valueOf(longitude);
                // Writes the point as "lat,lng", for example "48.85,2.35";
                // GetAddressFromCordinates sends this text as the latlng query, and
                // run_web_service checks it for a "0.0," prefix.
                edt_address.setText(String.format("%s,%s", orig_lat, orig_lng));
                try {
                    String title = "";
                    if (et_search_map.getText().toString().trim().isEmpty()) {
                        title = new GetAddressFromCordinates().execute().get();
                        et_search_map.setText(title);
                    } else if (searchAdapterClicked) {
                        title = et_search_map.getText().toString().trim();
                        new GetAddressFromCordinates().execute().get();
                    }
                    et_search_map.setSelection(et_search_map.getText().length());
                    mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(title)
                            .icon(BitmapDescriptorFactory.fromBitmap(micon)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                edt_address.setVisibility(View.VISIBLE);
                // Zoom 13 centred on the stored point, read from preferences again.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(prefeMain.getString("current_lat", "")), Double.valueOf(prefeMain.getString("current_long", ""))), 13.0f));
                // A tap replaces the marker and sends the tapped point as the origin. The
                // coordinate text is updated before the lookup because the task reads it. The
                // search field is made non-focusable so that tapping it goes through onClick,
                // which restores editing.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        mMap.clear();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        Marker marker = mMap.addMarker(markerOptions);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(micon));
                        marker.showInfoWindow();
                        orig_lat = String.valueOf(latLng.latitude);
                        orig_lng = String.valueOf(latLng.longitude);
                        edt_address.setText(String.format("%s,%s", latLng.latitude, latLng.longitude));
                        onMarkerClick = true;
                        et_search_map.setFocusable(false);
                        try {
                            String title = new GetAddressFromCordinates().execute().get();
                            et_search_map.setText(title);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * The address is URL-encoded as UTF-8. An IO error, an empty response or invalid JSON all
     * return an empty JSONObject, which makes getLatLong yield (0,0).
     */
    private JSONObject getLocationInfo(String address) {
        String response = "";
        try {
            response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + getString(R.string.app_map_android_key) + "&address=" + URLEncoder.encode(address, "utf8") + "&sensor=false", "GET");
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        if (response != null && !response.isEmpty()) {
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Reads the location of the first result only. A missing key or an empty results array ends in
     * a JSONException, which leaves both values at 0.
     */
    private LatLng getLatLong(JSONObject jsonObject) {
        double latitude = 0, longitute = 0;
        try {
            longitute = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new LatLng(latitude, longitute);
    }

    /**
     * The argument is the "lat,lng" text sent as the reverse geocoding query. Only the first
     * result's components are read, and if a type appears more than once the later one wins.
     * Returns "" on IO or JSON errors and sets City and Country as a side effect.
     */
    private String getAddressBy_Lat_long1(String coordinates) {
        JSONObject jsonObject;

        String address1 = "";
        try {
            String response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + getString(R.string.app_map_android_key) + "&latlng=" + coordinates, "GET");
            if (response != null && !response.isEmpty()) {
                jsonObject = new JSONObject(response);
                JSONArray jsonArray = (JSONArray) jsonObject.get("results");
                String current_street = "", sublocality_level_2 = "", sublocality_level_1 = "", administrative_area_level_1 = "", locality = "", country = "";
                JSONObject jsonObject2 = null;
                JSONArray jsonArray2 = null;
                //-----------------------------------location----------------------------------------------------------------------------
                //-----------------------------------location----------------------------------------------------------------------------
                jsonObject2 = jsonArray.optJSONObject(0);
                jsonArray2 = jsonObject2.optJSONArray("address_components");
                for (int p = 0; p < jsonArray2.length(); p++) {
                    JSONObject jsonObject_all_data = jsonArray2.getJSONObject(p);
                    JSONArray jsonArrayTypes = jsonObject_all_data.getJSONArray("types");
                    // Types are matched against the array's JSON text with quotes included, so
                    // "\"locality\"" does not match a ["sublocality"] entry, because in that text
                    // the quote comes before "sub".
                    if (jsonArrayTypes.toString().contains("\"street_number\"")) {
                        jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"route\"")) {
                        current_street = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_3\"")) {
                        jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_2\"")) {
                        sublocality_level_2 = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_1\"")) {
                        sublocality_level_1 = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"administrative_area_level_2\"")) {
                        jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"administrative_area_level_1\"")) {
                        administrative_area_level_1 = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"locality\"")) {
                        locality = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"country\"")) {
                        country = jsonObject_all_data.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"postal_code\"")) {
                        jsonObject_all_data.getString("long_name");
                    }
                }

                //address composition-------------------------------------------------------------------

                if (current_street != null && current_street.length() > 0) {
                    address1 = address1 + current_street + ",";
                }
                if (sublocality_level_2 != null && sublocality_level_2.length() > 0) {
                    address1 = address1 + sublocality_level_2 + ",";
                }
                if (sublocality_level_1 != null && sublocality_level_1.length() > 0) {
                    address1 = address1 + sublocality_level_1 + ",";
                }
                if (locality != null && locality.length() > 0) {
                    address1 = address1 + locality + ",";
                    City = locality;
                }
                if (administrative_area_level_1 != null && administrative_area_level_1.length() > 0) {
                    address1 = address1 + administrative_area_level_1 + ",";
                }
                if (country != null && country.length() > 0) {
                    address1 = address1 + country + ",";
                    Country = country;
                }
                // Drops the final comma: "Main St,Springfield,US," becomes "Main
                // St,Springfield,US".
                address1 = address1.substring(0, address1.length() - 1);
                Log.e("address :", address1);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return address1;
    }

    /**
     * City and Country are filled by reverse geocoding. str_latitude and str_longitude hold the
     * last accepted fix and are cleared whenever the connection or settings state changes.
     */
    private String Country = "", City = "", TAG = NormalStep2Activity.class.getSimpleName(), str_latitude = "", str_longitude = "";
    private SharedPreferences prefeMain;
    private AlertDialog alert = null;
    private ProgressDialog progressDialog;
    private String visibility = "1";
    /**
     * Copies the profile of a register or login reply into preferences; each "see on map" flag is
     * reset to "0". LoginActivity stores its reply with this too.
     */
    static void saveUserProfile(SharedPreferences.Editor editor, JSONObject data) {
        editor.putString("FB_profile_pic", data.optString("image").trim());
        editor.putString("user_id", data.optString("id"));
        editor.putString("first_name", data.optString("first_name").trim());
        editor.putString("last_name", data.optString("last_name").trim());
        editor.putString("email", data.optString("email").trim());
        editor.putString("mobile", data.optString("phone").trim());
        editor.putString("user_type", data.optString("user_type"));
        editor.putString("commany_name", data.optString("company_name").trim());
        editor.putString("country_code", data.optString("country_code").trim());
        editor.putString("country_name", data.optString("country_name"));
        editor.putString("visible", data.optString("visibility"));
        editor.putString("category_id", data.optString("category_id").trim());
        editor.putString("category_name", data.optString("category_name").trim());
        editor.putString("isAddedFriend_see_on_map", "0");
        editor.putString("isFav_see_on_map", "0");
        editor.putString("website", data.optString("website").trim());
        editor.putString("contact_email", data.optString("contact_email").trim());
        editor.putString("address", data.optString("location").trim());
        if(data.has("origional_address_visibility_status")){
            editor.putString("origional_address_visibility_status", data.optString("origional_address_visibility_status"));
        }if(data.has("orig_latitude") && !data.optString("orig_latitude").trim().equalsIgnoreCase("0.000000000000")){
            editor.putString("origin_lat", data.optString("orig_latitude").trim());
            editor.putString("origin_long", data.optString("orig_longitude").trim());
        }else{
            editor.putString("origin_lat", data.optString("latitude").trim());
            editor.putString("origin_long", data.optString("longitude").trim());
        }
        editor.apply();
        editor.commit();
    }

//------------------------------------------NormalRegister----------------------------------------------------------
    private class NormalRegister extends AsyncTask<Void, Void, Void> {
        final SharedPreferences.Editor editor = prefeMain.edit();
        String message;
        boolean status;
        String response = "";
        String device_gcm_id = "", address = "";
        String str_origional_address_visibility = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            if(original_address_visibility_switch.isSelected()){
                str_origional_address_visibility = "1";
            }else{
                str_origional_address_visibility = "0";
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                device_gcm_id = MyInstanceIDListenerService.getRefreshedToken();
                MultipartUtility multipart = new MultipartUtility(WebServiceUrls.Custom_Register, "UTF-8");
                if (getStepData().size() > 0) {
                    for (String key : getStepData().keySet()) {
                        multipart.addFormField(key, getStepData().get(key));
                        jsonObject.put(key, getStepData().get(key));
                    }
                }
                multipart.addFormField("orig_latitude", orig_lat);
                multipart.addFormField("orig_longitude", orig_lng);
                multipart.addFormField("origional_address_visibility_status", str_origional_address_visibility);
                jsonObject.put("orig_latitude", orig_lat);
                jsonObject.put("orig_longitude", orig_lng);
                jsonObject.put("origional_address_visibility_status", str_origional_address_visibility);

                Log.e("params", jsonObject.toString());
                response = multipart.finish1();
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    Log.e("response", response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    // Only on a true status is the returned profile copied into preferences; each
                    // "see on map" flag is reset to "0".
                    if (status) {
                        JSONObject data = json.getJSONObject("data");
                        Log.e("data", data.toString());
                        saveUserProfile(editor, data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("response", e.toString());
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
                MyCustomeToast.showToast(mActivity, "" + e);
            }
        }
    }

    /**
     * Without the fine location permission the user goes to GeoLocationActivity, and with it to
     * HomeActivity. The clear-task flags start a new task, so back does not return to
     * registration.
     */
    public void checkLocationPermission2() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Intent mainIntent = new Intent(mActivity, GeoLocationActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        } else {
            Intent mainIntent = new Intent(mActivity, HomeActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Origin sent on registration. It stays empty until setupmap or a map tap sets it from the
     * chosen point.
     */
    private String orig_lat = "", orig_lng = "";

    /**
     * Ignores its parameters and reverse geocodes the current coordinate text. Callers block on
     * get() for the address string, which is "" when the lookup fails.
     */
    private class GetAddressFromCordinates extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String address = "";
            try {
                address = getAddressBy_Lat_long1(edt_address.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return address;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
