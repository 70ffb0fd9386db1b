package model_classes;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;

import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Posts the phone numbers of the address book (paramsData: "user_id" and "mobileno", the numbers
 * joined by commas) to match_phone_contact and hands the raw reply to the listener on the UI
 * thread. The listener is always called, with "" when the request failed, because the screen
 * hides its progress bar there. The task shows no UI of its own, so the activity is not kept.
 */
public class CheckContactInAppAsynkTask extends AsyncTask<Void, Void, String> {

    private JSONObject paramsData;
    private OnTaskCompleteListenerInterface listener;

    public CheckContactInAppAsynkTask(Activity mActivity, JSONObject paramsData, OnTaskCompleteListenerInterface listener) {
        this.paramsData = paramsData;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        try {
            response = UtilClass.sendAndRetrievData(WebServiceUrls.matchPhoneContacts, "POST", paramsData.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        listener.onTaskComplete(response != null ? response : "");
    }
}
