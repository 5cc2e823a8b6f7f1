/*
 * Looks up the elevation of one coordinate pair from the elevation web service and passes it to
 * the listener as a string. One search_map_keys entry is chosen at random for the request. The
 * response code is preset to 400, so the listener gets "" unless the request was answered with
 * 200.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONObject;

public class GetElevationFromGeoTask extends AsyncTask<Void, Void, String> {
    private GetListener listener;
    private Context mContext;

    private double LATITUDE;
    private double LONGITUDE;
    private WebResponse response;
    private String api;

    public GetElevationFromGeoTask(Context c, double lat, double lng, GetListener listener) {
        this.listener = listener;
        LATITUDE = lat;
        LONGITUDE = lng;
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;

        String keys[] = mContext.getResources().getStringArray(R.array.search_map_keys);

        api = keys[new Random().nextInt(keys.length)];
    }

    @Override
    protected String doInBackground(Void... params) {
        String altitude = "";
        String url = "https://maps.googleapis.com/maps/api/elevation/json?locations=" + LATITUDE + "," + LONGITUDE + "&" + api;

        try {
            response = BaseWebService.getInstance().getOtherServer(url);
            if (response.code == 200) {
                if (!TextUtils.isEmpty(response.content)) {

                    JSONObject jobj = new JSONObject(response.content);

                    // getString renders the first result's numeric elevation as text, so 35.2
                    // becomes "35.2". A missing or empty results array throws, the exception is
                    // swallowed, and altitude stays "".
                    altitude = jobj.getJSONArray("results").getJSONObject(0).getString("elevation");
                }
            }
        } catch (Exception e) {
        }

        return altitude;
    }

    @Override
    protected void onPostExecute(String altitude) {
        // A 200 reply whose body could not be parsed still delivers "" here, because altitude kept
        // its initial value.
        if (response.code == 200) {

            // There is no null check, so a listener must be supplied.
            listener.finish(altitude);
        } else {
            listener.finish("");
        }
    }

    public interface GetListener {
        public void finish(String altitude);
    }

}
