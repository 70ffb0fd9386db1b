/*
 * Runs the first registration screen. It collects the user name, business name, optional first and
 * last names, email, telephone with a country code, a password entered twice and a service
 * category. The countries are read from the local DBhelper store. If that store is empty, they are
 * fetched from the web service, saved, and then read back again. Categories are fetched the first
 * time the service field is tapped, and the list is kept for later taps. next() checks the fields
 * in a fixed order, and only when every check passes and the device is online does it fill the
 * static step1_data map and start StepTwoActivity.
 */
package stn.akj.app.sama.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import model_classes.CategoryModel;
import model_classes.CountryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * The two selection dialogs, the adapters and the two background tasks all read and write the
 * fields below. The shared state lives in this activity and is not passed between them.
 */
public class StepOneActivity extends AppCompatActivity {
    /**
     * Holds this activity as a Context for the inner adapters and tasks, which would otherwise
     * need StepOneActivity.this.
     */
    private Activity mActivity;
    /**
     * Holds whichever selection dialog was opened last, either categories or countries. Each new
     * dialog replaces it, and the item listeners and onResume dismiss it through this field.
     */
    private AlertDialog alert11;
    private LinearLayout country_code_layout;
    private ProgressDialog progressDialog;
    private List<CategoryModel> category_list;
    /**
     * All three stay empty until a category or country is chosen. next() rejects an empty
     * country_code. cat_id is not checked directly; the visible service text is checked instead.
     */
    private String cat_id = "", country_code = "", country_name = "";
    /**
     * arrAllCountries is the full list loaded from the database. arrSearchCountries is the
     * filtered subset that CountryAdapter shows, so the positions of list clicks are indexes into
     * arrSearchCountries.
     */
    private List<CountryModel> arrAllCountries, arrSearchCountries;
    private ImageView flag_image;
    private EditText edt_name_bussiness, edt_first_name, edt_last_name, edt_email, edt_telephone, edt_password, edt_confirm_password, edt_username;
    private TextView edt_services;
    private TextView continue_to_step2, back_to_login, tv_country_code;
    /**
     * The map is static and is created again in every onCreate. It is cleared at the start of each
     * next() call and filled only when every check passes.
     */
    public static HashMap<String, String> step1_data;
    private DBhelper dBhelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_one);
        mActivity = this;
        dBhelper = new DBhelper(mActivity);
        step1_data = new HashMap<>();
        category_list = new ArrayList<>();
        arrAllCountries = new ArrayList<>();
        arrSearchCountries = new ArrayList<>();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        progressDialog.setCancelable(false);
        setUI();
        HideKeyboard.setupUI(findViewById(R.id.main_layout), mActivity);

        continue_to_step2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        back_to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A category list that was already fetched is reused. A failed fetch leaves the list
        // empty, so the next tap tries the request again.
        edt_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category_list.size() > 0) {
                    Category_popup();
                } else {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new Category_list().execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            }
        });

        // The same rule as for categories: the countries are fetched only while none are loaded,
        // and the dialog opens when the fetch completes and the list is filled.
        country_code_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrAllCountries.size() > 0) {
                    dialogCountryList();
                } else {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new Country_code_list().execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            }
        });

        // Removes space characters from what is typed or pasted into the user name. For example,
        // pasting "john doe" inserts "johndoe".
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Stays true only if every character in the range start..end is allowed. Returning
                // null then tells the framework to keep the source text unchanged.
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c)) {
                        sb.append(c);
                    } else {
                        keepOriginal = false;
                    }
                }
                CharSequence cs;
                if (keepOriginal) {
                    cs = null;
                } else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        // Copies any styling spans from the source onto the shortened text, up to
                        // the new length, so formatting carried by pasted text is kept on the
                        // characters that remain.
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        cs = sp;
                    } else {
                        cs = sb;
                    }
                }
                return cs;
            }

            private boolean isCharAllowed(char c) {
                // isSpaceChar matches the Unicode space, line and paragraph separators, such as
                // the ordinary space and the no-break space. It does not match tab or newline,
                // which are control characters.
                return !Character.isSpaceChar(c);
            }
        };

        edt_username.setFilters(new InputFilter[]{filter});
        // Runs after setUI, because picking the default country writes to tv_country_code and
        // flag_image.
        getCountryData();
    }

    private void setUI() {
        country_code_layout = (LinearLayout) findViewById(R.id.country_code_layout);
        flag_image = (ImageView) findViewById(R.id.flag_image);
        edt_name_bussiness = (EditText) findViewById(R.id.edt_name_bussiness);
        edt_first_name = (EditText) findViewById(R.id.edt_first_name);
        edt_last_name = (EditText) findViewById(R.id.edt_last_name);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_telephone = (EditText) findViewById(R.id.edt_telephone);
        edt_services = (TextView) findViewById(R.id.tv_services);
        continue_to_step2 = (TextView) findViewById(R.id.continue_to_step2);
        back_to_login = (TextView) findViewById(R.id.back_to_login);
        tv_country_code = (TextView) findViewById(R.id.country_code);
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);
        edt_username = (EditText) findViewById(R.id.edt_username);
    }

    private boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any category or country dialog still showing when the screen comes back, for
        // example after returning from StepTwoActivity.
        if (alert11 != null && alert11.isShowing()) {
            alert11.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The first check that fails shows its message and ends the call. Where a field is involved,
     * focus moves to it. The text fields are trimmed before they are checked, but both passwords
     * are compared exactly as typed.
     */
    private void next() {
        // Clearing first means a failed attempt leaves the map empty instead of holding data from
        // an earlier attempt.
        step1_data.clear();
        if (edt_username.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_user_name_empty));
            edt_username.requestFocus();
        } else if (edt_name_bussiness.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_bussiness_name_error));
            edt_name_bussiness.requestFocus();
        } else if (edt_email.getText().toString().trim().isEmpty() ||
                !isEmailValid(edt_email.getText().toString().trim())) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_invalid_email));
            edt_email.requestFocus();
        } else if (country_code.length() == 0) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_country_code_empty));
        } else if (edt_telephone.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_telphone_empty));
            edt_telephone.requestFocus();
        } else if (edt_password.getText().toString().isEmpty() ||
                edt_password.getText().toString().length() < 6) {
            if (edt_password.getText().toString().isEmpty()) {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_error));
            } else {
                MyCustomeToast.showToast(mActivity, getString(R.string.msg_password_lessthen_six_error));
            }
            edt_password.requestFocus();
        } else if (edt_confirm_password.getText().toString().isEmpty() ||
                !edt_confirm_password.getText().toString().equals(edt_password.getText().toString())) {
            if (edt_confirm_password.getText().toString().isEmpty()) {
                MyCustomeToast.showToast(mActivity, getString(R.string.alert_confirm_password_blank));
            } else {
                MyCustomeToast.showToast(mActivity, getString(R.string.alert_confirm_password_match_error));
            }
            edt_confirm_password.requestFocus();
        } else if (edt_services.getText().toString().trim().isEmpty()) {
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_empty_service));
        } else if (!validateUsing_libphonenumber(country_code, edt_telephone.getText().toString().trim())) {
            MyCustomeToast.showToast(mActivity, getString(R.string.alert_telephone_invalid));
            edt_telephone.requestFocus();
        } else {
            // Connectivity is checked only after all the fields are valid. The map stays empty
            // unless this branch fills it.
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                step1_data.put("user_name", edt_username.getText().toString().trim());
                step1_data.put("last_name", edt_last_name.getText().toString().trim());
                step1_data.put("company_name", edt_name_bussiness.getText().toString().trim());
                step1_data.put("first_name", edt_first_name.getText().toString().trim());
                step1_data.put("email", edt_email.getText().toString().trim());
                step1_data.put("mobile", edt_telephone.getText().toString().trim());
                // The placeholder row's id "0" never reaches here, because tapping row 0 in the
                // category dialog is ignored.
                step1_data.put("category_id", cat_id);
                step1_data.put("password", edt_password.getText().toString());
                step1_data.put("country_code", country_code);
                step1_data.put("country_name", country_name);
                // Stores the platform's per-device ANDROID_ID string with the form data.
                step1_data.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

                Intent i = new Intent(mActivity, StepTwoActivity.class);
                startActivity(i);
            } else {
                DialogClasses.showDialogInternetAlert(mActivity);
            }
        }
    }

    /**
     * Builds a new dialog each time it is called and replaces alert11. It expects category_list to
     * start with the placeholder row that Category_list inserts.
     */
    private void Category_popup() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.category_popup, null);
        builder1.setView(dialogView);
        alert11 = builder1.create();
        ListView filter_categories_layout = (ListView) dialogView.findViewById(R.id.filter_categories_layout);

        if (category_list.size() > 0) {
            CatAdapter catAdapter = new CatAdapter();
            filter_categories_layout.setAdapter(catAdapter);
            catAdapter.notifyDataSetChanged();
        }

        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is the "select category" placeholder. A tap on it does nothing and the
                // dialog stays open.
                if (i != 0) {
                    cat_id = category_list.get(i).cat_id;
                    edt_services.setText(category_list.get(i).cat_name);
                    alert11.dismiss();
                }
            }
        });
        alert11.show();
    }

    /**
     * Reads category_list directly, so list positions match the indexes the click listener uses.
     */
    private class CatAdapter extends BaseAdapter {
        LayoutInflater layoutinflater;

        CatAdapter() {
            layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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

            // Colours the currently chosen category differently. Position 0 is left out so the
            // placeholder is never shown as selected.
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
     * Creating the adapter copies all countries into arrSearchCountries again, so each opening of
     * the dialog starts unfiltered.
     */
    private void dialogCountryList() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.country_list_popup, null);
        builder1.setView(dialogView);
        alert11 = builder1.create();
        ListView filter_categories_layout = (ListView) dialogView.findViewById(R.id.filter_categories_layout);
        final EditText et_search_country = (EditText) dialogView.findViewById(R.id.et_search_country);
        final ImageView iv_clear = (ImageView) dialogView.findViewById(R.id.iv_clear);
        final CountryAdapter catAdapter = new CountryAdapter(arrAllCountries);
        filter_categories_layout.setAdapter(catAdapter);
        filter_categories_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes the filtered list. After typing "gal", position 0 is the first country
                // whose name contains "gal", not the first country overall.
                country_code = arrSearchCountries.get(i).code;
                country_name = arrSearchCountries.get(i).name;
                tv_country_code.setText(arrSearchCountries.get(i).code);
                Glide.with(mActivity).load(arrSearchCountries.get(i).image).asBitmap().into(flag_image);
                flag_image.setVisibility(View.VISIBLE);
                alert11.dismiss();
            }
        });

        // Capture Text in EditText
        et_search_country.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                // Lowercases with the default locale, as filter does for the country names, so the
                // search ignores case.
                String text = et_search_country.getText().toString().toLowerCase(Locale.getDefault());
                if (text.length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.GONE);
                }
                catAdapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which hides this button and restores the
                // full list through filter("").
                et_search_country.setText("");
            }
        });
        alert11.show();
    }

    /**
     * Posts a JSON body {"user_id":"1"} to the service-list endpoint. On the UI thread it then
     * either opens the category dialog or shows a message.
     */
    private class Category_list extends AsyncTask<Void, Void, Void> {
        boolean status;
        String message, response = "";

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
                // Clearing before the request stops a repeated fetch from adding the categories
                // twice.
                category_list.clear();
                String url = WebServiceUrls.Service_list;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", "1");
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    // getBoolean and getString throw if the key is missing, and the catch below
                    // then ends the parsing.
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (status) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object1 = jsonArray.getJSONObject(i);
                            CategoryModel categoryModel = new CategoryModel();
                            // Each entry needs both "id" and "name". The entries are appended in
                            // server order.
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // status is still false when the request or parsing threw, so no dialog opens in
                // that case; the server's message, or else the no-response one, is shown.
                if (status) {
                    CategoryModel categoryModel=new CategoryModel();
                    categoryModel.cat_id="0";
                    categoryModel.cat_name=getString(R.string.select_category);
                    // On success the placeholder is inserted at index 0. This shifts the server
                    // entries down by one, so the server's first category shows at position 1.
                    category_list.add(0,categoryModel);
                    Category_popup();
                } else {
                    MyCustomeToast.showToast(mActivity, message != null ? message : getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows arrSearchCountries, which is a shared field. Each new adapter resets its contents from
     * the list it is given.
     */
    private class CountryAdapter extends BaseAdapter {
        LayoutInflater layoutinflater;

        CountryAdapter(List<CountryModel> countryModelList) {
            layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list is copied into the existing shared list instead of being kept as a
            // reference, so later filtering never changes arrAllCountries.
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
                convertView = layoutinflater.inflate(R.layout.country_row_itemview, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Highlights the row whose name matches the selected country, ignoring case, so the
            // current choice stands out in both the filtered and unfiltered list.
            if (country_name.equalsIgnoreCase(arrSearchCountries.get(position).name)) {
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
         * Keeps the countries whose lowercased name contains the query. For example, "gal" keeps
         * any country name with that substring, and an empty query restores the whole list.
         */
        private void filter(String charText) {
            arrSearchCountries.clear();
            if (charText.length() == 0) {
                arrSearchCountries.addAll(arrAllCountries);
            } else {
                for (CountryModel wp : arrAllCountries) {
                    if (wp.name.toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        arrSearchCountries.add(wp);
                    }
                }
            }
            // Tells the ListView that arrSearchCountries was replaced, so it redraws with the new
            // count and rows.
            notifyDataSetChanged();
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
    }

    /**
     * Fetches the country list with GET and saves a non-empty "data" array to the database. It
     * then reloads the countries from the database instead of from the response.
     */
    private class Country_code_list extends AsyncTask<Void, Void, Void> {
        boolean status;
        String message, response = "";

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
                response = UtilClass.sendAndRetrievData(WebServiceUrls.Country_list, "GET", "");
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (status) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // Writes the countries on the background thread. onPostExecute reads
                            // them back through dBhelper.getCountryData.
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty or missing response, including one lost to an IOException, shows the
                // generic no-response toast, and so does a success that stored no country (another
                // getCountryData would fetch again, without end). A server failure shows the
                // server's own message.
                if (response != null && response.length() > 0) {
                    if (status && !dBhelper.getCountryData().isEmpty()) {
                        // getCountryData appends to arrAllCountries, so it relies on that list
                        // being empty. Every path here starts this task only while the list is
                        // empty.
                        getCountryData();
                    } else {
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
     * Appends the stored countries and preselects "Senegal" as the default. If no stored country
     * has that name, no default is set. If nothing is stored, it fetches the list when online or
     * else shows the no-internet alert.
     */
    private void getCountryData() {
        arrAllCountries.addAll(dBhelper.getCountryData());
        if (arrAllCountries.size() > 0) {
            for (int i = 0; i < arrAllCountries.size(); i++) {
                // The name comparison ignores case, and the break means the first matching country
                // wins.
                if (arrAllCountries.get(i).name.equalsIgnoreCase("Senegal")) {
                    country_code = arrAllCountries.get(i).code;
                    country_name = arrAllCountries.get(i).name;
                    tv_country_code.setText(arrAllCountries.get(i).code);
                    Glide.with(mActivity).load(arrAllCountries.get(i).image).asBitmap().into(flag_image);
                    flag_image.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                new Country_code_list().execute();
            } else {
                DialogClasses.showDialogInternetAlert(mActivity);
            }
        }
    }

    /**
     * Expects the country code to be digits, with an optional leading plus. For example, "+1"
     * becomes "1", then the integer 1, which is mapped to a region code.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String phNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (countryCode.contains("+")) {
            countryCode = countryCode.replace("+", "");
            Log.d("countryCode", countryCode);
        }
        String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // Parses the number against that region, so a national number without a plus is read
            // in that country's numbering plan. A number written with a leading plus is read by
            // its own country code.
            phoneNumber = phoneUtil.parse(phNumber, isoCode);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // An unparseable number counts as invalid
        if (phoneNumber == null) {
            Log.d("", "Phone Number is Invalid " + phoneNumber);
            return false;
        }

        // isValidNumber applies the library's length and prefix rules for the parsed number. The
        // international format is built only for the log line.
        boolean isValid = phoneUtil.isValidNumber(phoneNumber);
        if (isValid) {
            String internationalFormat = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            Log.d("", "Phone Number is Valid " + internationalFormat);
            return true;
        } else {
            Log.d("", "Phone Number is Invalid " + phoneNumber);
            return false;
        }
    }

}
