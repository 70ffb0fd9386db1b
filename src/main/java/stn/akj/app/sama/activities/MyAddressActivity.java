/*
 * Shows two tabs of addresses, the ones the user saved and the ones shared with them, over a
 * single ListView whose adapter is swapped on each tab change. onCreate wires the views and first
 * renders the saved tab from the local DBhelper cache. onStart then fetches saved addresses from
 * the server, replaces the cached "saved" rows, and chains a fetch of shared addresses that does
 * the same for "shared" rows; each step re-renders only the tab currently selected. Row actions
 * share a location, open it in a maps app, open the home search screen, delete it through a
 * confirmation dialog and server call, or make it the profile's main address through EditProfile,
 * which rewrites the stored profile preferences and refreshes the list.
 */
package stn.akj.app.sama.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import database.DBhelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model_classes.FavoriteModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.MultipartUtility;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

public class MyAddressActivity extends AppCompatActivity {
    private ListView address_listview;
    private TextView shared_address, saved_address;
    private TextView tv_error;
    private DBhelper db;
    private ImageView iv_add;
    private Activity mActivity;
    private SharedPreferences prefeMain;
    /**
     * One dialog is shared by every task here; each task shows it only if it is not already
     * showing, and the first task to finish dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Both adapters are built once and read the outer lists directly, so a list must be changed
     * first and its adapter notified after, or the ListView will index stale sizes.
     */
    private AddressSavedByMeAdapter addressSavedByMeAdapter;
    private AddressSharedWithMeAdapter addressSharedWithMeAdapter;

    /**
     * Backing list of the saved tab, in display order; index 0 may hold the synthetic profile
     * entry, and row listeners capture positions that index straight into this list.
     */
    private List<FavoriteModel> address_list = new ArrayList<>();
    /**
     * Backing list of the shared tab, filled only from the "shared" cache rows;
     * RemoveAddressService removes from it by position.
     */
    private List<FavoriteModel> shared_address_list = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        // Row click handlers geocode synchronously on the main thread through getLocationInfo;
        // permitAll relaxes StrictMode so that network call does not throw
        // NetworkOnMainThreadException on API 16 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mActivity = MyAddressActivity.this;
        db = new DBhelper(mActivity);
        // Preference file named after the app name string; it supplies user_id for every request
        // and the address, origin_lat, origin_long and user_type values read below.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        addressSavedByMeAdapter=new AddressSavedByMeAdapter();
        addressSharedWithMeAdapter =new AddressSharedWithMeAdapter();

        // setUI assigns iv_add and the two tab views, so it must run before any listener is
        // attached to them.
        setUI();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);

        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this activity's name in a static field of HomeActivity before
                // AddPlaceActivity is started.
                HomeActivity.save_address_page = "MyAddressActivity";
                Intent i=new Intent(mActivity,AddPlaceActivity.class);
                startActivity(i);
            }
        });

        saved_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so the list is not
                // rebuilt needlessly.
                if(!saved_address.isSelected()){
                    setAddressSavedByMe();
                }
            }
        });

        shared_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!shared_address.isSelected()){
                    setAddressSharedWithMe();
                }
            }
        });

        // The first render comes only from the local cache; the server refresh happens in onStart,
        // which runs after onCreate and replaces this list when it completes.
        setAddressSavedByMe();

    }


    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero insets remove the toolbar's start padding so the custom title layout reaches
            // the edge.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            final Drawable upArrow = ContextCompat.getDrawable(MyAddressActivity.this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        // The stock title is hidden above and this custom TextView carries the screen title
        // instead.
        tv_ab_title.setText(getString(R.string.txt_my_address));
        tv_ab_title.setTextColor(ContextCompat.getColor(MyAddressActivity.this, R.color.white));

        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setVisibility(View.GONE);

        address_listview=(ListView) findViewById(R.id.address_listview);

        iv_add=(ImageView) findViewById(R.id.iv_add);

        tv_error=(TextView) findViewById(R.id.tv_error);
        shared_address=(TextView) findViewById(R.id.shared_address);
        saved_address=(TextView) findViewById(R.id.saved_address);

        iv_add.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow is routed to onBackPressed, so it behaves like the back key, and
            // returning true consumes the event.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, including on return from
        // AddPlaceActivity, so a newly added address is fetched; offline, the cached list stays on
        // screen and an alert is shown.
        if(CheckInternetConection.isInternetConnection(mActivity)) {
            new AddressSavedByMeService().execute();
        }else {
            DialogClasses.showDialogInternetAlert(mActivity);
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


    private void setAddressSavedByMe() {
        saved_address.setSelected(true);
        shared_address.setSelected(false);

        saved_address.setTextColor(ContextCompat.getColor(mActivity,R.color.white));
        shared_address.setTextColor(ContextCompat.getColor(mActivity,R.color.line_gray));

        // The profile's main address is shown first in the list
        FavoriteModel favoriteModel = null;

        // Only built when a profile address is stored; both coordinates are then parsed with
        // Double.valueOf, which throws NumberFormatException if either stored string is empty or
        // not numeric.
        if(!prefeMain.getString("address","").isEmpty()){
            favoriteModel = new FavoriteModel();
            // The id "0" and isProfileAddress flag let the adapter hide delete and set-as-main for
            // this row, so this synthetic id is never offered for deletion.
            favoriteModel.id="0";
            favoriteModel.address_type="PRINCIPALE";
            favoriteModel.isProfileAddress=true;
            favoriteModel.name=prefeMain.getString("address","");
            favoriteModel.lat=Double.valueOf(prefeMain.getString("origin_lat",""));
            favoriteModel.lng=Double.valueOf(prefeMain.getString("origin_long",""));
            favoriteModel.list_type="saved";
            favoriteModel.address_sender_name="";
            favoriteModel.address_sender_user_type="";
            favoriteModel.address_sender_company_name="";
        }

        // Clearing first keeps repeated calls (tab switches, service callbacks) from duplicating
        // rows.
        address_list.clear();

        // Cached rows are reversed before the profile entry is prepended; for example rows [A, B,
        // C] become [C, B, A], and with a profile entry P the list shows [P, C, B, A].
        if(db.getAddressData("saved")!=null&&db.getAddressData("saved").size()>0){
            address_list.addAll(db.getAddressData("saved"));
            Collections.reverse(address_list);
        }

        if(favoriteModel!=null){
            address_list.add(0,favoriteModel);
        }

        if(address_list!=null&&address_list.size()>0){
            tv_error.setVisibility(View.GONE);
            address_listview.setVisibility(View.VISIBLE);
            // The adapter is set again on every render because the shared tab replaces it on the
            // same ListView.
            address_listview.setAdapter(addressSavedByMeAdapter);
            addressSavedByMeAdapter.notifyDataSetChanged();
        }else{
            tv_error.setVisibility(View.VISIBLE);
            address_listview.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the shared tab from the "shared" cache rows; when there are none, the error text is
     * shown and shared_address_list keeps its previous contents.
     */
    private  void setAddressSharedWithMe(){
        saved_address.setSelected(false);
        shared_address.setSelected(true);

        saved_address.setTextColor(ContextCompat.getColor(mActivity,R.color.line_gray));
        shared_address.setTextColor(ContextCompat.getColor(mActivity,R.color.white));

        if(db.getAddressData("shared")!=null&&db.getAddressData("shared").size()>0){
            shared_address_list.clear();
            shared_address_list.addAll(db.getAddressData("shared"));

            tv_error.setVisibility(View.GONE);
            address_listview.setVisibility(View.VISIBLE);
            address_listview.setAdapter(addressSharedWithMeAdapter);
            addressSharedWithMeAdapter.notifyDataSetChanged();
        }else{
            tv_error.setVisibility(View.VISIBLE);
            address_listview.setVisibility(View.GONE);
        }
    }


    /**
     * Rows are addressed only by position into address_list; getItem and getItemId are never used
     * by the handlers, so they return placeholders.
     */
    private class AddressSavedByMeAdapter extends BaseAdapter {

        LayoutInflater layoutinflater;
        /**
         * Scratch coordinates shared by all row handlers of this adapter; every handler assigns
         * both before reading them.
         */
        private double lat=0.0,lng=0.0;

        AddressSavedByMeAdapter() {
            this.layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return address_list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag, so every bind must reset each
            // visible property it changes.
            if (view == null) {
                view = layoutinflater.inflate(R.layout.my_address_row_itemview, viewGroup,false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The profile row hides delete and set-as-main (INVISIBLE keeps their space so rows
            // stay aligned) and gets a gray background; the else branch restores them because
            // recycled views may carry the profile row's state.
            if(address_list.get(position).isProfileAddress){
                holder.delete.setVisibility(View.INVISIBLE);
                holder.tv_set_as_main_address.setVisibility(View.INVISIBLE);
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.line_gray));
            }else{
                holder.delete.setVisibility(View.VISIBLE);
                holder.tv_set_as_main_address.setVisibility(View.VISIBLE);
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            }

            // address_type must be non-null here; toUpperCase uses the default locale.
            holder.tv_address_type.setText(address_list.get(position).address_type.toUpperCase());
            holder.tv_address_name.setText(address_list.get(position).name);

            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without coordinates: geocode the name, or parse it when it is written as "lat,lng"
                    if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && !address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        // Blocking geocode on the main thread; if the lookup fails, getLatLong
                        // yields (0, 0) and those zeros are what get shared.
                        LatLng loc = getLatLong(getLocationInfo(address_list.get(position).name,getString(R.string.app_map_server_key)));
                        lat = loc.latitude;
                        lng = loc.longitude;
                    } else if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        // For a name such as "48.85, 2.35" that matches DBhelper.LAT_LNG, split
                        // gives "48.85" and " 2.35", and trim lets Double.valueOf parse 48.85 and
                        // 2.35.
                        final String data[] = address_list.get(position).name.split(",");
                        lat = Double.valueOf(data[0].trim());
                        lng = Double.valueOf(data[1].trim());
                    } else {
                        lat = address_list.get(position).lat;
                        lng = address_list.get(position).lng;
                    }
                    Intent i = new Intent(mActivity, ShareLocationActivity.class);
                    // Coordinates travel as strings, e.g. 48.85 becomes "48.85"; the receiver must
                    // read the key spelled "addres" exactly as written here.
                    i.putExtra("lat", ""+lat);
                    i.putExtra("lng", ""+lng);
                    i.putExtra("type", address_list.get(position).address_type);
                    i.putExtra("addres", address_list.get(position).name);
                    i.putExtra("tag", "share_address");
                    startActivity(i);
                }
            });

            holder.gotoLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && !address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        LatLng loc = getLatLong(getLocationInfo(address_list.get(position).name,getString(R.string.app_map_server_key)));
                        lat = loc.latitude;
                        lng = loc.longitude;
                    } else if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        final String data[] = address_list.get(position).name.split(",");
                        lat = Double.valueOf(data[0].trim());
                        lng = Double.valueOf(data[1].trim());
                    } else {
                        lat = address_list.get(position).lat;
                        lng = address_list.get(position).lng;
                    }

                    // Locale.ENGLISH forces a '.' decimal separator in the query, where a French
                    // locale would print commas; %f prints six decimals, so 48.85 becomes
                    // "48.850000".
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", lat, lng, address_list.get(position).address_type);
                    Log.e("find_location", ""+uri);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // Pinning the package targets the Maps app; if it is absent,
                    // ActivityNotFoundException falls through to an unrestricted intent that any
                    // handler of the http URI can take, and only when none exists is the toast
                    // shown.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity,"Veuillez installer une application de carte", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "user" tag routes RemoveAddressService to the saved-address endpoint,
                    // since any tag other than "share" does.
                    showDialogRemove("user",address_list, position);
                }
            });

            holder.tv_address_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && !address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        LatLng loc = getLatLong(getLocationInfo(address_list.get(position).name,getString(R.string.app_map_server_key)));
                        lat = loc.latitude;
                        lng = loc.longitude;
                    } else if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        final String data[] = address_list.get(position).name.split(",");
                        lat = Double.valueOf(data[0].trim());
                        lng = Double.valueOf(data[1].trim());
                    } else {
                        lat = address_list.get(position).lat;
                        lng = address_list.get(position).lng;
                    }

                    // Opens the home search screen on this address and finishes this activity, so
                    // back does not return here.
                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                    i.putExtra("lat", String.valueOf(lat));
                    i.putExtra("lng", String.valueOf(lng));
                    i.putExtra("address", address_list.get(position).name);
                    startActivity(i);
                    finish();
                }
            });

            holder.tv_set_as_main_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && !address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        LatLng loc = getLatLong(getLocationInfo(address_list.get(position).name,getString(R.string.app_map_server_key)));
                        lat = loc.latitude;
                        lng = loc.longitude;
                    } else if (address_list.get(position).lat == 0.0 && !address_list.get(position).name.isEmpty() && address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        final String data[] = address_list.get(position).name.split(",");
                        lat = Double.valueOf(data[0].trim());
                        lng = Double.valueOf(data[1].trim());
                    } else {
                        lat = address_list.get(position).lat;
                        lng = address_list.get(position).lng;
                    }
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        // Arguments are passed in the order EditProfile reads them: latitude,
                        // longitude, then the address text.
                        new EditProfile().execute(String.valueOf(lat).trim(), String.valueOf(lng).trim(), address_list.get(position).name);
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            });
            return view;
        }


        /**
         * Caches the row's views once per inflated row; the type text color is set here only
         * because it is the same for every row.
         */
        private class ViewHolder {
            private ImageView share, delete, gotoLocation;
            private TextView tv_address_name, tv_address_type;
            private LinearLayout item_view, tv_set_as_main_address;

            ViewHolder(View v) {
                tv_set_as_main_address = (LinearLayout) v.findViewById(R.id.tv_set_as_main_address);
                item_view = (LinearLayout) v.findViewById(R.id.item_view);
                tv_address_name = (TextView) v.findViewById(R.id.tv_address_name);
                share = (ImageView) v.findViewById(R.id.share);
                delete = (ImageView) v.findViewById(R.id.delete);
                gotoLocation = (ImageView) v.findViewById(R.id.go_to_location);
                tv_address_type = (TextView) v.findViewById(R.id.tv_address_type);

                // Type text is forced to black in each newly built holder.
                tv_address_type.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Uses the same row layout as the saved tab but shows the sender, keeps the type text as
     * stored, and its share, map and open handlers use the stored coordinates without resolving
     * them; only set-as-main resolves missing coordinates.
     */
    private class AddressSharedWithMeAdapter extends BaseAdapter {
        LayoutInflater layoutinflater;
        AddressSharedWithMeAdapter() {
            this.layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return shared_address_list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = layoutinflater.inflate(R.layout.my_address_row_itemview, viewGroup,false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.tv_address_type.setText(shared_address_list.get(position).address_type);
            holder.tv_address_name.setText(shared_address_list.get(position).name);

            // Case-insensitive "Pro" senders are labeled by company name, others by person name;
            // address_sender_user_type must be non-null or equalsIgnoreCase throws.
            if (shared_address_list.get(position).address_sender_user_type.equalsIgnoreCase("Pro")) {
                holder.tv_address_sender_name.setText(shared_address_list.get(position).address_sender_company_name);
            } else {
                holder.tv_address_sender_name.setText(shared_address_list.get(position).address_sender_name);
            }

            // The sender label is made visible on every bind, since only shared rows fill it.
            holder.tv_address_sender_name.setVisibility(View.VISIBLE);
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(mActivity, ShareLocationActivity.class);
                    i.putExtra("lat", ""+shared_address_list.get(position).lat);
                    i.putExtra("lng", ""+shared_address_list.get(position).lng);
                    i.putExtra("type", shared_address_list.get(position).address_type);
                    i.putExtra("addres", shared_address_list.get(position).name.trim());
                    i.putExtra("tag", "share_address");
                    startActivity(i);
                }
            });

            holder.gotoLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same Locale.ENGLISH formatting and fallback chain as the saved tab, but with
                    // the stored coordinates as they are, so a row with no coordinates opens at
                    // 0.000000,0.000000.
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", shared_address_list.get(position).lat, shared_address_list.get(position).lng, shared_address_list.get(position).address_type);
                    Log.e("main_location_address", uri);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity, "Please install a map application", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "share" tag selects the shared-address delete endpoint and the "shared"
                    // cache category in RemoveAddressService.
                    showDialogRemove("share",shared_address_list,position);
                }
            });

            holder.tv_address_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                    i.putExtra("lat", String.valueOf(shared_address_list.get(position).lat));
                    i.putExtra("lng", String.valueOf(shared_address_list.get(position).lng));
                    i.putExtra("address", shared_address_list.get(position).name);
                    startActivity(i);
                    finish();
                }
            });

            holder.tv_set_as_main_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the saved adapter, this handler keeps its coordinates in locals
                    // rather than adapter fields.
                    double lat = 0.0, lng = 0.0;
                    if (shared_address_list.get(position).lat == 0.0 && !shared_address_list.get(position).name.isEmpty() && !shared_address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        LatLng loc = getLatLong(getLocationInfo(shared_address_list.get(position).name,getString(R.string.app_map_server_key)));
                        lat = loc.latitude;
                        lng = loc.longitude;
                    } else if (shared_address_list.get(position).lat == 0.0 && !shared_address_list.get(position).name.isEmpty() && shared_address_list.get(position).name.matches(DBhelper.LAT_LNG)) {
                        final String data[] = shared_address_list.get(position).name.split(",");
                        lat = Double.valueOf(data[0].trim());
                        lng = Double.valueOf(data[1].trim());
                    } else {
                        lat = shared_address_list.get(position).lat;
                        lng = shared_address_list.get(position).lng;
                    }
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new EditProfile().execute(String.valueOf(lat).trim(), String.valueOf(lng).trim(), shared_address_list.get(position).name);
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            });
            return view;
        }

        private class ViewHolder {
            private ImageView share, delete,gotoLocation;
            private TextView tv_address_name, tv_address_type, tv_address_sender_name;
            private LinearLayout item_view,tv_set_as_main_address;

            ViewHolder(View v) {
                tv_set_as_main_address = (LinearLayout) v.findViewById(R.id.tv_set_as_main_address);
                tv_address_name = (TextView) v.findViewById(R.id.tv_address_name);
                share = (ImageView) v.findViewById(R.id.share);
                delete = (ImageView) v.findViewById(R.id.delete);
                gotoLocation = (ImageView) v.findViewById(R.id.go_to_location);
                tv_address_type = (TextView) v.findViewById(R.id.tv_address_type);
                tv_address_sender_name = (TextView) v.findViewById(R.id.tv_address_sender_name);
                tv_address_type.setTextColor(Color.BLACK);
            }
        }
    }


    /**
     * Deletes one address on the server, and only when the server reports success removes it from
     * the cache and from the in-memory list at the captured position.
     */
    private class RemoveAddressService extends AsyncTask<Void, Void, Void> {
        String response = "",tag="",message;
        /**
         * active starts true, so a response without an "active" key is treated as an active
         * account.
         */
        boolean status,active=true;
        int position;
        String str_address_id ="";

        RemoveAddressService(String tag, String address_id, int position) {
            this.str_address_id=address_id;
            this.tag=tag;
            this.position=position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url;
                // Only the exact tag "share" selects the shared endpoint; every other tag deletes
                // a saved address.
                if(tag.equals("share")) {
                    url = WebServiceUrls.delete_shareaddress;
                }else{
                    url= WebServiceUrls.delete_address;
                }
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id",""));
                paramsData.put("address_id", str_address_id);
                // The body is the JSON text of an object holding user_id and address_id, e.g.
                // {"user_id":"12","address_id":"7"}.
                response= UtilClass.sendAndRetrievData(url,"POST",""+paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    // getBoolean and getString throw JSONException when a key is missing; the
                    // catch then leaves status false, so onPostExecute takes the failure branch.
                    status = json.getBoolean("status");
                    message = json.getString("message");

                    if(json.has("active")) {
                        active = json.optBoolean("active");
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null && response.length() > 0) {

                    if(status) {
                        if(tag.equals("share")){
                            // Cache category and list are chosen by the same tag test as the
                            // endpoint, so a shared delete never touches saved rows.
                            db.deleteSingleAddress("shared", str_address_id);

                            // position was captured when the confirmation was accepted and indexes
                            // the list as it stood when the row was bound.
                            shared_address_list.remove(position);
                            addressSharedWithMeAdapter.notifyDataSetChanged();
                            if(shared_address_list!=null&&shared_address_list.size()>0) {
                                tv_error.setVisibility(View.GONE);
                                address_listview.setVisibility(View.VISIBLE);
                            }else{
                                tv_error.setVisibility(View.VISIBLE);
                                address_listview.setVisibility(View.GONE);
                            }

                        }else{
                            db.deleteSingleAddress("saved", str_address_id);

                            address_list.remove(position);
                            addressSavedByMeAdapter.notifyDataSetChanged();

                            if(address_list!=null&&address_list.size()>0) {
                                tv_error.setVisibility(View.GONE);
                                address_listview.setVisibility(View.VISIBLE);
                            }else{
                                tv_error.setVisibility(View.VISIBLE);
                                address_listview.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        // On a refusal, an inactive account gets the deactivation dialog;
                        // otherwise the server's message is shown as a toast.
                        if (!active){
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        }else
                            MyCustomeToast.showToast(mActivity,message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes saved addresses from the server into the "saved" cache, re-renders if that tab is
     * selected, then always starts the shared refresh.
     */
    private class AddressSavedByMeService extends AsyncTask<Void, Void, Void> {
        String response = "",message;
        boolean status,active=true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url= WebServiceUrls.address_list;
                    JSONObject paramsData = new JSONObject();
                    paramsData.put("user_id", prefeMain.getString("user_id",""));
                    response= UtilClass.sendAndRetrievData(url,"POST",""+paramsData);
                    // The cached "saved" rows are cleared only after a non-empty response, so a
                    // failed request leaves the previous cache in place.
                    if (response != null && response.length() > 0) {
                        db.deleteAllAddress("saved");
                        JSONObject json = new JSONObject(response);
                        status = json.getBoolean("status");
                        message = json.getString("message");
                        if(json.has("active")) {
                            active = json.optBoolean("active");
                        }
                        // optJSONArray returns null when "data" is missing or not an array; the
                        // cache then stays empty after the clear above.
                        JSONArray jsonArray=json.optJSONArray("data");

                        if(jsonArray!=null && jsonArray.length()>0){
                            db.insertJsonArrayAddressData(jsonArray,"saved");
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null && response.length() > 0) {
                    if (!active){
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    }else{
                        // Re-rendering only when the saved tab is selected keeps a background
                        // refresh from pulling the user off the shared tab.
                        if (saved_address.isSelected()){
                            setAddressSavedByMe();
                        }
                    }
                }else{
                    tv_error.setVisibility(View.VISIBLE);
                    address_listview.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Started after the try block, so the shared refresh runs whether or not the saved
            // refresh succeeded, and the two requests never overlap.
            new AddressSharedWithMeService().execute();
        }
    }

    /**
     * Shows no progress dialog of its own; it runs after the saved refresh has already dismissed
     * the shared dialog.
     */
    private class AddressSharedWithMeService extends AsyncTask<Void, Void, Void> {
        String response = "",message;
        boolean status,active=true;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url= WebServiceUrls.share_location_list;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id",""));
                response= UtilClass.sendAndRetrievData(url,"POST",""+paramsData);
                if (response != null && response.length() > 0) {
                    // Same rule as the saved refresh: the "shared" cache is replaced only when a
                    // non-empty response arrived.
                    db.deleteAllAddress("shared");
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if(json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    JSONArray jsonArray=json.optJSONArray("data");

                    if(jsonArray!=null && jsonArray.length()>0){
                        db.insertJsonArrayAddressData1(jsonArray,"shared");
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

                // With the saved tab selected, the refreshed cache is not rendered now;
                // setAddressSharedWithMe reads it from the database when the user switches tabs.
                if (shared_address.isSelected()){
                    if (response != null && response.length() > 0) {
                        if (!active){
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        }else{
                            setAddressSharedWithMe();
                        }
                    }else{
                        tv_error.setVisibility(View.VISIBLE);
                        address_listview.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list parameter shadows the field of the same name; the address id is read only when Yes
     * is pressed, and setCancelable(false) means the dialog closes only through Yes or No.
     */
    public void showDialogRemove(final String tag, final List<FavoriteModel> address_list, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.txt_Remove));
        builder.setMessage(getString(R.string.msg_ask_remove)).setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (CheckInternetConection.isInternetConnection(mActivity)){
                                    // Connectivity is checked at confirmation time, so an offline
                                    // Yes shows the alert and sends nothing.
                                    new RemoveAddressService(tag,address_list.get(position).id,position).execute();
                                }else {
                                    DialogClasses.showDialogInternetAlert(mActivity);
                                }
                            }
                        }).setNegativeButton(getString(R.string.txt_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads results[0].geometry.location from a geocoding reply; for
     * {"results":[{"geometry":{"location":{"lat":48.85,"lng":2.35}}}]} it returns (48.85, 2.35),
     * and a missing or empty "results" is caught and yields (0, 0).
     */
    private LatLng getLatLong(JSONObject jsonObj) {
        double lng = 0;
        double lat = 0;
        try {
            lng = ((JSONArray)jsonObj.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            lat = ((JSONArray)jsonObj.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new LatLng(lat, lng);
    }

    // Geocodes an address through the Google Maps geocoding API
    private JSONObject getLocationInfo(String address,String map_key) {
        String response = "";

        try {
            // The address is URL-encoded as UTF-8 so spaces and accents survive the query. On an
            // IO failure response stays "", and an empty JSONObject is returned rather than null.
            response= UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key="+map_key+"&address="+ URLEncoder.encode(address, "utf8") +"&sensor=false","GET");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Malformed JSON is also turned into an empty object, so getLatLong never receives null.
        JSONObject jsonObject=new JSONObject();

        if(response!=null&&!response.isEmpty()){
            try {
                jsonObject=new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Sends a multipart profile update whose arguments are latitude, longitude and address text;
     * on success it rewrites the stored profile preferences and re-runs the saved refresh so the
     * profile row shows the new main address.
     */
    private class EditProfile extends AsyncTask<String, Void, Void> {
        private MultipartUtility multipart;
        /**
         * The editor is obtained when the task object is constructed on the UI thread, before
         * execute is called.
         */
        final SharedPreferences.Editor editor = prefeMain.edit();
        String response,message;
        boolean status,active=true;

        private String str_origional_address_visibility = "", address = "", str_company_name = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                // The message is set only when the dialog is not already showing.
                progressDialog.setMessage("Le profil est en cours de mise à jour ...");
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... args) {
            try {

                multipart = new MultipartUtility(WebServiceUrls.Edit_profile, "UTF-8");
                multipart.addFormField("user_id", prefeMain.getString("user_id",""));
                multipart.addFormField("orig_latitude", args[0]);
                multipart.addFormField("orig_longitude", args[1]);
                multipart.addFormField("address", args[2]);
                // Pro accounts (case-insensitive) also send their user_type and a visibility
                // status of "1".
                if (prefeMain.getString("user_type", "").equalsIgnoreCase("Pro")) {
                    multipart.addFormField("user_type", prefeMain.getString("user_type", ""));
                    multipart.addFormField("origional_address_visibility_status", "1");
                }
                // Any exception while building or sending leaves response null, and onPostExecute
                // then only dismisses the dialog without a message.
                response = multipart.finish1();

            } catch (Exception e) {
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
                // A null or empty response only dismisses the dialog; nothing is shown to the
                // user.
                if (response != null && !response.isEmpty()) {
                    JSONObject jObj = new JSONObject(response);
                    status = jObj.getBoolean("status");
                    message = jObj.getString("message");
                    if (jObj.has("active")) {
                        active = jObj.optBoolean("active");
                    }
                    if (status) {
                        // A refusal shows its message once, in the else branch below.
                        MyCustomeToast.showToast(mActivity, message);
                        JSONObject data = jObj.getJSONObject("data");
                        // Server keys are mapped onto the preference keys the rest of the app
                        // reads, e.g. "phone" is stored as "mobile", "location" as "address" and
                        // "orig_latitude" as "origin_lat", the last two feeding the profile row in
                        // setAddressSavedByMe.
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

                        // The visibility status is overwritten only when the server returns it;
                        // otherwise the previous stored value is kept.
                        if(data.has("origional_address_visibility_status")) {
                            editor.putString("origional_address_visibility_status", data.optString("origional_address_visibility_status"));
                        }
                        
                        // apply queues an asynchronous write and commit writes the same edits
                        // synchronously.
                        editor.apply();
                        editor.commit();

                        MyCustomeToast.showToast(mActivity, "Votre nouvelle adresse principale a bien été définie.");
                        // The refresh makes setAddressSavedByMe rebuild the list from the updated
                        // preferences, putting the new main address at index 0 when the saved tab
                        // is selected.
                        new AddressSavedByMeService().execute();
                    } else {
                        if (!active) {
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        } else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                }

            } catch (JSONException e) {
                System.out.print(""+e);
            }
        }
    }
}
