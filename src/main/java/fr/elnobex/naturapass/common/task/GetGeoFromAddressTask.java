/*
 * Forward-geocodes a free-text address into a LatLng. onPreExecute presets code 400 and picks a
 * random search_map_keys entry. doInBackground requests the geocoding service, and getLatLng reads
 * the first result's geometry.location. The listener receives that LatLng, or null when the code
 * is not 200 or parsing fails.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGeoFromAddressTask extends AsyncTask<Void, Void, LatLng> {
    private GetListener listener;
    private String key;
    private Context mContext;
    private WebResponse response;
    private String api;

    public GetGeoFromAddressTask(String key, Context c, GetListener listener) {
        this.listener = listener;
        this.key = key;
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;

        String keys[] = mContext.getResources().getStringArray(R.array.search_map_keys);

        // nextInt(keys.length) yields an index from 0 to length-1 in the string array.
        api = keys[new Random().nextInt(keys.length)];

    }

    @Override
    protected LatLng doInBackground(Void... params) {
        // key is URL-encoded before it is appended to the request.
        String url = "https://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(key) + "&sensor=false&" + api;
        try {
            response = BaseWebService.getInstance().getOtherServer(url);
            if (response.code == 200) {
                if (!TextUtils.isEmpty(response.content)) {
                    return getLatLng(new JSONObject(response.content));
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Reads results[0].geometry.location. An empty results array or any missing key raises
     * JSONException, and null is returned.
     */
    public LatLng getLatLng(JSONObject jsonObject) {
        try {
            Double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            Double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            return new LatLng(lat, lng);
        } catch (JSONException e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(LatLng values) {
        // Even with a 200 reply the value may be null, so listeners must handle null on both
        // branches.
        if (response.code == 200) {
            listener.finish(values);

        } else {
            listener.finish(null);
        }
    }

    public interface GetListener {
        public void finish(LatLng values);
    }

}
