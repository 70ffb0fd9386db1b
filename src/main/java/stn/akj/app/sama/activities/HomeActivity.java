package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import database.DBhelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import model_classes.DefaultResponse;
import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import stn.akj.app.sama.R;
import stn.akj.app.sama.custome.CircleAppCompatImageView;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.AddDelete;
import stn.akj.app.sama.webservices.RestService;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Implements the map-ready, client-connection, connection-failure and location-listener callbacks
 * itself, so this same instance is passed to getMapAsync, to the GoogleApiClient builder and to
 * requestLocationUpdates, and all of those results come back to methods of this class.
 */
public class HomeActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request code passed to startResolutionForResult when the location settings need the user's
     * consent; onActivityResult matches it to either restart location updates (RESULT_OK) or clear
     * the stored coordinates (RESULT_CANCELED).
     */
    private static final int REQUEST_CHECK_SETTINGS = 1000;
    /**
     * Request code for the READ_CONTACTS prompt raised by mayRequestContacts; when it is granted,
     * onRequestPermissionsResult opens AddFriendActivity, but only if the search field started the
     * prompt (from_search).
     */
    private static final int REQUEST_READ_CONTACTS = 444;
    /**
     * Request code for the CALL_PHONE prompt; when it is granted, onRequestPermissionsResult dials
     * the number parked in mobile_no by the phone button that asked for it, and when it is denied
     * it offers the app settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE = 849;
    /**
     * Request code used to start MyFriendsActivity for a result from the drawer; onActivityResult
     * has a case for it but takes no action on any result code.
     */
    private static final int REQUEST_CHAT_PAGE = 951;
    private static final int REQUEST_LOCATION_LOAD_one = 105;
    /**
     * Request code for the fine-location prompt; a grant restarts setLocationRequest, a denial
     * shows dialogLocationSetting(true), which leads to the app's system settings page.
     */
    private static final int REQUEST_LOCATION_LOAD = 101;
    /**
     * Favourites-visibility flag sent to the search endpoint as isSeefavUser; GetUsers copies it
     * from the isFav_see_on_map preference each time and first writes "1" there when that
     * preference is empty, so a fresh install shows favourites.
     */
    public static String isSeeFavUSers = "1";
    public static String isSeeFriend = "1";
    /**
     * Set to "HomeActivity" just before AddPlaceActivity is opened from the drawer, so that screen
     * can tell where it was started from.
     */
    public static String save_address_page = "";
    public static boolean isSearchProUser = false;
    /**
     * Search filters shared as static state: GetUsers clears this and the other filter strings
     * below before every request and then sends them, and logout resets most of them, so a
     * home-screen search always starts unfiltered.
     */
    public static String cat_id = "";
    public static String isServiceSelected = "";
    public static String str_user_name = "";
    public static String str_search_user_id = "";
    public static String str_search_location = "";
    /**
     * Search radius in kilometres kept as a string; getRadiusInMeter parses it, so the default
     * "50" becomes a 50000 m circle, and GetUsers and logout both put it back to "50".
     */
    public static String distance = "50";
    /**
     * Search origin copied from the current_lat and current_long preferences in
     * GetUsers.onPreExecute; setUpMap1 and setMapCircle parse it with Double.valueOf to centre the
     * radius circle and the camera.
     */
    public static String lattitude = "";
    public static String longitude = "";
    public static String searchaddress_latitude = "";
    public static String searchaddress_longitude = "";
    /*my_filter search*/
    private ActionBar actionBar;
    private ImageView iv_search_toolbar;
    private ImageView iv_filter_toolbar;
    private EditText card_view_search_layout;
    private LinearLayout addLocation;
    private ImageView iv_changelocation;
    private TextView tv_change_location_text;
    /**
     * Double-back-to-exit flag: the first back press with no selected pin sets it and posts a
     * reset after 3000 ms, and a second press while it is still true finishes the activity.
     */
    boolean exit = false;
    /*location*/
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Most recent location fix, written by onLocationChanged and getLocationUpdated and read by
     * setLocationData; it is set back to null on stop, on suspension, on connection failure and
     * when the settings dialog is cancelled.
     */
    protected Location mLastLocation;
    protected com.google.android.gms.common.api.Status status;
    protected LocationSettingsStates locationSettingsStates;
    /**
     * Whether the GPS provider was on when onCreate ran; it is read only by dialogLocationSetting,
     * which shows its dialog just when this was false, and it is not refreshed afterwards.
     */
    boolean statusOfGPS;
    LocationManager mlocationManager;
    private String TAG_LOCATION = "LocationConnection";
    private boolean flag = false;
    private LocationSettingsRequest.Builder builder;
    /**
     * Created in setLocationRequest and then passed to requestLocationUpdates by
     * getLocationUpdated, so getLocationUpdated relies on setLocationRequest having run first.
     */
    private LocationRequest mLocationRequest;
    private DrawerLayout drawer_layout;
    private CircleAppCompatImageView iv_profile_image;
    private TextView tv_username;
    private LinearLayout tv_faveriot, tv_profile, tv_register_my_position, tv_invite, tv_email, tv_logout, tv_location, share_position, ll_my_friend;
    private ImageView iv_drawer_info;
    private MapView mMapView;
    private GoogleMap mMap;
    private Activity mActivity;
    private SharedPreferences prefeMain;
    private String TAG = HomeActivity.class.getSimpleName();
    /**
     * Device coordinates as strings; they stay empty until setLocationData has a fix, and the
     * search icon and search field ignore taps while either one is empty.
     */
    private String str_latitude = "", str_longitude = "";
    private LinearLayout location_register_layout;
    /**
     * Kept so dialogLocationSetting can dismiss a dialog still showing before it builds a new one,
     * which prevents two stacked location dialogs.
     */
    private AlertDialog dialogLocation = null; /*Power On Permission*/
    /**
     * One non-cancelable progress dialog shared by GetUsers, BlockUser and CheckRequestStatus;
     * each task shows it only if it is not already showing and dismisses it only if it is showing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Users returned by the last successful search; markers drawn by setUpMap1 carry their index
     * into this list as a tag, so the list must not be reordered or refilled without redrawing the
     * markers.
     */
    private List<UserDetail> userDetailList = new ArrayList<>();
    private AlertDialog alert = null;
    private LocationChangeReceiver locationChangeReceiver;
    private LinearLayout home_detail_layout;
    private RelativeLayout pro_user_layout;
    private CircleAppCompatImageView user_image;
    private ImageView mfav, mphone, mlocation, mInfo, phone_pro, more_option, go_to_location_pro, request_in_wait, action_isBlock;
    private TextView name, distance1, tv_description_pro;
    private String home_page = "home";
    /**
     * The marker currently shown with the red pin, or null when nothing is selected;
     * onBackPressed, onPause and the next marker tap use its tag to give it back its normal
     * colour.
     */
    private Marker pre_marker = null;
    /**
     * Set to the Pro user's id when the Pro panel opens; getResponse clears it again after any
     * successful favourite call.
     */
    private String str_fav_id = "";
    private DBhelper dBhelper;
    /**
     * Number parked while the CALL_PHONE permission is being asked for, built as country code plus
     * mobile; the permission callback dials it, and a click made with permission already granted
     * resets it to empty.
     */
    private String mobile_no = "";
    private LinearLayout detail_layout;
    /**
     * Marker icons scaled once in onCreate to 170 by 180 pixels; blue marks Pro users, yellow
     * marks other users, and red marks the selected marker.
     */
    private Bitmap yello_pin, blue_pin, red_pin;
    /**
     * Set when the search field is tapped, so that a READ_CONTACTS grant arriving later in
     * onRequestPermissionsResult knows it should open AddFriendActivity.
     */
    private boolean from_search = false;
    private TextView tv_name_pro;
    private TextView tv_address_pro;
    private CircleAppCompatImageView user_image_pro;
    private ImageView fav_pro, action_friend;
    private TextView tv_city_country_pro;
    private ImageView action_website_pro;
    private ImageView action_contact_pro;

    // Shows the notification menu icon when a chat notification arrives.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with a notify_type extra equal to "chatNotify" change the drawer icon;
            // any other broadcast on this action is ignored. The receiver is registered in
            // onResume and unregistered in onPause, so it only acts while this screen is in the
            // foreground.
            if (intent.hasExtra("notify_type")) {
                if (intent.getStringExtra("notify_type").equals("chatNotify")) {
                    UserDetail obj_user_detail = intent.getParcelableExtra("data");
                    // Puts the notify variant of the menu drawable on the home button;
                    // checkUnReadNotification can set it back to the plain menu icon on the next
                    // onStart.
                    Drawable upArrow = ContextCompat.getDrawable(mActivity, R.drawable.menu_notify);
                    actionBar.setHomeAsUpIndicator(upArrow);
                }
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_3);
        mActivity = HomeActivity.this;
        // Preferences are opened under the app name in private mode; setUI reads them right after
        // this, so they must be loaded before setUI runs.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // The shared progress dialog is built once here and reused by every AsyncTask in this
        // class; setCancelable(false) keeps the user from dismissing it while a request is
        // running.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);
        dBhelper = new DBhelper(mActivity);
        // setUI assigns every view field used by the click listeners below, so it must run before
        // any setOnClickListener call in this method, otherwise those calls would find null
        // fields.
        setUI();
        mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS state is read only here, so a later change in system settings does not change
        // whether dialogLocationSetting shows its dialog.
        statusOfGPS = mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When Play services are missing or outdated the client is never built, so onStart skips
        // connecting and no location updates are requested; the library's error dialog is shown
        // only when it returns one for that code.
        Integer resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            buildGoogleApiClient();
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (dialog != null) {
                dialog.show();
            }
        }
        // Initializes the Maps library before the MapView is used; any failure is only printed,
        // and the map setup below still runs.
        try {
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The MapView needs every activity lifecycle call forwarded to it; this class forwards
        // onCreate here and also onStart, onResume, onPause, onStop, onDestroy and onLowMemory.
        mMapView.onCreate(savedInstanceState);
        // The map is delivered asynchronously to onMapReady; until then mMap stays null, and
        // setUpMap1 asks for the map again instead of drawing.
        mMapView.getMapAsync(this);

        tv_faveriot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(mActivity, FavriotActivity.class);
                startActivity(i);
            }
        });

        tv_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(mActivity, MyProfileActivity.class);
                startActivity(i);
            }
        });
        iv_profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(mActivity, MyProfileActivity.class);
                startActivity(i);
            }
        });

        // Shares a plain-text invitation made of the share message and the store page for this
        // package name, through the system chooser.
        tv_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getString(R.string.share_msg) + "\nhttp://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        tv_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a mail intent with a fixed recipient and empty subject and body; the
                // second setType replaces the first, so only message/rfc822 is used to find
                // handlers.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setType("text/html");
                intent.setType("message/rfc822");
                // Lists every activity that can handle the mail intent; a package whose package or
                // class name contains "gmail" is set as the target, and when several match, the
                // last one in the list wins.
                final List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(intent, 0);
                if (!resInfo.isEmpty()) {
                    // Also, make sure we only match gmail
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().contains("gmail") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                            intent.setPackage(info.activityInfo.packageName);
                        }
                    }
                }
                // The chooser is shown either way: with a package set it is limited to that app,
                // and with none it lists every mail handler.
                startActivity(Intent.createChooser(intent, "Select Option"));
                drawer_layout.closeDrawer(GravityCompat.START);
            }
        });

        tv_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(mActivity, MyAddressActivity.class);
                startActivity(i);
            }
        });

        // Opens the friends list for a result using REQUEST_CHAT_PAGE, after closing the drawer.
        ll_my_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(mActivity, MyFriendsActivity.class);
                startActivityForResult(i, REQUEST_CHAT_PAGE);
            }
        });


        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogLogout();
                drawer_layout.closeDrawer(GravityCompat.START);
            }
        });

        share_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing needs the fine-location permission; the coordinates come from the
                // preferences that setLocationData writes, so they are empty strings when no fix
                // has been received yet.
                if (checkLocationPermission2()) {
                    String lat = prefeMain.getString("current_lat", "");
                    String lng = prefeMain.getString("current_long", "");
                    Intent i = new Intent(mActivity, ShareLocationActivity.class);
                    i.putExtra("lat", lat);
                    i.putExtra("lng", lng);
                    i.putExtra("type", "My Location");
                    i.putExtra("tag", "share_my_position");
                    startActivity(i);
                } else {
                    // Without the permission the user is sent to GeoLocationActivity with
                    // CLEAR_TOP and this activity finishes, so coming back means a fresh
                    // HomeActivity.
                    Intent mainIntent = new Intent(HomeActivity.this, GeoLocationActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }

            }
        });


        iv_search_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-friend screen opens only after a location fix, since str_latitude and
                // str_longitude stay empty until setLocationData fills them.
                if (!str_latitude.isEmpty() && !str_longitude.isEmpty()) {
                    Intent i = new Intent(mActivity, AddFriendActivity.class);
                    startActivity(i);
                }
            }
        });

        tv_register_my_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering a position also needs fine-location permission; the
                // missing-permission path is the same redirect to GeoLocationActivity used by the
                // share button.
                if (checkLocationPermission2()) {
                    save_address_page = "HomeActivity";
                    Intent i = new Intent(mActivity, AddPlaceActivity.class);
                    startActivity(i);
                } else {
                    Intent mainIntent = new Intent(HomeActivity.this, GeoLocationActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            }
        });


        iv_drawer_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcopyrightpopup();
            }
        });

        addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pro accounts set their address on their profile screen, while every other
                // account type goes to the change-address screen.
                if (prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                    Intent i = new Intent(mActivity, MyProfileActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(mActivity, ActivityChangeAddress.class);
                    startActivity(i);
                }
            }
        });


        iv_filter_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity, NewFilterSearchActivity.class);
                startActivity(i);
            }
        });

        card_view_search_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // from_search is set before the permission check so that, if a prompt is raised,
                // the grant callback still knows the search field asked for it.
                from_search = true;
                if (!str_latitude.isEmpty() && !str_longitude.isEmpty()) {
                    // When READ_CONTACTS is missing this only starts the prompt and returns false;
                    // the screen is then opened from onRequestPermissionsResult once the user
                    // grants it.
                    if (mayRequestContacts()) {
                        Intent i = new Intent(mActivity, AddFriendActivity.class);
                        startActivity(i);

                    }
                }
            }
        });

        // Every map pin bitmap is scaled to 170 wide by 180 high without filtering; the same three
        // bitmaps are reused for every marker and for the selection colour swaps.
        int height = 180;
        int width = 170;
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_yellow);
        Bitmap b = bitmapdraw.getBitmap();
        yello_pin = Bitmap.createScaledBitmap(b, width, height, false);

        BitmapDrawable bitmapdraw1 = (BitmapDrawable) getResources().getDrawable(R.drawable.pin);
        Bitmap b1 = bitmapdraw1.getBitmap();
        blue_pin = Bitmap.createScaledBitmap(b1, width, height, false);

        BitmapDrawable bitmapdraw4 = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_red);
        Bitmap b4 = bitmapdraw4.getBitmap();
        red_pin = Bitmap.createScaledBitmap(b4, width, height, false);

        // The version check runs only when CheckInternetConection reports a connection; otherwise
        // no update dialog is shown during this creation.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            new CheckAppVersion().execute();
        }
    }


    private boolean mayRequestContacts() {
        // Before Android M permissions are granted at install time, so the method returns true
        // without asking anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Both branches send the same READ_CONTACTS request; the answer arrives in
        // onRequestPermissionsResult under REQUEST_READ_CONTACTS.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        // false means the permission is still pending, and the caller must not open the screen
        // now.
        return false;
    }

    private void setUI() {
        // The toolbar becomes the support action bar with no title; its home button shows a menu
        // drawable and is handled in onOptionsItemSelected as the drawer toggle.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.menu);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        card_view_search_layout = (EditText) findViewById(R.id.card_view_search_layout);
        iv_filter_toolbar = (ImageView) findViewById(R.id.iv_filter_toolbar);
        addLocation = (LinearLayout) findViewById(R.id.ll_changelocation);
        iv_changelocation = (ImageView) findViewById(R.id.iv_changelocation);
        tv_change_location_text = (TextView) findViewById(R.id.tv_change_location_text);
        iv_search_toolbar = (ImageView) findViewById(R.id.iv_search_toolbar);
        iv_drawer_info = (ImageView) findViewById(R.id.iv_drawer_info);
        share_position = (LinearLayout) findViewById(R.id.share_position);
        tv_register_my_position = (LinearLayout) findViewById(R.id.tv_register_my_position);
        mMapView = (MapView) findViewById(R.id.mapview);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        iv_profile_image = (CircleAppCompatImageView) findViewById(R.id.iv_profile_image);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_faveriot = (LinearLayout) findViewById(R.id.tv_faveriot);
        tv_profile = (LinearLayout) findViewById(R.id.tv_profile);
        tv_invite = (LinearLayout) findViewById(R.id.tv_invite);
        tv_email = (LinearLayout) findViewById(R.id.tv_email);
        tv_logout = (LinearLayout) findViewById(R.id.tv_logout);
        tv_location = (LinearLayout) findViewById(R.id.tv_location);
        ll_my_friend = (LinearLayout) findViewById(R.id.ll_my_friend);
        detail_layout = (LinearLayout) findViewById(R.id.detail_layout);
        pro_user_layout = (RelativeLayout) findViewById(R.id.pro_user_layout);
        user_image = (CircleAppCompatImageView) findViewById(R.id.user_image);
        mfav = (ImageView) findViewById(R.id.action_fav);
        mphone = (ImageView) findViewById(R.id.action_call);
        mlocation = (ImageView) findViewById(R.id.action_go_for);
        mInfo = (ImageView) findViewById(R.id.action_info);
        more_option = (ImageView) findViewById(R.id.action_more_info);
        request_in_wait = (ImageView) findViewById(R.id.action_request_is_wait);
        action_isBlock = (ImageView) findViewById(R.id.action_isBlock);
        distance1 = (TextView) findViewById(R.id.tv_distance);
        name = (TextView) findViewById(R.id.tv_name);
        mMapView = (MapView) findViewById(R.id.mapview);
        location_register_layout = (LinearLayout) findViewById(R.id.location_register_layout);
        home_detail_layout = (LinearLayout) findViewById(R.id.home_detail_layout);
        // The pin detail area starts hidden; a marker tap in setUpMap1 shows it and hides the
        // register-position panel.
        home_detail_layout.setVisibility(View.GONE);

        /*pro user layout*/
        tv_name_pro = (TextView) findViewById(R.id.tv_name_pro);
        tv_address_pro = (TextView) findViewById(R.id.tv_address_pro);
        tv_description_pro = (TextView) findViewById(R.id.tv_description_pro);
        user_image_pro = (CircleAppCompatImageView) findViewById(R.id.user_image_pro);
        fav_pro = (ImageView) findViewById(R.id.action_fav_pro);
        phone_pro = (ImageView) findViewById(R.id.action_call_pro);
        go_to_location_pro = (ImageView) findViewById(R.id.action_go_for_pro);
        action_friend = (ImageView) findViewById(R.id.action_friend);
        tv_city_country_pro = (TextView) findViewById(R.id.tv_city_country_pro);
        action_website_pro = (ImageView) findViewById(R.id.action_website_pro);
        action_contact_pro = (ImageView) findViewById(R.id.action_contact_pro);

        // Name and picture are filled only for a signed-in user, which here means a non-empty
        // user_id preference.
        if (prefeMain != null && !prefeMain.getString("user_id", "").isEmpty()) {

            // Pro accounts see their company name, and all friend-related controls (friend button,
            // friends drawer item, waiting, more and blocked icons) are hidden; for other accounts
            // those controls are made visible.
            if (prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                tv_username.setText(prefeMain.getString("commany_name", ""));
                action_friend.setVisibility(View.GONE);
                ll_my_friend.setVisibility(View.GONE);
                request_in_wait.setVisibility(View.GONE);
                more_option.setVisibility(View.GONE);
                action_isBlock.setVisibility(View.GONE);
            } else {
                action_friend.setVisibility(View.VISIBLE);
                ll_my_friend.setVisibility(View.VISIBLE);
                request_in_wait.setVisibility(View.VISIBLE);
                more_option.setVisibility(View.VISIBLE);
                action_isBlock.setVisibility(View.VISIBLE);
                // The full name is shown only when a first name is stored, so a blank first name
                // leaves the layout's default text.
                if (!prefeMain.getString("first_name", "").isEmpty()) {
                    tv_username.setText(prefeMain.getString("first_name", "") + " " + prefeMain.getString("last_name", ""));
                }
            }

            // The stored profile picture is loaded by Glide as a centre-cropped bitmap and wrapped
            // in a circular drawable; the default avatar is shown while loading, on error, or when
            // no picture is stored.
            if (!prefeMain.getString("FB_profile_pic", "").isEmpty()) {
                Log.e("profile_pic", prefeMain.getString("FB_profile_pic", ""));
                Glide.with(mActivity).load(prefeMain.getString("FB_profile_pic", "")).asBitmap().placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop().into(new BitmapImageViewTarget(iv_profile_image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        iv_profile_image.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                iv_profile_image.setImageResource(R.drawable.default_user);
            }
        }

        // The change-location button is highlighted (selected, yellow icon, change-address text,
        // orange colour) only when an address is stored and its visibility status is not "0";
        // otherwise it shows the white set-my-location state. onStart repeats this so the button
        // is right after returning from the address screens.
        if (!prefeMain.getString("address", "").isEmpty() && !prefeMain.getString("origional_address_visibility_status", "").equalsIgnoreCase("0")) {
            addLocation.setSelected(true);
            iv_changelocation.setImageDrawable(getResources().getDrawable(R.drawable.search_yellow));
            tv_change_location_text.setText(R.string.txt_xhange_address);
            tv_change_location_text.setTextColor(Color.parseColor("#F0A64E"));
        } else {
            addLocation.setSelected(false);
            iv_changelocation.setImageDrawable(getResources().getDrawable(R.drawable.search_white));
            tv_change_location_text.setText(getString(R.string.txt_set_my_location));
            tv_change_location_text.setTextColor(getResources().getColor(R.color.white));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, as the drawer toggle; every item, handled or not,
        // returns true, so no menu item reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                    drawer_layout.closeDrawer(GravityCompat.START);
                } else {
                    drawer_layout.openDrawer(GravityCompat.START);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // The map view is resumed before the superclass, which keeps the map in step with the
        // activity lifecycle.
        mMapView.onResume();
        super.onResume();
        // Unlike setUI, the name is always overwritten here, so a user with no stored first or
        // last name gets a blank separated by one space.
        if (prefeMain != null && !prefeMain.getString("user_id", "").isEmpty()) {
            if (prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                tv_username.setText(prefeMain.getString("commany_name", ""));
            } else {
                tv_username.setText(String.format("%s %s", prefeMain.getString("first_name", ""), prefeMain.getString("last_name", "")));
            }

            if (!prefeMain.getString("FB_profile_pic", "").isEmpty()) {
                Log.e("profile_pic", prefeMain.getString("FB_profile_pic", ""));
                Glide.with(mActivity).load(prefeMain.getString("FB_profile_pic", "")).asBitmap().placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop().into(new BitmapImageViewTarget(iv_profile_image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        iv_profile_image.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                iv_profile_image.setImageResource(R.drawable.default_user);
            }
        }
        // Registered on the application context for the "notification" action and unregistered in
        // onPause, so the two calls must stay paired or the second registration or unregistration
        // would fail.
        getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("notification"));
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every notification of this app is cleared whenever the home screen comes to the
        // foreground.
        nMgr.cancelAll();
    }

    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        if (detail_layout.getVisibility() == View.VISIBLE) {
            detail_layout.setVisibility(View.GONE);
        }
        if (pro_user_layout.getVisibility() == View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(mActivity, R.anim.pull_out);
            pro_user_layout.startAnimation(bottomUp);
            pro_user_layout.setVisibility(View.GONE);
        }
        // A selected pin takes precedence over exiting: its icon goes back to blue for Pro or
        // yellow for others, the register panel returns, and the press is consumed. The tag is
        // read as an Integer index into userDetailList.
        if (pre_marker != null) {
            UserDetail pre_marker_detail = userDetailList.get((Integer) pre_marker.getTag());
            if (pre_marker_detail.user_type.equalsIgnoreCase("Pro")) {
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
            } else {
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));
            }
            location_register_layout.setVisibility(View.VISIBLE);
            pre_marker = null;
        } else {
            if (home_page.equalsIgnoreCase("home")) {

            }
            // With no pin selected, the first press shows a toast and arms exit, and a second
            // press within 3000 ms finishes the activity.
            if (exit) {
                Log.d("exit", "finish");
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.home_back_press_again_to_exit), Toast.LENGTH_SHORT).show();
                exit = true;
                Log.d("exit", "true");
                // The handler posts to the main thread, so exit is reset on the same thread that
                // reads it; for example, presses at 0 s and 4 s show the toast twice and do not
                // exit.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("exit", "false");
                        exit = false;
                    }
                }, 3 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map view is started after the superclass, matching the lifecycle forwarding done in
        // the other callbacks.
        mMapView.onStart();
        // Same address-button refresh as setUI, so the button reflects an address changed on
        // another screen.
        if (!prefeMain.getString("address", "").isEmpty() && !prefeMain.getString("origional_address_visibility_status", "").equalsIgnoreCase("0")) {
            addLocation.setSelected(true);
            iv_changelocation.setImageDrawable(getResources().getDrawable(R.drawable.search_yellow));
            tv_change_location_text.setText(R.string.txt_xhange_address);
            tv_change_location_text.setTextColor(Color.parseColor("#F0A64E"));
        } else {
            addLocation.setSelected(false);
            iv_changelocation.setImageDrawable(getResources().getDrawable(R.drawable.search_white));
            tv_change_location_text.setText(getString(R.string.txt_set_my_location));
            tv_change_location_text.setTextColor(getResources().getColor(R.color.white));
        }
        Log.e("LocationConnection", "OnStart Call");
        // Connecting here starts the location chain: onConnected calls setLocationRequest, which
        // leads to updates and a user search. onStop disconnects, so each return to the screen
        // reconnects.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            Log.e("LocationConnection", "OnStart connect");
        }
        // Both branches close the drawer, so the screen always reappears with the drawer shut.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            drawer_layout.closeDrawer(GravityCompat.START);
        }
        // Checks unread chat notifications on every start when online, which updates the drawer
        // icon through a Retrofit callback.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            checkUnReadNotification();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
        Log.e("LocationConnection", "onStop Call");
        // The client is disconnected only if it is connected, and mLastLocation is cleared with it
        // so a stale fix is not reused after a restart.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.e("LocationConnection", "onStop disconnect");
            mLastLocation = null;
        }
    }


    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
        // On destroy the client is disconnected whenever it exists, and the coordinates are
        // cleared so the search controls stay inactive.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            Log.e("LocationConnection", "onDestroy disconnect");
            str_latitude = "";
            str_longitude = "";
        }
        // The local broadcast receiver is unregistered only when it was created.
        if (locationChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationChangeReceiver);
        }
    }

    @Override
    public void onLowMemory() {
        // Forwards low-memory events to the map view so it can release its caches.
        mMapView.onLowMemory();
        super.onLowMemory();
    }


    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Pairs with the registration in onResume; both use the application context.
        getApplicationContext().unregisterReceiver(mMessageReceiver);
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        }
        if (home_detail_layout.getVisibility() == View.VISIBLE) {
            home_detail_layout.setVisibility(View.GONE);
        }
        if (home_detail_layout.getVisibility() == View.VISIBLE) {
            home_detail_layout.setVisibility(View.GONE);
            location_register_layout.setVisibility(View.VISIBLE);
        }
        // The selected pin gets its normal icon back, but pre_marker is kept, so the next marker
        // tap or back press still treats it as the previous selection.
        if (pre_marker != null && userDetailList.size() > 0) {
            UserDetail pre_marker_detail = userDetailList.get((Integer) pre_marker.getTag());
            if (pre_marker_detail.user_type.equalsIgnoreCase("Pro")) {
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
            } else {
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));
            }
        }

        if (pro_user_layout.getVisibility() == View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(mActivity, R.anim.pull_out);
            pro_user_layout.startAnimation(bottomUp);
            pro_user_layout.setVisibility(View.GONE);
        }
        // Whatever was open, pausing leaves the register panel visible and the detail panel
        // hidden.
        location_register_layout.setVisibility(View.VISIBLE);
        home_detail_layout.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Terrain map with traffic, indoor and building layers on, starting from a fixed wide view
        // at zoom 3 until a location or search result moves the camera.
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        mMap.setTrafficEnabled(true);
        mMap.setIndoorEnabled(true);
        mMap.setBuildingsEnabled(true);
        // The fixed coordinates only give an initial camera position; setLocationData later moves
        // to the device location at zoom 17.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.0383, 21.7587), 3));
        // Users loaded before the map was ready (setUpMap1 then only asks for it) are drawn now.
        if (!userDetailList.isEmpty()) {
            setUpMap1();
        }
        // Continues past this check only when fine or coarse location permission is granted, and
        // then only turns the built-in my-location layer off.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(false);
    }

    public void showDialogLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.txt_sign_out));
        builder.setMessage(getString(R.string.msg_ask_logout))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_btn_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the preferences wipes the session (user_id, coordinates,
                        // display prefs); user_first_time is written back as true right after.
                        prefeMain.edit().clear().apply();
                        prefeMain.edit().putBoolean("user_first_time", true).apply();
                        // Static search filters are reset so the next signed-in user starts with
                        // the default 50 km radius and no search text.
                        distance = "50";
                        cat_id = "";
                        str_user_name = "";
                        str_search_user_id = "";
                        str_search_location = "";
                        lattitude = "";
                        longitude = "";
                        // The local database is cleared through DBhelper before leaving.
                        dBhelper.clearDatabse();
                        Intent i = new Intent(mActivity, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task,
                        // removing this and any other activity of the old task from the back
                        // stack.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        mActivity.finish();
                        MyCustomeToast.showToast(mActivity, getString(R.string.msg_logout_successfully));
                    }
                })
                .setNegativeButton(getString(R.string.txt_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected synchronized void buildGoogleApiClient() {
        // The client is registered with this activity for both connection callbacks and only the
        // LocationServices API; it is not connected here, onStart connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.e(TAG_LOCATION, "Successfully Connected connectionHint: " + connectionHint);
        // Every successful connection restarts the permission and settings check, so reconnecting
        // after onStart requests updates again.
        setLocationRequest();

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG_LOCATION, "Connection suspended");
        mLastLocation = null;
        // A suspended or failed connection builds a new client, which is connected on the next
        // onStart because this method does not call connect.
        buildGoogleApiClient();

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG_LOCATION, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        mLastLocation = null;
        buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix, the first one and each update every five minutes, stores the coordinates,
        // moves the camera and, when online, starts a new GetUsers search.
        mLastLocation = location;
        setLocationData();
    }


    private boolean checkLocationPermission() {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        // checkCallingOrSelfPermission is read for fine location; before Android M the result is
        // ignored and the permission counts as granted.
        int res = mActivity.checkCallingOrSelfPermission(permission);
        boolean flag_status;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flag_status = true;
        } else {
            flag_status = (res == PackageManager.PERMISSION_GRANTED);
        }
        Log.e(TAG_LOCATION, "checkLocationPermission() : " + flag_status);
        return flag_status;

    }

    private void setLocationRequest() {
        // Without permission this only asks for it; a grant in onRequestPermissionsResult calls
        // this method again.
        if (!checkLocationPermission()) {
            requestLocationPermission();
        } else {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // High-accuracy updates every 5 * 60 * 1000 = 300000 ms, with the fastest interval
            // equal to the normal one.
            mLocationRequest.setInterval(5 * 60 * 1000);
            mLocationRequest.setFastestInterval(5 * 60 * 1000);
            if (builder != null) {
                builder = null;
            }
            builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // setAlwaysShow(true) asks the settings check to offer the enable-location dialog
            // instead of only reporting that location is off.
            builder.setAlwaysShow(true);
            // The settings check is asynchronous; the callback decides whether updates can start
            // now or need the user's consent first.
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    status = result.getStatus();
                    locationSettingsStates = result.getLocationSettingsStates();
                    // The coordinates are cleared before every result, so the search controls stay
                    // inactive until a new fix arrives through setLocationData.
                    str_latitude = "";
                    str_longitude = "";
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location requests here.
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SUCCESS");
                            // With settings satisfied, updates start; the contacts check that
                            // follows only raises the READ_CONTACTS prompt if it is still missing.
                            getLocationUpdated();
                            if (mayRequestContacts()) {
                            }
                            break;
                        // The resolution dialog returns to onActivityResult with
                        // REQUEST_CHECK_SETTINGS; a SendIntentException is ignored, which leaves
                        // updates off.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                            // Ask to turn on GPS automatically
                            try {
                                // Show the dialog by calling startResolutionForResult(),and check the result in onActivityResult().
                                status.startResolutionForResult(HomeActivity.this.mActivity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        // When settings cannot be changed from here, nothing is started and no
                        // dialog is shown.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                            Log.e("LocationConnection", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    }

    private void getLocationUpdated() {
        // Below Android M, or when fine location is granted, updates start; otherwise this asks
        // for the permission again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            if (mGoogleApiClient != null) {
                // Updates go to onLocationChanged on this activity; the last known location is
                // also stored, but markers are loaded only when onLocationChanged calls
                // setLocationData.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
        }
    }

    private void setLocationData() {
        // Cleared first so that a null location leaves both coordinates empty and the search
        // controls inactive.
        str_latitude = "";
        str_longitude = "";
        if (mLastLocation != null) {
            str_latitude = String.valueOf(mLastLocation.getLatitude());
            str_longitude = String.valueOf(mLastLocation.getLongitude());
            Log.e("setLocationData", "" + str_latitude);
            if (str_latitude.equals("null")) {
                str_latitude = "";
                str_longitude = "";
            } else {
                // The fix is saved as strings in current_lat and current_long; GetUsers, the share
                // button and setUpMap read them from there.
                prefeMain.edit().putString("current_lat", str_latitude).apply();
                prefeMain.edit().putString("current_long", str_longitude).apply();
                if (mMap != null) {
                    // The camera moves to the stored fix at zoom 17, parsed back from the
                    // preferences just written, when the map is ready.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(prefeMain.getString("current_lat", "")), Double.valueOf(prefeMain.getString("current_long", ""))), 17));
                }
                // With a connection a search runs, since the stored latitude was just written and
                // is not blank; without one, the internet alert dialog is shown.
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    if (prefeMain.getString("current_lat", "").trim().isEmpty() && !prefeMain.getString("current_lat", "").trim().equalsIgnoreCase("0.0")) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.txt_location_permission_required));
                    } else {
                        Log.e("Webservice_call_from", "LocationConnection_success");
                        new GetUsers().execute();
                    }
                } else {
                    DialogClasses.showDialogInternetAlert(mActivity);
                }
            }
        }
    }

    private void requestLocationPermission() {
        Log.i(TAG, "Location has NOT been granted. Requesting permission.");
        // If the system says a rationale should be shown, the custom dialog explains first;
        // otherwise the permission is requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying Location rationale to provide additional context.");
            dialogLocationSetting(false);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_LOAD);
        }

    }


    private void dialogLocationSetting(final boolean from_result) {
        // Any dialog still open from an earlier call is dismissed, so only one location dialog is
        // ever on screen.
        if (dialogLocation != null && dialogLocation.isShowing()) {
            dialogLocation.dismiss();
        }
        // The dialog is shown only when GPS was off in onCreate; with GPS on, a denial leaves no
        // prompt.
        if (!statusOfGPS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_location_service));
            builder.setMessage(getString(R.string.msg_location_service_permission))
                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // from_result true means the user already denied the permission, so OK
                            // opens this app's system settings page in a new task without history;
                            // otherwise OK requests the permission again.
                            if (from_result) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);
                            } else {
                                ActivityCompat.requestPermissions(HomeActivity.this.mActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_LOAD);
                            }

                        }
                    })
                    .setNegativeButton(getString(R.string.btn_cancel), null);
            dialogLocation = builder.create();
            dialogLocation.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_LOAD) {
            // Exactly one granted result is accepted; an empty result array, as on a cancelled
            // prompt, counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Location permission has now been granted. Showing preview.");
                setLocationRequest();
            } else {
                Log.i(TAG, "Location permission was NOT granted.");
                dialogLocationSetting(true);
            }

        } else if (requestCode == MY_PERMISSIONS_REQUEST_PHONE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The number parked by the phone button is dialled only if it is non-empty and
                // CALL_PHONE is still granted at this moment.
                if (mobile_no != null && !mobile_no.isEmpty()) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + mobile_no));
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }

                }
            } else {
                // A phone permission denial offers the app's settings page, where the user can
                // grant CALL_PHONE by hand.
                new AlertDialog.Builder(this).setMessage(getString(R.string.msg_access_phone_permission)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(i);
                    }
                }).setNegativeButton(getString(R.string.btn_cancel), null).show();
            }
        } else if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The add-friend screen opens only when the search field started the prompt; other
                // READ_CONTACTS grants do nothing here.
                if (from_search) {
                    Intent i = new Intent(mActivity, AddFriendActivity.class);
                    startActivity(i);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_OK");
                        // After the user accepts the settings dialog, updates start without
                        // checking the settings again.
                        getLocationUpdated();
                        break;
                    case RESULT_CANCELED:
                        Log.e("LocationConnection", "REQUEST_CHECK_SETTINGS.RESULT_CANCELED");
                        // Declining the settings dialog clears the fix and the stored coordinates,
                        // so the share button sends empty values and search stays inactive.
                        mLastLocation = null;
                        str_latitude = "";
                        str_longitude = "";
                        prefeMain.edit().putString("current_lat", "").apply();
                        prefeMain.edit().putString("current_long", "").apply();
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_CHAT_PAGE:
                switch (resultCode) {
                }
                break;
        }
    }


    private void setUpMap() {
        // Uses its own 96 by 96 pins that shadow the activity's pin fields; here Pro users get
        // yellow at their original coordinates and others blue at lat/lng, and each marker is
        // tagged with its UserDetail object.
        int height = 96;
        int width = 96;
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_yellow);
        Bitmap yello_pin = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), width, height, false);
        BitmapDrawable bitmapdraw1 = (BitmapDrawable) getResources().getDrawable(R.drawable.pin);
        Bitmap blue_pin = Bitmap.createScaledBitmap(bitmapdraw1.getBitmap(), width, height, false);

        if (mMap == null) {
            mMapView.getMapAsync(this);
            mMap.clear();
        } else {
            mMap.clear();
        }
        for (int i = 0; i < userDetailList.size(); i++) {
            if (userDetailList.get(i).user_type.equalsIgnoreCase("Pro")) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(userDetailList.get(i).orig_lat, userDetailList.get(i).orig_lng)).icon(BitmapDescriptorFactory.fromBitmap(yello_pin))).setTag(userDetailList.get(i));
            } else {
                mMap.addMarker(new MarkerOptions().position(new LatLng(userDetailList.get(i).lat, userDetailList.get(i).lng)).icon(BitmapDescriptorFactory.fromBitmap(blue_pin))).setTag(userDetailList.get(i));
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(userDetailList.get(i).lat, userDetailList.get(i).lng), 14));

            // Any marker tap in this variant opens HomeSearchActivity and consumes the click.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                    startActivity(i);
                    return true;
                }
            });

        }
        if (!String.valueOf(userDetailList.get(0).lat).isEmpty()) {
            // The camera animates over 4000 ms to the first user at zoom 18.5; the other branch
            // uses the stored device coordinates.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userDetailList.get(0).lat, userDetailList.get(0).lng), (float) 18.5), 4000, null);
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(prefeMain.getString("current_lat", "")), Double.valueOf(prefeMain.getString("current_long", ""))), (float) 18.5), 4000, null);
        }
    }

    public void showcopyrightpopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.copy_right_layout, null);
        builder.setView(dialogView);
        alert = builder.create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }

    /*Broadcast Receiver*/
    public class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs whether the GPS or network provider is on; it changes no field and no
            // view.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.d("gps", "enable");
            } else {
                Log.d("gps ", "disabled");
            }
        }
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Key code 217 is consumed and logged; every other shortcut goes to the superclass.
        if (keyCode == 217) {
            handled = true;
            System.out.println("KEYCODE_HOME");
        } else {
            handled = super.onKeyShortcut(keyCode, event);
        }
        return handled;
    }

    /*Check App version*/
    private class CheckAppVersion extends AsyncTask<Void, Void, Void> {
        boolean status;
        boolean force_status;
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A GET to the version endpoint runs off the main thread; an IOException leaves
                // response empty, so onPostExecute does nothing.
                response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.Chk_app_version, "GET");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    force_status = json.getBoolean("force_status");
                    // The dialog is considered only when status is true; force_status then decides
                    // whether a skip button is offered.
                    if (status) {
                        /*if new version available show dialog*/
                        PackageManager manager = mActivity.getPackageManager();
                        PackageInfo info = null;
                        try {
                            info = manager.getPackageInfo(mActivity.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String version = info.versionName;
                        // Any difference from the installed versionName triggers the dialog, newer
                        // or older; an app_version missing from the JSON becomes "" and also
                        // differs.
                        if (!json.optString("app_version").equals(version)) {
                            showDialogRemove(force_status);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void showDialogRemove(boolean force_status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.btn_update));
        final String appPackageName = getPackageName();
        // Both variants are non-cancelable; the forced one has only the update button, so the
        // dialog stays until the user leaves for the store.
        if (force_status) {
            builder.setMessage(getString(R.string.title_update_new_version)).setCancelable(false).setPositiveButton(getString(R.string.btn_update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // The store app's market URI is tried first; if no activity handles it,
                        // the web store page for the same package opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        } else {
            builder.setMessage(getString(R.string.title_update_new_version)).setCancelable(false).setPositiveButton(getString(R.string.btn_update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }).setNegativeButton(getString(R.string.txt_skip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean checkLocationPermission2() {
        // Plain fine-location check with no request; the share and register buttons redirect to
        // GeoLocationActivity when it returns false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    private void pro_user_info_layout(final int i) {
        // Switching to the Pro panel hides the small detail card first, so only one panel is on
        // screen.
        detail_layout.setVisibility(View.GONE);
        final UserDetail userDetail = userDetailList.get(i);
        // The Pro user's id is kept in str_fav_id; getResponse clears it after a successful
        // favourite call.
        str_fav_id = userDetail.user_id;
        tv_name_pro.setText(userDetail.company_name.trim());
        tv_description_pro.setText(userDetail.description.trim());
        tv_city_country_pro.setText(String.format("%s,%s", userDetail.city.trim(), userDetail.country.trim()));
        Glide.with(mActivity).load(userDetail.image).asBitmap().placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop().into(new BitmapImageViewTarget(user_image_pro) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                user_image_pro.setImageDrawable(circularBitmapDrawable);
            }
        });
        // The favourite star starts from the UserDetail flag set by the search or by an earlier
        // toggle.
        fav_pro.setSelected(userDetail.isfav());
        // City and country are hidden only when both are empty.
        if (userDetail.city.trim().isEmpty() && userDetail.country.trim().isEmpty()) {
            tv_city_country_pro.setVisibility(View.GONE);
        } else {
            tv_city_country_pro.setVisibility(View.VISIBLE);
        }
        if (!userDetail.mobile.isEmpty()) {
            phone_pro.setVisibility(View.VISIBLE);
        } else {
            phone_pro.setVisibility(View.GONE);
        }

        if (!userDetail.website.isEmpty()) {
            action_website_pro.setVisibility(View.VISIBLE);
        } else {
            action_website_pro.setVisibility(View.GONE);
        }


        if (!userDetail.contact_email.isEmpty()) {
            action_contact_pro.setVisibility(View.VISIBLE);
        } else {
            action_contact_pro.setVisibility(View.GONE);
        }

        // With no text address the panel shows raw coordinates as "lat,lng", the original ones
        // when the visibility status is "1"; for example 48.85 and 2.35 give "48.85,2.35".
        if (userDetail.address.trim().isEmpty()) {
            if (userDetail.origional_address_visibility_status.trim().equalsIgnoreCase("1")) {
                tv_address_pro.setText(String.format("%s,%s", userDetail.orig_lat, userDetail.orig_lng));
            } else {
                tv_address_pro.setText(String.format("%s,%s", userDetail.lat, userDetail.lng));
            }
        } else {
            tv_address_pro.setText(userDetail.address.trim());
        }


        fav_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_type;
                // The star flips at once, then the server answer decides: success keeps the
                // requested state, and any failure leaves it unselected with isfav false, even
                // when the tap was meant to remove the favourite.
                if (!fav_pro.isSelected()) {
                    fav_pro.setSelected(true);
                    userDetail.setIsfav(true);
                    str_type = "1";
                } else {
                    fav_pro.setSelected(false);
                    userDetail.setIsfav(false);
                    str_type = "0";
                }
                // callWebservice blocks until the request task finishes and returns false without
                // a connection, so offline taps end unselected.
                boolean stus = callWebservice(WebServiceUrls.User_favorite, setParams(userDetail.user_id, str_type));
                if (stus && str_type.equalsIgnoreCase("1")) {
                    fav_pro.setSelected(true);
                    userDetail.setIsfav(true);
                } else if (stus && str_type.equalsIgnoreCase("0")) {
                    fav_pro.setSelected(false);
                    userDetail.setIsfav(false);
                } else {
                    fav_pro.setSelected(false);
                    userDetail.setIsfav(false);
                }
                // The updated object is written back at index i, keeping userDetailList in step
                // with what the panel shows.
                if (i != -1) {
                    userDetailList.set(i, userDetail);
                }
            }
        });

        phone_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is parked as country code plus mobile before the permission check, so
                // a grant in onRequestPermissionsResult can dial it.
                if (userDetail.mobile != null && !userDetail.mobile.isEmpty()) {
                    mobile_no = userDetail.country_code + userDetail.mobile;
                }
                if (!checkPhonePermission()) {
                    requestPhonePermission();
                } else {
                    mobile_no = "";
                    if (userDetail.mobile != null && !userDetail.mobile.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + userDetail.country_code + userDetail.mobile));
                        startActivity(callIntent);
                    }
                }
            }
        });

        go_to_location_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation always uses the original coordinates of the Pro user and starts only
                // if the maps app is installed to handle the intent.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + userDetail.orig_lat + "," + userDetail.orig_lng);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });


        action_website_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = userDetail.website;
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

            }
        });


        action_contact_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{userDetail.contact_email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setType("text/html");
                intent.setType("message/rfc822");
                final List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(intent, 0);
                if (!resInfo.isEmpty()) {
                    // Also, make sure we only match gmail
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().contains("gmail") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                            intent.setPackage(info.activityInfo.packageName);
                        }
                    }
                }
                startActivity(Intent.createChooser(intent, "Select Option"));

            }
        });


        // The panel slides in with the pull_in animation; onBackPressed and onPause slide it out
        // with pull_out.
        Animation bottomUp = AnimationUtils.loadAnimation(mActivity, R.anim.pull_in);
        pro_user_layout.startAnimation(bottomUp);
        pro_user_layout.setVisibility(View.VISIBLE);
    }

    private JSONObject setParams(String fav_id, String str_type) {
        // Body for the favourite endpoint: the signed-in user, the target user, and type "1" to
        // add or "0" to remove.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("favorite_id", fav_id);
            jsonObject.put("type", str_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject setParams1(String fav_id, String str_type) {
        // Same shape as setParams but the target goes under friend_id, for the add or remove
        // friend endpoint.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("friend_id", fav_id);
            jsonObject.put("type", str_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject setParams2(UserDetail userDetail, String str_type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Body for accepting a pending request: both user ids and the request_id read from the
            // status check; str_type is not sent, and status is always "Accepted".
            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("friend_id", userDetail.user_id);
            jsonObject.put("request_id", userDetail.request_id);
            jsonObject.put("status", "Accepted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private boolean getResponse(String response) {
        boolean status = false;
        boolean active = true;
        String message = "";
        // Empty or null responses return false without toasts or dialogs.
        if (response != null && response.length() > 0) {
            try {
                JSONObject json = new JSONObject(response);
                // getString and getBoolean throw when a key is missing, so such a response returns
                // false from the catch with no message shown.
                message = json.getString("message");
                status = json.getBoolean("status");
                if (json.has("active")) {
                    active = json.optBoolean("active");
                }
                // A total of 0 favourites or friends switches the matching map-visibility
                // preference to "0", which GetUsers then sends as the filter.
                if (json.has("fav_total_count") && json.optInt("fav_total_count") == 0) {
                    prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                }
                if (json.has("friend_total_count") && json.optInt("friend_total_count") == 0) {
                    prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                }
                // Success shows the server message and clears str_fav_id; an account reported
                // inactive gets the deactivation dialog instead.
                if (status) {
                    MyCustomeToast.showToast(mActivity, message);
                    str_fav_id = "";
                } else if (!active) {
                    DialogClasses.showDialogDeactivate(mActivity, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }


    private String getResponse1(String response) {
        boolean status = false;
        boolean active = true;
        // Same parsing and side effects as getResponse, but returns the server message on success
        // and "" otherwise.
        if (response != null && response.length() > 0) {
            try {
                JSONObject json = new JSONObject(response);
                String message = json.getString("message");
                status = json.getBoolean("status");
                if (json.has("active")) {
                    active = json.optBoolean("active");
                }
                if (json.has("fav_total_count") && json.optInt("fav_total_count") == 0) {
                    prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                }

                if (json.has("friend_total_count") && json.optInt("friend_total_count") == 0) {
                    prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                }

                if (status) {
                    MyCustomeToast.showToast(mActivity, message);
                    str_fav_id = "";
                    return message;
                } else if (!active) {
                    DialogClasses.showDialogDeactivate(mActivity, message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private boolean callWebservice(String url, JSONObject jsonObject) {
        boolean sts = false;
        // Without a connection nothing is sent and the result is false; with one, the AddDelete
        // task is started and awaited with get(), so the caller waits for the server answer.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            try {
                String response = new AddDelete(url, jsonObject, mActivity).execute().get();
                sts = getResponse(response);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return sts;
    }

    private String callWebservice1(String url, JSONObject jsonObject) {
        String response = "";
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            try {
                // Returns the raw server text, or "" when offline or when waiting fails, leaving
                // parsing to the caller.
                response = new AddDelete(url, jsonObject, mActivity).execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return response;
    }


    private void setUpMap1() {
        // Before the map exists this only asks for it again; onMapReady calls back here when the
        // list already holds users.
        if (mMap == null) {
            mMapView.getMapAsync(this);
            return;
        }
        // Clearing the map also removes the old red marker, so pre_marker is reset to keep it from
        // pointing at a removed marker.
        mMap.clear();
        pre_marker = null;
        System.gc();
        for (int i = 0; i < userDetailList.size(); i++) {
            // Pro users get blue pins at their original coordinates; other users get yellow pins
            // at their original coordinates only when the visibility status is "1", otherwise at
            // lat/lng. The tag is the list index i.
            if (userDetailList.get(i).user_type.equalsIgnoreCase("Pro")) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(userDetailList.get(i).orig_lat, userDetailList.get(i).orig_lng)).icon(BitmapDescriptorFactory.fromBitmap(blue_pin))).setTag(i);
            } else {
                if (!userDetailList.get(i).origional_address_visibility_status.isEmpty() && userDetailList.get(i).origional_address_visibility_status.equalsIgnoreCase("1")) {
                    mMap.addMarker(new MarkerOptions().position(new LatLng(userDetailList.get(i).orig_lat, userDetailList.get(i).orig_lng)).icon(BitmapDescriptorFactory.fromBitmap(yello_pin))).setTag(i);
                } else {
                    mMap.addMarker(new MarkerOptions().position(new LatLng(userDetailList.get(i).lat, userDetailList.get(i).lng)).icon(BitmapDescriptorFactory.fromBitmap(yello_pin))).setTag(i);
                }
            }
            final int finalI = i;
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // Opening a pin hides the register-position panel and shows the detail area.
                    if (location_register_layout.getVisibility() == View.VISIBLE) {
                        location_register_layout.setVisibility(View.GONE);
                        home_detail_layout.setVisibility(View.VISIBLE);
                    }
                    marker.getId();
                    // The tag is the index set when the marker was drawn, so it resolves to the
                    // current UserDetail as long as the list has not changed since.
                    final UserDetail selectedUser = userDetailList.get((Integer) marker.getTag());
                    detail_layout.setVisibility(View.VISIBLE);
                    // Pro pins show only the info button and the company name; the info button
                    // opens the full Pro panel.
                    if (selectedUser.user_type.equalsIgnoreCase("Pro")) {
                        detail_layout.setBackgroundResource(R.drawable.bg3);
                        mInfo.setVisibility(View.VISIBLE);
                        mfav.setVisibility(View.GONE);
                        mlocation.setVisibility(View.GONE);
                        mphone.setVisibility(View.GONE);
                        action_friend.setVisibility(View.GONE);
                        more_option.setVisibility(View.GONE);
                        request_in_wait.setVisibility(View.GONE);
                        action_isBlock.setVisibility(View.GONE);
                        name.setText(selectedUser.company_name);

                    } else {
                        detail_layout.setBackgroundResource(R.drawable.bg2);
                        mInfo.setVisibility(View.GONE);
                        mfav.setVisibility(View.VISIBLE);
                        more_option.setVisibility(View.VISIBLE);
                        request_in_wait.setVisibility(View.GONE);
                        action_isBlock.setVisibility(View.GONE);
                        name.setText(String.format("%s %s", selectedUser.first_name, selectedUser.last_name));
                        // Only a viewer of type "Normal" queries the live friendship state, so
                        // other viewer types never see friend, more or blocked buttons.
                        if (prefeMain.getString("user_type", "").equalsIgnoreCase("Normal")) {
                            String response = "";
                            try {
                                // The status request is awaited with get() before the buttons are
                                // chosen; an empty or failed answer keeps the flags loaded by the
                                // search.
                                response = new CheckRequestStatus(prefeMain.getString("user_id", ""), selectedUser.user_id, finalI).execute().get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }

                            if (!response.isEmpty() && response.length() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.optBoolean("status")) {
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        if (data != null) {
                                            // An is_friend of "1" wins; otherwise is_waiting
                                            // decides, and req_from_me or req_from_him tells which
                                            // side sent the request. With no pending request all
                                            // four flags are cleared.
                                            if (data.optString("is_friend").equalsIgnoreCase("1")) {
                                                selectedUser.setIsFriend(true);
                                            } else {
                                                if (data.optString("is_waiting").equalsIgnoreCase("1")) {
                                                    selectedUser.setIs_waiting(true);
                                                    if (data.optString("req_from_me").equalsIgnoreCase("1")) {
                                                        selectedUser.setRequest_side_from_me(true);
                                                    } else if (data.optString("req_from_him").equalsIgnoreCase("1")) {
                                                        selectedUser.setRequest_side_from_him(true);
                                                    }
                                                } else {
                                                    selectedUser.setIs_waiting(false);
                                                    selectedUser.setIsFriend(false);
                                                    selectedUser.setRequest_side_from_me(false);
                                                    selectedUser.setRequest_side_from_him(false);
                                                }
                                            }
                                            // The request id is kept on the user so the accept
                                            // call in setParams2 can send it.
                                            selectedUser.request_id = data.optString("request_id");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Without an answer, the flags already known for this user decide.
                            // Button precedence runs in this order: friend, then own pending
                            // request (hourglass), then a request from the other user (friend
                            // button, to accept), then blocked. If none applies, a plain
                            // unselected friend button is shown.
                            action_friend.setVisibility(View.GONE);
                            more_option.setVisibility(View.VISIBLE);
                            request_in_wait.setVisibility(View.GONE);
                            action_isBlock.setVisibility(View.GONE);
                            if (selectedUser.isFriend()) {
                                action_friend.setSelected(true);
                                action_friend.setVisibility(View.VISIBLE);
                                request_in_wait.setVisibility(View.GONE);
                                action_isBlock.setVisibility(View.GONE);
                            } else if (selectedUser.isIs_waiting() && selectedUser.isRequest_side_from_me()) {
                                action_friend.setVisibility(View.GONE);
                                request_in_wait.setVisibility(View.VISIBLE);
                                action_isBlock.setVisibility(View.GONE);
                            } else if (selectedUser.isIs_waiting() && selectedUser.isRequest_side_from_him()) {
                                action_friend.setVisibility(View.VISIBLE);
                                request_in_wait.setVisibility(View.GONE);
                                action_isBlock.setVisibility(View.GONE);
                            } else if (selectedUser.isBlock()) {
                                action_friend.setVisibility(View.GONE);
                                request_in_wait.setVisibility(View.GONE);
                                action_isBlock.setVisibility(View.VISIBLE);

                            } else {
                                request_in_wait.setVisibility(View.GONE);
                                action_isBlock.setVisibility(View.GONE);
                                action_friend.setVisibility(View.VISIBLE);
                                action_friend.setSelected(false);
                            }

                            // Phone and navigation depend on the user's privacy setting:
                            // "Everyone" shows navigation and the phone if a mobile is stored, "My
                            // Friends" does so only for friends, and "Only Me" or any other value
                            // hides both.
                            switch (selectedUser.Confidential_status) {
                                case "Everyone":
                                    if (!selectedUser.mobile.isEmpty()) {
                                        mphone.setVisibility(View.VISIBLE);
                                    } else {
                                        mphone.setVisibility(View.GONE);
                                    }
                                    mlocation.setVisibility(View.VISIBLE);
                                    break;
                                case "My Friends":
                                    if (selectedUser.isFriend()) {
                                        if (!selectedUser.mobile.isEmpty()) {
                                            mphone.setVisibility(View.VISIBLE);
                                        } else {
                                            mphone.setVisibility(View.GONE);
                                        }
                                        mlocation.setVisibility(View.VISIBLE);
                                    } else {
                                        mphone.setVisibility(View.GONE);
                                        mlocation.setVisibility(View.GONE);
                                    }
                                    break;
                                case "Only Me":
                                    mphone.setVisibility(View.GONE);
                                    mlocation.setVisibility(View.GONE);
                                    break;
                                default:
                                    mlocation.setVisibility(View.GONE);
                                    mphone.setVisibility(View.GONE);
                                    break;
                            }

                        } else {
                            // For viewers who are not Normal, friend controls stay hidden; the
                            // phone appears only for "Everyone" with a stored mobile, and
                            // navigation for "Everyone" or "My Friends".
                            action_friend.setVisibility(View.GONE);
                            mlocation.setVisibility(View.GONE);
                            more_option.setVisibility(View.GONE);
                            request_in_wait.setVisibility(View.GONE);
                            action_isBlock.setVisibility(View.GONE);
                            if (selectedUser.Confidential_status.equalsIgnoreCase("Everyone")) {
                                if (!selectedUser.mobile.isEmpty()) {
                                    mphone.setVisibility(View.VISIBLE);
                                } else {
                                    mphone.setVisibility(View.GONE);
                                }
                            } else {
                                mphone.setVisibility(View.GONE);
                            }

                            if (selectedUser.Confidential_status.equalsIgnoreCase("Everyone") || selectedUser.Confidential_status.equalsIgnoreCase("My Friends")) {
                                mlocation.setVisibility(View.VISIBLE);
                            } else {
                                mlocation.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The previously selected pin gets its type colour back before this marker
                    // turns red further below.
                    if (pre_marker != null) {
                        UserDetail pre_marker_detail = userDetailList.get((Integer) pre_marker.getTag());
                        if (pre_marker_detail.user_type.equalsIgnoreCase("Pro")) {
                            pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
                        } else {
                            pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));
                        }
                    }

                    if (selectedUser.image != null && !selectedUser.image.isEmpty()) {
                        Glide.with(mActivity).load(selectedUser.image).asBitmap().placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop().into(new BitmapImageViewTarget(user_image) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                user_image.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                    }
                    // Shows the server's distance text after the localized "at" word, for example
                    // "at 2.3 km" if the server sent "2.3 km".
                    distance1.setText(getString(R.string.txt_at) + " " + selectedUser.distance);
                    mfav.setSelected(selectedUser.isfav());
                    mfav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Favourite taps are ignored for a blocked user and, when offline,
                            // show a no-connection dialog instead.
                            if (!selectedUser.isBlock()) {
                                if (CheckInternetConection.isInternetConnection(mActivity)) {
                                    String str_type;
                                    // Same optimistic flip and reconcile as the Pro panel: success
                                    // keeps the requested state and any failure leaves the star
                                    // unselected.
                                    if (!mfav.isSelected()) {
                                        mfav.setSelected(true);
                                        selectedUser.setIsfav(true);
                                        str_type = "1";
                                    } else {
                                        mfav.setSelected(false);
                                        selectedUser.setIsfav(false);
                                        str_type = "0";
                                    }
                                    boolean stus = callWebservice(WebServiceUrls.User_favorite, setParams(selectedUser.user_id, str_type));
                                    if (stus && str_type.equalsIgnoreCase("1")) {
                                        mfav.setSelected(true);
                                        selectedUser.setIsfav(true);
                                    } else if (stus && str_type.equalsIgnoreCase("0")) {
                                        mfav.setSelected(false);
                                        selectedUser.setIsfav(false);
                                    } else {
                                        mfav.setSelected(false);
                                        selectedUser.setIsfav(false);
                                    }
                                    // The changed user is written back at the marker's index.
                                    if ((Integer) marker.getTag() != -1) {
                                        userDetailList.set((Integer) marker.getTag(), selectedUser);
                                    }
                                } else {
                                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                                }
                            }
                        }
                    });

                    mphone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!selectedUser.isBlock()) {
                                if (selectedUser.mobile != null && !selectedUser.mobile.isEmpty()) {
                                    // Blocked users cannot be called; the number is parked before
                                    // the permission check for the grant callback.
                                    mobile_no = selectedUser.country_code + selectedUser.mobile;
                                }
                                if (!checkPhonePermission()) {
                                    requestPhonePermission();
                                } else {
                                    mobile_no = "";
                                    if (selectedUser.mobile != null && !selectedUser.mobile.isEmpty()) {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse("tel:" + selectedUser.country_code + selectedUser.mobile));
                                        startActivity(callIntent);
                                    }
                                }
                            }
                        }
                    });


                    mlocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!selectedUser.isBlock()) {
                                Uri gmmIntentUri;
                                // Navigation targets the original coordinates when the visibility
                                // status is "1", otherwise lat/lng, and runs only when the maps
                                // app can handle it.
                                if (!selectedUser.origional_address_visibility_status.isEmpty() && selectedUser.origional_address_visibility_status.equalsIgnoreCase("1")) {
                                    gmmIntentUri = Uri.parse("google.navigation:q=" + selectedUser.orig_lat + "," + selectedUser.orig_lng);
                                } else {
                                    gmmIntentUri = Uri.parse("google.navigation:q=" + selectedUser.lat + "," + selectedUser.lng);
                                }
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                            }
                        }
                    });

                    mInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the full Pro panel for the user at this marker's index.
                            pro_user_info_layout((Integer) marker.getTag());
                        }
                    });

                    action_friend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String str_type;
                            // For an unselected button, a request from the other user becomes an
                            // accept and the button turns selected; otherwise the hourglass shows
                            // and the user is marked waiting. A selected button means unfriend,
                            // with type "0".
                            if (!action_friend.isSelected()) {
                                if (selectedUser.isIs_waiting() && selectedUser.isRequest_side_from_him()) {
                                    request_in_wait.setVisibility(View.GONE);
                                    action_friend.setVisibility(View.VISIBLE);
                                    action_friend.setSelected(true);
                                } else {
                                    action_friend.setVisibility(View.GONE);
                                    request_in_wait.setVisibility(View.VISIBLE);
                                    selectedUser.setIs_waiting(true);
                                }
                                str_type = "1";
                            } else {
                                action_friend.setSelected(false);
                                selectedUser.setIsFriend(false);
                                selectedUser.setIs_waiting(false);
                                str_type = "0";
                            }
                            boolean stus = false;
                            boolean is_user_blocked = false;
                            // An incoming request is accepted through the accept endpoint; every
                            // other case goes to add or remove friend, whose answer is parsed here
                            // for status, counts, a block flag and deactivation.
                            if (selectedUser.isIs_waiting() && selectedUser.isRequest_side_from_him()) {
                                stus = callWebservice(WebServiceUrls.Accept_friend_request, setParams2(selectedUser, str_type));
                            } else {
                                String response = callWebservice1(WebServiceUrls.Add_remove_friend, setParams1(selectedUser.user_id, str_type));
                                if (response != null && response.length() > 0) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        String message = json.getString("message");
                                        stus = json.getBoolean("status");
                                        boolean active = true;
                                        if (json.has("active")) {
                                            active = json.optBoolean("active");
                                        }
                                        if (json.has("friend_total_count") && json.optInt("friend_total_count") == 0) {
                                            prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                                        }
                                        // An is_user_blocked of 1 overrides the normal result: the
                                        // user is marked blocked and only the blocked icon is
                                        // shown.
                                        if (json.has("is_user_blocked") && json.optInt("is_user_blocked") == 1) {
                                            is_user_blocked = true;
                                        }
                                        MyCustomeToast.showToast(mActivity, message);
                                        if (!active) {
                                            DialogClasses.showDialogDeactivate(mActivity, message);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Success with "1" ends as friend for an accepted request, or as
                            // waiting for a new request; success with "0" clears both flags; any
                            // failure shows an unselected friend button and clears both flags.
                            if (!is_user_blocked) {
                                if (stus && str_type.equalsIgnoreCase("1")) {
                                    if (selectedUser.isIs_waiting() && selectedUser.isRequest_side_from_him()) {
                                        request_in_wait.setVisibility(View.GONE);
                                        action_friend.setVisibility(View.VISIBLE);
                                        action_friend.setSelected(true);
                                        selectedUser.setIs_waiting(false);
                                        selectedUser.setIsFriend(true);
                                    } else {
                                        action_friend.setVisibility(View.GONE);
                                        request_in_wait.setVisibility(View.VISIBLE);
                                        selectedUser.setIs_waiting(true);
                                        selectedUser.setIsFriend(false);
                                    }
                                } else if (stus && str_type.equalsIgnoreCase("0")) {
                                    action_friend.setSelected(false);
                                    selectedUser.setIsFriend(false);
                                    selectedUser.setIs_waiting(false);

                                } else {
                                    action_friend.setSelected(false);
                                    action_friend.setVisibility(View.VISIBLE);
                                    request_in_wait.setVisibility(View.GONE);
                                    selectedUser.setIsFriend(false);
                                    selectedUser.setIs_waiting(false);
                                }
                            } else {
                                selectedUser.setBlock(true);
                                selectedUser.setIsFriend(false);
                                selectedUser.setIs_waiting(false);
                                action_friend.setVisibility(View.GONE);
                                request_in_wait.setVisibility(View.GONE);
                                action_isBlock.setVisibility(View.VISIBLE);
                            }
                            // The final state of the user is written back at the marker's index.
                            if ((Integer) marker.getTag() != -1) {
                                userDetailList.set((Integer) marker.getTag(), selectedUser);
                            }
                        }
                    });
                    more_option.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu opens only while the user is not blocked and the blocked
                            // icon is hidden.
                            if (!selectedUser.isBlock() && action_isBlock.getVisibility() != View.VISIBLE) {
                                PopupMenu popup = new PopupMenu(HomeActivity.this, more_option);
                                popup.getMenuInflater().inflate(R.menu.more_menu, popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                                            boolean blocked;
                                            try {
                                                // Whichever menu item is picked, a block request is
                                                // sent and awaited; a true answer marks the user
                                                // blocked, swaps in the blocked icon and stores the
                                                // change. Any exception is only printed, so the user
                                                // stays unblocked.
                                                blocked = new BlockUser(prefeMain.getString("user_id", ""), selectedUser.user_id, finalI).execute().get();
                                                if (blocked) {
                                                    selectedUser.setBlock(true);
                                                    selectedUser.setIsFriend(false);
                                                    selectedUser.setIs_waiting(false);
                                                    action_friend.setVisibility(View.GONE);
                                                    request_in_wait.setVisibility(View.GONE);
                                                    action_isBlock.setVisibility(View.VISIBLE);
                                                    if ((Integer) marker.getTag() != -1) {
                                                        userDetailList.set((Integer) marker.getTag(), selectedUser);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        }
                    });
                    // Marks this marker as the selection and returns true, which stops the map's
                    // default behaviour of showing an info window and moving the camera.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(red_pin));
                    pre_marker = marker;
                    return true;
                }
            });
        }
        // With results, the radius circle is centred on the search origin; with none, a valid
        // non-"0.0" origin is still used, otherwise the camera falls back to the fixed wide view.
        if (userDetailList != null && userDetailList.size() > 0) {
            setMapCircle(mMap, Double.valueOf(lattitude), Double.valueOf(longitude));
        } else {
            if (lattitude != null && !lattitude.isEmpty() && !lattitude.equals("0.0")) {
                setMapCircle(mMap, Double.valueOf(lattitude), Double.valueOf(longitude));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.0383, 21.7587), 3));
            }
        }
    }


    public int getZoomLevel(Circle circle) {
        int zoomLevel = 0;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;

            // zoom = 16 - log2(radius / 500), truncated to int: a 500 m radius gives 16, and the
            // default 50000 m gives 16 - log2(100) = 16 - 6.64, truncated to 9. A null circle
            // gives 0.
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    private int getRadiusInMeter() {
        // Kilometre string to metres, for example "50" gives 50000; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int radious = Integer.parseInt(distance);
        return radious * 1000;
    }

    private void setMapCircle(GoogleMap map, double lat, double lng) {
        if (map != null) {
            // The circle is only a measuring aid for the zoom level, drawn with a transparent
            // stroke.
            Circle circle = map.addCircle(new CircleOptions()
                    .center(new LatLng(lat, lng))
                    .radius(getRadiusInMeter())
                    .strokeColor(Color.TRANSPARENT));
            circle.setVisible(true);
            getZoomLevel(circle);
            // Jumps to the given centre at the circle's zoom, then animates over 4000 ms to the
            // static search origin at the same zoom; setUpMap1 passes that origin, so both target
            // the same point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), getZoomLevel(circle)));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(lattitude), Double.valueOf(longitude)), getZoomLevel(circle)), 4000, null);
        }
    }

    private boolean checkPhonePermission() {
        // Checked against the application context; only a GRANTED result counts as true.
        int result0 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
        return result0 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPhonePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_PHONE);
    }

    private void setActionBarIcons() {
        // allRead is fixed to false here, so when the action bar exists this always sets the
        // notify variant of the menu icon.
        if (actionBar != null) {
            boolean allRead = false;
            Drawable upArrow;
            if (allRead) {
                upArrow = ContextCompat.getDrawable(this, R.drawable.menu);
            } else {
                upArrow = ContextCompat.getDrawable(this, R.drawable.menu_notify);
            }
            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    // Updates the drawer icon depending on the unread chat notification count.
    private void checkUnReadNotification() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", prefeMain.getString("user_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is queued by Retrofit and its callbacks run on the main thread, so the
        // action bar can be changed inside them directly.
        Call<DefaultResponse> call = MyApplication.getInstance().getAPIInterface().checkChatUnreadNotificationCount(RestService.requestBodyJsonObject("" + jsonParams));
        call.enqueue(new retrofit2.Callback<DefaultResponse>() {
            @Override
            public void onResponse(@NonNull Call<DefaultResponse> call, @NonNull Response<DefaultResponse> response) {
                if (response.isSuccessful()) {
                    DefaultResponse body = response.body();
                    boolean allRead = false;
                    if (body != null) {
                        // A success body sets the notify icon; an inactive account shows the
                        // deactivation dialog and the plain icon; any other body, or a null body,
                        // also gives the plain menu icon.
                        if (body.isSuccess()) {
                            allRead = true;
                        } else if (!body.isActive()) {
                            DialogClasses.showDialogDeactivate(mActivity, body.getMessage());
                        } else {
                            allRead = false;
                        }
                    }
                    if (actionBar != null) {
                        Drawable upArrow;
                        if (allRead) {
                            upArrow = ContextCompat.getDrawable(mActivity, R.drawable.menu_notify);
                        } else {
                            upArrow = ContextCompat.getDrawable(mActivity, R.drawable.menu);
                        }
                        actionBar.setHomeAsUpIndicator(upArrow);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<DefaultResponse> call, @NonNull Throwable t) {
            }
        });
    }

    private class GetUsers extends AsyncTask<Void, Void, Void> {
        String response = "";
        String message;
        boolean status;
        boolean active = true;
        // Filled in the background; it replaces userDetailList only when the markers are redrawn
        // or cleared, so the tags of the markers on the map keep matching the list.
        List<UserDetail> users = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.gc();
            // Runs on the main thread before the request: shows the shared progress dialog and
            // resets every static filter, so each location-driven search is unfiltered within 50
            // km.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            isServiceSelected = "0";
            distance = "50";
            cat_id = "";
            str_user_name = "";
            str_search_location = "";
            str_search_user_id = "";
            // The search origin is the last stored fix, trimmed; it is read here on the main
            // thread and sent from the background thread.
            lattitude = prefeMain.getString("current_lat", "").trim();
            longitude = prefeMain.getString("current_long", "").trim();
            // The favourites filter defaults to "1" the first time and otherwise follows the
            // stored preference, which getResponse sets to "0" when the favourite count falls to
            // zero.
            if (prefeMain.getString("isFav_see_on_map", "").isEmpty()) {
                prefeMain.edit().putString("isFav_see_on_map", "1").apply();
                isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "").trim();
            } else {
                isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "").trim();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The body carries the origin, radius, filters and both visibility flags;
                // isSeefriend is "0" when the friend preference has never been set.
                String url = WebServiceUrls.Serachuser;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("lat", lattitude);
                paramsData.put("lng", longitude);
                paramsData.put("distance", distance);
                paramsData.put("service_id", cat_id);
                paramsData.put("search_user_name", str_user_name);
                paramsData.put("address", str_search_location);
                paramsData.put("isSeefavUser", isSeeFavUSers);
                paramsData.put("search_user_id", str_search_user_id);
                paramsData.put("isService_selected", isServiceSelected);
                if (!prefeMain.getString("isAddedFriend_see_on_map", "").isEmpty()) {
                    paramsData.put("isSeefriend", prefeMain.getString("isAddedFriend_see_on_map", ""));
                } else {
                    paramsData.put("isSeefriend", "0");
                }
                // The POST runs on the background thread; users are built into the task's own list
                // and handed to the activity only in onPostExecute.
                response = UtilClass.sendAndRetrievData(url, "POST", paramsData + "");
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    // Only a true status parses the data array; a false status leaves users empty
                    // and keeps message for the failure handling.
                    if (status) {
                        JSONArray jsondata = json.getJSONArray("data");
                        for (int i = 0; i < jsondata.length(); i++) {
                            UserDetail obj = new UserDetail();
                            JSONObject jsb = jsondata.getJSONObject(i);
                            obj.user_id = jsb.optString("user_id");
                            obj.first_name = jsb.optString("first_name");
                            obj.last_name = jsb.optString("last_name");
                            obj.mobile = jsb.optString("phone");
                            obj.user_type = jsb.optString("user_type");
                            obj.description = jsb.optString("description");
                            obj.image = jsb.optString("image");
                            obj.distance = jsb.optString("distance");
                            obj.address = jsb.optString("address");
                            obj.country_code = jsb.optString("country_code");
                            obj.company_name = jsb.optString("company_name");
                            obj.website = jsb.optString("website");
                            obj.contact_email = jsb.optString("contact_email");
                            obj.country = jsb.optString("country");
                            obj.city = jsb.optString("city");
                            // Missing or blank coordinates become 0.0; both values of a pair must
                            // be non-blank for either to be parsed.
                            if (jsb.has("orig_latitude") && !jsb.optString("orig_latitude").trim().isEmpty() && !jsb.optString("orig_longitude").trim().isEmpty()) {
                                obj.orig_lat = Double.valueOf(jsb.optString("orig_latitude"));
                                obj.orig_lng = Double.valueOf(jsb.optString("orig_longitude"));
                            } else {
                                obj.orig_lat = 0.0;
                                obj.orig_lng = 0.0;
                            }

                            if (jsb.has("latitude") && !jsb.optString("latitude").trim().isEmpty() && !jsb.optString("longitude").trim().isEmpty()) {
                                obj.lat = Double.valueOf(jsb.optString("latitude"));
                                obj.lng = Double.valueOf(jsb.optString("longitude"));
                            } else {
                                obj.lat = 0.0;
                                obj.lng = 0.0;
                            }

                            // The favourite, friend and waiting flags are true only when the field
                            // is the string "1"; any other value or a missing field gives false.
                            if (jsb.optString("fav_status").equalsIgnoreCase("1")) {
                                obj.setIsfav(true);
                            } else {
                                obj.setIsfav(false);
                            }

                            if (jsb.optString("is_friend").equalsIgnoreCase("1")) {
                                obj.setIsFriend(true);
                            } else {
                                obj.setIsFriend(false);
                            }
                            // The privacy setting and the address visibility status are set only
                            // when present, so otherwise the UserDetail keeps its own defaults for
                            // them.
                            if (jsb.has("confidentialite_status")) {
                                obj.Confidential_status = jsb.optString("confidentialite_status");
                            }

                            if (jsb.has("origional_address_visibility_status")) {
                                obj.origional_address_visibility_status = jsb.optString("origional_address_visibility_status");
                            }

                            if (jsb.optString("is_waiting").equalsIgnoreCase("1")) {
                                obj.setIs_waiting(true);
                            } else {
                                obj.setIs_waiting(false);
                            }
                            users.add(obj);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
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
                // An empty response, from a network or IO failure, changes nothing on the map and
                // shows no message.
                if (response != null && response.length() > 0) {
                    if (status) {
                        // The list is replaced in place and redrawn at once, so marker tags keep
                        // pointing at the right entries.
                        userDetailList.clear();
                        userDetailList.addAll(users);
                        setUpMap1();
                    } else if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    } else {
                        if (mMap != null) {
                            mMap.clear();
                        }
                        pre_marker = null;
                        userDetailList.clear();
                        String message = "";
                        // No users came, and the list is emptied with the map, so the size checks
                        // hold.
                        // The message follows the visibility preferences: both "1", only friends
                        // "1", only favourites "1", or else the generic text.
                        if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && userDetailList.size() == 0) {
                            message = getResources().getString(R.string.both_can_display);
                        } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && userDetailList.size() == 0) {
                            message = getResources().getString(R.string.only_friend_can_display);
                        } else if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && userDetailList.size() == 0) {
                            message = getResources().getString(R.string.only_fav_can_display);
                        } else {
                            message = getString(R.string.no_user_found);
                        }
                        MyCustomeToast.showToast(mActivity, message);
                        Log.e("message", message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class BlockUser extends AsyncTask<Boolean, Void, Boolean> {
        String response = "";
        String message;
        boolean status;
        String tag = "";
        boolean active = true;
        String strr_friend_id = "";
        String str_user_id = "", str_request_id = "";
        int position;

        /**
         * The position argument is stored but not read by this task; only the two user ids go into
         * the request.
         */
        BlockUser(String user_id, String blocked_id, int position) {
            strr_friend_id = blocked_id;
            str_user_id = user_id;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // POSTs the blocking user's and blocked user's ids to the block endpoint from the
                // background thread.
                String url = WebServiceUrls.Block_request;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                paramsData.put("blocked_id", strr_friend_id);
                response = UtilClass.sendAndRetrievData(url, "POST", paramsData + "");
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    // The server's status is the task result; a missing response, a parse error or
                    // an IO error all give false.
                    return status;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private class CheckRequestStatus extends AsyncTask<String, Void, String> {
        String response = "";
        String tag = "";
        boolean active = true;
        String strr_friend_id = "";
        String str_user_id = "", str_request_id = "";
        int position;
        boolean status;
        String message = "false";

        /**
         * Takes the signed-in user's id and the other user's id; the result is the raw response
         * text, which the marker click parses for friend and request flags.
         */
        CheckRequestStatus(String user_id, String blocked_id, int position) {
            strr_friend_id = blocked_id;
            str_user_id = user_id;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url = WebServiceUrls.Chk_request_status;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                paramsData.put("friend_id", strr_friend_id);
                // The request is sent off the main thread; status is parsed only to check that the
                // JSON has a boolean status field.
                response = UtilClass.sendAndRetrievData(url, "POST", paramsData + "");
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    // Any non-empty response with a boolean status is returned whole, whether that
                    // status is true or false.
                    return response;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing response, a response without a boolean status or an IO error returns "",
            // which the caller treats as no answer.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


}
