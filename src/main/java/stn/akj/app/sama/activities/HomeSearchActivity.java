/*
 * Shows the users returned by a search as colored pins on a map, or one destination pin when the
 * starting intent carries an "address" extra, with a list of the same users as a second view.
 * onStart runs GetUsers, whose reply refills mUserlist and calls setUpMap; every user marker is
 * tagged with its index in mUserlist, and the click handler, both panels and the adapter all reach
 * users through that index. Tapping a pin fills a bottom panel whose buttons call, navigate to,
 * favorite, befriend or block that user; the favorite, friend, block and friendship-status
 * requests wait for their replies with get(). Search inputs come from static fields of
 * HomeActivity, the viewer's id and type come from shared preferences, and the MapView works only
 * because each activity lifecycle event is forwarded to it.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.custome.CircleAppCompatImageView;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.AddDelete;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Implements OnMapReadyCallback so the MapView hands back its GoogleMap through onMapReady;
 * getMapAsync is called from onCreate and again by setUpMap while mMap is still null.
 */
public class HomeSearchActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Request code passed by requestPhonePermission; onRequestPermissionsResult matches it to
     * resume a pending call.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE = 849;
    private Activity mActivity;
    /**
     * Marker icons scaled once in onCreate: yellow for ordinary users, blue for Pro users, green
     * for destination or highlighted pins, red for the pin currently selected.
     */
    private Bitmap yello_pin, blue_pin, red_pin, green_pin;
    private GoogleMap mMap;
    private LinearLayout detail_layout, map_layout;
    private ImageView mphone, mlocation, mInfo, more_option, request_in_wait, action_isBlock, iv_navigation, iv_mapview, iv_listview,
            action_friend;
    private ImageView fav_pro, phone_pro, go_to_location_pro, mfav;
    private ImageView action_website_pro, action_contact_pro;
    private TextView name, distance;
    private RelativeLayout pro_user_layout;
    private MapView mMapView;
    /**
     * Preferences file named after the app_name string; it holds user_id, user_type, the saved
     * current coordinates and the see-on-map flags.
     */
    private SharedPreferences prefeMain;
    /**
     * str_user_id is the viewer's id, read once in onCreate and sent by setParams; str_fav_id is
     * set to the Pro user's id when that panel opens and cleared by getResponse on success.
     */
    private String str_user_id = "", str_fav_id = "";
    private TextView tv_name_pro, tv_address_pro, tv_description_pro, tv_city_country_pro;
    private CircleAppCompatImageView user_image, user_image_pro;
    private RecyclerView users_in_list;
    private UserListAdapter userListAdapter;
    /**
     * Users from the last non-empty GetUsers reply. Marker tags are indexes into this list and the
     * adapter holds this same object, so it is refilled in place and the markers are redrawn right
     * after.
     */
    private ArrayList<UserDetail> mUserlist = new ArrayList<>();
    /**
     * One non-cancelable dialog shared by the three AsyncTasks; each shows it only if it is not
     * already showing and dismisses it when finished.
     */
    private ProgressDialog progressDialog;
    /**
     * Marker last tapped, drawn red; it gets its normal color back when another pin is tapped, on
     * back press or on pause, and setUpMap resets it because mMap.clear() removes the marker.
     */
    private Marker pre_marker = null;
    /**
     * Number kept while the CALL_PHONE permission is being requested, so
     * onRequestPermissionsResult can dial it once granted; set back to "" when a call is placed
     * directly.
     */
    private String mobile_no = "";

    /**
     * Order matters: setUI assigns mMapView and the toolbar icons, so it runs before the MapView
     * gets onCreate with the saved state and before any listener is attached; getMapAsync then
     * schedules onMapReady. The four pins are scaled to 170 by 180 pixels without filtering and
     * reused for every marker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_search);
        mActivity = this;
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        str_user_id = prefeMain.getString("user_id", "");
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);

        int height = 180;
        int width = 170;
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_yellow);
        Bitmap b = bitmapdraw.getBitmap();
        yello_pin = Bitmap.createScaledBitmap(b, width, height, false);
        BitmapDrawable blueDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.pin);
        Bitmap blu_b = blueDraw.getBitmap();
        blue_pin = Bitmap.createScaledBitmap(blu_b, width, height, false);

        BitmapDrawable redDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_red);
        Bitmap red_b = redDraw.getBitmap();
        red_pin = Bitmap.createScaledBitmap(red_b, width, height, false);

        BitmapDrawable greenDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin_green);
        Bitmap gre_b = greenDraw.getBitmap();
        green_pin = Bitmap.createScaledBitmap(gre_b, width, height, false);

        setUI();
        try {
            // A failed initialization is only logged; map setup carries on.
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Acts only when the activity was opened with an "address" extra, the one case in which
        // setUpMap makes this button visible.
        iv_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((getIntent().getExtras() != null) && getIntent().hasExtra("address")) {
                    // Locale.ENGLISH keeps a dot as decimal separator and %f prints six decimals,
                    // so lat "48.85" and lng "2.35" give daddr=48.850000,2.350000 followed by the
                    // address in parentheses.
                    final String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", Double.valueOf(getIntent().getStringExtra("lat")), Double.valueOf(getIntent().getStringExtra("lng")), getIntent().getStringExtra("address"));

                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    // First tries the maps app by package; if it is missing, the same URL goes to
                    // any app that accepts it, and if none does, a toast is shown.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (final ActivityNotFoundException e) {
                        try {
                            final Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(unrestrictedIntent);
                        } catch (final ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity, "Veuillez installer une application de carte",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Switches to the map: hides both user panels and the list, swaps which toggle icon is
        // shown, and redraws the markers from mUserlist.
        iv_mapview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detail_layout.setVisibility(View.GONE);
                pro_user_layout.setVisibility(View.GONE);
                map_layout.setVisibility(View.VISIBLE);
                users_in_list.setVisibility(View.GONE);
                iv_listview.setVisibility(View.VISIBLE);
                iv_mapview.setVisibility(View.GONE);
                setUpMap();

            }
        });
        // Switches to the list; the map is only hidden here, and the map toggle later redraws it
        // from mUserlist.
        iv_listview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detail_layout.setVisibility(View.GONE);
                pro_user_layout.setVisibility(View.GONE);
                map_layout.setVisibility(View.GONE);
                users_in_list.setVisibility(View.VISIBLE);
                iv_mapview.setVisibility(View.VISIBLE);
                iv_listview.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
        // An "address" extra skips the user search and shows a single pin. This runs on every
        // start, so returning to the screen fetches the users again.
        if ((getIntent().getExtras() != null) && getIntent().hasExtra("address")) {
            setUpMap();
        } else {
            // The list toggle is shown only for a Pro-user search. Without a connection an alert
            // replaces the search and the map keeps whatever it showed.
            change_Toolbar_icon();
            if (CheckInternetConection.isInternetConnection(mActivity))
                new GetUsers().execute();
            else
                DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only the phone request; any other code goes to the superclass.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mobile_no was filled by the call button that asked for the permission, so an
                    // empty value means there is nothing to dial; the permission is checked again
                    // right before the ACTION_CALL intent is started.
                    if (mobile_no != null && !mobile_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + mobile_no));
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                            startActivity(callIntent);
                    }
                } else {
                    // A denial, or an empty result when the request was interrupted, shows why the
                    // permission is needed and offers to open this app's settings page.
                    new AlertDialog.Builder(this).setMessage(getString(R.string.msg_access_phone_permission))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Open the specific App Info page:
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                    // These flags open the settings page in its own task and keep
                                    // it out of the back history and the recents list.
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
     * Looks up every view field and sets up the toolbar, so all view fields are null until this
     * runs. The four friendship buttons start visible only for a viewer whose stored user_type is
     * "Normal", case ignored; the marker click handler sets them again for each user.
     */
    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        final TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_search1));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        final TextView tv_save = (TextView) findViewById(R.id.tv_save);
        iv_navigation = (ImageView) findViewById(R.id.iv_navigation);
        iv_mapview = (ImageView) findViewById(R.id.iv_mapview);
        iv_listview = (ImageView) findViewById(R.id.iv_listview);
        tv_save.setVisibility(View.GONE);
        map_layout = (LinearLayout) findViewById(R.id.map_layout);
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
        distance = (TextView) findViewById(R.id.tv_distance);
        name = (TextView) findViewById(R.id.tv_name);
        mMapView = (MapView) findViewById(R.id.mapview);
        tv_name_pro = (TextView) findViewById(R.id.tv_name_pro);
        tv_address_pro = (TextView) findViewById(R.id.tv_address_pro);
        tv_description_pro = (TextView) findViewById(R.id.tv_description_pro);
        user_image_pro = (CircleAppCompatImageView) findViewById(R.id.user_image_pro);
        fav_pro = (ImageView) findViewById(R.id.action_fav_pro);
        phone_pro = (ImageView) findViewById(R.id.action_call_pro);
        go_to_location_pro = (ImageView) findViewById(R.id.action_go_for_pro);
        tv_city_country_pro = (TextView) findViewById(R.id.tv_city_country_pro);
        action_website_pro = (ImageView) findViewById(R.id.action_website_pro);
        action_contact_pro = (ImageView) findViewById(R.id.action_contact_pro);


        detail_layout.setVisibility(View.GONE);
        action_friend = (ImageView) findViewById(R.id.action_friend);
        users_in_list = (RecyclerView) findViewById(R.id.user_in_list);
        // A one-column grid, so the list lays out like a plain vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);
        users_in_list.setLayoutManager(mLayoutManager);

        if (prefeMain.getString("user_type", "").equalsIgnoreCase("Normal")) {
            action_friend.setVisibility(View.VISIBLE);
            request_in_wait.setVisibility(View.VISIBLE);
            more_option.setVisibility(View.VISIBLE);
            action_isBlock.setVisibility(View.VISIBLE);
        } else {
            action_friend.setVisibility(View.GONE);
            request_in_wait.setVisibility(View.GONE);
            more_option.setVisibility(View.GONE);
            action_isBlock.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow runs the same logic as the back key, so it first closes an
            // open panel before leaving.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills and slides in the Pro panel for mUserlist.get(position), hiding the small detail panel
     * first; position comes from a marker tag or an adapter row and must be a valid index. The
     * button listeners are replaced on each call and each captures this userDetail, so they act on
     * the user last shown.
     */
    private void pro_user_info_layout(final int position) {
        detail_layout.setVisibility(View.GONE);
        final UserDetail userDetail = mUserlist.get(position);
        str_fav_id = userDetail.user_id;
        tv_name_pro.setText(userDetail.company_name.trim());
        tv_description_pro.setText(userDetail.description.trim());
        // City and country joined by a bare comma, for example "Lyon,France"; both fields must be
        // non-null for trim().
        tv_city_country_pro.setText(String.format("%s,%s", userDetail.city.trim(), userDetail.country.trim()));
        Glide.with(mActivity).load(userDetail.image).asBitmap().placeholder(R.drawable.default_user).error(R.drawable
                .default_user).centerCrop().into(new BitmapImageViewTarget(user_image_pro) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                user_image_pro.setImageDrawable(circularBitmapDrawable);
            }
        });
        fav_pro.setSelected(userDetail.isfav());
        // The line is hidden only when the city is set and the country is blank; every other
        // combination, including both blank, keeps it visible.
        if (!userDetail.city.trim().isEmpty() && userDetail.country.trim().isEmpty()) {
            tv_city_country_pro.setVisibility(View.GONE);
        } else {
            tv_city_country_pro.setVisibility(View.VISIBLE);
        }

        // Each contact button is shown only when its field is non-empty, so its click handler
        // finds a value to use.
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

        // Without an address the panel shows coordinates as "lat,lng": the original ones when
        // origional_address_visibility_status is "1", otherwise lat and lng.
        if (userDetail.address.trim().isEmpty()) {

            if (userDetail.origional_address_visibility_status.trim().equalsIgnoreCase("1")) {
                tv_address_pro.setText(String.format("%s,%s", userDetail.orig_lat, userDetail.orig_lng));
            } else {
                tv_address_pro.setText(String.format("%s,%s", userDetail.lat, userDetail.lng));
            }
        } else {
            tv_address_pro.setText(userDetail.address.trim());
        }

        // Optimistic toggle: icon and model flip first, then callWebservice waits for the server.
        // Success keeps the new state; any failure, including no reply, ends as not favorite.
        // Example: tapping an unselected star sends type "1", and a false status leaves it
        // unselected.
        fav_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    String str_type = "";
                    if (!fav_pro.isSelected()) {
                        fav_pro.setSelected(true);
                        userDetail.setIsfav(true);
                        str_type = "1";
                    } else {
                        fav_pro.setSelected(false);
                        userDetail.setIsfav(false);
                        str_type = "0";
                    }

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
                    // mUserlist.set stores back the same object that was read at this position.
                    if (position != -1)
                        mUserlist.set(position, userDetail);

                } else {
                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), HomeSearchActivity.this.mActivity);
                }
            }
        });
        // mobile_no is saved first so that, when the permission has to be requested,
        // onRequestPermissionsResult can place the call; with the permission already granted, the
        // number is cleared and dialed here with country_code in front.
        phone_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userDetail.mobile != null && !userDetail.mobile.isEmpty()) {
                    mobile_no = userDetail.country_code + userDetail.mobile;
                }

                if (!checkPhonePermission())
                    requestPhonePermission();
                else {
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
                // Always navigates to the original coordinates, whatever the address line shows;
                // nothing happens if the maps app cannot handle the intent.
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
                // The second setType replaces the first, so the intent carries message/rfc822, the
                // type email apps register for.
                intent.setType("message/rfc822");

                PackageManager pm = mActivity.getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                if (!resInfo.isEmpty()) {
                    // When an installed handler's package or activity name contains the matched
                    // text, the intent is pinned to that package, the last match winning;
                    // otherwise the chooser lists every handler.
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().contains("gmail") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                            intent.setPackage(info.activityInfo.packageName);
                        }
                    }
                }
                startActivity(Intent.createChooser(intent, "Select Option"));
            }
        });
        // The panel becomes visible as the slide-in starts; onBackPressed and the marker handler
        // play the pull_out animation to close it.
        Animation bottomUp = AnimationUtils.loadAnimation(mActivity,
                R.anim.pull_in);
        pro_user_layout.startAnimation(bottomUp);
        pro_user_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Body for the favorite call: the viewer from str_user_id, the target as favorite_id and type
     * "1" to add or "0" to remove. A JSONException on put is only logged, leaving a partial
     * object.
     */
    private JSONObject setParams(String fav_id, String str_type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", str_user_id);
            jsonObject.put("favorite_id", fav_id);
            jsonObject.put("type", str_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Turns a favorite-style reply into its status flag. A null or empty reply gives false, and a
     * JSON error keeps whatever status was read before it. Zero fav or friend totals switch the
     * matching see-on-map preference to "0", which GetUsers later reads. Success toasts the server
     * message and clears str_fav_id; failure shows the deactivation dialog only when active is
     * false.
     */
    private boolean getResponse(String response) {
        String message = "";
        boolean status = false;
        boolean active = true;

        if (response != null && response.length() > 0) {
            try {
                JSONObject json = new JSONObject(response);
                message = json.getString("message");
                status = json.getBoolean("status");
                // active defaults to true, so a reply without that key never triggers the
                // deactivation dialog.
                if (json.has("active")) {
                    active = json.optBoolean("active");
                }
                if (json.has("fav_total_count")) {
                    int fav_total_count = json.getInt("fav_total_count");
                    if (fav_total_count == 0) {
                        prefeMain.edit().putString("isFav_see_on_map", "0").apply();
                    }
                }
                if (json.has("friend_total_count")) {
                    int friend_total_count = json.getInt("friend_total_count");
                    if (friend_total_count == 0) {
                        prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                    }
                }
                if (status) {
                    MyCustomeToast.showToast(mActivity, message);
                    str_fav_id = "";
                } else {
                    if (!active)
                        DialogClasses.showDialogDeactivate(mActivity, message);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return status;
    }

    /**
     * Runs AddDelete and holds the calling thread on get() until it finishes, then reads the reply
     * with getResponse. Returns false when offline, when the wait is interrupted or when the task
     * throws.
     */
    private boolean callWebservice(String url, JSONObject jsonObject) {
        boolean sts = false;
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            String response = "";
            try {
                response = new AddDelete(url, jsonObject, mActivity).execute().get();
                sts = getResponse(response);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return sts;
    }

    /**
     * Same request as callWebservice, but returns the raw reply so the caller can read extra keys;
     * it is "" when offline or when the wait fails.
     */
    private String callWebservice1(String url, JSONObject jsonObject) {
        String response = "";
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            try {
                response = new AddDelete(url, jsonObject, mActivity).execute().get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return response;
    }


    /**
     * Stores the ready map in mMap, which setUpMap needs. The location layer, traffic and
     * buildings are enabled only when either location permission is already granted, and only then
     * does the camera move to the saved current position at zoom 11. In address mode the
     * destination pin is drawn here, since the onStart attempt may run before the map exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        this.mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED) {
            this.mMap.setMyLocationEnabled(true);
            this.mMap.setTrafficEnabled(true);
            this.mMap.setBuildingsEnabled(true);
            this.mMap.getUiSettings().setZoomControlsEnabled(false);

            if (!prefeMain.getString("current_lat", "").isEmpty() && !prefeMain.getString("current_long", "").isEmpty()) {
                // The saved coordinates are strings parsed with Double.valueOf, so they must hold
                // numbers.
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(prefeMain.getString("current_lat", "")),
                        Double.valueOf(prefeMain.getString("current_long", ""))), 11));
            }
        }
        if ((getIntent().getExtras() != null) && getIntent().hasExtra("address")) {
            setUpMap();
        }
    }

    /**
     * MapView needs each lifecycle event forwarded; on destroy, stop and low memory it is told
     * before the activity's own handling.
     */
    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Hides the open user panel, the detail panel taking precedence over the Pro panel; with
     * neither open both are set gone. cancelAll then removes every notification this app has
     * posted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        if (detail_layout.getVisibility() == View.VISIBLE) {
            detail_layout.setVisibility(View.GONE);
        } else if (pro_user_layout.getVisibility() == View.VISIBLE) {
            pro_user_layout.setVisibility(View.GONE);
        } else {
            detail_layout.setVisibility(View.GONE);
            pro_user_layout.setVisibility(View.GONE);
        }
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

    }

    /**
     * Each press closes one open panel, the detail panel first and the Pro panel with a slide-out,
     * and leaves the screen only when neither is open. On every path the selected pin gets back
     * its blue or yellow color and HomeActivity.distance is set to "50", which getRadiusInMeter
     * turns into 50000 meters.
     */
    @Override
    public void onBackPressed() {
        if (detail_layout.getVisibility() == View.VISIBLE) {
            detail_layout.setVisibility(View.GONE);
        } else if (pro_user_layout.getVisibility() == View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(mActivity,
                    R.anim.pull_out);
            pro_user_layout.startAnimation(bottomUp);
            pro_user_layout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

        if (pre_marker != null) {
            // The marker's tag is its index in mUserlist, set when setUpMap added it.
            UserDetail pre_marker_detail = mUserlist.get((int) pre_marker.getTag());
            if (pre_marker_detail.user_type.equalsIgnoreCase("Pro"))
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
            else
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));
        }
        HomeActivity.distance = "50";
    }

    /**
     * Same panel hiding and pin reset as on back press, without leaving; the size check keeps the
     * tag lookup off an empty list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();

        if (detail_layout.getVisibility() == View.VISIBLE) {
            detail_layout.setVisibility(View.GONE);
        } else if (pro_user_layout.getVisibility() == View.VISIBLE) {
            pro_user_layout.setVisibility(View.GONE);
        } else {
            detail_layout.setVisibility(View.GONE);
            pro_user_layout.setVisibility(View.GONE);
        }

        if (pre_marker != null && mUserlist.size() > 0) {
            UserDetail pre_marker_detail = mUserlist.get((int) pre_marker.getTag());
            if (pre_marker_detail.user_type.equalsIgnoreCase("Pro"))
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
            else
                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));

        }
    }

    /**
     * Everything below uses mMap, so before onMapReady has set it, this only schedules that
     * callback (which draws a given address).
     */
    private void setUpMap() {

        // System.gc() only hints to the runtime before the markers are rebuilt.
        System.gc();
        if (mMap == null) {
            mMapView.getMapAsync(this);
            return;
        }
        // Clearing removes all markers and circles, so pre_marker would refer to a removed marker
        // and is reset.
        mMap.clear();
        pre_marker = null;
        // Address mode: one green pin titled with the address and a 4000 ms camera animation to
        // zoom 14; the lat and lng extras are strings parsed with Double.valueOf.
        if ((getIntent().getExtras() != null) && getIntent().hasExtra("address")) {
            final String address1 = getIntent().getStringExtra("address");
            iv_navigation.setVisibility(View.VISIBLE);
            mMap.addMarker(new MarkerOptions().position(new LatLng(Double.valueOf(getIntent().getStringExtra("lat")),
                    Double.valueOf(getIntent().getStringExtra("lng")))).icon(BitmapDescriptorFactory.fromBitmap(green_pin)).title(address1));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(getIntent().getStringExtra("lat")), Double.valueOf(getIntent().getStringExtra("lng"))), 14.0f), 4000, null);
        } else {

            // One marker per user, tagged with index i. Pro users are placed at orig_lat/orig_lng;
            // other users there only when origional_address_visibility_status is "1", else at
            // lat/lng. A "green_pin" extra equal to "green", case ignored, draws every pin green
            // and moves the camera to HomeActivity's location at zoom 14 on each pass; otherwise
            // Pro pins are blue and the rest yellow.
            for (int i = 0; i < mUserlist.size(); i++) {
                iv_navigation.setVisibility(View.GONE);
                if (mUserlist.get(i).user_type.equalsIgnoreCase("Pro")) {
                    if ((getIntent().getExtras() != null) && getIntent().hasExtra("green_pin") && getIntent().getStringExtra("green_pin").equalsIgnoreCase("green")) {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).orig_lat, mUserlist.get(i).orig_lng))
                                .icon(BitmapDescriptorFactory.fromBitmap(green_pin))).setTag(i);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f), 4000, null);
                    } else {
                        mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).orig_lat, mUserlist.get(i).orig_lng))
                                .icon(BitmapDescriptorFactory.fromBitmap(blue_pin))).setTag(i);
                    }
                } else {
                    if ((!mUserlist.get(i).origional_address_visibility_status.isEmpty()) && mUserlist.get(i).origional_address_visibility_status.equalsIgnoreCase
                            ("1")) {
                        if ((getIntent().getExtras() != null) && getIntent().hasExtra("green_pin") && getIntent().getStringExtra("green_pin").equalsIgnoreCase("green")) {
                            mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).orig_lat, mUserlist.get(i).orig_lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(green_pin))).setTag(i);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f), 4000, null);
                        } else {
                            mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).orig_lat, mUserlist.get(i).orig_lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(yello_pin))).setTag(i);
                        }
                    } else {
                        if ((getIntent().getExtras() != null) && getIntent().hasExtra("green_pin") && getIntent().getStringExtra("green_pin").equalsIgnoreCase("green")) {
                            mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).lat, mUserlist.get(i).lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(green_pin))).setTag(i);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude)), 14.0f), 4000, null);
                        } else {
                            mMap.addMarker(new MarkerOptions().position(new LatLng(mUserlist.get(i).lat, mUserlist.get(i).lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(yello_pin))).setTag(i);
                        }
                    }
                }

                // GoogleMap keeps a single marker click listener, so each pass replaces the
                // previous one and the listener from the last pass handles every marker. It finds
                // the tapped user through marker.getTag(); finalI there is the last index and is
                // passed only as the position argument of CheckRequestStatus and BlockUser.
                final int finalI = i;
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // An open panel is closed first, the Pro panel with its slide-out
                        // animation, before the detail panel is filled for the tapped user.
                        if (detail_layout.getVisibility() == View.VISIBLE) {
                            detail_layout.setVisibility(View.GONE);
                        } else if (pro_user_layout.getVisibility() == View.VISIBLE) {
                            Animation bottomUp = AnimationUtils.loadAnimation(mActivity,
                                    R.anim.pull_out);
                            pro_user_layout.startAnimation(bottomUp);
                            pro_user_layout.setVisibility(View.GONE);
                        }

                        marker.getId();
                        final UserDetail selectedUser = mUserlist.get((int) marker.getTag());
                        detail_layout.setVisibility(View.VISIBLE);

                        // A Pro user shows only the info button, which opens the larger Pro panel,
                        // with the company name as title. Other users show the favorite and more
                        // buttons and their full name; which friend, phone and location buttons
                        // appear depends on the viewer's type and the server state below.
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
                            // The friendship state is asked for only when the viewer is "Normal".
                            // get() makes this handler wait for the reply. Without a non-empty
                            // reply, the buttons follow the flags already known for this user.
                            if (prefeMain.getString("user_type", "").equalsIgnoreCase("Normal")) {
                                String response = "";
                                try {
                                    response = new CheckRequestStatus(prefeMain.getString("user_id", ""), selectedUser.user_id, finalI).execute().get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                                if (!response.isEmpty() && response.length() > 0) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean status = jsonObject.optBoolean("status");

                                        // Only a true status with a data object updates the flags:
                                        // is_friend "1" marks a friend; otherwise is_waiting "1"
                                        // marks a pending request and req_from_me or req_from_him
                                        // records its direction, while anything else clears all
                                        // four flags. request_id is kept for a later accept call.
                                        if (status) {
                                            JSONObject data_object = jsonObject.optJSONObject("data");
                                            if (data_object != null) {
                                                if (data_object.optString("is_friend").equalsIgnoreCase("1")) {
                                                    selectedUser.setIsFriend(true);
                                                } else {
                                                    if (data_object.optString("is_waiting").equalsIgnoreCase("1")) {
                                                        selectedUser.setIs_waiting(true);
                                                        if (data_object.optString("req_from_me").equalsIgnoreCase("1")) {
                                                            selectedUser.setRequest_side_from_me(true);
                                                        } else if (data_object.optString("req_from_him").equalsIgnoreCase("1")) {
                                                            selectedUser.setRequest_side_from_him(true);
                                                        }
                                                    } else {
                                                        selectedUser.setIs_waiting(false);
                                                        selectedUser.setIsFriend(false);
                                                        selectedUser.setRequest_side_from_me(false);
                                                        selectedUser.setRequest_side_from_him(false);
                                                    }
                                                }
                                                selectedUser.request_id = data_object.optString("request_id");
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Button priority, first match wins: a friend shows a selected
                                // friend button; a request sent by the viewer shows the waiting
                                // icon; a request from the other user shows the friend button for
                                // accepting; a blocked user shows the block icon; otherwise an
                                // unselected friend button offers to send a request.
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
                                // For a Normal viewer, Confidential_status decides the contact
                                // buttons: "Everyone" shows location and, with a number, phone;
                                // "My Friends" does the same only for a friend; "Only Me" or any
                                // other value hides both. This switch matches exact,
                                // case-sensitive strings.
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
                                // A viewer who is not Normal gets no friend actions. Phone appears
                                // only for "Everyone" with a number, and location for "Everyone"
                                // or "My Friends", both compared ignoring case, so the location
                                // hide just below is then decided again by that check.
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
                        // The previous selection gets its normal color back before this marker
                        // turns red at the end: blue for a Pro user, yellow for anyone else, even
                        // when it was first drawn green.
                        if (pre_marker != null) {
                            UserDetail pre_marker_detail = mUserlist.get((int) pre_marker.getTag());
                            if (pre_marker_detail.user_type.equalsIgnoreCase("Pro"))
                                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(blue_pin));
                            else
                                pre_marker.setIcon(BitmapDescriptorFactory.fromBitmap(yello_pin));
                        }
                        // The image loads only for a non-empty URL, cropped and drawn as a circle
                        // with default_user as placeholder and on error; otherwise user_image
                        // keeps the picture of the user shown before.
                        if (selectedUser.image != null && !selectedUser.image.isEmpty()) {
                            Glide.with(mActivity).load(selectedUser.image).asBitmap().placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop().into(new BitmapImageViewTarget(user_image) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    user_image.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                        }
                        // The distance text is the txt_at string, a space and the server's
                        // distance value as sent.
                        distance.setText(String.format("%s %s", getString(R.string.txt_at), selectedUser.distance));
                        mfav.setSelected(selectedUser.isfav());

                        // Same optimistic favorite flow as in the Pro panel, but ignored for a
                        // blocked user.
                        mfav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!selectedUser.isBlock()) {
                                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                                        String str_type = "";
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
                                        // The tag is the list index given by setUpMap, so the
                                        // updated user goes back into the same slot.
                                        if ((int) marker.getTag() != -1)
                                            mUserlist.set((int) marker.getTag(), selectedUser);

                                    } else {
                                        DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string
                                                .app_name), getResources().getString(
                                                R.string.btn_ok), HomeSearchActivity.this.mActivity);
                                    }
                                }

                            }
                        });

                        // A blocked user cannot be called; the permission handoff through
                        // mobile_no works as in the Pro panel.
                        mphone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!selectedUser.isBlock()) {
                                    if (selectedUser.mobile != null && !selectedUser.mobile.isEmpty()) {
                                        mobile_no = selectedUser.country_code + selectedUser.mobile;
                                    }
                                    if (!checkPhonePermission())
                                        requestPhonePermission();
                                    else {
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
                        // The navigation target follows the same rule as the pin: original
                        // coordinates when the visibility status is "1", otherwise lat/lng;
                        // nothing opens if the maps app cannot resolve the intent.
                        mlocation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!selectedUser.isBlock()) {
                                    Uri gmmIntentUri;
                                    if ((!selectedUser.origional_address_visibility_status.isEmpty()) && selectedUser.origional_address_visibility_status.equalsIgnoreCase
                                            ("1")) {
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

                        // Opens the Pro panel for the tapped marker's index.
                        mInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pro_user_info_layout((int) marker.getTag());
                            }
                        });
                        // Unselected button: a pending request from the other user is accepted and
                        // the button turns selected, otherwise a request is sent and the waiting
                        // icon replaces the button. Selected button: the friendship is removed
                        // with type "0". The UI changes at once, and the server reply then
                        // confirms or reverts it.
                        action_friend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CheckInternetConection.isInternetConnection(mActivity)) {
                                    String str_type = "";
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
                                    // Accepting goes through callWebservice with setParams2.
                                    // Sending or removing posts setParams1 to Add_remove_friend
                                    // and parses the reply here, because it may carry
                                    // is_user_blocked, which getResponse does not read.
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
                                                if (json.has("friend_total_count")) {
                                                    int friend_total_count = json.optInt("friend_total_count");
                                                    if (friend_total_count == 0) {
                                                        prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                                                    }
                                                }
                                                if (json.has("is_user_blocked")) {
                                                    int is_block = json.optInt("is_user_blocked");
                                                    if (is_block == 1) {
                                                        is_user_blocked = true;
                                                    }
                                                }
                                                MyCustomeToast.showToast(mActivity, message);

                                                if (!active)
                                                    DialogClasses.showDialogDeactivate(mActivity, message);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // A blocked reply overrides everything else. Otherwise success
                                    // with type "1" ends as friends on the accept path or as
                                    // waiting after a sent request, success with "0" ends as not
                                    // friends, and any failure resets to an unselected friend
                                    // button with both flags cleared.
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

                                    // selectedUser is the object taken from mUserlist, so this puts the
                                    // same reference back at the tagged index.
                                    if ((int) marker.getTag() != -1)
                                        mUserlist.set((int) marker.getTag(), selectedUser);

                                } else {
                                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string
                                            .app_name), getResources().getString(
                                            R.string.btn_ok), HomeSearchActivity.this.mActivity);
                                }
                            }
                        });

                        // The menu opens only for a user who is not blocked while the block icon
                        // is hidden, and choosing any item of more_menu runs the block request.
                        more_option.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!selectedUser.isBlock()) {
                                    if (!(action_isBlock.getVisibility() == View.VISIBLE)) {
                                        //Creating the instance of PopupMenu
                                        PopupMenu popup = new PopupMenu(HomeSearchActivity.this, more_option);
                                        //Inflating the Popup using xml file
                                        popup.getMenuInflater().inflate(R.menu.more_menu, popup.getMenu());

                                        //registering popup with OnMenuItemClickListener
                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                if (CheckInternetConection.isInternetConnection(mActivity)) {
                                                    try {
                                                        // BlockUser is awaited with get(); a true result
                                                        // marks the user blocked, clears the friend and
                                                        // waiting flags and shows the block icon. No
                                                        // connection, a false result or an exception leaves
                                                        // everything as it was.
                                                        boolean blocked = new BlockUser(prefeMain.getString("user_id", ""), selectedUser.user_id, finalI).execute().get();
                                                        if (blocked) {
                                                            selectedUser.setBlock(true);
                                                            selectedUser.setIsFriend(false);
                                                            selectedUser.setIs_waiting(false);
                                                            action_friend.setVisibility(View.GONE);
                                                            request_in_wait.setVisibility(View.GONE);
                                                            action_isBlock.setVisibility(View.VISIBLE);
                                                            if ((int) marker.getTag() != -1)
                                                                mUserlist.set((int) marker.getTag(), selectedUser);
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
                            }
                        });

                        // The tapped marker turns red and becomes pre_marker; returning true
                        // consumes the click, so the map skips its default marker behavior.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(red_pin));
                        pre_marker = marker;


                        return true;
                    }
                });

            }
            // After the pins are drawn, the camera is fitted to a circle of the search radius:
            // around the first user when a specific user was searched, around the search address
            // when a service is selected, otherwise around HomeActivity's location.
            if (mUserlist != null && mUserlist.size() > 0) {
                if (!HomeActivity.str_search_user_id.isEmpty()) {
                    if (mUserlist.get(0).user_type.equalsIgnoreCase("Pro")) {
                        setMapCircle(mMap, mUserlist.get(0).orig_lat, mUserlist.get(0).orig_lng);
                    } else {
                        if ((!mUserlist.get(0).origional_address_visibility_status.isEmpty()) && mUserlist.get(0).origional_address_visibility_status.equalsIgnoreCase
                                ("1")) {
                            setMapCircle(mMap, mUserlist.get(0).orig_lat, mUserlist.get(0).orig_lng);
                        } else {
                            setMapCircle(mMap, mUserlist.get(0).lat, mUserlist.get(0).lng);
                        }
                    }

                } else {
                    if (!HomeActivity.isServiceSelected.isEmpty()) {
                        setMapCircle(mMap, Double.valueOf(HomeActivity.searchaddress_latitude), Double.valueOf(HomeActivity.searchaddress_longitude));
                    } else {
                        setMapCircle(mMap, Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude));
                    }
                }
            } else {
                // With no users and no usable location (null, empty or "0.0"), the camera moves to
                // fixed coordinates at zoom 3 instead of drawing a circle.
                if (HomeActivity.lattitude == null || HomeActivity.lattitude.isEmpty() || HomeActivity.lattitude.equals("0.0")) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.0383, 21.7587), 3.0f));
                } else {
                    setMapCircle(mMap, Double.valueOf(HomeActivity.lattitude), Double.valueOf(HomeActivity.longitude));
                }
            }


        }


    }

    /**
     * Body for accepting a request: the viewer from preferences, friend_id, the request_id kept
     * from the status check and a fixed status "Accepted"; str_type is not put into it.
     */
    private JSONObject setParams2(UserDetail userDetail, String str_type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", prefeMain.getString("user_id", ""));
            jsonObject.put("friend_id", userDetail.user_id);
            jsonObject.put("request_id", userDetail.request_id);
            jsonObject.put("status", "Accepted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Zoom 16 fits a 500 m radius, and each doubling of the radius lowers the level by one. For
     * the default 50 km, scale is 100, log2(100) is about 6.64, and 16 - 6.64 = 9.36 is cast to 9.
     * A null circle gives 0, and radii under 500 m give levels above 16.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = 0;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * HomeActivity.distance holds kilometres as an integer string, so "50" gives 50000 m; a string
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    private int getRadiusInMeter() {
        int radious = Integer.parseInt(HomeActivity.distance);
        return radious * 1000;
    }

    /**
     * Adds a circle of the search radius with a transparent stroke and no fill color set; its
     * radius is what getZoomLevel reads. The camera jumps to the centre at that zoom, then
     * animates there over 4000 ms. Circles pile up until setUpMap clears the map, and a null map
     * does nothing.
     */
    private void setMapCircle(GoogleMap map, double latitude, double longitude) {
        if (map != null) {
            Circle circle = map.addCircle(new CircleOptions()
                    .center(new LatLng(latitude, longitude))
                    .radius(getRadiusInMeter())
                    .strokeColor(Color.TRANSPARENT));

            circle.setVisible(true);
            getZoomLevel(circle);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), getZoomLevel(circle)));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), getZoomLevel(circle)), 4000, null);
        }
    }

    /**
     * Starting at zoom 1 with the equator length spread over 256 pixels, halves the metres per
     * pixel and raises the zoom until screenWidth pixels cover at most 2000 m. For 1080 pixels,
     * 156543 m/px spans about 169,000 km; seventeen halvings bring it to about 1290 m, so the
     * result is 18, which is also logged.
     */
    private int calculateZoomLevel(int screenWidth) {
        double equatorLength = 40075004; // in meters
        double widthInPixels = screenWidth;
        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 1;
        while ((metersPerPixel * widthInPixels) > 2000) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        Log.i("MAPDEV", "zoom level = " + zoomLevel);
        return zoomLevel;
    }

    /**
     * Lists each user's company name with an info button that opens the Pro panel at that index.
     * data_ist is the list passed in, here mUserlist itself, so rows line up with marker tags;
     * list_for_search is a copy taken at construction that filter() searches, and filter()
     * collects its matches in userDetailList.
     */
    private class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.MyViewHolder> {
        private ArrayList<UserDetail> list_for_search = null;
        private ArrayList<UserDetail> data_ist = null;
        private ArrayList<UserDetail> userDetailList;

        UserListAdapter(ArrayList<UserDetail> userDetailList) {
            data_ist = userDetailList;
            this.userDetailList = new ArrayList<UserDetail>();
            list_for_search = new ArrayList<UserDetail>();
            list_for_search.addAll(data_ist);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_map_users_list, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // The position is read from the holder at bind time and captured for the click, which
            // hands it to pro_user_info_layout; that method reads mUserlist, the same object the
            // adapter displays.
            final int p = holder.getAdapterPosition();
            final UserDetail userDetail = data_ist.get(p);
            holder.autoText.setText(userDetail.company_name);
            holder.pro_action_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeSearchActivity.this.pro_user_info_layout(p);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (null != data_ist ? data_ist.size() : 0);
        }

        // Collects users whose name, company, email or phone starts with the given text
        public void filter(String charText) {
            // The query is lowercased with the default locale; full name and company are
            // lowercased too, but email and mobile are compared as stored. Example: "jo" matches
            // "John Smith" and a company named "Jolie Studio". An empty query leaves the result
            // list empty.
            charText = charText.toLowerCase(Locale.getDefault());
            if (userDetailList != null) {
                if (!userDetailList.isEmpty()) {
                    userDetailList.clear();
                }
            }
            if (charText.length() == 0) {
                userDetailList.clear();
            } else {
                for (UserDetail wp : list_for_search) {
                    if ((wp.first_name + " " + wp.last_name).toLowerCase(Locale.getDefault()).startsWith(charText) || wp.company_name.toLowerCase(Locale.getDefault
                            ()).startsWith(charText) || wp.email.startsWith(charText) || wp.mobile.startsWith(charText)) {
                        userDetailList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Holds the name text and the info button of one row, looked up once when the row is
         * inflated.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView autoText;
            private ImageView pro_action_info;

            MyViewHolder(View view) {
                super(view);

                autoText = (TextView) view.findViewById(R.id.tv_name);
                pro_action_info = (ImageView) view.findViewById(R.id.pro_action_info);
            }

        }

    }

    /**
     * Posts the viewer and the other user as user_id and friend_id to Chk_request_status and
     * returns the raw reply, or "" when the reply is empty or the request throws; the marker click
     * handler parses it. The shared progress dialog is shown before the request and dismissed
     * after.
     */
    private class CheckRequestStatus extends AsyncTask<String, Void, String> {
        boolean status;
        String message = "false", response = "", tag = "";
        boolean active = true;
        String str_user_id = "", strr_friend_id = "", str_request_id = "";
        int position;

        CheckRequestStatus(String user_id, String blocked_id, int position) {
            this.strr_friend_id = blocked_id;
            this.str_user_id = user_id;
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

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);

                    status = json.optBoolean("status");

                    return response;
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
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

    /**
     * Posts user_id and blocked_id to Block_request and returns the reply's status, or false when
     * the reply is empty or the request throws; message and active are read from the reply as
     * well. The shared progress dialog wraps the request.
     */
    private class BlockUser extends AsyncTask<Boolean, Void, Boolean> {
        boolean status, active;
        String message, response = "", tag = "";
        String str_user_id = "", strr_friend_id = "", str_request_id = "";
        int position;

        BlockUser(String user_id, String blocked_id, int position) {
            this.active = true;
            this.strr_friend_id = blocked_id;
            this.str_user_id = user_id;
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
                String url = WebServiceUrls.Block_request;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                paramsData.put("blocked_id", strr_friend_id);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    this.status = json.optBoolean("status");
                    this.message = json.optString("message");
                    if (json.has("active")) {
                        this.active = json.optBoolean("active");
                    }
                    return this.status;
                }
            } catch (JSONException | IOException e) {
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

    /**
     * Body for Add_remove_friend: the viewer from preferences, the other user as friend_id, and
     * type "1" to send a request or "0" to remove a friend.
     */
    private JSONObject setParams1(String fav_id, String str_type) {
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

    /**
     * Checks CALL_PHONE against the application context; the call buttons dial at once when it is
     * granted.
     */
    private boolean checkPhonePermission() {
        int result0 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
        return result0 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back later in onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_PHONE.
     */
    private void requestPhonePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_PHONE);
    }

    /**
     * Runs the user search: onPreExecute shows the dialog and fills a missing location,
     * doInBackground posts the search and parses users into its own list, and onPostExecute, back
     * on the UI thread, moves them into mUserlist, redraws the map and rebuilds the adapter.
     */
    private class GetUsers extends AsyncTask<Void, Void, Void> {
        boolean status, active;
        String message, response = "";
        // Filled in the background; it replaces mUserlist only when a reply redraws the markers,
        // so the tags of the markers on the map keep matching the list.
        ArrayList<UserDetail> users = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.gc();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            this.active = true;

            // When HomeActivity has no location (both strings empty), the last saved current
            // position is used; this writes into HomeActivity's static fields, so later searches
            // reuse it.
            if (HomeActivity.lattitude.isEmpty() && HomeActivity.longitude.isEmpty()) {
                HomeActivity.lattitude = prefeMain.getString("current_lat", "").trim();
                HomeActivity.longitude = prefeMain.getString("current_long", "").trim();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = WebServiceUrls.Serachuser;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("lat", HomeActivity.lattitude);
                paramsData.put("lng", HomeActivity.longitude);
                paramsData.put("distance", "" + HomeActivity.distance);
                paramsData.put("service_id", HomeActivity.cat_id);
                paramsData.put("search_user_name", HomeActivity.str_user_name);
                paramsData.put("address", HomeActivity.str_search_location);
                paramsData.put("isSeefavUser", HomeActivity.isSeeFavUSers);
                paramsData.put("search_user_id", HomeActivity.str_search_user_id);
                paramsData.put("isService_selected", HomeActivity.isServiceSelected);
                // isSeefriend sends the stored see-on-map friend flag, or "0" when none is stored.
                if (!prefeMain.getString("isAddedFriend_see_on_map", "").isEmpty()) {
                    paramsData.put("isSeefriend", prefeMain.getString("isAddedFriend_see_on_map", ""));
                } else {
                    paramsData.put("isSeefriend", "0");
                }
                paramsData.put("searchaddress_latitude", HomeActivity.searchaddress_latitude);
                paramsData.put("searchaddress_longitude", HomeActivity.searchaddress_longitude);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);

                    this.message = json.optString("message");
                    this.status = json.optBoolean("status");
                    if (json.has("active")) {
                        this.active = json.optBoolean("active");
                    }
                    // Users are parsed only when status is true; a false status still carries a
                    // message that onPostExecute may show.
                    if (status) {
                        JSONArray jsonArray = json.optJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            UserDetail userDetail = new UserDetail();
                            final JSONObject jsb = jsonArray.optJSONObject(i);
                            userDetail.user_id = jsb.optString("user_id");
                            userDetail.first_name = jsb.optString("first_name");
                            userDetail.last_name = jsb.optString("last_name");
                            userDetail.mobile = jsb.optString("phone");
                            userDetail.user_type = jsb.optString("user_type");
                            userDetail.description = jsb.optString("description");
                            userDetail.image = jsb.optString("image");
                            userDetail.distance = jsb.optString("distance");
                            userDetail.address = jsb.optString("address");
                            userDetail.country_code = jsb.optString("country_code");
                            userDetail.company_name = jsb.optString("company_name");
                            userDetail.website = jsb.optString("website");
                            userDetail.contact_email = jsb.optString("contact_email");
                            userDetail.country = jsb.optString("country");
                            userDetail.city = jsb.optString("city");
                            if (jsb.optString("fav_status").equalsIgnoreCase("1")) {
                                userDetail.setIsfav(true);
                            } else {
                                userDetail.setIsfav(false);
                            }
                            // Missing or blank coordinates become 0.0; each longitude is read only
                            // when its latitude is present, and both are parsed with
                            // Double.valueOf.
                            if (!jsb.has("orig_latitude") || jsb.optString("orig_latitude").trim().isEmpty()) {
                                userDetail.orig_lat = 0.0;
                                userDetail.orig_lng = 0.0;
                            } else {
                                userDetail.orig_lat = Double.valueOf(jsb.optString("orig_latitude"));
                                userDetail.orig_lng = Double.valueOf(jsb.optString("orig_longitude"));
                            }
                            if (!jsb.has("latitude") || jsb.optString("latitude").trim().isEmpty()) {

                                userDetail.lat = 0.0;
                                userDetail.lng = 0.0;
                            } else {
                                userDetail.lat = Double.valueOf(jsb.optString("latitude"));
                                userDetail.lng = Double.valueOf(jsb.optString("longitude"));
                            }
                            // The friend, confidentiality, visibility and mine-friend fields are
                            // set only when their key exists, so otherwise UserDetail keeps its
                            // own defaults.
                            if (jsb.has("is_friend")) {
                                if (jsb.optString("is_friend").equalsIgnoreCase("1")) {
                                    userDetail.setIsFriend(true);
                                } else {
                                    userDetail.setIsFriend(false);
                                }
                            }

                            if (jsb.has("confidentialite_status"))
                                userDetail.Confidential_status = jsb.optString("confidentialite_status");

                            if (jsb.has("origional_address_visibility_status"))
                                userDetail.origional_address_visibility_status = jsb.optString("origional_address_visibility_status");

                            if (jsb.has("is_mine_friend")) {
                                if (jsb.optString("is_mine_friend").equalsIgnoreCase("1")) {
                                    userDetail.setIs_mine_friend(true);
                                } else {
                                    userDetail.setIs_mine_friend(false);
                                }
                            }


                            users.add(userDetail);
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

                String message_1 = "";
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null or empty reply leaves mUserlist, the map and the list untouched. Any
                // other reply replaces the list, even with a false status, which toasts a reason:
                // both flags "1" and no users gives both_can_display, the friend flag alone
                // only_friend_can_display, the fav flag alone only_fav_can_display, else the
                // server message. Example: friend flag "1", fav flag "0" and zero users give
                // only_friend_can_display.
                if (response != null && response.length() > 0) {
                    mUserlist.clear();
                    mUserlist.addAll(users);
                    if (!active)
                        DialogClasses.showDialogDeactivate(HomeSearchActivity.this.mActivity, message);
                    if (!status) {
                        if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && mUserlist.size() == 0) {
                            message_1 = getResources().getString(R.string.both_can_display);
                        } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && mUserlist.size() == 0) {
                            message_1 = getResources().getString(R.string.only_friend_can_display);
                        } else if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && mUserlist.size() == 0) {
                            message_1 = getResources().getString(R.string.only_fav_can_display);
                        } else
                            message_1 = message;
                        MyCustomeToast.showToast(HomeSearchActivity.this.mActivity, message_1);
                    }

                    Log.e("message", "" + message_1);

                    // setUpMap runs after the list swap so marker tags index the new contents; the
                    // adapter is rebuilt around the same mUserlist object, and any exception here
                    // is only logged.
                    setUpMap();
                    userListAdapter = new UserListAdapter(mUserlist);
                    users_in_list.setAdapter(userListAdapter);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Reverse-geocodes one result and joins its second address line, locality, admin area and
     * country with commas, skipping empty parts, then drops the trailing comma. Example: only
     * locality "Lyon" and country "France" give "Lyon,France". No result or an IOException gives
     * "".
     */
    private String getAddressBy_Lat_long(double lat, double lng) {
        String address = "";

        Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());

        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0) {
                String add = addresses.get(0).getAddressLine(0);
                String add1 = addresses.get(0).getAddressLine(1);
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                if (add1 != null && add1.length() > 0)
                    address = address + add1 + ",";
                if (city != null && city.length() > 0)
                    address = address + city + ",";
                if (state != null && state.length() > 0)
                    address = address + state + ",";
                if (country != null && country.length() > 0)
                    address = address + country + ",";
                address = address.substring(0, address.length() - 1);
                System.out.println(addresses.size() + addresses.get(0).getLocality() + addresses.get(0).getSubLocality());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * The list toggle is shown only while HomeActivity.isSearchProUser is set.
     */
    private void change_Toolbar_icon() {
        if (HomeActivity.isSearchProUser) {
            iv_listview.setVisibility(View.VISIBLE);
        } else {
            iv_listview.setVisibility(View.GONE);
        }
    }

}
