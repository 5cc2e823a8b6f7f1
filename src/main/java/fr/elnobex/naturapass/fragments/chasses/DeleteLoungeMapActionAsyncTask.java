/*
 * Sends a DELETE request for one lounge's map action on a background thread. onPreExecute first
 * sets response to an empty WebResponse, then doInBackground calls getWebserviceDetails, which
 * builds the URL and stores the service's reply in response. Exceptions in either step are logged
 * and swallowed, so the task ends normally.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

public class DeleteLoungeMapActionAsyncTask extends AsyncTask<Void, Void, Void> {
    private final String TAG = DeleteLoungeMapActionAsyncTask.class.getName();

    private Context context;
    private WebResponse response;
    private String loungeId;

    public DeleteLoungeMapActionAsyncTask(Context context, String loungeId) {
        this.context = context;
        this.loungeId = loungeId;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return null;
    }

    public void getWebserviceDetails() {
        try {
            // The URL joins the lounges base, a slash, the lounge id, the map-action path and then
            // the device token from preferences; for id 12 that reads lounges_url + "/12" +
            // deleteLoungeMapAction_url + token.
            String url = context.getString(R.string.lounges_url) + "/" + loungeId + context.getString(R.string.deleteLoungeMapAction_url) + PreferenceManager.getDeviceToken(context);
            // On an exception, response keeps the empty WebResponse set in onPreExecute.
            response = BaseWebService.getInstance().delete(url);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
