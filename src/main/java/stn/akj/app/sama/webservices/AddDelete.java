package stn.akj.app.sama.webservices;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Posts a JSON object to a web-service URL and gives the raw reply as its result (null when the
 * request failed). The screens run it as new AddDelete(url, json, activity).execute().get(), so
 * the reply comes from doInBackground and no UI is shown.
 */
public class AddDelete extends AsyncTask<Void, Void, String> {

    private String url;
    private JSONObject params;

    public AddDelete(String url, JSONObject params, Activity activity) {
        this.url = url;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String response = null;
        try {
            response = UtilClass.sendAndRetrievData(url, "POST", params.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
