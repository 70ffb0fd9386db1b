/*
 * getCount and getItem read resultList rather than the ArrayAdapter's own storage, which stays
 * empty. Typing makes the AutoCompleteTextView run the filter: performFiltering calls autocomplete
 * over the network on the filter's worker thread, and publishResults then swaps in the new list on
 * the UI thread and notifies. The view therefore only ever shows the last finished lookup.
 */
package stn.akj.app.sama.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import stn.akj.app.sama.R;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Place suggestions for an AutoCompleteTextView. Its filter asks the Places Autocomplete web API
 * for the typed text and keeps each prediction's description; an item is that description, as a
 * String. Each row is the given layout, with the description in its first TextView.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String LOG_TAG = "PlacesAutoComplete";

    private final Context context;
    private final int resource;
    /**
     * Replaced, never filled in place, so getView on the UI thread never sees a list that the
     * worker is still building.
     */
    private ArrayList<String> resultList = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A given convertView is reused; only a missing one is inflated from the row layout.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText(getItem(position));
        }
        return view;
    }

    /**
     * Depth-first search for the first TextView: the view itself, or else each child in order,
     * descending into nested groups. A LinearLayout holding an ImageView and then a TextView
     * returns that TextView; a layout with no TextView returns null and the row stays blank.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView textView = findTextView(group.getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results empty with count 0, which publishResults
                // turns into an empty list.
                if (constraint != null) {
                    // Runs on the filter's own worker thread, so the web call may block here.
                    ArrayList<String> list = autocomplete(constraint.toString());
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A lookup with no predictions and a failed call both arrive here with count 0 and
                // empty the list; notifyDataSetInvalidated tells the view that the data is gone.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Blocking Places Autocomplete call: the predictions' descriptions in the server's order, or an
     * empty list when the request or its reply fails.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // The input is URL-encoded so that spaces and & do not break the query; "Rue 10" is
            // sent as "Rue+10".
            String url = WebServiceUrls.MAPS_URL + "maps/api/place/autocomplete/json?input=" + URLEncoder.encode(input, "utf8")
                    + "&key=" + context.getString(R.string.app_map_android_key);
            String response = UtilClass.sendAndRetrievDatas3(url, "GET");
            if (response == null || response.isEmpty()) {
                return list;
            }
            // A JSONException, for example from a prediction without a description, stops the
            // loop, and the descriptions read before it are still returned.
            JSONArray predsJsonArray = new JSONObject(response).getJSONArray("predictions");
            for (int i = 0; i < predsJsonArray.length(); i++) {
                list.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return list;
    }
}
