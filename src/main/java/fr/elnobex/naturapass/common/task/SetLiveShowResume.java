/*
 * Tells the server that a lounge's summary has been seen. The GET is sent only when connected, and
 * the task yields true only for a 200 reply. The result reaches the SetLiveShown callback on the
 * UI thread.
 */
package fr.elnobex.naturapass.common.task;

import android.os.AsyncTask;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.services.BaseWebService;

public class SetLiveShowResume extends AsyncTask<Void, Void, Boolean>{
    private WebResponse response;
    private SetLiveShown callback;
    private int loungeID;
    private MainActivity mActivity;

    public SetLiveShowResume(SetLiveShown callback, MainActivity mActivity , int loungeId){
        this.callback = callback;
        this.mActivity = mActivity;
        this.loungeID = loungeId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        response = new WebResponse();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean completed = false;
        String fetchUrl = "v2/lounge/summaryseen?id="+loungeID;
        // Offline, no request is made and the result is false.
        if (ConnectivityUtils.isConnected(mActivity)) {
            try {
                response = BaseWebService.getInstance().get(fetchUrl);
                if (response.code == 200) {
                    completed = true;
                }
            } catch (Exception e) {

            }
        }
        return completed;
    }

    @Override
    protected void onPostExecute(Boolean completed) {
        super.onPostExecute(completed);
        callback.onCompleted(completed);
    }
}
