/*
 * Reports how many times an ad was viewed to the distributor stats endpoint. A 200 reply resets
 * the stored per-ad view counter to zero. Any other code shows the reply content as a toast,
 * unless the task was cancelled. The request is skipped entirely if the task is cancelled before
 * it runs.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

public class SetStatsDoInBackground extends AsyncTask<Void, Void, Void> {
    Context context;
    WebResponse response = new WebResponse();
    int id,nbview;

    public SetStatsDoInBackground(Context context,int nb,int id) {
        this.context = context;
        this.nbview = nb;
        this.id=id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancellation before the task starts means no request is sent.
        if (!isCancelled()) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        cancel(true);
    }

    public void getWebserviceDetails() {
        try {

            // For example, id 7 and nbview 3 give "distributors/stats/ads?ads=7&view=3".
            final String params = "distributors/stats/ads?ads="+id+"&view="+nbview;
            response = BaseWebService.getInstance(60).get(params);

            switch (response.code) {
                case 200:
                    // Only a 200 reply clears "nb_view_for_ad_<id>". With any other code the
                    // counter is kept.
                    PreferenceUtils.saveInt("nb_view_for_ad_"+id, 0, context);
                    break;
                // Code 1000 and every other non-200 code are handled the same way, by showing the
                // reply content.
                case 1000:
                    if(!isCancelled()) {
                        Toast.makeText(context, response.content, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    if(!isCancelled()) {
                        Toast.makeText(context, response.content, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

        } catch (Exception e) {
            // Failures are logged under the tag "AdActivity", and the stored counter is not reset.
            Logger.e("AdActivity", "Exception", e);
        }
    }
}
