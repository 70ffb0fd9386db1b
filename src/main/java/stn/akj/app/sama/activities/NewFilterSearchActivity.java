/*
 * Collects a search for professionals: an optional category picked from a list fetched from the
 * server the first time it is needed, an optional place, a distance in kilometres and an optional
 * name. Tapping search checks the distance, then SearchPlace turns the place into coordinates, or
 * takes the stored current position when the place is blank. It copies every choice into static
 * fields of HomeActivity and replaces this screen with HomeSearchActivity. Category_list fills
 * category_list, Category_popup and CatAdapter read it, and the popup's click handler writes
 * cat_id, which SearchPlace later reads.
 */
package stn.akj.app.sama.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model_classes.CategoryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.adapter.PlacesAutoCompleteAdapter;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Search for professionals by category, place, distance and name. The choice goes into the
 * HomeActivity statics that HomeSearchActivity sends to the search, and HomeSearchActivity is
 * opened.
 */
public class NewFilterSearchActivity extends AppCompatActivity {
    private Activity mActivity;
    /**
     * Single non-cancelable wait dialog that both background tasks show before their work and
     * dismiss when it ends.
     */
    private ProgressDialog pDialog;
    private SharedPreferences prefeMain;
    private Typeface HelveticaNeue_Medium, HelveticaNeueLight;
    /**
     * Kept so the row click handler and onResume can dismiss it; each opening of the popup
     * replaces it with a new dialog.
     */
    private AlertDialog alert11;
    private TextView tv_services, btn_search;
    private AutoCompleteTextView et_search_location;
    private EditText edt_distance, edt_search_name;
    /**
     * After a successful fetch, position 0 holds a header row with id "0" that stands for no
     * category. An empty list means not fetched yet or the last fetch failed, so the next tap on
     * tv_services goes back to the server.
     */
    private List<CategoryModel> category_list = new ArrayList<>();
    /**
     * Empty means every category; SearchPlace copies it into HomeActivity.cat_id.
     */
    private String cat_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_filter_search);
        mActivity = NewFilterSearchActivity.this;
        HelveticaNeue_Medium = Typeface.createFromAsset(getAssets(), "HelveticaNeue_Medium.ttf");
        HelveticaNeueLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.ttf");
        // Read for user_id, the stored current position and the favourites-on-map flag.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // setUI uses the typefaces loaded above and must run before the listeners below, since it
        // looks up tv_services and btn_search.
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        pDialog.setCancelable(false);

        tv_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories are fetched on the first tap; later taps open the list directly.
                if (category_list.size() > 0) {
                    Category_popup();
                } else {
                    // Without a connection the alert is shown and the list stays empty, so the
                    // next tap tries again.
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new Category_list().execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    /**
     * Sets up the toolbar with a back arrow and a custom title, binds the form fields, applies the
     * fonts, prefills the distance and attaches place suggestions to the location field.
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
        tv_ab_title.setText(getString(R.string.txt_filter_search_title));
        tv_ab_title.setTypeface(HelveticaNeue_Medium);

        tv_services = (TextView) findViewById(R.id.tv_services);
        et_search_location = (AutoCompleteTextView) findViewById(R.id.et_search_location);
        edt_distance = (EditText) findViewById(R.id.edt_distance);
        edt_search_name = (EditText) findViewById(R.id.edt_search_name);
        btn_search = (TextView) findViewById(R.id.btn_search);
        tv_services.setTypeface(HelveticaNeueLight);
        et_search_location.setTypeface(HelveticaNeueLight);
        edt_distance.setTypeface(HelveticaNeueLight);
        edt_search_name.setTypeface(HelveticaNeueLight);
        btn_search.setTypeface(HelveticaNeue_Medium);
        // The last search's distance, 50 km by default.
        edt_distance.setText(HomeActivity.distance);
        // The suggestions only fill the text field; that text is geocoded later, in SearchPlace.
        et_search_location.setAdapter(new PlacesAutoCompleteAdapter(mActivity, R.layout.view_place_search));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        switch (item.getItemId()) {
            // The up arrow acts as the back button and leaves without searching.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen closes a category popup left open; alert11 stays null until the
        // popup has been opened once.
        if (alert11 != null && alert11.isShowing()) {
            alert11.dismiss();
        }
    }

    /**
     * The distance must be a whole number of kilometres above 0, since HomeSearchActivity reads it
     * with Integer.parseInt.
     */
    private void search() {
        // A blank or non-numeric entry throws NumberFormatException and leaves km at 0, so "" and
        // "abc" are refused like "-5", while " 012 " is trimmed and parsed to 12.
        int km = 0;
        try {
            km = Integer.parseInt(edt_distance.getText().toString().trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (km <= 0) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_distance_invalid));
            edt_distance.requestFocus();
        } else if (CheckInternetConection.isInternetConnection(mActivity)) {
            // The distance is sent as String.valueOf(km), not the raw text, so " 012 " reaches the
            // search as "12"; place and name are trimmed and may be empty.
            new SearchPlace(et_search_location.getText().toString().trim(), String.valueOf(km),
                    edt_search_name.getText().toString().trim()).execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * Builds a new dialog around a ListView of category_list on each call. The list must already
     * hold the header row, since a tap uses the row position directly as the list index.
     */
    private void Category_popup() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.category_popup, null);
        builder1.setView(dialogView);
        alert11 = builder1.create();
        ListView filter_categories_layout = (ListView) dialogView.findViewById(R.id.filter_categories_layout);
        filter_categories_layout.setAdapter(new CatAdapter());
        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "select category" row: it clears the choice, so every
                // category is searched.
                if (i != 0) {
                    cat_id = category_list.get(i).cat_id;
                    tv_services.setText(category_list.get(i).cat_name);
                } else {
                    cat_id = "";
                    tv_services.setText("");
                }
                // Every choice closes the popup; the next opening builds a new adapter, so the
                // highlight follows the updated cat_id.
                alert11.dismiss();
            }
        });
        alert11.show();
    }

    /**
     * Draws each category name and shows the row whose id matches cat_id, ignoring case, in the
     * highlight colour. The click handler reads category_list itself, so getItem and getItemId are
     * not relied on.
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
            // The header row is skipped so its id "0" is never highlighted.
            if (position != 0 && cat_id.equalsIgnoreCase(category_list.get(position).cat_id)) {
                holder.textView.setTextColor(ContextCompat.getColor(mActivity, R.color.txt_fb_color));
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(mActivity, R.color.txt_color));
            }
            holder.textView.setText(category_list.get(position).cat_name);
            return convertView;
        }

        private class ViewHolder {
            private TextView textView;

            ViewHolder(View v) {
                textView = (TextView) v.findViewById(R.id.cat_text);
            }
        }
    }

    /**
     * Fetches the categories for the stored user_id. The worker fills category_list; onPostExecute
     * then adds the header row and opens the popup, or clears the list and shows the server's
     * message.
     */
    private class Category_list extends AsyncTask<Void, Void, Void> {
        boolean status;
        String message, response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cleared before the request so rows from an earlier reply are not kept.
                category_list.clear();
                String url = WebServiceUrls.Service_list;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (status) {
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
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (response != null && response.length() > 0) {
                    if (status) {
                        CategoryModel categoryModel = new CategoryModel();
                        categoryModel.cat_id = "0";
                        categoryModel.cat_name = getString(R.string.select_category);
                        // Added only after the server rows are in, so index 0 is always the
                        // header. With an empty data array the list holds just this row, which
                        // counts as loaded, so later taps skip the fetch.
                        category_list.add(0, categoryModel);
                        Category_popup();
                    } else {
                        // A refusal empties the list so the next tap asks the server again.
                        category_list.clear();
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

    /**
     * Geocodes the place, when one is given, into the centre of the search; without one the search
     * is centred on the user's current position. Then fills the HomeActivity statics and opens
     * HomeSearchActivity.
     */
    private class SearchPlace extends AsyncTask<Void, Void, Void> {
        /**
         * Form values captured when the task is made; latitude and longitude stay empty and found
         * stays false until a position is obtained.
         */
        String place, distance, name;
        String latitude = "", longitude = "";
        boolean found;

        SearchPlace(String place, String distance, String name) {
            this.place = place;
            this.distance = distance;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A blank place takes the stored current position and counts as found; the stored
            // strings are passed on as they are.
            if (place.isEmpty()) {
                latitude = prefeMain.getString("current_lat", "").trim();
                longitude = prefeMain.getString("current_long", "").trim();
                found = true;
                return null;
            }
            try {
                // URLEncoder turns spaces into "+", which the replace rewrites as "%20"; a plus
                // typed in the place is already "%2B" and is left alone. For example "Le Mans"
                // becomes address=Le%20Mans.
                String url = WebServiceUrls.MAPS_URL + "maps/api/geocode/json?address="
                        + URLEncoder.encode(place, "UTF-8").replace("+", "%20")
                        + "&key=" + getString(R.string.app_map_android_key);
                String response = UtilClass.sendAndRetrievDatas3(url, "GET");
                if (response != null && response.length() > 0) {
                    // Only the first result is used. An empty results array makes getJSONObject(0)
                    // throw JSONException, which the catch below takes, so found stays false.
                    JSONObject location = new JSONObject(response).getJSONArray("results").getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location");
                    latitude = String.valueOf(location.getDouble("lat"));
                    longitude = String.valueOf(location.getDouble("lng"));
                    found = true;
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
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // found is false after a failed request, an empty reply or a reply without
                // results; focus goes back to the location field.
                if (!found) {
                    MyCustomeToast.showToast(mActivity, getString(R.string.msg_place_not_found));
                    et_search_location.requestFocus();
                } else {
                    HomeActivity.isSearchProUser = true;
                    HomeActivity.cat_id = cat_id;
                    // "1" when a category was picked, "0" when nothing or the header row was
                    // chosen, since both leave cat_id empty.
                    HomeActivity.isServiceSelected = cat_id.isEmpty() ? "0" : "1";
                    HomeActivity.str_search_location = place;
                    HomeActivity.searchaddress_latitude = latitude;
                    HomeActivity.searchaddress_longitude = longitude;
                    HomeActivity.distance = distance;
                    HomeActivity.str_user_name = name;
                    HomeActivity.str_search_user_id = "";
                    HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                    // This screen finishes after opening HomeSearchActivity, so going back from
                    // the results does not return to the form.
                    Intent i = new Intent(mActivity, HomeSearchActivity.class);
                    startActivity(i);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
