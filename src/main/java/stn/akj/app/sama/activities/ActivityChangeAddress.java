/*
 * Lets a user choose an address on a map and save it to their profile on the server. The starting
 * point comes from intent extras or from the stored profile. The user can move it by picking an
 * autocomplete suggestion, which is forward-geocoded through the web geocoding service; by tapping
 * the map; or by asking for the device's current position through the fused location client. Each
 * move updates the coordinate fields and tv_lat_lng, and the text in tv_lat_lng is
 * reverse-geocoded to refill the search field. Saving posts orig_lat/orig_lng, the search text and
 * the visibility switch, then copies the returned profile into SharedPreferences and closes the
 * screen. Nothing is drawn until onMapReady has run.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import database.DBhelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.adapter.PlacesAutoCompleteAdapter;
import stn.akj.app.sama.services.GPSTracker;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * The activity is itself the receiver for map readiness, Play services client connection events
 * and fused location updates, so those callbacks all share the fields below.
 */
public class ActivityChangeAddress extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private Activity mActivity;
    private MapView mMapView;
    private TextView tv_save, tv_lat_lng, txt_alert_switch_on, txt_alert_switch_off;
    private GoogleMap mMap;
    private ProgressDialog progressDialog;
    private SharedPreferences prefeMain;
    private DBhelper dBhelper;
    private Typeface HelveticaNeue_Medium, HelveticaNeueLight;
    /**
     * globle_lat/globle_lng hold the point setupmap should draw. orig_lat/orig_lng hold the point
     * that EditProfile sends. setupmap copies globle into orig after parsing, while a map tap
     * changes only orig. All start empty, and empty globle values make setupmap draw nothing.
     */
    private String orig_lat = "", orig_lng = "", City = "", Country = "", globle_lat = "", globle_lng = "";
    private AutoCompleteTextView et_search_map;
    /**
     * onMarkerClick becomes true after a map tap and false when the search field is tapped.
     * isCurrentAddress is set by the current-location button so that the next setupmap replaces
     * the search text with the reverse-geocoded address; setupmap then clears it.
     */
    private boolean onMarkerClick, isCurrentAddress;
    private ImageView original_address_visibility_switch, iv_current_location;
    /**
     * These request codes are matched again in onActivityResult and onRequestPermissionsResult to
     * route the answers back.
     */
    private final static int REQUEST_CHECK_SETTINGS = 1000, REQUEST_LOCATION_PERMISSION = 1001;
    private LocationRequest mLocationRequest;
    /**
     * Filled by the location-settings callback in setLocationRequest with the latest settings
     * check result.
     */
    protected com.google.android.gms.common.api.Status status;
    protected LocationSettingsStates locationSettingsStates;
    private LocationSettingsRequest.Builder builder;
    protected Location mLastLocation;
    private String TAG_LOCATION = "LocationConnection EventsFrag", TAG = "EventsFragment";
    private AlertDialog alertDialogLocation = null;
    private IntentFilter myFilter;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The last fix accepted by setLocationData. Empty means there is no usable fix, and in that
     * case the current-location button starts a settings check instead of drawing.
     */
    private String str_latitude = "", str_longitude = "";
    /**
     * Stays null when checkPlayServices fails; the lifecycle methods and setLocationRequest test
     * for null before using it.
     */
    protected GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile_address);
        mActivity = this;
        dBhelper = new DBhelper(mActivity);
        // The profile values read here (user_id, address, origin_lat, origin_long, user_type,
        // origional_address_visibility_status) and written by EditProfile all live in this
        // preferences file, which is named after the app name string.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        // The dialog cannot be cancelled by the user; EditProfile shows it in onPreExecute and
        // dismisses it in onPostExecute.
        progressDialog.setCancelable(false);
        // setUI assigns the view fields that the listeners below use, and it relies on the
        // typefaces created just above, so this call must stay between the two.
        setUI();

        myFilter = new IntentFilter();
        myFilter.addAction("android.location.PROVIDERS_CHANGED");
        // A client is built only when Play services report SUCCESS. Otherwise checkPlayServices
        // may show its resolution dialog and no location client exists for this run.
        if (checkPlayServices())
            buildGoogleApiClient();
        try {
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // MapView needs the activity lifecycle forwarded to it. getMapAsync later calls
        // onMapReady, which is where the initial marker gets drawn, and the view is resumed here
        // right after creation.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.onResume();

        // The search field starts non-focusable (setUI) and a map tap makes it non-focusable
        // again. Tapping it makes it editable and clears onMarkerClick.
        et_search_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerClick = false;
                et_search_map.setFocusable(true);
                et_search_map.setFocusableInTouchMode(true);
                et_search_map.requestFocus();
            }
        });
        et_search_map.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes PlacesAutoCompleteAdapter supplies suggestion strings.
                final String selectedDestPlace = (String) parent.getItemAtPosition(position);
                // Forward geocoding does network I/O, which Android forbids on the main thread.
                // The result is applied on a background thread, and setupmap is then posted back
                // to the UI thread because it touches views and the map.
                new Thread(new Runnable() {
                    public void run() {
                        // If the geocoding request fails or has no results, getLatLong catches
                        // the JSONException and returns (0.0, 0.0): the user is told, and the
                        // point stays where it was.
                        final LatLng latlng = getLatLong(ActivityChangeAddress.getLocationInfo(selectedDestPlace, getString(R.string.app_map_android_key)));
                        final boolean found = latlng.latitude != 0.0 || latlng.longitude != 0.0;
                        if (found) {
                            globle_lat = String.valueOf(latlng.latitude);
                            globle_lng = String.valueOf(latlng.longitude);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Passing true keeps the chosen suggestion text as the marker
                                // title instead of replacing it with the reverse-geocoded address.
                                if (found) setupmap(true);
                                else MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                            }
                        });
                    }
                }).start();
            }
        });


        // Toggles the switch's selected state and swaps which notice text is visible. EditProfile
        // reads the selected state as "1" or "0".
        original_address_visibility_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!original_address_visibility_switch.isSelected()) {
                    original_address_visibility_switch.setSelected(true);
                    txt_alert_switch_off.setVisibility(View.GONE);
                    txt_alert_switch_on.setVisibility(View.VISIBLE);
                } else {
                    original_address_visibility_switch.setSelected(false);
                    txt_alert_switch_off.setVisibility(View.VISIBLE);
                    txt_alert_switch_on.setVisibility(View.GONE);
                }
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save starts only when a connection is reported; otherwise a dialog is shown
                // and nothing is sent.
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    new EditProfile().execute();
                } else {
                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                }

            }
        });

        iv_current_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no permission, the button asks for it. With a cached fix, it draws that fix
                // directly. With no fix, it starts a settings check; once onLocationChanged
                // delivers a fix, setLocationData clicks this button again, and this time the else
                // branch runs.
                if (!checkLocationPermission()) {
                    requestLocationPermission();
                } else {
                    isCurrentAddress = true;
                    if (str_latitude.isEmpty())
                        setLocationRequest();
                    else {
                        // Updates are registered again so that later fixes keep refreshing
                        // str_latitude/str_longitude.
                        getLocationUpdated();
                        globle_lat = str_latitude;
                        globle_lng = str_longitude;
                        tv_lat_lng.setText(globle_lat + "," + globle_lng);
                        // Passing false with isCurrentAddress true makes setupmap reverse-geocode
                        // the new point and overwrite the search text.
                        setupmap(false);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private AlertDialog alert11, alert = null;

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
        if (mGoogleApiClient != null) {
            // The client is disconnected only if it is connected, and the last fix is dropped.
            // str_latitude/str_longitude are not touched here.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
                Log.e(TAG, "onStop disconnect");
                mLastLocation = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed before super.onDestroy, which keeps the MapView lifecycle
        // forwarding in step with the activity.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.setTrafficEnabled(true);
            mMap.setBuildingsEnabled(true);
        }
        // The stored or passed address needs no location permission to be drawn.
        setProfileData();
    }

    private boolean checkLocationPermission() {
        // Below Android M there are no runtime permissions, so the permission is treated as
        // granted. From M on, only the fine-location result counts.
        int res = mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || res == PackageManager.PERMISSION_GRANTED);
        Log.e(TAG_LOCATION, "checkLocationPermission() : " + isGranted);
        return isGranted;
    }

    private boolean checkPlayServices() {
        // Any code other than SUCCESS returns false. A dialog is shown first only when the error
        // is one the user can resolve.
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

    private void setProfileData() {
        // Intent extras "address", "lat" and "lng" take priority over the stored profile. Without
        // them, the stored address is used only for a logged-in user, meaning a non-empty user_id.
        if (getIntent().getExtras() != null && getIntent().hasExtra("address")) {
            et_search_map.setText(getIntent().getExtras().getString("address"));
            globle_lat = getIntent().getExtras().getString("lat");
            globle_lng = getIntent().getExtras().getString("lng");
            // This is a plain string comparison, so only the exact text "0.0" triggers the split.
            // For example, address "48.85,2.35" gives globle_lat "48.85" and globle_lng "2.35".
            if (globle_lat.equalsIgnoreCase("0.0")) {
                // the address text holds "lat,lng" in this case
                String coordinates[] = (et_search_map.getText().toString()).split(",");
                globle_lat = coordinates[0];
                globle_lng = coordinates[1];
            }
            tv_lat_lng.setText(String.format("%s,%s", globle_lat, globle_lng));
        } else {
            if (!prefeMain.getString("user_id", "").isEmpty()) {
                if (!prefeMain.getString("address", "").isEmpty()) {
                    et_search_map.setText(prefeMain.getString("address", ""));
                    globle_lat = prefeMain.getString("origin_lat", "");
                    globle_lng = prefeMain.getString("origin_long", "");
                    tv_lat_lng.setText(String.format("%s,%s", globle_lat, globle_lng));
                } else {
                    // A logged-in user with no stored address gets the visibility switch
                    // preselected, and globle stays empty, so no marker is drawn.
                    original_address_visibility_switch.setSelected(true);
                }
            }


        }
        // setupmap runs in every branch. If globle is still empty, it only clears the map.
        setupmap(false);
    }

    /**
     * Parses globle, copies it into orig and shows it in tv_lat_lng, then picks the marker title.
     * An empty search field gets the reverse-geocoded address. A suggestion pick keeps its text. A
     * current-location request replaces the text with the reverse-geocoded address. In any other
     * case the text is kept and the title is empty. It then centres the camera at zoom 13 and
     * installs the map-tap handler.
     */
    private void setupmap(boolean search_adapter_clicked) {
        String title;
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_yellow);
        // The pin bitmap is scaled to 180 by 170 pixels. It is final so the tap listener below can
        // reuse it.
        final Bitmap micon = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 180, 170, false);
        if (mMap != null) {
            mMap.clear();

            if (!globle_lat.isEmpty() && !globle_lng.isEmpty()) {
                // globle values must be decimal strings here. Double.valueOf throws
                // NumberFormatException on other text, and that exception is not among those
                // caught below.
                double latitude = Double.valueOf(globle_lat);
                double longitute = Double.valueOf(globle_lng);

                // Round-tripping through double normalises the text, so "48.850" becomes "48.85".
                // These orig values are what EditProfile sends.
                orig_lat = String.valueOf(latitude);
                orig_lng = String.valueOf(longitute);
                String cordinats = orig_lat.trim() + ", " + orig_lng.trim();
                // tv_lat_lng must be set before any GetAddressFromCordinates runs, because that
                // task reads its coordinates from this view, not from the variables.
                tv_lat_lng.setText(cordinats);
                try {
                    title = "";
                    if (et_search_map.getText().toString().trim().isEmpty()) {
                        // get() makes the UI thread wait for the reverse-geocoded string. If
                        // anything fails inside the task, the string is empty.
                        title = new GetAddressFromCordinates().execute().get();
                        et_search_map.setText(title);
                    } else {

                        if (search_adapter_clicked) {
                            title = et_search_map.getText().toString().trim();
                            new GetAddressFromCordinates().execute().get();
                        } else if (isCurrentAddress) {
                            title = new GetAddressFromCordinates().execute().get();
                            et_search_map.setText(title);
                        }
                    }
                    et_search_map.setSelection(et_search_map.getText().length());
                    // Clearing the flag here means later redraws keep whatever address text the
                    // user has.
                    isCurrentAddress = false;
                    mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitute)).title(title).icon(BitmapDescriptorFactory.fromBitmap(micon)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitute)).icon(BitmapDescriptorFactory.fromBitmap(micon)));
                // The camera jumps without animation to a fixed zoom of 13, centred on the marker.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitute), 13));

                // A tap replaces the marker and moves orig and tv_lat_lng to the tapped point, but
                // leaves globle unchanged. A later setupmap call therefore draws the globle point
                // again, and the save uses whichever point was set last.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        mMap.clear();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        Marker marker = mMap.addMarker(markerOptions);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(micon));
                        orig_lat = String.valueOf(latLng.latitude);
                        orig_lng = String.valueOf(latLng.longitude);
                        String cordinats = latLng.latitude + ", " + latLng.longitude;
                        tv_lat_lng.setText(cordinats);
                        onMarkerClick = true;
                        // The field stays non-focusable until the user taps it, which runs the
                        // click listener in onCreate.
                        et_search_map.setFocusable(false);
                        try {
                            // tv_lat_lng now holds "lat, lng". getAddressBy_Lat_long1 splits it on
                            // the comma and trims each part.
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

    //    to get location name by latitude and longitude
    private String getAddressBy_Lat_long(double lat, double lng) {
        String address1 = "";
        String full_address = "";
        try {
            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
            if (Geocoder.isPresent()) {
                List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                if (addresses.size() > 0) {
                    full_address = addresses.get(0).getAddressLine(0);
                    String add1 = addresses.get(0).getSubLocality();
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    String knownName = addresses.get(0).getFeatureName();
                    if (add1 != null && add1.length() > 0)
                        address1 = address1 + add1 + ",";
                    if (city != null && city.length() > 0)
                        address1 = address1 + city + ",";

                    if (state != null && state.length() > 0)
                        address1 = address1 + state + ",";
                    if (country != null && country.length() > 0)
                        address1 = address1 + country + ",";
                    address1 = address1.substring(0, address1.length() - 1);
                    System.out.println(addresses.size() + addresses.get(0).getLocality() + addresses.get(0).getSubLocality());
                    Log.e("address1", address1);
                    System.out.println("Full_address:" + full_address + "  add1:" + add1 + " city:" + city + " state:" + state + " country:" + country + " postalCode:" + postalCode +
                            " knownName:" + knownName + "  sub_locality:" + addresses.get(0).getSubLocality() + "  SubThoroughfare:" + addresses.get(0).getSubThoroughfare() +
                            "  SubAdminArea:" + addresses.get(0).getSubAdminArea() + "  Premises:" + addresses.get(0).getPremises());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return address1;
    }

    /**
     * Static, so it can be called from the background thread in onCreate. The address is
     * URL-encoded as UTF-8. An I/O failure, an empty body or invalid JSON all return an empty
     * JSONObject, which getLatLong turns into (0.0, 0.0).
     */
    public static JSONObject getLocationInfo(String address, String Key) {
        String response = "";
        try {
            response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + Key + "&address=" + URLEncoder.encode(address, "utf8") + "&sensor=false", "GET");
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

    private void setUI() {
        //region... Toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero content insets let the custom title view start at the toolbar's edge.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        LinearLayout ll_original_address_visibility_layout = (LinearLayout) findViewById(R.id.ll_original_address_visibility_layout);
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.register_title1));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setText(getString(R.string.txt_unreggistrer));
        tv_save.setTextColor(ContextCompat.getColor(this, R.color.white));
        mMapView = (MapView) findViewById(R.id.profile_mapview);
        EditText et_original_address_status = (EditText) findViewById(R.id.edt_original_address_status);
        txt_alert_switch_on = (TextView) findViewById(R.id.txt_alert_switch_on);
        txt_alert_switch_off = (TextView) findViewById(R.id.txt_alert_switch_off);
        TextInputLayout address_autocomplete_input_layout = (TextInputLayout) findViewById(R.id.address_autocomplete_input_layout);
        TextInputLayout original_address_input_layout = (TextInputLayout) findViewById(R.id.original_address_input_layout);
        original_address_visibility_switch = (ImageView) findViewById(R.id.original_address_visibility_switch);
        iv_current_location = (ImageView) findViewById(R.id.iv_current_location);
        tv_lat_lng = (TextView) findViewById(R.id.tv_lat_lng);
        et_search_map = (AutoCompleteTextView) findViewById(R.id.et_search_map);
        et_search_map.setTypeface(HelveticaNeueLight);
        // The search field starts non-focusable so it only becomes editable through its click
        // listener.
        et_search_map.setFocusable(false);
        et_original_address_status.setFocusable(false);

        original_address_input_layout.setTypeface(HelveticaNeue_Medium);
        address_autocomplete_input_layout.setTypeface(HelveticaNeue_Medium);
        original_address_input_layout.getEditText().setTypeface(HelveticaNeueLight);

        // Users whose stored user_type is "Pro" (any case) do not see the visibility row. The
        // switch state is still sent on save.
        if (!prefeMain.getString("user_type", "").isEmpty() && prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
            ll_original_address_visibility_layout.setVisibility(View.GONE);
        } else {
            ll_original_address_visibility_layout.setVisibility(View.VISIBLE);
        }
        // Only the stored value "1" turns the switch on. Any other value, or a missing one, leaves
        // it off.
        if (prefeMain.getString("origional_address_visibility_status", "").equalsIgnoreCase("1")) {
            original_address_visibility_switch.setSelected(true);
            txt_alert_switch_on.setVisibility(View.VISIBLE);
            txt_alert_switch_off.setVisibility(View.GONE);
        } else {
            original_address_visibility_switch.setSelected(false);
            txt_alert_switch_off.setVisibility(View.VISIBLE);
            txt_alert_switch_on.setVisibility(View.GONE);
        }

        // setUI runs only from onCreate, before anything can set onMarkerClick, so the adapter is
        // always attached.
        if (!onMarkerClick) {
            et_search_map.setAdapter(new PlacesAutoCompleteAdapter(mActivity, R.layout.view_place_search));
        }
    }

    /**
     * Reverse-geocodes whatever tv_lat_lng currently shows and ignores its parameters. Callers
     * wait on get() for the result. Any exception in the lookup produces "".
     */
    private class GetAddressFromCordinates extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String address = "";
            try {
                // Any failure inside getAddressBy_Lat_long1 is caught here, including runtime
                // exceptions on malformed coordinates, an empty results array or no matched
                // components.
                address = getAddressBy_Lat_long1(tv_lat_lng.getText().toString().trim());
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

    /**
     * Reads geometry.location from the first result. Given
     * {"results":[{"geometry":{"location":{"lat":48.85,"lng":2.35}}}]} it returns LatLng(48.85,
     * 2.35). An empty object or an empty results array throws JSONException, which is caught, so
     * it returns (0.0, 0.0).
     */
    public LatLng getLatLong(JSONObject jsonObject) {

        double longitute = 0.0d, latitude = 0.0d;
        try {

            longitute = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new LatLng(latitude, longitute);

    }

    /**
     * onPreExecute captures view state on the UI thread, doInBackground posts the multipart form,
     * and onPostExecute parses the reply and stores the profile. The response field carries the
     * reply between these steps.
     */
    private class EditProfile extends AsyncTask<Void, Void, Void> {
        MultipartUtility multipart;
        String response, message;
        boolean status;
        /**
         * The editor is created when the task is constructed, on the UI thread in the save
         * button's listener.
         */
        final SharedPreferences.Editor editor = prefeMain.edit();
        boolean active = true;
        String str_origional_address_visibility = "", address = "", str_company_name = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An address is sent only when a coordinate has been set (orig_lat non-empty) and the
            // field has text. Otherwise an empty address is sent.
            if (!orig_lat.isEmpty() && !et_search_map.getText().toString().trim().isEmpty()) {
                address = et_search_map.getText().toString().trim();
            } else {
                address = "";
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage("Le profil est en cours de mise à jour ...");
                progressDialog.show();
            }
            // The switch's selected state becomes the form value: "1" when selected, "0"
            // otherwise.
            if (original_address_visibility_switch.isSelected()) {
                str_origional_address_visibility = "1";
            } else {
                str_origional_address_visibility = "0";
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // user_id, address, orig_latitude and orig_longitude are always sent. Any
                // exception leaves response null, so onPostExecute only dismisses the dialog.
                multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
                multipart.addFormField("user_id", prefeMain.getString("user_id", ""));
                multipart.addFormField("address", address);

                multipart.addFormField("orig_latitude", orig_lat);
                multipart.addFormField("orig_longitude", orig_lng);
                // The visibility flag is added only when both an address and a latitude are being
                // sent.
                if (!address.isEmpty() && !orig_lat.isEmpty()) {
                    multipart.addFormField("origional_address_visibility_status", str_origional_address_visibility);
                }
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
                // The reply must have a boolean "status" and a string "message". If either is
                // missing, a JSONException is caught and printed, and the user sees nothing.
                // "active" stays true unless the reply includes it.
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getBoolean("status");
                    message = jsonObject.getString("message");
                    if (jsonObject.has("active")) {
                        active = jsonObject.optBoolean("active");
                    }
                    if (status) {
                        // A refusal shows its message once, in the else branch below.
                        MyCustomeToast.showToast(mActivity, message);
                        // The profile under "data" is copied into preferences. optString yields ""
                        // for missing keys, so absent fields overwrite stored values with empty
                        // strings. The server's "location", "orig_latitude" and "orig_longitude"
                        // become "address", "origin_lat" and "origin_long", which setProfileData
                        // reads on the next visit.
                        JSONObject data = jsonObject.getJSONObject("data");
                        editor.putString("FB_profile_pic", data.optString("image"));
                        editor.putString("user_id", data.optString("id"));
                        editor.putString("first_name", data.optString("first_name"));
                        editor.putString("last_name", data.optString("last_name"));
                        editor.putString("user_name", data.optString("user_name"));
                        editor.putString("email", data.optString("email"));
                        editor.putString("mobile", data.optString("phone"));
                        editor.putString("user_type", data.optString("user_type"));
                        editor.putString("commany_name", data.optString("company_name"));
                        editor.putString("country_code", data.optString("country_code"));

                        editor.putString("country_name", data.optString("country_name"));
                        editor.putString("visible", data.optString("visibility"));
                        editor.putString("category_id", data.optString("category_id"));
                        editor.putString("category_name", data.optString("category_name"));
                        editor.putString("account_type", data.optString("account_type"));
                        editor.putString("address", data.optString("location"));
                        editor.putString("origin_lat", data.optString("orig_latitude"));
                        editor.putString("origin_long", data.optString("orig_longitude"));
                        editor.putString("Confidential_status", data.optString("confidentialite_status"));
                        editor.putString("website", data.optString("website").trim());
                        editor.putString("contact_email", data.optString("contact_email").trim());
                        // The stored visibility flag changes only when the server returns it.
                        if (data.has("origional_address_visibility_status")) {
                            editor.putString("origional_address_visibility_status", data.optString("origional_address_visibility_status"));
                        }
                        editor.apply();
                        editor.commit();
                        // The screen closes only after a successful save. On failure it stays
                        // open.
                        finish();

                    } else {
                        // A reply with active false shows the deactivation dialog instead of the
                        // plain message.
                        if (!active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        } else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                }
            } catch (JSONException e) {
                System.out.print("" + e);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e(TAG_LOCATION, "Successfully Connected connectionHint: " + bundle);
        setLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        mLastLocation = null;
        str_latitude = "";
        str_longitude = "";
        buildGoogleApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("LocationConnection", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        mLastLocation = null;
        str_latitude = "";
        str_longitude = "";
        buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("LocationConnection", "onLocationChanged: " + location);
        Log.e("isRequestFilterOk", "isRequestFilterOk: ");
        mLastLocation = location;
        Log.e("isCurrentAddress", "" + isCurrentAddress);
        setLocationData();
    }

    /**
     * Updates are requested at high accuracy every 300000 ms (five minutes), with the fastest
     * interval set to the same value. The settings check answers asynchronously: SUCCESS starts
     * updates, RESOLUTION_REQUIRED opens the system dialog whose answer comes to onActivityResult
     * as REQUEST_CHECK_SETTINGS, and SETTINGS_CHANGE_UNAVAILABLE does nothing. Without a client
     * (no usable Play services) nothing is requested.
     */
    private void setLocationRequest() {
        if (!checkLocationPermission()) {
            requestLocationPermission();
        } else if (mGoogleApiClient != null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(300000);
            mLocationRequest.setFastestInterval(300000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (builder != null) {
                builder = null;
            }
            builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    status = locationSettingsResult.getStatus();
                    locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                    // The cached fix is cleared on every check, so the next current-location tap
                    // waits for a new onLocationChanged.
                    str_latitude = "";
                    str_longitude = "";
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SUCCESS");
                            getLocationUpdated();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                            try {
                                status.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            break;
                    }
                }
            });
        }
    }

    /**
     * From Android M on, fine-location permission is checked first. The activity is registered as
     * the update listener and the last known location is read, which may be null. That location is
     * only logged; str_latitude/str_longitude are filled in only through onLocationChanged.
     */
    private void getLocationUpdated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Log.e("LocationConnection", "getLocationUpdated");
            if (mLastLocation != null) {
                Log.e(TAG_LOCATION, "getLocationUpdated: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
            }
            Log.e("LocationConnection", "getLocationUpdated");
        }
    }

    /**
     * str_latitude/str_longitude are reset, then a fix is accepted only when neither coordinate's
     * text is "0.0". For example, a fix at (0.0, 12.3) is rejected and both fields stay empty.
     */
    private void setLocationData() {
        str_latitude = "";
        str_longitude = "";
        if (mLastLocation != null) {
            Log.i(TAG_LOCATION, "setLocationData Lat Lng: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
            if (!String.valueOf(mLastLocation.getLatitude()).equals("null") && !String.valueOf(mLastLocation.getLatitude()).isEmpty() && !String.valueOf(mLastLocation.getLatitude()).equalsIgnoreCase("0.0")
                    && !String.valueOf(mLastLocation.getLongitude()).equalsIgnoreCase("0.0")) {
                str_latitude = String.valueOf(mLastLocation.getLatitude());
                str_longitude = String.valueOf(mLastLocation.getLongitude());
                Log.e("isCurrentAddress", "" + isCurrentAddress);
                // The button runs again, now with str_latitude filled, so it draws the fix instead
                // of looping back into setLocationRequest. setupmap then clears isCurrentAddress,
                // so later updates do not click it again.
                if (isCurrentAddress)
                    iv_current_location.performClick();
            }
        }
    }

    /**
     * When the system says a rationale should be shown, the dialog's OK button asks for the
     * permission. Otherwise the permission is requested at once. Either way the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        Log.i(TAG, "Location has NOT been granted. Requesting permission.");
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying Location rationale to provide additional context.");
            dialogLocationSetting(false);

        } else {
            // Location permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Any visible copy of the dialog is dismissed first so only one shows. With from_result true,
     * OK opens this app's system details page. Otherwise OK requests the permission again. Cancel
     * only closes the dialog.
     */
    private void dialogLocationSetting(final boolean from_result) {
        if (alertDialogLocation != null && alertDialogLocation.isShowing()) {
            alertDialogLocation.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_location_service));
        builder.setMessage(getString(R.string.msg_location_service_permission))
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (from_result) {
                            Intent i = new Intent();
                            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(i);
                        } else {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), null);
        alertDialogLocation = builder.create();
        alertDialogLocation.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult");
        Log.e(TAG_LOCATION, "requestCode: " + requestCode + ", permissions[]: " + Arrays.toString(permissions) + ", grantResults[]: " + Arrays.toString(grantResults));
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Check if the only required permission has been granted
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Location permission has now been granted. Showing preview.");
                    setLocationRequest();
                } else {
                    Log.i(TAG, "Location permission was NOT granted.");
                    dialogLocationSetting(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_OK");
                        getLocationUpdated();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_CANCELED");
                        mLastLocation = null;
                        str_latitude = "";
                        str_longitude = "";
                        prefeMain.edit().putString("current_lat", "").apply();
                        prefeMain.edit().putString("current_long", "").apply();
                        break;
                }
                break;
        }
    }

    /**
     * The client uses the Location API with this activity as both connection and failure callback.
     * It is built here but connected only in onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Takes "lat,lng" or "lat, lng", trims each part and requests the reverse geocode. It then
     * joins route, sublocality_level_2, sublocality_level_1, locality, administrative_area_level_1
     * and country with commas and no spaces. For example, route "Main St", locality "Springfield"
     * and country "Utopia" give "Main St,Springfield,Utopia". The locality and country are also
     * stored in City and Country.
     */
    private String getAddressBy_Lat_long1(String coordinates) {
        String[] arr = coordinates.split(",");
        String address1 = "";
        String response;
        try {
            response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + getString(R.string.app_map_android_key) + "&" + ("latlng=" + arr[0].trim() + "," + arr[1].trim()), "GET");

            if (response != null && !response.isEmpty()) {
                JSONObject jsonObject = new JSONObject(response);
                // Only the first result's address_components are read. An empty results array
                // makes optJSONObject return null, and the error reaches the task's catch.
                JSONArray jsonArray = ((JSONArray) jsonObject.get("results")).optJSONObject(0).optJSONArray("address_components");
                String street_number = "", route = "", sublocality_level_2 = "", sublocality_level_1 = "", locality = "", sublocality_level_3 = "", administrative_area_level_2 = "", administrative_area_level_1 = "", country = "", postal_code = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    JSONArray jsonArrayTypes = jsonObject1.getJSONArray("types");
                    // Each type name is matched with its quotes in the array's JSON text, so
                    // "\"locality\"" does not match "sublocality". When several components match,
                    // the last one wins.
                    if (jsonArrayTypes.toString().contains("\"street_number\"")) {
                        street_number = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"route\"")) {
                        route = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_3\"")) {
                        sublocality_level_3 = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_2\"")) {
                        sublocality_level_2 = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"sublocality_level_1\"")) {
                        sublocality_level_1 = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"administrative_area_level_2\"")) {
                        administrative_area_level_2 = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"administrative_area_level_1\"")) {
                        administrative_area_level_1 = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"locality\"")) {
                        locality = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"country\"")) {
                        country = jsonObject1.getString("long_name");
                    }
                    if (jsonArrayTypes.toString().contains("\"postal_code\"")) {
                        postal_code = jsonObject1.getString("long_name");
                    }

                }
                if (route != null && route.length() > 0)
                    address1 = address1 + route + ",";
                if (sublocality_level_2 != null && sublocality_level_2.length() > 0)
                    address1 = address1 + sublocality_level_2 + ",";
                if (sublocality_level_1 != null && sublocality_level_1.length() > 0)
                    address1 = address1 + sublocality_level_1 + ",";
                if (locality != null && locality.length() > 0) {
                    address1 = address1 + locality + ",";
                    City = locality;
                }
                if (administrative_area_level_1 != null && administrative_area_level_1.length() > 0)
                    address1 = address1 + administrative_area_level_1 + ",";
                if (country != null && country.length() > 0) {
                    address1 = address1 + country + ",";
                    Country = country;
                }
                // This strips the trailing comma. If no component matched, address1 is empty and
                // substring throws, which the calling task turns into "".
                address1 = address1.substring(0, address1.length() - 1);
                Log.e("address :", address1);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return address1;
    }

    private void getCurrentLatLong() {
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            GPSTracker gpsTracker = new GPSTracker(mActivity);
            if (gpsTracker.canGetLocation()) {
                if (gpsTracker.getLatitude() >= 0) {
                    prefeMain.edit().putString("current_lat", String.valueOf(gpsTracker.getLatitude())).apply();
                    prefeMain.edit().putString("current_long", String.valueOf(gpsTracker.getLongitude())).apply();
                }

            }
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }

    }

}
