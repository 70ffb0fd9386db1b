/*
 * Shows the signed-in user's profile, lets the user edit it and sends the changes to the server.
 * The SharedPreferences held in prefeMain are the shared store: setProfileData and setupmap read
 * the cached profile and the stored map point from them, GetUserProfile and EditProfile overwrite
 * them from server answers, and a picked address suggestion writes its point back into them. Each
 * request runs in an AsyncTask and returns to the UI in onPostExecute, most of them behind the one
 * shared ProgressDialog. Save runs its field checks in order and starts EditProfile only when all
 * pass. Other tasks load service categories or the country list, which DBhelper keeps, delete the
 * account or unblock users.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import database.DBhelper;

import hidekeywboard.HideKeyboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model_classes.CategoryModel;
import model_classes.CountryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.adapter.PlacesAutoCompleteAdapter;
import stn.akj.app.sama.camera_custom.CameraActivity;
import stn.akj.app.sama.custome.CircleAppCompatImageView;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * The map reaches the activity through onMapReady after onCreate calls getMapAsync(this) on its
 * MapView; until then mMap is null and setupmap draws nothing.
 */
public class MyProfileActivity extends AppCompatActivity implements OnMapReadyCallback{
    private AutoCompleteTextView et_search_map;
    /**
     * cat_id is the selected service category id, loaded from the "category_id" preference and
     * replaced by a pick in the category dialog. orig_lat and orig_lng hold the current map point
     * as text: setupmap fills them from the stored origin and a map tap overwrites them.
     * EditProfile sends both and needs orig_lat non-empty before it sends an address.
     */
    private String cat_id="",orig_lat="",orig_lng="";
    /**
     * arrAllCountries holds every country row read from DBhelper; arrSearchCountries is the
     * filtered copy the country dialog shows, so dialog positions index arrSearchCountries, not
     * the full list.
     */
    private List<CountryModel> arrAllCountries;
    private List<CountryModel> arrSearchCountries;
    private ImageView flag_image;
    private Activity mActivity;
    /**
     * userChooseTask keeps the picture source last chosen in selectImage, so a later permission
     * grant starts the matching intent. country_code is the dial code shown beside the phone
     * field, and save refuses to go on while it is empty. mobile_country_name is the country name
     * picked with it and marks the highlighted row in the country list.
     */
    private String userChooseTask,country_code="",mobile_country_name="";
    private GoogleMap mMap;
    /**
     * One dialog serves GetUserProfile, Category_list, EditProfile, DeleteProfile and
     * UnblockAllUser; each shows it if it is not already showing and dismisses it in its
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    private CircleAppCompatImageView profile_image;
    private EditText edt_confidetial,edt_email,edt_language,edt_name_bussiness,edt_telephone,profile_first_name,profile_name,profile_user_name,edt_description,edt_services,edt_website,edt_contact_email,edt_password;
    private Typeface HelveticaNeue_Medium,HelveticaNeueLight;
    private TextView tv_save,tv_address_setting,tv_privacy_setting,tv_lat_lng,tv_country_code;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=123;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 678;
    private DBhelper dBhelper;
    private LinearLayout mpic_image, profile_address_layout,ll_address_change,delete_acc, country_code_layout;
    /**
     * Request codes for startActivityForResult; onActivityResult routes REQUEST_CAMERA to the
     * camera handler and SELECT_FILE to the gallery handler.
     */
    private static final int REQUEST_CAMERA = 111,SELECT_FILE = 741;
    /**
     * Set true by a map tap and false by a tap on the search field; setUI reads it once, while it
     * still holds its default false.
     */
    private boolean onMarkerClick;
    private MapView mMapView;
    private ImageView confidential_switch,visibility_switch,original_address_visibility_switch;
    /**
     * mCurrentPhotoPath is the file path of the newly chosen picture; while it is non-empty,
     * EditProfile downsamples and uploads it. City and Country are set as a side effect of
     * getAddressBy_Lat_long1 and are sent with a Pro profile, so they reflect the last
     * reverse-geocoded point.
     */
    private String mCurrentPhotoPath="",City="",Country="";

    private TextInputLayout edt_username_inputlayout,edt_pass_inputlayout;
    private SharedPreferences prefeMain;
    /**
     * Holds whichever list dialog, category or country, was built last; the item click handlers
     * dismiss it through this field.
     */
    private AlertDialog alert11;
    /**
     * Filled by Category_list; once it is non-empty, tapping the services field reuses it instead
     * of asking the server again.
     */
    private List<CategoryModel> category_list ;
    private LinearLayout unblock_all_users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Above API 15 the main thread's StrictMode policy is replaced by one that permits
        // everything, so disk and network work on the UI thread, such as the photo downsampling in
        // EditProfile.onPreExecute, raises no StrictMode penalty.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //set activity and all other initialization
        mActivity=MyProfileActivity.this;
        dBhelper=new DBhelper(mActivity);
        prefeMain=mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // The fonts are loaded before setUI because setUI applies them to the search field and to
        // the input layouts.
        HelveticaNeue_Medium= Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight=Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.msg_please_wait)); // Setting Message
        progressDialog.setCancelable(false);

        category_list=new ArrayList<>();
        arrAllCountries=new ArrayList<>();
        arrSearchCountries=new ArrayList<>();

        // setUI binds every view field; the listeners, setProfileData and the map calls below all
        // use those fields, so it has to run first.
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout),mActivity);

        // A failure here is only printed; the MapView setup below still runs.
        try {
            MapsInitializer.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The MapView gets onCreate before getMapAsync, and onResume is forwarded at once so the
        // map starts drawing; onDestroy and onLowMemory are forwarded from the activity callbacks
        // further down.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.onResume();

        // Fills the form from the cached preferences at once; GetUserProfile calls it again once
        // the server answers with fresh data.
        setProfileData();

        // drops whitespace from the typed user name
        InputFilter filter = new InputFilter() {
            // Returns null to accept the inserted text unchanged, or a replacement holding only
            // the allowed characters. Example: pasting "a b" gives start 0 and end 3, sb becomes
            // "ab", keepOriginal turns false and "ab" is inserted instead.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                CharSequence sequence = null;
                if (keepOriginal)
                    sequence = null; // keep original
                else {
                    // For styled input the spans of the source range are copied onto the shortened
                    // text at the same offsets, over sb.length() characters, so formatting is kept
                    // as far as the shorter text reaches.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        sequence = sp;
                        TextUtils.copySpansFrom((Spanned) source, start,
                                sb.length(), null, sp, 0);
                    } else {
                        sequence = sb;
                    }
                }
                return sequence;
            }

            // Character.isSpaceChar is true for Unicode space, line and paragraph separators, so
            // an ordinary or no-break space is dropped, while a tab, being a control character,
            // passes.
            private boolean isCharAllowed(char c) {
               return !Character.isSpaceChar(c);
            }
        };
        // setFilters replaces the view's whole filter array, so this filter becomes the only one
        // on the user name field.
        profile_user_name.setFilters(new InputFilter[]{filter});


        /*Activity Events Handling*/
        mpic_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        delete_acc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDelete();
            }
        });


        // Checks run top to bottom and stop at the first failure, which shows a toast and focuses
        // the field; EditProfile starts only when every check passes and a connection is present.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check comes before the account-type branches, so a save with no dial code
                // is refused even when the phone field is empty.
                if(country_code.isEmpty()){
                    MyCustomeToast.showToast(mActivity, getString(R.string.alert_telephone_invalid));
                    edt_telephone.requestFocus();
                }else {
                    // Non-facebook accounts need a username and a valid email, and a typed website
                    // and contact email must be valid. Facebook accounts skip the first two.
                    if(!prefeMain.getString("account_type","").equalsIgnoreCase("facebook")){
                        if (profile_user_name.getText().toString().trim().isEmpty()) {
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_user_name_empty));
                            profile_user_name.requestFocus();
                        } else if (edt_email.getText().toString().trim().isEmpty() || !isEmailValid(edt_email.getText().toString().trim())) {
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
                            edt_email.requestFocus();
                        } else if (!edt_website.getText().toString().trim().isEmpty() && !isWebsiteValid(edt_website.getText().toString().trim())) {
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_website));
                            edt_website.requestFocus();
                        } else if (!edt_contact_email.getText().toString().trim().isEmpty() && !isEmailValid(edt_contact_email.getText().toString().trim())) {
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
                            edt_contact_email.requestFocus();
                        }  else if(!edt_telephone.getText().toString().trim().isEmpty() && !validateUsing_libphonenumber(country_code,edt_telephone.getText().toString().trim())){
                            MyCustomeToast.showToast(mActivity, getString(R.string.alert_telephone_invalid));
                            edt_telephone.requestFocus();
                        } else if (CheckInternetConection.isInternetConnection(mActivity)) {
                            new EditProfile().execute();
                        } else {
                            DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                        }
                    }else {

                        if(!edt_telephone.getText().toString().trim().isEmpty() && !validateUsing_libphonenumber(country_code,edt_telephone.getText().toString().trim())){
                            MyCustomeToast.showToast(mActivity, getString(R.string.alert_telephone_invalid));
                            edt_telephone.requestFocus();
                        } else if(edt_website.getVisibility()==View.VISIBLE && !edt_website.getText().toString().trim().isEmpty() && !isWebsiteValid(edt_website.getText().toString().trim())){
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_website));
                            edt_website.requestFocus();
                        }else if(edt_contact_email.getVisibility()==View.VISIBLE && !edt_contact_email.getText().toString().trim().isEmpty() && !isEmailValid(edt_contact_email.getText().toString().trim())){
                            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
                            edt_contact_email.requestFocus();
                        }else if (CheckInternetConection.isInternetConnection(mActivity)) {
                            new EditProfile().execute();
                        } else {
                            DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                        }
                    }
                }
            }
        });



        /*Click Action only*/


        edt_password.setOnClickListener(new View.OnClickListener() {
            // The password field shows fixed text and is not focusable; a tap opens
            // ChangePasswordActivity instead of editing it here.
            @Override
            public void onClick(View v) {
                Intent i=new Intent(mActivity,ChangePasswordActivity.class);
                startActivity(i);
            }
        });
        // setUI makes these text fields unfocusable, so the first tap arrives as a click; each
        // click handler like this one turns focus back on and focuses the field, after which
        // typing works.
        profile_first_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_first_name.setFocusable(true);
                profile_first_name.setFocusableInTouchMode(true);
                profile_first_name.requestFocus();
            }
        });

        edt_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_description.setFocusable(true);
                edt_description.setFocusableInTouchMode(true);
                edt_description.requestFocus();
            }
        });
        edt_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_email.setFocusable(true);
                edt_email.setFocusableInTouchMode(true);
                edt_email.requestFocus();
            }
        });
        profile_user_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_user_name.setFocusable(true);
                profile_user_name.setFocusableInTouchMode(true);
                profile_user_name.requestFocus();
            }
        });
        profile_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_name.setFocusable(true);
                profile_name.setFocusableInTouchMode(true);
                profile_name.requestFocus();
            }
        });
        edt_name_bussiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_name_bussiness.setFocusable(true);
                edt_name_bussiness.setFocusableInTouchMode(true);
                edt_name_bussiness.requestFocus();
            }
        });
        edt_telephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_telephone.setFocusable(true);
                edt_telephone.setFocusableInTouchMode(true);
                edt_telephone.requestFocus();
            }
        });

        // The services field opens a picker rather than taking text: cached categories are shown
        // when present, otherwise Category_list fetches them and opens the dialog when it
        // finishes.
        edt_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category_list.size() > 0) {
                    dialogCategoryList();
                } else if (CheckInternetConection.isInternetConnection(mActivity)) {
                    new Category_list().execute();
                } else {
                    DialogClasses.showDialogInternetAlert(mActivity);
                }
            }
        });

        edt_contact_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_contact_email.setFocusable(true);
                edt_contact_email.setFocusableInTouchMode(true);
                edt_contact_email.requestFocus();
            }
        });

        edt_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_website.setFocusable(true);
                edt_website.setFocusableInTouchMode(true);
                edt_website.requestFocus();
            }
        });

        // Opens the country picker in "code" mode, the only mode whose pick sets the dial code. If
        // no country rows are loaded yet, Country_code_list fetches them and a later tap shows the
        // dialog.
        country_code_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(arrAllCountries.size()>0){
                    dialogCountryList("code");
                }else if (CheckInternetConection.isInternetConnection(mActivity)) {
                    new Country_code_list().execute();
                } else {
                    DialogClasses.showDialogInternetAlert(mActivity);
                }
            }
        });


            // For Pro accounts the toggle does not react; for others each tap flips the selected
            // state, which EditProfile reads as visibility "1" or "0".
            visibility_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                    if(!visibility_switch.isSelected()) {
                        visibility_switch.setSelected(true);
                    } else {
                        visibility_switch.setSelected(false);
                    }
                }
            }
        });

        // Same flip rule as the visibility switch; EditProfile sends this state as
        // origional_address_visibility_status only for non-Pro accounts.
        original_address_visibility_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                    if(!original_address_visibility_switch.isSelected()) {
                        original_address_visibility_switch.setSelected(true);
                    } else {
                        original_address_visibility_switch.setSelected(false);
                    }
                }
            }
        });

        tv_privacy_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(mActivity,ConfidentialSettingActivity.class);
                startActivity(i);
            }
        });

        tv_address_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(mActivity,ActivityChangeAddress.class);
                startActivity(i);
            }
        });

        // A tap on the search field clears onMarkerClick and makes the field editable again,
        // undoing the unfocusable state a map tap leaves behind.
        et_search_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerClick =false;
                et_search_map.setFocusable(true);
                et_search_map.setFocusableInTouchMode(true);
                et_search_map.requestFocus();
            }
        });

        // Picking a suggestion geocodes its text on a plain thread, since the request blocks,
        // stores the point as origin_lat and origin_long, then redraws on the UI thread with
        // setupmap(true) so the picked text is kept as the marker title.
        et_search_map.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String selectedDestPlace = (String) parent.getItemAtPosition(position);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When the answer has no usable result, getLatLong returns 0,0 and that
                        // point is what gets stored.
                        LatLng latlng=getLatLong( getLocationInfo(selectedDestPlace, getString(R.string.app_map_android_key)));

                        // The coordinates are written to the preferences before setupmap runs
                        // because setupmap reads the point only from there.
                        prefeMain.edit().putString("origin_lat", String.valueOf(latlng.latitude)).apply();
                        prefeMain.edit().putString("origin_long", String.valueOf(latlng.longitude)).apply();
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

        // Sends one unblock request for the stored user; the outcome is reported only as a toast.
        unblock_all_users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckInternetConection.isInternetConnection(mActivity)) {
                    new UnblockAllUser().execute();
                } else {
                    DialogClasses.showDialogInternetAlert(mActivity);
                }
            }
        });

        // call api
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            // Without a connection the form keeps the cached values from setProfileData and only
            // the alert is shown.
            new GetUserProfile().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }

        // A caller may pass a "message" extra; it is shown once as a non-cancelable alert with a
        // single dismiss button.
        if(getIntent().getExtras()!=null && getIntent().hasExtra("message")){
            new AlertDialog.Builder(this)
                    .setMessage(getIntent().getStringExtra("message"))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_address_alert),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * Patterns.WEB_URL is recompiled from its pattern text and matches() demands that the whole
     * trimmed input match, so text with a space in it fails, while a host name with a dot can pass
     * without a scheme.
     */
    private boolean isWebsiteValid(String website) {
        Pattern p;
        Matcher mn;
        String WEBSITE_PATTERN = Patterns.WEB_URL.toString();
        p = Pattern.compile(WEBSITE_PATTERN);
        mn = p.matcher(website);
        return mn.matches();
    }

    /*SET UP ACTION BAR and views*/
    private void setUI(){
        // Zero insets let the custom title view use the whole toolbar width; the up arrow is
        // replaced by the back drawable and the default title is hidden in favor of tv_ab_title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }



        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_my_profile));
        tv_ab_title.setTextColor(ContextCompat.getColor(this, R.color.white));

        unblock_all_users = (LinearLayout)findViewById(R.id.unblock_all_users );
        tv_save=(TextView)findViewById(R.id.tv_save);
        tv_save.setText(getString(R.string.txt_unreggistrer));
        tv_save.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_country_code=(TextView)findViewById(R.id.country_code);

        tv_privacy_setting=(TextView)findViewById(R.id.tv_privacy_setting);
        tv_lat_lng=(TextView)findViewById(R.id.tv_lat_lng);
        flag_image=(ImageView)findViewById(R.id.flag_image);
        LinearLayout ll_original_address_visibility_layout=(LinearLayout)findViewById(R.id.ll_original_address_visibility_layout);
        country_code_layout=(LinearLayout)findViewById(R.id.country_code_layout);
        mpic_image =(LinearLayout)findViewById(R.id.pic_image);
        profile_image=(CircleAppCompatImageView)findViewById(R.id.profile_image);
        confidential_switch=(ImageView)findViewById(R.id.confidential_switch);
        profile_user_name=(EditText)findViewById(R.id.profile_user_name);
        profile_first_name=(EditText)findViewById(R.id.profile_first_name);
        profile_name=(EditText)findViewById(R.id.profile_name);
        edt_email=(EditText)findViewById(R.id.edt_email);
        edt_password=(EditText)findViewById(R.id.edt_password);
        edt_language=(EditText)findViewById(R.id.edt_language);
        edt_confidetial=(EditText)findViewById(R.id.edt_confidetial);
        edt_name_bussiness=(EditText)findViewById(R.id.edt_name_bussiness);
        edt_telephone=(EditText)findViewById(R.id.edt_telephone);
        tv_address_setting=(TextView)findViewById(R.id.tv_address_setting);
        ll_address_change=(LinearLayout) findViewById(R.id.ll_address_change);
        profile_address_layout=(LinearLayout) findViewById(R.id.profile_address_layout);

        TextInputLayout address_autocomplete_input_layout=(TextInputLayout)findViewById(R.id.address_autocomplete_input_layout);
        TextInputLayout original_address_input_layout=(TextInputLayout)findViewById(R.id.original_address_input_layout);
        edt_pass_inputlayout=(TextInputLayout)findViewById(R.id.edt_pass_inputlayout);
        edt_username_inputlayout=(TextInputLayout)findViewById(R.id.edt_username_inputlayout);
        TextInputLayout first_name_input_layout=(TextInputLayout)findViewById(R.id.first_name_input_layout);
        TextInputLayout last_name_input_layout=(TextInputLayout)findViewById(R.id.last_name_input_layout);
        TextInputLayout email_input_layout=(TextInputLayout)findViewById(R.id.email_input_layout);
        TextInputLayout services_input_layout=(TextInputLayout)findViewById(R.id.services_input_layout);
        TextInputLayout discription_input_layout=(TextInputLayout)findViewById(R.id.discription_input_layout);

        TextInputLayout language_input_layout=(TextInputLayout)findViewById(R.id.language_input_layout);
        TextInputLayout confidetial_input_layout=(TextInputLayout)findViewById(R.id.confidetial_input_layout);

        TextInputLayout edt_name_bussiness_inputlayout=(TextInputLayout)findViewById(R.id.edt_name_bussiness_inputlayout);
        delete_acc=(LinearLayout)findViewById(R.id.delete_acc);

        LinearLayout confidetial_layout=(LinearLayout)findViewById(R.id.confidetial_layout);

        visibility_switch=(ImageView)findViewById(R.id.visibility_switch);
        original_address_visibility_switch=(ImageView)findViewById(R.id.original_address_visibility_switch);
        LinearLayout visibility_switch_layout=(LinearLayout)findViewById(R.id.visibility_switch_layout);

        edt_services=(EditText)findViewById(R.id.tv_services);
        edt_description=(EditText)findViewById(R.id.edt_description);


        mMapView = (MapView) findViewById(R.id.profile_mapview);


        EditText edt_original_address_status=(EditText)findViewById(R.id.edt_original_address_status);

        // The search field starts unfocusable, like the fields below, so it takes no keyboard
        // input until its click handler enables it.
        et_search_map=(AutoCompleteTextView)findViewById(R.id.et_search_map);
        et_search_map.setTypeface(HelveticaNeueLight);
        et_search_map.setFocusable(false);

        edt_language.setFocusable(false);
        edt_confidetial.setFocusable(false);
        edt_password.setFocusable(false);
        edt_email.setFocusable(false);
        profile_user_name.setFocusable(false);
        profile_first_name.setFocusable(false);
        profile_name.setFocusable(false);
        edt_services.setFocusable(false);
        edt_description.setFocusable(false);
        edt_name_bussiness.setFocusable(false);
        edt_telephone.setFocusable(false);
        edt_original_address_status.setFocusable(false);

        edt_username_inputlayout.setTypeface(HelveticaNeue_Medium);
        first_name_input_layout.setTypeface(HelveticaNeue_Medium);
        last_name_input_layout.setTypeface(HelveticaNeue_Medium);
        email_input_layout.setTypeface(HelveticaNeue_Medium);
        edt_pass_inputlayout.setTypeface(HelveticaNeue_Medium);
        services_input_layout.setTypeface(HelveticaNeue_Medium);
        discription_input_layout.setTypeface(HelveticaNeue_Medium);
        language_input_layout.setTypeface(HelveticaNeue_Medium);
        confidetial_input_layout.setTypeface(HelveticaNeue_Medium);
        edt_name_bussiness_inputlayout.setTypeface(HelveticaNeue_Medium);
        original_address_input_layout.setTypeface(HelveticaNeue_Medium);
        address_autocomplete_input_layout.setTypeface(HelveticaNeue_Medium);


        edt_username_inputlayout.getEditText().setTypeface(HelveticaNeueLight);
        first_name_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        last_name_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        email_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        edt_pass_inputlayout.getEditText().setTypeface(HelveticaNeueLight);
        services_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        discription_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        language_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        confidetial_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        edt_name_bussiness_inputlayout.getEditText().setTypeface(HelveticaNeueLight);
        original_address_input_layout.getEditText().setTypeface(HelveticaNeueLight);

        edt_website=(EditText)findViewById(R.id.edt_website);
        edt_contact_email=(EditText)findViewById(R.id.edt_contact_email);
        edt_website=(EditText)findViewById(R.id.edt_website);
        edt_website.setFocusable(false);
        edt_contact_email.setFocusable(false);

        TextInputLayout website_input_layout=(TextInputLayout)findViewById(R.id.website_input_layout);
        TextInputLayout country_input_layout=(TextInputLayout)findViewById(R.id.country_input_layout);

        website_input_layout.setTypeface(HelveticaNeue_Medium);
        country_input_layout.setTypeface(HelveticaNeue_Medium);

        website_input_layout.getEditText().setTypeface(HelveticaNeueLight);
        country_input_layout.getEditText().setTypeface(HelveticaNeueLight);

        // Both layouts are hidden first; the branch below shows the user name layout for non-Pro
        // accounts that are not "facebook", and setProfileData later settles both by account_type.
        edt_pass_inputlayout.setVisibility(View.VISIBLE);
        confidential_switch.setSelected(true);
        edt_username_inputlayout.setVisibility(View.GONE);
        edt_pass_inputlayout.setVisibility(View.GONE);
        // Pro users get the business fields and the map with address search in
        // profile_address_layout, and lose first and last name, privacy settings, the original
        // address toggle, unblock and the change-address link. Other users get the reverse.
        if (!prefeMain.getString("user_type", "").isEmpty()&&prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {

            first_name_input_layout.setVisibility(View.GONE);
            last_name_input_layout.setVisibility(View.GONE);
            tv_privacy_setting.setVisibility(View.GONE);
            ll_original_address_visibility_layout.setVisibility(View.GONE);
            unblock_all_users.setVisibility(View.GONE);
            ll_address_change.setVisibility(View.GONE);
            profile_address_layout.setVisibility(View.VISIBLE);
        } else {

            // "facebook" accounts hide the email and user name, matching the save checks, which
            // skip both for that account type.
            if(!prefeMain.getString("account_type", "").isEmpty()&&prefeMain.getString("account_type", "").equalsIgnoreCase("facebook")){
                email_input_layout.setVisibility(View.GONE);
                edt_username_inputlayout.setVisibility(View.GONE);
            }else {
                email_input_layout.setVisibility(View.VISIBLE);
                edt_username_inputlayout.setVisibility(View.VISIBLE);
            }
            profile_address_layout.setVisibility(View.GONE);
            ll_address_change.setVisibility(View.VISIBLE);
            tv_privacy_setting.setVisibility(View.VISIBLE);
            edt_name_bussiness_inputlayout.setVisibility(View.GONE);
            unblock_all_users.setVisibility(View.VISIBLE);
            ll_address_change.setVisibility(View.VISIBLE);
        }

        /*SET ADAPTER FOR THE AUTOCOMPLETE PLACES*/
        if (!onMarkerClick) {
            // The adapter supplies place suggestions; the item click handler in onCreate casts the
            // picked item to String.
            et_search_map.setAdapter(new PlacesAutoCompleteAdapter(mActivity, R.layout.view_place_search));
        }
    }

    /*ACTION BAR MANAGEMENT*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like the back key; other items go to the default
        // handling.
        boolean handled;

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

    @Override
    protected void onResume() {
        // Each time the screen comes to the front, all notifications this app has posted are
        // cleared.
        super.onResume();
        NotificationManager nMgr;
        nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }


    /*MAP INITIALIZATION*/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The location layer, traffic and buildings are turned on only when fine or coarse
        // location is granted, since setMyLocationEnabled needs one of them.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.setTrafficEnabled(true);
            mMap.setBuildingsEnabled(true);
        }
        // setProfileData may have run before the map was ready: the stored point is drawn now.
        setupmap(false);
    }

    @Override
    protected void onDestroy() {

        // The MapView is torn down before the activity's own teardown.
        mMapView.onDestroy();
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }


    /*customize map and plotting location with address*/
    private void setupmap(boolean searchAdapterClicked){
        // Rebuilds the map from the stored origin coordinates. The pin is scaled to 180x170 px.
        // Until onMapReady has stored mMap, this draws nothing; onMapReady then calls it.
        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.pin);
        // The pin drawable is scaled once per call and the same bitmap is used for the
        // stored-point markers and for markers placed by map taps.
        Bitmap micon =Bitmap.createScaledBitmap(bitmapdraw.getBitmap(),180,170,false);
        if(mMap!=null){
            mMap.clear();

            // With no stored origin the map is only cleared; no marker is drawn and no tap
            // listener is installed.
            if(!prefeMain.getString("origin_lat", "").isEmpty()){
                double latitude = Double.valueOf(prefeMain.getString("origin_lat",""));
                double longitude = Double.valueOf(prefeMain.getString("origin_long",""));
                orig_lat=String.valueOf(latitude);
                orig_lng=String.valueOf(longitude);
                // tv_lat_lng is set before any GetAddressFromCordinates run below, because that
                // task reads its coordinates from this text, for example "10.5, 20.25" split at
                // the comma.
                String cordinats=orig_lat.trim()+", "+orig_lng.trim();
                tv_lat_lng.setText(cordinats);

                // create marker
                String title="";
                try {
                    // An empty search field is filled with the reverse-geocoded address of the
                    // stored point; get() blocks the UI thread until that request returns.
                    if(et_search_map.getText().toString().trim().isEmpty()){
                         title=new GetAddressFromCordinates().execute().get();
                        et_search_map.setText(title);
                    }else {
                        // After a suggestion pick the typed text is kept as the title; the reverse
                        // lookup's text is dropped, but the call still refreshes City and Country
                        // for EditProfile.
                        if(searchAdapterClicked){
                          title=et_search_map.getText().toString().trim();
                          new GetAddressFromCordinates().execute().get();
                        }
                    }
                    // The titled marker sits at the stored point; if the lookup is interrupted or
                    // fails, this line is skipped and only the marker below is drawn.
                    mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).icon(BitmapDescriptorFactory.fromBitmap(micon)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                mMap.addMarker(new MarkerOptions().position(new LatLng(latitude ,longitude)).icon(BitmapDescriptorFactory.fromBitmap(micon)));
                // Centers the camera on the stored point at zoom level 13.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));

                // A tap moves the marker to the tapped point and updates orig_lat, orig_lng and
                // the coordinate text, but writes nothing to the preferences, so the point reaches
                // the server only through a later save.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Each tap clears all markers first, so only the newest tapped point is
                        // marked.
                        mMap.clear();

                        //Creating a marker
                        MarkerOptions markerOptions = new MarkerOptions();

                        //Setting the position for the marker
                        markerOptions.position(latLng);

                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        Marker marker = mMap.addMarker(markerOptions);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(micon));
                        orig_lat=String.valueOf(latLng.latitude);
                        orig_lng=String.valueOf(latLng.longitude);

                        String xCordinets=latLng.latitude + ", " + latLng.longitude;
                        tv_lat_lng.setText(xCordinets);

                        // The search field is made unfocusable until it is tapped again, and that
                        // tap also clears this flag.
                        onMarkerClick =true;
                        et_search_map.setFocusable(false);
                        //getting complete Address from coordinates
                        try {
                            // The lookup uses the coordinate text set just above, so it resolves
                            // the tapped point; it blocks the UI thread until it returns.
                            String title= new GetAddressFromCordinates().execute().get();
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

    private String getAddressBy_Lat_long(double latitude,double longitude){
        // Joins sub-locality, city, state and country of the first Geocoder match with commas,
        // skipping empty parts, then cuts the last comma. Example: no sub-locality, city A, state
        // B and country C give "A,B,C". It returns empty text when no Geocoder is present, no
        // match is found or the lookup throws IOException.
        String address1="";
        try {
            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
            if (Geocoder.isPresent()) {
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                String address = addresses.get(0).getAddressLine(0);
                String add1 = addresses.get(0).getSubLocality();
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String postalCode = addresses.get(0).getPostalCode();
                String knownName = addresses.get(0).getFeatureName();

                if (add1 != null && add1.length() > 0) {
                    address1 = address1 + add1+",";
                }
                if (city != null && city.length() > 0) {
                    address1 = address1+city+",";
                }
                if (state != null && state.length() > 0) {
                    address1 = address1+state+",";
                }
                if (country != null && country.length() > 0) {
                    address1 = address1+country+",";
                }
                address1=address1.substring(0,address1.length() - 1);
                System.out.println(addresses.size() + addresses.get(0).getLocality() + addresses.get(0).getSubLocality());
                Log.e("address1",address1);
                System.out.println("Full_address:" + address + "  add1:" + add1 + " city:" + city + " state:" + state + " country:" + country + " postalCode:" + postalCode + " knownName:" + knownName + "  sub_locality:" + addresses.get(0).getSubLocality() + "  SubThoroughfare:" + addresses.get(0).getSubThoroughfare()+"  SubAdminArea:" + addresses.get(0).getSubAdminArea() + "  Premises:" + addresses.get(0).getPremises());



            }
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
        return address1;
    }

    /*setup profile according to the response data*/
    private void setProfileData(){
        // Nothing is filled when no user_id is stored. Most text fields are set only when their
        // stored value is neither empty nor the text "null", which org.json's optString yields for
        // a JSON null, so an unset value leaves the field as it was.
        if(!prefeMain.getString("user_id", "").isEmpty()){

            // set first name and last name for the user profile

            if (!prefeMain.getString("first_name", "").isEmpty()) {
                profile_first_name.setText(prefeMain.getString("first_name", ""));
            }
            /*set user profile pic*/
            final CircleAppCompatImageView imageView=profile_image;

            // The "FB_profile_pic" key holds the image URL from the last profile answer for any
            // account type; Glide loads it as a center-cropped bitmap and shows it through a
            // circular drawable, falling back to the default picture on error.
            if(!prefeMain.getString("FB_profile_pic", "").isEmpty()&&!prefeMain.getString("FB_profile_pic", "").equalsIgnoreCase("null")){
                Log.e("View_profile_pic",prefeMain.getString("FB_profile_pic", ""));
                Glide.with(mActivity)
                        .load(prefeMain.getString("FB_profile_pic", "")).asBitmap()
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user).centerCrop()
                        .into(new BitmapImageViewTarget(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                imageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }else
                profile_image.setImageResource(R.drawable.default_user);

            if (!prefeMain.getString("last_name", "").isEmpty()) {
                profile_name.setText(prefeMain.getString("last_name", ""));

            }
            if (!prefeMain.getString("user_name", "").isEmpty()&&!prefeMain.getString("user_name", "").equalsIgnoreCase("null")) {
                profile_user_name.setText(prefeMain.getString("user_name", ""));
            }
            if (!prefeMain.getString("commany_name", "").isEmpty()&&!prefeMain.getString("commany_name", "").equalsIgnoreCase("null")) {
                edt_name_bussiness.setText(prefeMain.getString("commany_name", ""));
            }
            if (!prefeMain.getString("email", "").isEmpty()) {
                edt_email.setText(prefeMain.getString("email", ""));
            }

            if (!prefeMain.getString("mobile", "").isEmpty()&&!prefeMain.getString("mobile", "").equalsIgnoreCase("null")) {
                edt_telephone.setText(prefeMain.getString("mobile", ""));
            }

            if (!prefeMain.getString("description", "").isEmpty()&&!prefeMain.getString("description", "").equalsIgnoreCase("null")) {
                edt_description.setText(prefeMain.getString("description", ""));
            }
            if (!prefeMain.getString("website", "").isEmpty()&&!prefeMain.getString("website", "").equalsIgnoreCase("null")) {
                edt_website.setText(prefeMain.getString("website", ""));
            }
            if (!prefeMain.getString("contact_email", "").isEmpty()&&!prefeMain.getString("contact_email", "").equalsIgnoreCase("null")) {
                edt_contact_email.setText(prefeMain.getString("contact_email", ""));
            }

            // These three fields are set from fixed resource text, not from stored values.
            edt_language.setText(R.string.txt_france_lang);
            edt_confidetial.setText(R.string.txt_confidential);
            edt_password.setText(R.string.txt_default_pass);

            // The password and user name layouts show only for a non-empty account_type that is
            // neither "Pro" nor "facebook".
            if(!prefeMain.getString("account_type", "").isEmpty()&&!prefeMain.getString("account_type", "").equalsIgnoreCase("Pro")&&!prefeMain.getString("account_type", "").equalsIgnoreCase("facebook")){
                edt_pass_inputlayout.setVisibility(View.VISIBLE);
                edt_username_inputlayout.setVisibility(View.VISIBLE);
            }else {
                edt_username_inputlayout.setVisibility(View.GONE);
                edt_pass_inputlayout.setVisibility(View.GONE);
            }

            // The stored address and point are shown only when origin_lat is set; this writes
            // "lat,long" without a space, which setupmap later replaces with its own "lat, long"
            // text.
            if(!prefeMain.getString("origin_lat", "").isEmpty()){
                et_search_map.setText(prefeMain.getString("address",""));
                tv_lat_lng.setText(String.format("%s,%s", prefeMain.getString("origin_lat", ""), prefeMain.getString("origin_long", "")));
            }
            // The stored flags use "1" for on; any other value, including a missing one, turns the
            // switch off.
            if (prefeMain.getString("visible", "").equalsIgnoreCase("1")) {
                visibility_switch.setSelected(true);
            } else {
                visibility_switch.setSelected(false);
            }

            // Only "Only Me" clears the confidential switch, which matches EditProfile mapping
            // selected to the stored "My Friends" or else "Everyone", and cleared to "Only Me".
            if(prefeMain.getString("Confidential_status", "").equalsIgnoreCase("Only Me")){
                confidential_switch.setSelected(false);
            }else {
                confidential_switch.setSelected(true);
            }
            if (prefeMain.getString("origional_address_visibility_status", "").equalsIgnoreCase("1")) {
                original_address_visibility_switch.setSelected(true);
            } else {
                original_address_visibility_switch.setSelected(false);
            }
            /*get all country list from the local database*/
            if(!prefeMain.getString("country_name", "").isEmpty()&&!prefeMain.getString("country_name", "").equalsIgnoreCase("null")) {
                getCountryData(prefeMain.getString("country_name", ""));
            }else {
                getCountryData("Senegal");
            }
            cat_id=prefeMain.getString("category_id", "");
            edt_services.setText(prefeMain.getString("category_name", ""));
            // If the map is not ready yet, this draws nothing and onMapReady draws the point
            // later.
            setupmap(false);
        }
    }

    public void showDialogDelete() {
        // Confirmation before deletion that back or outside taps cannot dismiss. Yes starts
        // DeleteProfile and closes only when online; offline, the confirmation stays up behind the
        // no-connection dialog. No cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.txt_delete_acc));
        builder.setMessage(getString(R.string.msg_ask_delete)).setCancelable(
                false)
                .setPositiveButton(getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {

                                if (CheckInternetConection.isInternetConnection(mActivity)) {
                                    new DeleteProfile().execute();
                                    dialog.dismiss();
                                } else {
                                    DialogClasses.showDialog1(getResources().getString(R.string.app_noConnection), getResources().getString(R.string.app_name), getResources().getString(R.string.btn_ok), mActivity);
                                }

                            }
                        })
                .setNegativeButton(getString(R.string.txt_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();

        alert.show();
    }


    /*SET UP PROFILE PICTURE OPTIONS and functionality*/

    private void selectImage() {

        // The tapped label is matched against the camera and gallery strings to choose the action,
        // so the order of items here does not decide the action.
        final CharSequence[] items = { getString(R.string.txt_choosefromcamera),
                getString(R.string.txt_choosefromgallery),
                getString(R.string.txt_cancel) };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        builder.setTitle("Ajouter une photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.txt_choosefromcamera))) {
                    userChooseTask =getString(R.string.txt_choosefromcamera);
                    // From API 23 runtime permissions are checked first; when one is missing the
                    // request goes out and onRequestPermissionsResult starts the intent named by
                    // userChooseTask once granted. Older versions open the source directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkCameraPermission()) {
                            requestCameraPermission();
                        } else {
                            cameraIntent();
                        }
                    } else {
                        cameraIntent();
                    }
                } else if (items[item].equals(getString(R.string.txt_choosefromgallery))) {
                    userChooseTask =getString(R.string.txt_choosefromgallery);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkGalleryPermission()) {
                            requestGalleryPermission();
                        } else {
                            galleryIntent();
                        }
                    } else {
                        galleryIntent();
                    }

                } else if (items[item].equals("Annuler")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void galleryIntent()
    {
        // Picks an image from the shared external images collection; the result comes back under
        // SELECT_FILE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto,SELECT_FILE);
    }

    private void cameraIntent()
    {
        // Opens the app's own CameraActivity; its result with a "filePath" extra is read in
        // onCaptureImageResultNew.
        Intent intent=new Intent(MyProfileActivity.this,CameraActivity.class);
        startActivityForResult(intent,REQUEST_CAMERA);
    }

    /*check permissions*/
    private boolean checkCameraPermission() {
        // The camera path needs both camera and storage write access; either one missing counts as
        // not granted.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkGalleryPermission() {
        int result1= ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return result1 == PackageManager.PERMISSION_GRANTED;
    }
    private void requestCameraPermission() {
        // The order here matters: onRequestPermissionsResult reads the camera result at index 0
        // and the storage result at index 1.
        final String[] permission = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(MyProfileActivity.this, permission, MY_PERMISSIONS_REQUEST_CAMERA);
    }
    private void requestGalleryPermission() {
        final String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(MyProfileActivity.this, permission, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    /*Image result methods*/
    private void onCaptureImageResultNew(Intent data)
    {
        // Without a "filePath" extra the previous path is kept and loaded again. The preview uses
        // the plain center-cropped bitmap, not the circular drawable setProfileData builds.
        if(data!=null&&data.getStringExtra("filePath")!=null){
            mCurrentPhotoPath=data.getStringExtra("filePath");
        }
        Log.d("mCurrentpath",""+mCurrentPhotoPath);
        Glide.with(mActivity).load(new File(mCurrentPhotoPath)).asBitmap().centerCrop()
                .into(new BitmapImageViewTarget(profile_image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        profile_image.setImageBitmap(resource);
                    }
                });

        profile_image.setVisibility(View.VISIBLE);
    }

    private void onSelectFromGalleryResultNew(Intent data)
    {
        Uri uri = null;
        if (data != null)
        {
             uri = data.getData();
        }
        Log.e("uri",""+uri);
        if(uri!=null) {
            // The MediaStore DATA column gives a file path for the picked item; that path is what
            // the preview and the later upload use.
            String[] filePaths = {MediaStore.Images.Media.DATA};
            Cursor c = getApplicationContext().getContentResolver().query(uri, filePaths, null, null, null);
            // A provider that answers no cursor, no row or no file path leaves the pick unused.
            if (c == null || !c.moveToFirst() || c.getString(c.getColumnIndex(filePaths[0])) == null) {
                if (c != null) c.close();
                return;
            }
            int columnIndex = c.getColumnIndex(filePaths[0]);
            mCurrentPhotoPath = c.getString(columnIndex);
            c.close();

            Log.d("mCurrentpath",""+mCurrentPhotoPath);
            Glide.with(mActivity).load(new File(mCurrentPhotoPath)).asBitmap().centerCrop()
                    .into(new BitmapImageViewTarget(profile_image) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            profile_image.setImageBitmap(resource);
                        }
                    });

            profile_image.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns the byte size of the bitmap's pixel memory: the allocation size from KitKat on,
     * which can exceed the pixel data of a reused bitmap, and the byte count before that. It is
     * used only for logging.
     */
    private int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return  data.getByteCount();
        } else {
            return  data.getAllocationByteCount();
        }
    }


    /**
     * Downsamples the image file into a full-quality JPEG of the same name in the cache directory,
     * leaving the picked file as it is. It returns the new File on success and null on any failure.
     */
    private File saveBitmapToFile(File file){
        try {


            // BitmapFactory options to downsize the image
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds the first decode reads only the size into outWidth and
            // outHeight; these report the file's own dimensions, so the sample size set here does
            // not change them.
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            // factor of downsizing the image

            FileInputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE=75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // The scale doubles while halving the width and height once more would keep both at 75
            // or above. Example: a 4000 by 3000 image steps through 2, 4, 8, 16 and 32, then stops
            // because 4000/32/2 is 62, so it decodes at about 125 by 93.
            while(o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            inputStream = new FileInputStream(file);

            // The second decode applies the computed sample size and returns the smaller bitmap.
            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
            inputStream.close();

            Log.e("size after reduce",""+sizeOf(selectedBitmap));

            // createNewFile does nothing when the file already exists.
            file = new File(getCacheDir(), file.getName());
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            // The JPEG is written at quality 100, so the size cut comes from the sampling, not
            // from compression.
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outputStream);
            outputStream.close();

        } catch (Exception e) {
            // Any failure while reading, decoding or writing yields null instead of a file.
            return null;
        }
        return file;
    }


    /*override method for the permission*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request code gets its own handling; a denial shows a dialog whose OK opens this
        // app's system settings page, and unknown codes go to the default handler.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty result array, as when the request is interrupted, leaves everything
                // unchanged.
                if (grantResults.length > 0) {
                    boolean Gallery = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (Gallery) {
                        if (userChooseTask.equals(getString(R.string.txt_choosefromgallery))) {
                            galleryIntent();
                        }

                    } else {
                        new AlertDialog.Builder(MyProfileActivity.this)
                                .setMessage(getString(R.string.msg_access_storage_permission))
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent();
                                        // The settings page opens for this app's package in a new
                                        // task, without history and without a recents entry.
                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                        startActivity(i);
                                    }
                                })

                                .setNegativeButton(getString(R.string.btn_cancel), null)
                                .show();
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0) {

                    // The indexes follow the order of the array built in requestCameraPermission.
                    boolean CAMERA = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean WRITE_STORAGE = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (CAMERA && WRITE_STORAGE) {
                        if (userChooseTask.equals(getString(R.string.txt_choosefromcamera))) {
                            cameraIntent();
                        }
                    } else {
                        // Each missing permission gets its own dialog, so with both denied two
                        // dialogs open, the storage one on top.
                        if (!CAMERA) {

                            new AlertDialog.Builder(MyProfileActivity.this)
                                    .setMessage(getString(R.string.msg_camera_permission))
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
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
                                    })
                                    .setNegativeButton(getString(R.string.btn_cancel), null)
                                    .show();

                        }
                        if (!WRITE_STORAGE) {

                            new AlertDialog.Builder(MyProfileActivity.this)
                                    .setMessage(getString(R.string.msg_image_storage_permission))
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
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
                                    })

                                    .setNegativeButton(getString(R.string.btn_cancel), null)
                                    .show();
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }
    /*result of the camera and gallery pick*/
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Only RESULT_OK is handled; a cancelled capture or pick keeps the current picture
                // and path.
                switch (resultCode) {
                    case RESULT_OK:
                        onCaptureImageResultNew(data);
                        break;
                    default:
                        break;
                }
                break;
            case SELECT_FILE:
                switch (resultCode) {
                    case RESULT_OK:
                        onSelectFromGalleryResultNew(data);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Returns true only when libphonenumber judges the number valid for the region of the dial
     * code. Example: "+1" becomes 1, the main region for 1 is "US", and the number is parsed as a
     * national number of that region. A parse failure is printed and gives false.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // The plus sign is stripped so "+1" reaches Integer.parseInt as "1".
        if (countryCode.contains("+")){
            countryCode = countryCode.replace("+", "");
            Log.d("countryCode",countryCode);
        }
        // An unknown dial code yields the unknown-region code "ZZ"; parsing a number without a
        // leading plus against it fails, which gives false.
        String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

        Phonenumber.PhoneNumber parsedNumber = null;
        boolean isValid =false;

        try {
            parsedNumber = phoneUtil.parse(phNumber, isoCode);

            isValid = phoneUtil.isValidNumber(parsedNumber);

        }catch (NumberParseException e){
            System.err.println(e);
        }

        if (isValid) {
            // The international format is built only for the log line; callers get just the
            // boolean.
            String internationalFormat = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            Log.d("", "Phone Number is Valid " + internationalFormat);
            return true;
        } else {
            Log.d("", "Phone Number is Invalid " + parsedNumber);
            return false;
        }
    }
    
    private void dialogCategoryList() {
        // A new dialog is built on each call and kept in alert11 so the item click can dismiss it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.category_popup, null);
        builder1.setView(dialogView);
        alert11 = builder1.create();
        final ListView filter_categories_layout=dialogView.findViewById(R.id.filter_categories_layout);
        // Without categories the list gets no adapter and the dialog opens empty.
        if (category_list.size() > 0) {
            CatAdapter catAdapter = new CatAdapter();
            filter_categories_layout.setAdapter(catAdapter);
            catAdapter.notifyDataSetChanged();
        }
        // The position indexes category_list directly, because CatAdapter shows that list
        // unfiltered; the pick updates cat_id and the services text, and EditProfile sends cat_id
        // later.
        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cat_id=category_list.get(position).cat_id;
                edt_services.setText(category_list.get(position).cat_name);
                alert11.dismiss();
            }
        });
        alert11.show();
    }
    private void dialogCountryList(final String from_where) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.country_list_popup, null);
        builder1.setView(dialogView);
        alert11 = builder1.create();
        final ListView filter_categories_layout=dialogView.findViewById(R.id.filter_categories_layout);
        final EditText et_search_country=dialogView.findViewById(R.id.et_search_country);
        final ImageView iv_clear=dialogView.findViewById(R.id.iv_clear);
        // Creating the adapter copies arrAllCountries into arrSearchCountries, so each opening
        // starts unfiltered.
        final CountryAdapter catAdapter=new CountryAdapter(arrAllCountries, from_where);
        filter_categories_layout.setAdapter(catAdapter);
        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Only "code" mode applies the pick: dial code, code label, flag and country name
              // all come from the filtered list at the tapped position. In other modes a tap only
              // closes the dialog.
              if(from_where.equalsIgnoreCase("code")){
                  country_code=arrSearchCountries.get(position).code;
                  tv_country_code.setText(arrSearchCountries.get(position).code);
                  Glide.with(mActivity).load(arrSearchCountries.get(position).image).asBitmap().into(flag_image);
                  mobile_country_name=arrSearchCountries.get(position).name;
                  flag_image.setVisibility(View.VISIBLE);
              }
              alert11.dismiss();
            }
        });
        et_search_country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The query is lower-cased with the default locale, matching how filter
                // lower-cases each country name before comparing.
                String text = et_search_country.getText().toString().toLowerCase(Locale.getDefault());
                if(text.length()>0) {
                    iv_clear.setVisibility(View.VISIBLE);
                }else {
                    iv_clear.setVisibility(View.GONE);
                }
                catAdapter.filter(text);
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Clearing the text fires the watcher above, which hides this button and restores the full
        // list.
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search_country.setText("");
            }
        });
        alert11.show();
    }

    /**
     * Lists category_list; getItem and getItemId return placeholders, so callers index
     * category_list themselves.
     */
    private class CatAdapter extends BaseAdapter {
        LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @Override
        public int getCount() {
            return category_list.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.category_row_itemview, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row whose id equals cat_id, ignoring case, is colored to mark the current
            // choice.
            if (cat_id.equalsIgnoreCase(category_list.get(position).cat_id)) {
                holder.textView.setTextColor(ContextCompat.getColor(mActivity, R.color.txt_fb_color));
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(mActivity, R.color.txt_color));
            }
            holder.textView.setText(category_list.get(position).cat_name);
            return convertView;
        }

        /**
         * Caches the label view in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            private TextView textView;

            ViewHolder(View v) {
                textView = (TextView) v.findViewById(R.id.cat_text);
            }
        }
    }

    /*Country list Data*/
    private void getCountryData(String countryName){
        // The list is reloaded from DBhelper on each call. The first country whose name equals
        // countryName, ignoring case, sets the dial code, country name and flag; with no match the
        // previous selection stays.
        arrAllCountries.clear();
        arrAllCountries.addAll(dBhelper.getCountryData());
        if(arrAllCountries.size()>0){
            for (int i=0;i<arrAllCountries.size();i++){
                if(arrAllCountries.get(i).name.equalsIgnoreCase(countryName)){
                    country_code=arrAllCountries.get(i).code;
                    mobile_country_name=arrAllCountries.get(i).name;
                    tv_country_code.setText(arrAllCountries.get(i).code);
                    Glide.with(mActivity).load(arrAllCountries.get(i).image).asBitmap().into(flag_image);
                    flag_image.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }else  if (CheckInternetConection.isInternetConnection(mActivity)) {
            // With an empty database the list is downloaded, and Country_code_list calls this
            // method again after storing it.
            new Country_code_list().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    private boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Shows arrSearchCountries, which the dialog's click handler also reads, so filtering here
     * changes what each tapped position means there.
     */
    private class CountryAdapter extends BaseAdapter {

        private LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String mfrom_where="";
        /**
         * Clears and refills the shared filtered list from the given list, then keeps the mode for
         * its row views.
         */
        CountryAdapter(List<CountryModel> countryModelList, String from_where) {
           arrSearchCountries.clear();
            arrSearchCountries.addAll(countryModelList);
            mfrom_where=from_where;
        }

        @Override
        public int getCount() {
            return arrSearchCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CountryAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.country_row_itemview, parent, false);
                holder = new CountryAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CountryAdapter.ViewHolder)convertView.getTag();
            }

            // The row whose name matches mobile_country_name, ignoring case, gets the highlight
            // color; all others are reset to white because rows are recycled.
            if (mobile_country_name.equalsIgnoreCase(arrSearchCountries.get(position).name)) {
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.professional_btn_txt_color));
            } else {
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            }
            holder.country_name.setText(arrSearchCountries.get(position).name);
            holder.country_code.setText(arrSearchCountries.get(position).code);
            Glide.with(mActivity).load(arrSearchCountries.get(position).image).asBitmap().into(holder.flag);

            return convertView;

        }
        /**
         * An empty query restores every country; otherwise a country stays when its lower-cased
         * name contains the query, so "sen" keeps "Senegal". notifyDataSetChanged then redraws the
         * list.
         */
        private void filter(String charText) {
            arrSearchCountries.clear();
            if (charText.length() == 0) {
                arrSearchCountries.addAll(arrAllCountries);
            } else {
                for (CountryModel wp : arrAllCountries) {
                    if (wp.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arrSearchCountries.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
        private class ViewHolder {


            private LinearLayout item_view;
            private TextView country_name;
            private TextView country_code;
            private ImageView flag;
            ViewHolder(View v) {

                item_view=(LinearLayout)v.findViewById(R.id.item_view);
                country_name=(TextView)v.findViewById(R.id.country_name);
                country_code=(TextView)v.findViewById(R.id.country_code);
                flag=(ImageView)v.findViewById(R.id.flag_image);

                // The code column shows only in "code" mode; the mode is read from the outer
                // adapter when each row view is first created.
                if(mfrom_where.equalsIgnoreCase("code")) {
                    country_code.setVisibility(View.VISIBLE);
                }else {
                    country_code.setVisibility(View.GONE);
                }
            }
        }
    }

    /*API CALLING*/

    /*Get Country List*/
    private class Country_code_list extends AsyncTask<Void, Void, Void> {
        /**
         * Downloads the country list with a GET; with a true status and a non-empty "data" array,
         * the array is handed to DBhelper.setCountryData in the background.
         */
        String response = "";
        boolean status;
        String message;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                response = UtilClass.sendAndRetrievData(WebServiceUrls.Country_list, "GET", "");
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (status) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            dBhelper.setCountryData(jsonArray);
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
                // This task never shows the progress dialog; on success it reselects the stored
                // country, or "Senegal", from the newly stored rows.
                if (response != null && response.length() > 0) {
                    // A success that stored no country would make getCountryData fetch again, without end.
                    if (status && !dBhelper.getCountryData().isEmpty()) {
                        if(!prefeMain.getString("country_name", "").isEmpty()&&!prefeMain.getString("country_name", "").equalsIgnoreCase("null")) {
                            getCountryData(prefeMain.getString("country_name", ""));
                        }else {
                            getCountryData("Senegal");
                        }
                    } else {
                        // A true status with nothing stored shows the generic no-response text; a
                        // false status shows the server's message.
                        MyCustomeToast.showToast(mActivity, status ? getString(R.string.noresponse) : message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /*Get CATEGORY List*/
    private class Category_list extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the service categories and opens the picker when they arrive.
         */
        String response = "";
        boolean status;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If another task already shows the shared dialog, only its message is changed; the
            // first onPostExecute to run dismisses it.
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                } else {
                    progressDialog.setMessage(getString(R.string.msg_recovery_services));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list is cleared on the background thread before refilling, so a failed
                // request leaves it empty and the next tap asks again.
                category_list.clear();
                String url = WebServiceUrls.Service_list;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", "1");
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (status) {
                        // Each entry's "id" and "name" become cat_id and cat_name; a missing key
                        // throws, ends the loop and keeps the entries read so far.
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object1 = jsonArray.getJSONObject(i);
                            CategoryModel categoryModel = new CategoryModel();
                            categoryModel.cat_id = object1.getString("id");
                            categoryModel.cat_name = object1.getString("name");
                            category_list.add(categoryModel);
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
                if (progressDialog != null&&progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null && response.length() > 0) {
                    // A true status opens the picker even when the list came back empty.
                    if (status) {
                        dialogCategoryList();
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class GetUserProfile extends AsyncTask<Void, Void, Void> {
        /**
         * The editor is taken when the task is created and written in doInBackground; apply and
         * commit below both save the same edits.
         */
        private final SharedPreferences.Editor editor = prefeMain.edit();
        String response = "";
        boolean status;
        String message;
        /**
         * Stays true unless the answer has an "active" field; false together with a failed status
         * shows the deactivation dialog instead of a toast.
         */
        boolean active = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage("Chargement de vos données en cours, merci de bien vouloir patienter.");
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.View_profile;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);

                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    if (status) {
                        JSONObject data = json.getJSONObject("data");
                        // Each profile field of the answer replaces its stored copy; phone, user
                        // type, company, country code, address, website and contact email are
                        // trimmed first.
                        editor.putString("FB_profile_pic", data.optString("image"));
                        editor.putString("user_id", data.optString("id"));
                        editor.putString("first_name", data.optString("first_name"));
                        editor.putString("last_name", data.optString("last_name"));
                        editor.putString("user_name", data.optString("user_name"));
                        editor.putString("email", data.optString("email"));
                        editor.putString("mobile", data.optString("phone").trim());
                        editor.putString("user_type", data.optString("user_type").trim());
                        editor.putString("commany_name", data.optString("company_name").trim());
                        editor.putString("country_code", data.optString("country_code").trim());
                        editor.putString("country_name", data.optString("country_name"));
                        editor.putString("visible", data.optString("visibility"));
                        editor.putString("category_id", data.optString("category_id"));
                        editor.putString("category_name", data.optString("category_name"));
                        editor.putString("description", data.optString("description"));
                        editor.putString("account_type", data.optString("account_type"));
                        editor.putString("address", data.optString("location").trim());
                        editor.putString("website", data.optString("website").trim());
                        editor.putString("contact_email", data.optString("contact_email").trim());
                        editor.putString("Confidential_status", data.optString("confidentialite_status"));
                        if (data.has("origional_address_visibility_status")) {
                            editor.putString("origional_address_visibility_status", data.optString("origional_address_visibility_status"));
                        }

                        // The original point is kept unless it is missing or the exact text
                        // "0.000000000000"; then the plain latitude and longitude become the
                        // stored origin, so setupmap can draw a point from either pair.
                        if (data.has("orig_latitude") && !data.optString("orig_latitude").trim().equalsIgnoreCase("0.000000000000")) {
                            editor.putString("origin_lat", data.optString("orig_latitude").trim());
                            editor.putString("origin_long", data.optString("orig_longitude").trim());
                        } else {
                            editor.putString("origin_lat", data.optString("latitude").trim());
                            editor.putString("origin_long", data.optString("longitude").trim());
                        }
                        editor.apply();
                        editor.commit();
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

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (response != null && response.length() > 0) {
                    // Success refills the form from the new preferences. An empty answer closes
                    // the screen after the toast, while a failed status only reports the message.
                    if (status) {

                        setProfileData();
                    } else if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, "" + getString(R.string.noresponse));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class EditProfile extends AsyncTask<Void, Void, Void> {


        MultipartUtility multipart;
        String response;
        boolean status;
        String message;

        /**
         * Taken at creation and used in onPostExecute to store the saved profile.
         */
        final SharedPreferences.Editor editor = prefeMain.edit();

        boolean active = true;
        String str_origional_address_visibility="";
        String visibility = "";
        String str_last_name = "";
        String str_mobile = "";
        String str_first_name = "";
        String str_confidential_status = "";
        String str_visibility_status = "";
        String address = "";
        String str_company_name = "";
        String str_mobile_no = "";
        String str_country_code = "";
        String str_username = "";
        String str_email = "";
        String str_description = "";
        String website = "";
        String contact_email = "";
        File image_file = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // All view values are read here on the UI thread, because doInBackground builds the
            // request only from these copies.
            str_first_name = profile_first_name.getText().toString().trim();
            str_last_name = profile_name.getText().toString().trim();
            if (confidential_switch.isSelected()) {
                str_confidential_status = prefeMain.getString("Confidential_status", "").equals("My Friends") ? "My Friends" : "Everyone";
            } else {
                str_confidential_status = "Only Me";
            }
            // The address is sent only when a map point exists and the search field holds text;
            // otherwise an empty address goes out.
            if(!orig_lat.isEmpty() && !et_search_map.getText().toString().trim().isEmpty()){
                address=et_search_map.getText().toString().trim();
            }else {
                address="";
            }

            str_mobile = edt_telephone.getText().toString().trim();
            str_company_name = edt_name_bussiness.getText().toString().trim();
            str_description = edt_description.getText().toString().trim();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage("Le profil est en cours de mise à jour ..."); // Setting Message
                progressDialog.show();
            }

            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                // The chosen photo is downsampled into a copy before upload, on the UI thread.
                image_file = saveBitmapToFile(new File(mCurrentPhotoPath));
            }
            // Switch states become "1" or "0" text for the form fields.
            if (visibility_switch.isSelected()) {
                visibility = "1";
            } else {
                visibility = "0";
            }

            if (original_address_visibility_switch.isSelected()) {
                str_origional_address_visibility = "1";
            } else {
                str_origional_address_visibility = "0";
            }

            str_username = profile_user_name.getText().toString().trim();
            str_email = edt_email.getText().toString().trim();
            website = edt_website.getText().toString().trim();
            contact_email = edt_contact_email.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fields common to all users go first; Pro users then add business, place and
                // confidentiality fields, while others send only the original-address visibility.
                multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
                multipart.addFormField("user_id", prefeMain.getString("user_id", ""));
                multipart.addFormField("last_name", str_last_name);
                multipart.addFormField("first_name", str_first_name);
                multipart.addFormField("visibility", visibility);
                multipart.addFormField("user_name", str_username);
                multipart.addFormField("email", str_email);
                if (prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                    multipart.addFormField("confidentialite_status", str_confidential_status);
                    multipart.addFormField("user_type", prefeMain.getString("user_type", ""));
                    // Country and City are whatever the last reverse lookup left, or empty if none
                    // has run.
                    multipart.addFormField("country", Country);
                    multipart.addFormField("city", City);
                    multipart.addFormField("website", website);
                    multipart.addFormField("contact_email", contact_email);
                    multipart.addFormField("company_name", str_company_name);
                    multipart.addFormField("cat_id",cat_id);
                    multipart.addFormField("description", str_description);
                    multipart.addFormField("address", address);

                    multipart.addFormField("orig_latitude",orig_lat);
                    multipart.addFormField("orig_longitude",orig_lng);
                  // A Pro profile with neither an address nor a map point also sends visibility
                  // "1".
                  if(address.isEmpty() && orig_lat.isEmpty()){
                      multipart.addFormField("origional_address_visibility_status", "1");
                  }
                } else {
                    // Non-Pro users send the switch state read in onPreExecute.
                    multipart.addFormField("origional_address_visibility_status", str_origional_address_visibility);
                }


                // The dial code and country name go only with a non-empty phone number.
                if(!str_mobile.isEmpty()){
                    multipart.addFormField("country_code", country_code);
                    multipart.addFormField("country_name", mobile_country_name);
                    multipart.addFormField("mobile", str_mobile);
                }
                // The file part uses the downsampled copy made in onPreExecute, not the original
                // picture.
                if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                    multipart.addFilePart("image", image_file);
                }

                // If anything above throws, response stays null and onPostExecute shows the
                // no-response toast.
                response = multipart.finish1();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();


            try {
                // The answer is parsed here on the UI thread; a JSON error shows the no-response
                // toast.
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getBoolean("status");
                    message = jsonObject.getString("message");
                    if (jsonObject.has("active")) {
                        active = jsonObject.optBoolean("active");
                    }
                    if (status) {

                        // On success the saved profile replaces the stored copy, then the screen
                        // closes. Here origin_lat and origin_long come straight from orig_latitude
                        // and orig_longitude, without the fallback GetUserProfile applies.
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
                        editor.putString("origin_lat",  data.optString("orig_latitude"));
                        editor.putString("origin_long",data.optString("orig_longitude"));
                        editor.putString("Confidential_status", data.optString("confidentialite_status"));
                        editor.putString("website", data.optString("website").trim());
                        editor.putString("contact_email", data.optString("contact_email").trim());

                        if (data.has("origional_address_visibility_status")) {
                            editor.putString("origional_address_visibility_status", data.optString("origional_address_visibility_status"));
                        }
                        editor.apply();
                        editor.commit();
                        MyCustomeToast.showToast(mActivity, message);
                        finish();
                    } else if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (JSONException e) {
                System.out.print("" + e);
                MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
            }
        }

    }
    private class DeleteProfile extends AsyncTask<Void, Void, Void> {
        /**
         * Asks the server to delete the account of the stored user_id.
         */
        String url, response, message;
        boolean status;
        boolean active = true;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                url = WebServiceUrls.Delete_account;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getBoolean("status");
                    message = jsonObject.getString("message");
                    if (jsonObject.has("active")) {
                        active = jsonObject.optBoolean("active");
                    }
                }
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
                    // Any non-empty answer shows its message first; an empty answer shows nothing.
                    MyCustomeToast.showToast(mActivity, message);
                    if (status) {
                        // All stored preferences are cleared, then "user_first_time" is written as
                        // false on its own, so that flag remains after the logout.
                        prefeMain.edit().clear().apply();
                        prefeMain.edit().putBoolean("user_first_time", false).apply();
                        // The login screen starts as a new task that clears the old one, so back
                        // cannot return to this profile.
                        Intent i = new Intent(mActivity, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        mActivity.finish();
                    } else if (!active) {
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    } else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                }
            } catch (Exception e) {
                System.out.print("" + e);

            }
        }

    }


    /*GET LOCATION INFO BY ADDRESS*/
    public static JSONObject getLocationInfo(String address, String map_key) {
        // Geocodes free-text address with the Maps geocoding web service; the key and the
        // URL-encoded address go in the query. It returns the parsed answer, or an empty
        // JSONObject when the request fails, returns nothing or is not JSON.
        String response = "";
        try {
            // The request blocks until the answer arrives; the caller shown runs it on a plain
            // Thread.
            response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + map_key +
                    "&address=" + URLEncoder.encode(address, "UTF-8") + "&sensor=false", "GET");
        } catch (IOException e) {
            e.printStackTrace();
        }


        JSONObject jsonObject = new JSONObject();
        if (response != null) {
            try {
                if (!response.isEmpty()) {
                    jsonObject = new JSONObject(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }



    /**
     * Reads geometry.location of the first result. Any missing piece throws JSONException, which
     * is printed, and the default 0,0 is returned.
     */
    public LatLng getLatLong(JSONObject jsonObject) {

        Double lon = 0.0;
        Double lat = 0.0;

        try {
            lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new LatLng(lat, lon );
    }

    /*Get Address according to lon and lat*/
    private  String getAddressBy_Lat_long1(String address){

        // The input is the coordinate text "lat, long", split at the comma and trimmed, so "10.5,
        // 20.25" gives "10.5" and "20.25" for the latlng query.
        String[] arr=address.split(",");
        String address1="";

        try {

            String response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key="+getString(R.string.app_map_android_key)
                            +"&latlng=" + arr[0].trim()
                            + "," + arr[1].trim(), "GET");

            if (response != null && !response.isEmpty()) {


                JSONObject jsonObject = new JSONObject(response);

                // Only the first result's address_components are read.
                JSONArray jsonArray = ((JSONArray) jsonObject.get("results")).optJSONObject(0).optJSONArray(
                        "address_components");

                String street_number = "";
                String route = "";
                String sublocality_level_3 = "";
                String sublocality_level_2 = "";
                String sublocality_level_1 = "";
                String administrative_area_level_2 = "";
                String administrative_area_level_1 = "";
                String locality = "";
                String country = "";
                String postal_code = "";



                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                    JSONArray jsonArrayTypes = jsonObject1.getJSONArray("types");

                    // A type is found by searching the JSON text of the types array for the quoted
                    // name, so "locality" does not match inside "sublocality", because the quotes
                    // must enclose the name exactly.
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

                // Joins route, sub-locality levels 2 and 1, locality, state and country with
                // commas. Example: route R, locality L and country C give "R,L,C", and City
                // becomes L and Country C.
                if (route != null && route.length() > 0) {
                    address1 = address1+route+",";
                }
                if (sublocality_level_2 != null && sublocality_level_2.length() > 0) {
                    address1 = address1+sublocality_level_2+",";
                }

                if (sublocality_level_1 != null && sublocality_level_1.length() > 0) {
                    address1 = address1+sublocality_level_1+",";
                }
                if (locality != null && locality.length() > 0) {
                    address1 = address1+locality+",";
                    // City and Country change only when the answer has them, so a point without
                    // them keeps the earlier values for EditProfile.
                    City=locality;
                }
                if (administrative_area_level_1 != null && administrative_area_level_1.length() > 0) {
                    address1 = address1+administrative_area_level_1+",";
                }

                if (country != null && country.length() > 0) {
                    address1 = address1+country+",";
                    Country=country;
                }
                // The trailing comma is cut.
                address1=address1.substring(0,address1.length() - 1);
                Log.e("address :",address1);

            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return address1;
    }


    private class GetAddressFromCordinates extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Returns empty text when the lookup throws.
            String title ="";

            try {
                // The coordinates come from tv_lat_lng, so callers set that text before execute().
                // Callers wait on get() for the return value, so onPostExecute adds nothing.
                title = getAddressBy_Lat_long1(tv_lat_lng.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return title;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }
    private class UnblockAllUser extends AsyncTask<Void, Void, Void> {
        /**
         * Status is parsed, but onPostExecute shows the message whatever the status is.
         */
        String response,url,message;
        boolean status,active=true;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {

                url = WebServiceUrls.UnBlock_request;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id",prefeMain.getString("user_id",""));

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && !response.isEmpty()) {

                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getBoolean("status");
                    message = jsonObject.getString("message");
                    if (jsonObject.has("active")) {
                        active = jsonObject.optBoolean("active");
                    }
                }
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
                MyCustomeToast.showToast(mActivity, message);
            } catch (Exception e) {
                System.out.print("" + e);

            }
        }

    }
}
