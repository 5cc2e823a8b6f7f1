/*
 * Posts caller-supplied data to a hunt's "publications/bygroups" endpoint. On a 200 reply, the
 * "sqlite" array, if present, refreshes the cached map publications in CommonCacheDB. The listener
 * then learns on the UI thread whether the code was 200.
 */
package fr.elnobex.naturapass.common.task;

import android.os.AsyncTask;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class PutImportGroupDoInBackground extends AsyncTask<Void, Void, Void> {
    private PutReadMessageListener listener;
    private WebResponse response;
    private String data , loungeID;

    public interface PutReadMessageListener {
        public void finish(boolean succeed);
    }

    public PutImportGroupDoInBackground(String loungeID,String data, PutReadMessageListener listener) {
        this.loungeID = loungeID;
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The fresh response lets onPostExecute read a code even if the post throws.
        response = new WebResponse();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String urlString = "v2/hunts/" + this.loungeID + "/publications/bygroups";
            response = BaseWebService.getInstance().post(urlString, data);
            if (response.code == 200) {
                JSONObject jsonObject = new JSONObject(response.content);
                if (jsonObject.has("sqlite")) {
                    // This cache update runs on the background thread, so it completes before the
                    // listener is called.
                    CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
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
        // Any failure or thrown exception ends here and yields finish(false).
        if (response != null && response.code == 200) {
            listener.finish(true);
        }else{
            listener.finish(false);
        }
    }
}
