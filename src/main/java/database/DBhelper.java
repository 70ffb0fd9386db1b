/*
 * Keeps a local SQLite cache in "Sama.db" with three tables: countries, saved addresses grouped by
 * a caller-given list type, and a contact list. Server JSON arrays and UserDetail lists are
 * written in by the insert/set methods and read back as CountryModel, FavoriteModel and UserDetail
 * lists. Every column is declared Text, so numbers and booleans are stored as strings and parsed
 * again on read. An address row that arrives without a usable latitude gets coordinates from "lat,
 * lng" address text, or else from a geocoding request that waits for its response. Most public
 * methods open the database and close it before returning.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model_classes.CountryModel;
import model_classes.FavoriteModel;
import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Wraps Sama.db at schema version 1. Android runs onCreate the first time the file is opened, and
 * runs onUpgrade only when the version passed to super is raised above the one stored in the file.
 */
public class DBhelper extends SQLiteOpenHelper {

    /**
     * Log tag used by most of the log calls below.
     */
    private String TAG = "DBhelper";
    /**
     * Same text as COLUMN_IMAGE, so the country table's image column and the contact table's image
     * column can both be read through this constant, as getCountryData and getContactList do.
     */
    private static final String image = "image";
    private static final String DATABASE_NAME = "Sama.db";

    /**
     * The country list is filled by setCountryData and read by getCountryData.
     */
    private static final String TABLE_COUNTRY_LIST = "countries_table";
    /**
     * Holds every saved-address list at once; COLUMN_LIST_TYPE tells the lists apart.
     */
    private static final String TABLE_SAVED_ADDRESS = "saved_address";

    /**
     * Local autoincrement key in all three tables. The server's own ids are kept separately in
     * server_id, country_id and user_id.
     */
    private static final String COLUMN_ID = "id";
    /**
     * Server id of an address; deleteSingleAddress matches on it together with the list type.
     */
    private static final String COLUMN_SERVER_ID = "server_id";
    private static final String COLUMN_COUNTRY_ID = "country_id";
    private static final String COLUMN_ADDRESS_TYPE = "address_type";
    private static final String COLUMN_NAME = "name";
    /**
     * Every address read and delete filters on this tag, so rows written under one list type never
     * show up in another.
     */
    private static final String COLUMN_LIST_TYPE = "list_type";
    private static final String COLUMN_IMAGE = "image";
    private static final String COLUMN_USER_ID = "user_id";
    /**
     * Stores the ISD code with a leading "+", for example "221" becomes "+221". The contact table
     * reuses the same column name through the country_code constant.
     */
    private static final String COLUMN_CODE = "country_code";
    /**
     * Filled from the server's "shortname" field and read back as CountryModel.short_name.
     */
    private static final String COLUMN_LANGUAGE_CODE = "language_code";
    private static final String COLUMN_MOBILE_NO = "mobile_number";
    private static final String COLUMN_IN_APP_STATUS = "In_app_status";
    private static final String COLUMN_ADDRESS_VALUE = "address_value";
    /**
     * Kept as text. On insert, "", "0", "0.0" or a "0.000000" prefix counts as a missing latitude.
     */
    private static final String COLUMN_ADDRESS_LATTITUE = "latitude";
    private static final String COLUMN_ADDRESS_LONGITUDE = "longitude";
    /**
     * The three sender columns are filled only when the server sends a non-empty value; otherwise
     * they stay NULL.
     */
    private static final String COLUMN_ADDRESS_USER_TYPE = "sender_user_type";
    private static final String COLUMN_ADDRESS_COMPANY_NAME = "sender_company_type";
    private static final String COLUMN_ADDRESS_SENDER_NAME = "sender_name";
    /**
     * An address text that is a point, "lat,lng" or "lat, lng" (for example "14.7447,-17.5155"):
     * the address lists read such a text as the coordinates themselves.
     */
    public static final String LAT_LNG = "\\s*-?\\d+(\\.\\d+)?(E-?\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?(E-?\\d+)?\\s*";


    /**
     * Contact cache. setContactList replaces its whole content, and getContactList reads it back.
     */
    private static final String Table_user_contact_list = "contact_table";

    /**
     * Needed for deleteDatabase in onUpgrade and for reading the map key string resource before
     * geocoding.
     */
    private Context ctx;
    /**
     * Contact column names. All are Text columns; booleans are stored as "true"/"false" and
     * doubles in their Java string form.
     */
    private static final String first_name = "first_name";
    private static final String last_name = "last_name";
    private static final String request_id = "request_id";
    private static final String user_name = "user_name";
    private static final String user_type = "user_type";
    private static final String company_name = "company_name";
    private static final String country_code = "country_code";
    private static final String phone = "phone";
    private static final String location = "location";
    private static final String email = "email";
    private static final String description = "description";
    private static final String website = "website";
    private static final String contact_email = "contact_email";
    private static final String country = "country";
    private static final String city = "city";
    private static final String confidentialite_status = "confidentialite_status";
    /**
     * Same names as the address latitude/longitude columns, but used only for the contact table.
     */
    private static final String latitude = "latitude";
    private static final String longitude = "longitude";
    private static final String distance = "distance";
    private static final String request_from = "request_from";
    /**
     * Read back with Double.valueOf, like latitude and longitude.
     */
    private static final String orig_latitude = "orig_latitude";
    private static final String orig_longitude = "orig_longitude";
    private static final String request_status = "request_status";
    /**
     * Boolean flags from here down are written as "" + boolean and tested with equalsIgnoreCase on
     * read.
     */
    private static final String fav_status = "fav_status";
    private static final String is_friend = "is_friend";
    private static final String is_mine_friend = "is_mine_friend";
    private static final String is_waiting = "is_waiting";
    private static final String isBlock = "isBlock";
    private static final String request_side_from_him = "request_side_from_him";
    private static final String request_side_from_me = "request_side_from_me";
    private static final String isUserInApp = "isUserInApp";

    /**
     * A null cursor factory gives the default cursors. The file itself is opened only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBhelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        ctx = context;
    }

    /**
     * Every statement uses "if not exists", so a repeat call from onUpgrade on a database that
     * still has its tables does nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // country_id, name, image, country_code and language_code are all free text; there is no
        // unique constraint, so duplicates are possible.
        String CREATE_TABLE_COUNTRY_LIST = "CREATE TABLE if not exists " + TABLE_COUNTRY_LIST + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_COUNTRY_ID + " Text, " + COLUMN_NAME + " Text, " + COLUMN_IMAGE + " Text, " + COLUMN_CODE + " Text, " + COLUMN_LANGUAGE_CODE + " Text)";
        db.execSQL(CREATE_TABLE_COUNTRY_LIST);
        // Log.e serves as a plain info message here.
        Log.e(TABLE_COUNTRY_LIST, "created");

        // server_id has no unique constraint either, so inserting the same address twice produces
        // two rows.
        String CREATE_TABLE_SAVED_ADDRESS = "CREATE TABLE if not exists " + TABLE_SAVED_ADDRESS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SERVER_ID + " Text, " + COLUMN_ADDRESS_TYPE
                + " Text, " + COLUMN_ADDRESS_SENDER_NAME + " Text, " + COLUMN_ADDRESS_VALUE
                + " Text, " + COLUMN_ADDRESS_LATTITUE + " Text, " + COLUMN_ADDRESS_LONGITUDE
                + " Text, " + COLUMN_ADDRESS_USER_TYPE + " Text, " + COLUMN_ADDRESS_COMPANY_NAME
                + " Text, " + COLUMN_LIST_TYPE + " Text)";
        db.execSQL(CREATE_TABLE_SAVED_ADDRESS);
        Log.e(TABLE_SAVED_ADDRESS, "created");

        // One row per contact, with flags, coordinates and request fields all stored as text.
        String CREATE_PHONE_MOBILE_USERS = "CREATE TABLE if not exists " + Table_user_contact_list + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_USER_ID + " Text, " + first_name + " Text, " + last_name + " Text, " + request_id + " Text, " + user_name + " Text, " + user_type + " Text, " + company_name + " Text, " + image + " Text, " + country_code
                + " Text, " + phone + " Text, " + location + " Text, " + email
                + " Text, " + description + " Text, " + website + " Text, " + contact_email
                + " Text, " + country + " Text, " + city + " Text, " + confidentialite_status
                + " Text, " + latitude + " Text, " + longitude + " Text, " + orig_latitude
                + " Text, " + orig_longitude + " Text, " + distance + " Text, " + request_from
                + " Text, " + request_status + " Text, " + fav_status
                + " Text, " + is_friend + " Text, " + is_mine_friend + " Text, " + is_waiting + " Text, " + isBlock + " Text, " + request_side_from_him + " Text, " + request_side_from_me + " Text, " + isUserInApp + " Text" + ");";


        // Same "if not exists" guard as the other two tables.
        db.execSQL(CREATE_PHONE_MOBILE_USERS);
        Log.e(Table_user_contact_list, "created");
    }

    /**
     * Does not migrate anything: it asks the Context to delete the database file and then
     * recreates the tables. Cached countries, addresses and contacts are not carried across an
     * upgrade and must be fetched again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // deleteDatabase returns true only when the file was removed. The result is only logged,
        // and the same path follows either way.
        if (ctx.deleteDatabase(DATABASE_NAME)) {
            Log.i("Database", "Database Deleted....");
        } else {
            Log.i("Database_not", "Database Not Deleted..");
        }
        // Recreates the tables on the handle that Android passed in.
        onCreate(db);
    }

    /**
     * Empties saved_address for every list type; the country and contact tables keep their rows.
     */
    public void clearDatabse() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL("delete from " + TABLE_SAVED_ADDRESS);

            // The close call appears in both the normal path and the catch path, so the handle is
            // released either way.
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }

    }

    //================================================
    // insert list type Address Data into sqlite
    //================================================//
    public void insertJsonArrayAddressData(JSONArray jsonArray, String list_type) {
        // Appends rows and deletes nothing first. Calling it twice with the same array doubles
        // every address, so deleteAllAddress(list_type) clears a list beforehand.
        SQLiteDatabase sdb = this.getWritableDatabase();

        // Runs from the last element to the first, so the array's last item gets the smallest
        // local id. insertJsonArrayAddressData1 has the same body but runs in forward order.
        for (int k = jsonArray.length() - 1; k >= 0; k--) {
            // The try sits inside the loop: an element that fails (bad JSON, a split or geocode
            // error) is logged and skipped, and the remaining elements are still inserted.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(k);
                ContentValues values = new ContentValues();
                // optString gives "" for an absent key, so server_id and address_value are never
                // NULL here.
                values.put(COLUMN_SERVER_ID, jsonObject.optString("id"));
                values.put(COLUMN_ADDRESS_VALUE, jsonObject.optString("address_value"));
                // ==========================================//
                // If Latitude comes null and after that
                // address is written as Lat Lng
                // ==========================================//
                if ((jsonObject.optString("latitude").startsWith("0.000000") || jsonObject.optString("latitude").equalsIgnoreCase("0.0") || jsonObject.optString("latitude").equalsIgnoreCase("0") || jsonObject.optString("latitude").isEmpty()) && jsonObject.optString("address_value").matches(LAT_LNG)) {
                    // Reached when latitude is missing or zero ("", "0", "0.0" or a "0.000000"
                    // prefix; optString gives "" for an absent key) and the address is two
                    // numbers around a comma. The address text is then taken as "lat, lng".
                    String latLng = jsonObject.optString("address_value").trim();
                    // Example: "48.85, 2.35" splits into "48.85" and "2.35". A street such as
                    // "12 Av. Foch, Paris" is not two numbers, so it is geocoded below instead.
                    String[] divide = latLng.split(",");
                    values.put(COLUMN_ADDRESS_LATTITUE, divide[0].trim());
                    values.put(COLUMN_ADDRESS_LONGITUDE, divide[1].trim());
                } else if (jsonObject.optString("latitude").startsWith("0.000000") || jsonObject.optString("latitude").equalsIgnoreCase("0.0") || jsonObject.optString("latitude").equalsIgnoreCase("0") || jsonObject.optString("latitude").isEmpty()) {
                    // The map key comes from a string resource. The call returns only once the
                    // response has arrived.
                    JSONObject object = getLocationInfo(jsonObject.optString("address_value"), ctx.getString(R.string.app_map_server_key));
                    // When geocoding yields nothing, getLatLong returns (0,0), so the row is
                    // stored with "0.0","0.0" instead of being skipped.
                    LatLng latLng = getLatLong(object);
                    // Concatenating with "" gives Double.toString output, for example 14.7447
                    // becomes "14.7447".
                    values.put(COLUMN_ADDRESS_LATTITUE, "" + latLng.latitude);
                    values.put(COLUMN_ADDRESS_LONGITUDE, "" + latLng.longitude);
                } else {
                    // Only latitude is tested; longitude is copied exactly as sent, "" when
                    // absent.
                    values.put(COLUMN_ADDRESS_LATTITUE, jsonObject.optString("latitude"));
                    values.put(COLUMN_ADDRESS_LONGITUDE, jsonObject.optString("longitude"));
                }
                // "My Location" in any letter case is stored as "Ma position"; any other type is
                // stored as sent.
                if (!jsonObject.optString("address_type").equalsIgnoreCase("My Location")) {
                    values.put(COLUMN_ADDRESS_TYPE, jsonObject.optString("address_type"));
                } else {
                    values.put(COLUMN_ADDRESS_TYPE, "Ma position");
                }
                // The sender name is stored as "de " + first + " " + last, for example "X" and "Y"
                // become "de X Y". getString throws when last_name is absent, which sends the
                // whole element to the catch, and it is not inserted.
                if (!jsonObject.optString("first_name").isEmpty())
                    values.put(COLUMN_ADDRESS_SENDER_NAME, "de " + jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"));
                if (!jsonObject.optString("user_type").isEmpty())
                    values.put(COLUMN_ADDRESS_USER_TYPE, jsonObject.getString("user_type"));
                // The company name gets the same "de " prefix.
                if (!jsonObject.optString("company_name").isEmpty())
                    values.put(COLUMN_ADDRESS_COMPANY_NAME, "de " + jsonObject.getString("company_name"));
                values.put(COLUMN_LIST_TYPE, list_type);
                // insert returns -1 on failure; that value is only logged.
                long return_value = sdb.insert(TABLE_SAVED_ADDRESS, null, values);
                Log.d(TAG, "insert return_value: " + return_value);
            } catch (Exception ex) {
                Log.d(TAG, "COUNTRY_lIST " + ex);
            }
        }
        // Closed once, after every element has been tried.
        sdb.close();
    }

    //================================================
    // insert list type Address Data into sqlite
    //================================================//
    public void insertJsonArrayAddressData1(JSONArray jsonArray, String list_type) {
        // Same mapping as insertJsonArrayAddressData, but it inserts in array order, so the first
        // element gets the smallest id.
        SQLiteDatabase sdb = this.getWritableDatabase();

        // Forward loop; the per-element try keeps one bad item from stopping the rest.
        for (int k = 0; k < jsonArray.length(); k++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(k);
                ContentValues values = new ContentValues();
                values.put(COLUMN_SERVER_ID, jsonObject.optString("id"));
                values.put(COLUMN_ADDRESS_VALUE, jsonObject.optString("address_value"));
                // ==========================================//
                // If Latitude comes null and after that
                // address is written as Lat Lng
                // ==========================================//
                if ((jsonObject.optString("latitude").startsWith("0.000000") || jsonObject.optString("latitude").equalsIgnoreCase("0.0") || jsonObject.optString("latitude").equalsIgnoreCase("0") || jsonObject.optString("latitude").isEmpty()) && jsonObject.optString("address_value").matches(LAT_LNG)) {
                    // Trimmed before the split, and each part is trimmed again, so "1.5 , 2.5" is
                    // stored as "1.5" and "2.5".
                    String latLng = jsonObject.optString("address_value").trim();
                    String[] divide = latLng.split(",");
                    values.put(COLUMN_ADDRESS_LATTITUE, divide[0].trim());
                    values.put(COLUMN_ADDRESS_LONGITUDE, divide[1].trim());
                } else if (jsonObject.optString("latitude").startsWith("0.000000") || jsonObject.optString("latitude").equalsIgnoreCase("0.0") || jsonObject.optString("latitude").equalsIgnoreCase("0") || jsonObject.optString("latitude").isEmpty()) {
                    JSONObject object = getLocationInfo(jsonObject.optString("address_value"), ctx.getString(R.string.app_map_server_key));
                    LatLng latLng = getLatLong(object);
                    values.put(COLUMN_ADDRESS_LATTITUE, "" + latLng.latitude);
                    values.put(COLUMN_ADDRESS_LONGITUDE, "" + latLng.longitude);
                } else {
                    values.put(COLUMN_ADDRESS_LATTITUE, jsonObject.optString("latitude"));
                    values.put(COLUMN_ADDRESS_LONGITUDE, jsonObject.optString("longitude"));
                }
                if (!jsonObject.optString("address_type").equalsIgnoreCase("My Location")) {
                    values.put(COLUMN_ADDRESS_TYPE, jsonObject.optString("address_type"));
                } else {
                    values.put(COLUMN_ADDRESS_TYPE, "Ma position");
                }
                if (!jsonObject.optString("first_name").isEmpty())
                    values.put(COLUMN_ADDRESS_SENDER_NAME, "de " + jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"));
                if (!jsonObject.optString("user_type").isEmpty())
                    values.put(COLUMN_ADDRESS_USER_TYPE, jsonObject.getString("user_type"));
                if (!jsonObject.optString("company_name").isEmpty())
                    values.put(COLUMN_ADDRESS_COMPANY_NAME, "de " + jsonObject.getString("company_name"));

                // Each row carries the caller's list type; getAddressData and the delete methods
                // rely on it.
                values.put(COLUMN_LIST_TYPE, list_type);
                long return_value = sdb.insert(TABLE_SAVED_ADDRESS, null, values);
                Log.d(TAG, "insert return_value: " + return_value);
            } catch (Exception ex) {
                Log.d(TAG, "COUNTRY_lIST " + ex);
            }
        }
        sdb.close();
    }

    //=================================================================
    // Deleting all Data of one list type from sqlite
    //==================================================================
    public void deleteAllAddress(String addressType) {
        // Deletes one whole list, leaving the other list types untouched.
        SQLiteDatabase sdb = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_SAVED_ADDRESS + " WHERE " + COLUMN_LIST_TYPE + " = ?";
        Log.d(TAG, "query: " + query);
        // Bound as a parameter. A null addressType binds NULL, and "= NULL" matches no row, so
        // nothing is deleted.
        sdb.execSQL(query, new Object[]{addressType});
        sdb.close();
    }

    //===========================================================================
    // Deleting single address of one list type from sqlite
    //===========================================================================
    public void deleteSingleAddress(String addressType, String serverAddressID) {
        // Both the list type and the server id have to match. The same server id saved under
        // another list type survives.
        SQLiteDatabase sdb = getWritableDatabase();
        String query = "DELETE FROM " + TABLE_SAVED_ADDRESS + " WHERE " + COLUMN_LIST_TYPE + " = ? AND " + COLUMN_SERVER_ID + " = ?";
        Log.d(TAG, "query: " + query);
        sdb.execSQL(query, new Object[]{addressType, serverAddressID});
        sdb.close();
    }

    //================================================
    // get List Type Address data from the database
    //================================================
    public List<FavoriteModel> getAddressData(String list_type) {
        // Always returns a list, which is empty when no row matches.
        List<FavoriteModel> temp_data = new ArrayList<>();
        SQLiteDatabase sdb = this.getWritableDatabase();
        try {
            String query = "SELECT * FROM " + TABLE_SAVED_ADDRESS + " WHERE " + COLUMN_LIST_TYPE + " = ?";
            Log.d(TAG, "query: " + query);
            // String.valueOf turns a null list_type into the text "null", which matches only rows
            // stored with that literal tag.
            Cursor cursor = sdb.rawQuery(query, new String[]{String.valueOf(list_type)});

            // moveToFirst is false for an empty result, which skips the loop and returns an empty
            // list.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        FavoriteModel model = new FavoriteModel();
                        // The model id is the server id, not the local autoincrement id, so it can
                        // be passed to deleteSingleAddress.
                        model.id = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_ID));
                        model.address_type = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_TYPE));
                        model.name = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_VALUE));
                        // Double.valueOf throws on a null or non-numeric value. That row alone is
                        // skipped by the catch below, and the loop goes on with the next one.
                        model.lat = Double.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_LATTITUE)));
                        model.lng = Double.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_LONGITUDE)));
                        // The sender fields below come back null for rows whose server data had
                        // none.
                        model.list_type = cursor.getString(cursor.getColumnIndex(COLUMN_LIST_TYPE));
                        model.address_sender_name = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_SENDER_NAME));
                        model.address_sender_user_type = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_USER_TYPE));
                        model.address_sender_company_name = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_COMPANY_NAME));
                        temp_data.add(model);
                    } catch (Exception ex) {
                        Log.d(TAG, "saved_address row " + ex);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Closed after the cursor is done; the count is logged and the list returned.
        sdb.close();
        Log.e(TAG, list_type + "_address total: " + temp_data.size());
        return temp_data;
    }

    //================================================
    // get country data from the database
    //================================================
    public List<CountryModel> getCountryData() {
        // Returns the countries sorted by name, or an empty list when the table is empty or the
        // query throws.
        List<CountryModel> temp_data = new ArrayList<>();
        SQLiteDatabase sdb = this.getWritableDatabase();
        try {
            // ASC uses SQLite's default BINARY collation, which is byte order, so "Égypte" sorts
            // after "Zimbabwe".
            Cursor cursor = sdb.rawQuery("SELECT * FROM " + TABLE_COUNTRY_LIST + " ORDER BY (" + COLUMN_NAME + ") ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    CountryModel coutry_model = new CountryModel();
                    // The model id is the server's country id rather than the local row id.
                    coutry_model.id = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY_ID));
                    coutry_model.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    coutry_model.image = cursor.getString(cursor.getColumnIndex(image));
                    // short_name comes from the language_code column, which setCountryData fills
                    // from "shortname".
                    coutry_model.short_name = cursor.getString(cursor.getColumnIndex(COLUMN_LANGUAGE_CODE));
                    coutry_model.code = cursor.getString(cursor.getColumnIndex(COLUMN_CODE));
                    temp_data.add(coutry_model);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        sdb.close();
        Log.e(TAG, "total: " + temp_data.size());
        return temp_data;
    }

    //================================================
    // insert country array list into sqlite
    //================================================//
    public void setCountryData(JSONArray jsonArray) {
        // Appends rows without clearing the table, so a second call lists every country twice in
        // getCountryData.
        SQLiteDatabase sdb = this.getWritableDatabase();

        for (int k = 0; k < jsonArray.length(); k++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(k);
                ContentValues values = new ContentValues();
                values.put(COLUMN_COUNTRY_ID, jsonObject.optString("id"));
                values.put(COLUMN_NAME, jsonObject.optString("name"));
                values.put(COLUMN_LANGUAGE_CODE, jsonObject.optString("shortname"));
                // The server's "flag" value goes into the image column.
                values.put(image, jsonObject.optString("flag"));
                // A missing isd_code is stored as just "+".
                values.put(COLUMN_CODE, "+" + jsonObject.optString("isd_code"));
                long returnvalue = sdb.insert(TABLE_COUNTRY_LIST, null, values);
                Log.d(TAG, "insert return_value: " + returnvalue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sdb.close();
    }

    //===========Geocode an address through the Google Maps API==================
    private JSONObject getLocationInfo(String address, String map_key) {
        String response = "";
        try {
            // The address is URL-encoded as UTF-8, so "&", "#" and accents stay in the query.
            response = UtilClass.sendAndRetrievDatas3(WebServiceUrls.MAPS_URL + "maps/api/geocode/json?key=" + map_key + "&address=" + URLEncoder.encode(address, "utf8") + "&sensor=false", "GET");
        } catch (IOException e) {
            // After a failed request the response stays "", and the parse below is skipped.
            e.printStackTrace();
        }

        // Starts empty, so the caller always has an object to read from.
        JSONObject jsonObject = new JSONObject();
        if (response != null) {
            if (!response.isEmpty()) {
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Reads results[0].geometry.location from a geocode response. An empty results array or a
     * missing field throws JSONException and leaves the coordinates at 0. Longitude is read first,
     * so a failure at the latitude step keeps the longitude with a latitude of 0.
     */
    private LatLng getLatLong(JSONObject jsonObject) {
        double longitute = 0;
        double latitude = 0;
        try {
            longitute = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Builds the point from whatever was read, (0,0) when nothing was.
        return new LatLng(latitude, longitute);
    }

    /**
     * Deleting all contacts from sqlite
     */
    public void clearContacts() {
        // Empties only the contact table; countries and addresses stay.
        SQLiteDatabase db = this.getReadableDatabase();
        String CLEAR_CONTACT_TABLE_QUERY = "DELETE FROM " + Table_user_contact_list;
        Log.e(TAG, "query: " + CLEAR_CONTACT_TABLE_QUERY);
        db.execSQL(CLEAR_CONTACT_TABLE_QUERY);
        db.close();
    }

    /**
     * Rebuilds UserDetail objects from every contact row. The try wraps the whole loop, so the
     * first row that throws ends reading: a null flag text or non-numeric coordinate returns only
     * the rows read before it.
     */
    public List<UserDetail> getContactList() {
        List<UserDetail> temp_data = new ArrayList<>();
        SQLiteDatabase sdb = this.getWritableDatabase();

        try {
            // No ORDER BY clause, so the order of the result is left to SQLite.
            Cursor cursor = sdb.rawQuery("SELECT * FROM " + Table_user_contact_list, null);

            if (cursor.moveToFirst()) {
                do {
                    UserDetail userDetail = new UserDetail();

                    userDetail.setUser_id(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
                    userDetail.setFirst_name(cursor.getString(cursor.getColumnIndex(first_name)));
                    userDetail.setLast_name(cursor.getString(cursor.getColumnIndex(last_name)));
                    userDetail.setImage(cursor.getString(cursor.getColumnIndex(image)));

                    userDetail.setUser_name(cursor.getString(cursor.getColumnIndex(user_name)));
                    userDetail.setMobile(cursor.getString(cursor.getColumnIndex(phone)));
                    userDetail.setUser_type(cursor.getString(cursor.getColumnIndex(user_type)));
                    userDetail.setCompany_name(cursor.getString(cursor.getColumnIndex(company_name)));
                    userDetail.setCountry_code(cursor.getString(cursor.getColumnIndex(country_code)));
                    userDetail.setAddress(cursor.getString(cursor.getColumnIndex(location)));

                    userDetail.setWebsite(cursor.getString(cursor.getColumnIndex(website)));
                    userDetail.setContact_email(cursor.getString(cursor.getColumnIndex(contact_email)));
                    userDetail.setCountry(cursor.getString(cursor.getColumnIndex(country)));
                    userDetail.setCity(cursor.getString(cursor.getColumnIndex(city)));

                    // Parses the text that setContactList wrote with "" + getLat(); a value that
                    // is not a number throws and ends the loop.
                    userDetail.setLat(Double.valueOf(cursor.getString(cursor.getColumnIndex(latitude))));
                    userDetail.setLng(Double.valueOf(cursor.getString(cursor.getColumnIndex(longitude))));
                    userDetail.setOrig_lat(Double.valueOf(cursor.getString(cursor.getColumnIndex(orig_latitude))));
                    userDetail.setOrig_lng(Double.valueOf(cursor.getString(cursor.getColumnIndex(orig_longitude))));
                    userDetail.setDescription(cursor.getString(cursor.getColumnIndex(description)));
                    userDetail.setEmail(cursor.getString(cursor.getColumnIndex(email)));
                    userDetail.setConfidential_status(cursor.getString(cursor.getColumnIndex(confidentialite_status)));
                    // Any text other than "false", in any case, counts as true. A NULL column
                    // throws on equalsIgnoreCase.
                    String favStatus = cursor.getString(cursor.getColumnIndex(fav_status));
                    if (favStatus.equalsIgnoreCase("false")) {
                        userDetail.setIsfav(false);
                    } else {
                        userDetail.setIsfav(true);
                    }

                    String isfriend_str = cursor.getString(cursor.getColumnIndex(is_friend));

                    if (isfriend_str.equalsIgnoreCase("false")) {
                        userDetail.setIsFriend(false);
                    } else {
                        userDetail.setIsFriend(true);
                    }

                    String isfriend_to_friend = cursor.getString(cursor.getColumnIndex(is_mine_friend));
                    if (isfriend_to_friend.equalsIgnoreCase("false")) {
                        userDetail.setIs_mine_friend(false);
                    } else {
                        userDetail.setIs_mine_friend(true);
                    }

                    String is_waiting_status = cursor.getString(cursor.getColumnIndex(is_waiting));
                    if (is_waiting_status.equalsIgnoreCase("false")) {
                        userDetail.setIs_waiting(false);
                    } else {
                        userDetail.setIs_waiting(true);
                    }

                    String isBlock_status = cursor.getString(cursor.getColumnIndex(isBlock));
                    if (isBlock_status.equalsIgnoreCase("false")) {
                        userDetail.setBlock(false);
                    } else {
                        userDetail.setBlock(true);
                    }

                    // Here the test runs the other way: only "true" counts as true, and anything
                    // else is false.
                    String isUserInaPP_str = cursor.getString(cursor.getColumnIndex(isUserInApp));
                    if (isUserInaPP_str.equalsIgnoreCase("true")) {
                        userDetail.setUserInApp(true);
                    } else {
                        userDetail.setUserInApp(false);
                    }
                    temp_data.add(userDetail);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("chk", "getClubName" + e);
        }
        // Logs how many contacts were read back.
        Log.e("get_total_contactList", "" + temp_data.size());
        return temp_data;
    }

    /**
     * Adding contact array list to sqlite//
     */
    public void setContactList(List<UserDetail> contactList) {
        // Replaces the table's content: it deletes every row and then inserts the list in order.
        // An empty list skips both steps, so the old contacts stay.
        SQLiteDatabase db = this.getWritableDatabase();
        // size() is called before the null check below and outside the try, so a null list throws
        // to the caller.
        Log.e("set_contactList_size", "" + contactList.size());
        try {
            if (contactList != null) {
                if (contactList.size() > 0) {
                    String CLEAR_CONTACT_TABLE_QUERY = "DELETE FROM " + Table_user_contact_list;
                    Log.e(TAG, "query: " + CLEAR_CONTACT_TABLE_QUERY);
                    // The delete and the inserts do not run in one transaction. An exception after
                    // this point leaves only the contacts inserted before it.
                    db.execSQL(CLEAR_CONTACT_TABLE_QUERY);
                    for (int i = 0; i < contactList.size(); i++) {
                        ContentValues values = new ContentValues();
                        // Every string getter is trimmed, so a null field throws, and the catch
                        // ends the loop at that contact.
                        values.put(COLUMN_USER_ID, contactList.get(i).getUser_id().trim());
                        values.put(first_name, contactList.get(i).getFirst_name().trim());
                        values.put(last_name, contactList.get(i).getLast_name().trim());
                        values.put(phone, contactList.get(i).getMobile().trim());
                        values.put(image, contactList.get(i).getImage().trim());
                        values.put(request_id, contactList.get(i).getRequest_id().trim());
                        values.put(user_name, contactList.get(i).getUser_name().trim());
                        values.put(user_type, contactList.get(i).getUser_type().trim());
                        values.put(country_code, contactList.get(i).getCountry_code().trim());
                        values.put(location, contactList.get(i).getAddress().trim());
                        values.put(email, contactList.get(i).getEmail().trim());
                        values.put(description, contactList.get(i).getDescription().trim());
                        values.put(website, contactList.get(i).getWebsite().trim());
                        values.put(contact_email, contactList.get(i).getContact_email().trim());
                        values.put(country, contactList.get(i).getCountry().trim());
                        values.put(city, contactList.get(i).getCity().trim());
                        values.put(confidentialite_status, contactList.get(i).getConfidential_status().trim());
                        // Doubles are stored in string form and parsed again with Double.valueOf
                        // in getContactList.
                        values.put(latitude, "" + contactList.get(i).getLat());
                        values.put(longitude, "" + contactList.get(i).getLng());
                        values.put(orig_latitude, "" + contactList.get(i).getOrig_lat());
                        values.put(orig_longitude, "" + contactList.get(i).getOrig_lng());
                        values.put(distance, "" + contactList.get(i).getDistance().trim());
                        values.put(request_from, "" + contactList.get(i).getRequest_from().trim());
                        values.put(request_status, "" + contactList.get(i).getRequest_status().trim());
                        // Booleans become "true" or "false", matching the equalsIgnoreCase tests
                        // on read.
                        values.put(request_side_from_him, "" + contactList.get(i).isRequest_side_from_him());
                        values.put(request_side_from_me, "" + contactList.get(i).isRequest_side_from_me());
                        values.put(is_friend, "" + contactList.get(i).isFriend());
                        values.put(fav_status, "" + contactList.get(i).isfav());
                        values.put(is_mine_friend, "" + contactList.get(i).is_mine_friend());
                        values.put(is_waiting, "" + contactList.get(i).isIs_waiting());
                        values.put(isBlock, "" + contactList.get(i).isBlock());
                        values.put(isUserInApp, "" + contactList.get(i).isUserInApp());

                        // The insert result is not checked; a failed row is silently missing.
                        db.insert(Table_user_contact_list, null, values);
                    }
                }
            }
            db.close();
        } catch (Exception ex) {
            // Catches failures from any contact; the log text names the method's context only
            // loosely.
            Log.d("chk", "user Loged in " + ex);
        }
    }
}
