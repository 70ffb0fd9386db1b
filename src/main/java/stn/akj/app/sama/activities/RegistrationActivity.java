/*
 * Gathers the first step of a normal sign-up, checks the fields in a fixed order, and passes them
 * to NormalStep2Activity through the static step_data map. The country list is read from DBhelper
 * storage. When that is empty, Country_code_list downloads it, saves it with setCountryData and
 * reruns getCountryData, which preselects Senegal. The picker dialog and CountryAdapter share
 * arrAllCountries and arrSearchCountries: the adapter shows the filtered list, and row clicks
 * index into that same list. Register posts an account and, on success, saves profile fields to
 * shared preferences before checkLocationPermission2 routes on to the home or geolocation screen.
 */
package stn.akj.app.sama.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import database.DBhelper;

import hidekeywboard.HideKeyboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model_classes.CountryModel;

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

public class RegistrationActivity extends AppCompatActivity {
    EditText edt_your_name, edt_first_name, edt_last_name, edt_email, edt_telephone, edt_password, edt_confirm_password;
    TextView btn_register, back_to_login;
    LinearLayout country_code_layout;
    TextView tv_country_code;
    private Activity mActivity;
    private SharedPreferences prefeMain;
    /**
     * Public and static, so other classes can read it without it being passed along. onCreate
     * replaces it with an empty map, so values from an earlier visit are not carried over.
     */
    public static HashMap<String, String> step_data = new HashMap<String, String>();
    private ProgressDialog pDialog;
    private AlertDialog alert11;
    private DBhelper dBhelper;
    /**
     * Full country list as read from DBhelper. The picker filters against it and never changes it.
     */
    private List<CountryModel> arrAllCountries;
    /**
     * Rows the picker currently shows. CountryAdapter fills it, so click positions must be looked
     * up here and not in arrAllCountries.
     */
    private List<CountryModel> arrSearchCountries;
    private ImageView flag_image, visibility_switch;
    /**
     * Empty until a country is picked or preselected. save_next refuses to continue while
     * country_code is empty.
     */
    private String country_code = "", country_name = "";
    /**
     * Request code for the step-two screen. onActivityResult matches on it to close this screen.
     */
    private static final int IntentRequestCode = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView adds content; requesting a window feature afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        mActivity = this;
        arrAllCountries = new ArrayList<>();
        arrSearchCountries = new ArrayList<>();

        // Starts every registration with an empty map, even though the static field already holds
        // one.
        step_data = new HashMap<>();
        dBhelper = new DBhelper(mActivity);
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        // onCreate runs on the UI thread, so runOnUiThread runs this Runnable at once rather than
        // posting it. The returned token is not used here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyInstanceIDListenerService.getRefreshedToken();
            }
        });

        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);
        // Built before getCountryData is called. Country_code_list shows pDialog only when it is
        // non-null, so creating it later would skip the wait dialog on the first fetch.
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        pDialog.setCancelable(false);

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_next();
            }
        });

        back_to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        visibility_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the selected state. Selected is sent as visibility "1" and unselected as
                // "0".
                if (visibility_switch.isSelected() == false) {
                    visibility_switch.setSelected(true);
                } else {
                    visibility_switch.setSelected(false);
                }
            }
        });

        country_code_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no countries loaded yet, a tap only starts the download. Its onPostExecute
                // fills the list but does not open the picker, so the user taps again.
                if (arrAllCountries.size() > 0) {
                    dialogCountryList();
                } else {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        Country_code_list country_code_list = new Country_code_list();
                        country_code_list.execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            }
        });

        //---------------------- Disallowing spaces in user name field -----------------------//

        InputFilter filter = new InputFilter() {
            // Returning null accepts the typed text unchanged. Otherwise the same text without
            // space characters replaces it, so pasting "ab cd" inserts "abcd".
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
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        // Carries the source's spans over to the filtered text, so styled or
                        // composing input keeps its spans after spaces are removed.
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                // isSpaceChar is true for Unicode space, line and paragraph separators. Tabs and
                // newlines are not space chars, so this filter lets them through.
                return !Character.isSpaceChar(c);
            }
        };

        edt_your_name.setFilters(new InputFilter[]{filter});

        // Called after setUI because it writes to tv_country_code and flag_image.
        getCountryData();

    }

    private void setUI() {
        edt_your_name = (EditText) findViewById(R.id.edt_username);
        edt_first_name = (EditText) findViewById(R.id.edt_first_name);
        edt_last_name = (EditText) findViewById(R.id.edt_last_name);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_telephone = (EditText) findViewById(R.id.edt_telephone);
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);

        btn_register = (TextView) findViewById(R.id.btn_register);
        back_to_login = (TextView) findViewById(R.id.back_to_login);

        country_code_layout = (LinearLayout) findViewById(R.id.country_code_layout);
        tv_country_code = (TextView) findViewById(R.id.country_code);
        flag_image = (ImageView) findViewById(R.id.flag_image);
        visibility_switch = (ImageView) findViewById(R.id.visibility_switch);
        // On at the start: an untouched switch sends visibility "1".
        visibility_switch.setSelected(true);
    }

    private void save_next() {

        if (edt_your_name.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_user_name_empty));
            edt_your_name.requestFocus();
        } else if (edt_first_name.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_first_name_empty));
            edt_first_name.requestFocus();
        } else if (edt_email.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
            edt_email.requestFocus();
        } else if (!isEmailValid(edt_email.getText().toString().trim())) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
            edt_email.requestFocus();
        } else if ((edt_telephone.getText().toString().trim().isEmpty() || edt_telephone.getText().toString().trim().length() < 6) || (edt_telephone.getText().toString().trim().length() > 12)) {
            if (edt_telephone.getText().toString().trim().isEmpty()) {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_telphone_empty));
            } else {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_phone_lessthen_six_error));
            }
            edt_telephone.requestFocus();
        } else if (country_code.length() == 0) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_country_code_empty));
        } else if (edt_password.getText().toString().isEmpty() || edt_password.getText().toString().length() < 6) {
            if (edt_password.getText().toString().isEmpty()) {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_error));
            } else {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_lessthen_six_error));
            }
            edt_password.requestFocus();
        } else if (edt_confirm_password.getText().toString().isEmpty() || !edt_confirm_password.getText().toString().equals(edt_password.getText().toString())) {
            if (edt_confirm_password.getText().toString().isEmpty()) {
                MyCustomeToast.showToast(mActivity, getString(R.string.alert_confirm_password_blank));
            } else {
                MyCustomeToast.showToast(mActivity, getString(R.string.alert_confirm_password_match_error));
            }
            edt_confirm_password.requestFocus();
        } else if (!validateUsing_libphonenumber(country_code, edt_telephone.getText().toString().trim())) {
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_telephone_invalid));
            edt_telephone.requestFocus();
        } else if (CheckInternetConection.isInternetConnection(mActivity)) {
            String device_gcm_id = MyInstanceIDListenerService.getRefreshedToken();

            step_data.put("user_name", edt_your_name.getText().toString().trim());
            step_data.put("first_name", edt_first_name.getText().toString().trim());
            step_data.put("last_name", edt_last_name.getText().toString().trim());
            step_data.put("email", edt_email.getText().toString().trim());
            step_data.put("password", edt_password.getText().toString());
            step_data.put("mobile", edt_telephone.getText().toString().trim());
            step_data.put("user_type", "Normal");
            step_data.put("country_code", country_code);
            step_data.put("country_name", country_name);
            step_data.put("account_type", "normal");
            step_data.put("device_type", "Android");
            step_data.put("device_token", device_gcm_id);
            // ANDROID_ID is a per-device identifier kept by the platform settings provider.
            step_data.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            step_data.put("visibility", visibility_switch.isSelected() ? "1" : "0");

            Intent i = new Intent(mActivity, NormalStep2Activity.class);
            // Started for a result, so that a successful step two, returning RESULT_OK, also
            // closes this screen.
            startActivityForResult(i, IntentRequestCode);
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    private boolean isEmailValid(String email) {
        String expression = "^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Checks the typed national number against the chosen calling code's region with
     * libphonenumber. A parse failure leaves phoneNumber null, which gives false.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (countryCode.contains("+")) {
            // A code such as "+44" becomes "44" so it can be parsed as an int.
            countryCode = countryCode.replace("+", "");
            Log.d("countryCode", countryCode);
        }
        // Maps the calling code to its main region: 44 gives "GB". An unknown code gives
        // libphonenumber's unknown region, whose numbers do not validate.
        String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(phNumber, isoCode);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // isValidNumber checks both length and number pattern for the region. A number can
        // therefore pass the 6-12 length check in save_next and still fail here.
        boolean isValid = phoneNumber != null && phoneUtil.isValidNumber(phoneNumber);
        if (isValid) {
            String internationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            Log.d("", "Phone Number is Valid " + internationalFormat);
            return true;
        } else {
            Log.d("", "Phone Number is Invalid " + phoneNumber);
            return false;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void checkLocationPermission2() {

        // Resets HomeActivity's static search state, with distance "50" and everything else empty,
        // before the next screen opens.
        HomeActivity.distance = "50";
        HomeActivity.cat_id = "";
        HomeActivity.str_user_name = "";
        HomeActivity.str_search_user_id = "";
        HomeActivity.str_search_location = "";
        HomeActivity.lattitude = "";
        HomeActivity.longitude = "";

        DBhelper dBhelper = new DBhelper(mActivity);
        dBhelper.clearDatabse();

        // Without fine-location permission the user goes to GeoLocationActivity first; with it,
        // straight to HomeActivity.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent mainIntent = new Intent(mActivity, GeoLocationActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags sets CLEAR_TOP and addFlags adds the other two. NEW_TASK with CLEAR_TASK
            // empties the back stack, so Back cannot return to registration.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        } else {
            Intent mainIntent = new Intent(mActivity, HomeActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both parts must match. A cancelled step two leaves this screen open with its fields
        // still filled.
        if (resultCode == RESULT_OK && requestCode == IntentRequestCode) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void dialogCountryList() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A new dialog and adapter are built on every open, so a search typed last time is not
        // kept.
        View dialogView = inflater.inflate(R.layout.country_list_popup, null);
        dialogBuilder.setView(dialogView);
        alert11 = dialogBuilder.create();
        ListView filter_categories_layout = (ListView) dialogView.findViewById(R.id.filter_categories_layout);
        final EditText et_search_country = (EditText) dialogView.findViewById(R.id.et_search_country);
        final ImageView iv_clear = (ImageView) dialogView.findViewById(R.id.iv_clear);

        // The adapter constructor resets arrSearchCountries to the full list, so the dialog opens
        // unfiltered.
        final CountryAdapter catAdapter = new CountryAdapter(arrAllCountries);
        filter_categories_layout.setAdapter(catAdapter);
        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position refers to the filtered list. After typing "sen", position 0 is the
                // first matching country, not arrAllCountries' first entry.
                country_code = arrSearchCountries.get(position).code;
                country_name = arrSearchCountries.get(position).name;
                tv_country_code.setText(arrSearchCountries.get(position).code);

                Glide.with(mActivity)
                        .load(arrSearchCountries.get(position).image)
                        .asBitmap()
                        .into(flag_image);
                flag_image.setVisibility(View.VISIBLE);

                alert11.dismiss();


            }
        });

        et_search_country.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lower-cased with the default locale, as filter lower-cases the names, so
                // matching ignores case.
                String text = et_search_country.getText().toString().toLowerCase(Locale.getDefault());
                if (text.length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.GONE);
                }
                catAdapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides iv_clear and restores the
                // full list.
                et_search_country.setText("");
            }
        });

        alert11.show();
    }

    private void getCountryData() {

        // Appends DB rows to the list. A fetch is only started while the list is empty, so the
        // later call from Country_code_list starts from an empty list.
        arrAllCountries.addAll(dBhelper.getCountryData());

        if (arrAllCountries.size() > 0) {

            for (int i = 0; i < arrAllCountries.size(); i++) {
                // Preselects the entry whose name matches ignoring case. If none matches,
                // country_code stays empty until the user picks one.
                if (arrAllCountries.get(i).name.equalsIgnoreCase("Senegal")) {

                    country_code = arrAllCountries.get(i).code;
                    country_name = arrAllCountries.get(i).name;
                    tv_country_code.setText(arrAllCountries.get(i).code);

                    Glide.with(mActivity)
                            .load(arrAllCountries.get(i).image)
                            .asBitmap()
                            .into(flag_image);
                    flag_image.setVisibility(View.VISIBLE);

                    break;
                }
            }
        } else {
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                Country_code_list country_code_list = new Country_code_list();
                country_code_list.execute();
            } else {
                DialogClasses.showDialogInternetAlert(mActivity);
            }
        }
    }

    /**
     * Shows arrSearchCountries, which belongs to the outer class; the constructor and filter
     * rewrite it in place.
     */
    private class CountryAdapter extends BaseAdapter {
        private LayoutInflater layoutinflater;

        CountryAdapter(List<CountryModel> countryModelList) {
            layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arrSearchCountries.clear();
            arrSearchCountries.addAll(countryModelList);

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates only when no view is recycled. The ViewHolder stored as the tag saves
                // repeated findViewById calls.
                convertView = layoutinflater.inflate(R.layout.country_row_itemview, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Highlights the currently chosen country. The white branch is needed because a
            // recycled row keeps the color it had before.
            if (country_name.equalsIgnoreCase(arrSearchCountries.get(position).name)) {
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.professional_btn_txt_color));
            } else {
                holder.item_view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
            }

            holder.country_name.setText(arrSearchCountries.get(position).name);
            holder.country_code.setText(arrSearchCountries.get(position).code);

            Glide.with(mActivity)
                    .load(arrSearchCountries.get(position).image)
                    .asBitmap()
                    .into(holder.flag);
            return convertView;
        }

        private class ViewHolder {
            private LinearLayout item_view;
            private TextView country_name, country_code;
            private ImageView flag;

            ViewHolder(View v) {
                item_view = (LinearLayout) v.findViewById(R.id.item_view);
                country_name = (TextView) v.findViewById(R.id.country_name);
                country_code = (TextView) v.findViewById(R.id.country_code);
                flag = (ImageView) v.findViewById(R.id.flag_image);
            }
        }

        /**
         * An empty query restores every country. Otherwise names are kept whose lower-cased form
         * contains the query, e.g. "an" keeps any name with "an" in it.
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
            // Tells the ListView to redraw from the rebuilt arrSearchCountries.
            notifyDataSetChanged();
        }
    }

    /**
     * Downloads the country list and stores it with DBhelper. The UI reloads from storage, never
     * straight from the response.
     */
    private class Country_code_list extends AsyncTask<Void, Void, Void> {
        String response = "", message;
        boolean status;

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
                // Runs off the UI thread. An empty response skips parsing and leads to the
                // no-response toast.
                response = UtilClass.sendAndRetrievData(WebServiceUrls.Country_list, "GET", "");
                if ((response != null) && (response.length() > 0)) {
                    JSONObject json = new JSONObject(response);
                    // A missing "status" or "message" key throws JSONException, which is caught.
                    // status then stays false.
                    status = json.getBoolean("status");
                    message = json.getString("message");

                    if (status) {
                        JSONArray data = json.optJSONArray("data");
                        if ((data != null) && (data.length() > 0)) {
                            // Saved from the background thread. onPostExecute later reads it back
                            // through getCountryData.
                            dBhelper.setCountryData(data);

                        }
                    }
                }

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // status and message are written on the background thread and read here on the UI
                // thread once doInBackground has returned. A success that stored no country shows
                // the no-response toast, as another getCountryData would fetch again, without end.
                if ((response != null) && (response.length() > 0)) {

                    // Rereads storage so that only a successful download that actually stored rows
                    // triggers a reload.
                    if (status && !dBhelper.getCountryData().isEmpty()) {
                        getCountryData();
                    } else {
                        // A failed status shows the server's message.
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

    /**
     * Posts the registration and, on success, saves the returned profile to the app's shared
     * preferences.
     */
    private class Register extends AsyncTask<Void, Void, Void> {
        String response, message, visibility = "";
        MultipartUtility multipart;
        boolean status;
        String device_gcm_id;
        String str_email, str_phone, str_name, str_first_name, str_last_name, str_password, str_user_type;
        /**
         * The editor is created when the task object is built, on the thread that constructs it.
         */
        final SharedPreferences.Editor editor = prefeMain.edit();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            // Field values are read here on the UI thread. doInBackground uses these copies and
            // not the views.
            str_name = edt_your_name.getText().toString().trim();
            str_first_name = edt_first_name.getText().toString().trim();
            str_last_name = edt_last_name.getText().toString().trim();
            str_email = edt_email.getText().toString().trim();
            str_phone = edt_telephone.getText().toString().trim();
            str_password = edt_password.getText().toString();
            str_user_type = "Normal";
            visibility = visibility_switch.isSelected() ? "1" : "0";

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The token is fetched again here, on the background thread, when the post runs.
                device_gcm_id = MyInstanceIDListenerService.getRefreshedToken();

                multipart = new MultipartUtility(WebServiceUrls.Custom_Register, "UTF-8");

                step_data.put("user_name", str_name);
                step_data.put("first_name", str_first_name);
                step_data.put("last_name", str_last_name);
                step_data.put("email", str_email);
                step_data.put("password", str_password);
                step_data.put("mobile", str_phone);
                step_data.put("user_type", str_user_type);
                step_data.put("country_code", country_code);
                step_data.put("country_name", country_name);
                step_data.put("account_type", "normal");
                step_data.put("device_type", "Android");
                step_data.put("device_token", device_gcm_id);
                step_data.put("visibility", visibility);

                // The server reply comes back as text. Null or empty text leads to the no-response
                // toast.
                response = multipart.finish1();

                if ((response != null) && (response.length() > 0)) {
                    JSONObject object = new JSONObject(response);
                    message = object.getString("message");
                    status = object.getBoolean("status");

                    // Each listed key of "data" is read with getString, which throws for a missing
                    // key. The exception is caught below, leaving the remaining edits unsaved.
                    if (status) {
                        JSONObject data = object.getJSONObject("data");
                        editor.putString("FB_profile_pic", data.getString("image"));
                        editor.putString("user_id", data.getString("id"));
                        editor.putString("first_name", data.getString("first_name"));
                        editor.putString("last_name", data.getString("last_name"));
                        editor.putString("email", data.getString("email"));
                        editor.putString("mobile", data.getString("phone"));
                        editor.putString("user_type", data.getString("user_type"));
                        editor.putString("commany_name", data.getString("company_name"));
                        editor.putString("country_code", data.getString("country_code"));
                        editor.putString("country_name", data.getString("country_name"));
                        editor.putString("visible", data.getString("visibility"));
                        editor.putString("category_id", data.getString("category_id"));
                        // Both map options are stored as "0" for a new account.
                        editor.putString("isAddedFriend_see_on_map", "0");
                        editor.putString("isFav_see_on_map", "0");

                        editor.apply();
                        editor.commit();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (response != null && !response.isEmpty() && response.length() > 0) {

                // Success moves on via checkLocationPermission2; failure shows the server's
                // message.
                if (status) {
                    checkLocationPermission2();
                } else {
                    MyCustomeToast.showToast(mActivity, message);
                }
            } else {
                MyCustomeToast.showToast(mActivity, "" + getString(R.string.noresponse));
            }
        }
    }
}
