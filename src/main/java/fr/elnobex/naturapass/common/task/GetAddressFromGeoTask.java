/*
 * Reverse-geocodes one latitude/longitude pair into a formatted address and, for the second
 * listener type, a city name. onPreExecute presets the response code to 400 and picks one entry of
 * the search_map_keys string array at random. doInBackground requests the geocoding service and
 * parses the reply into the address and cityName fields. onPostExecute hands those fields to
 * whichever listener the chosen constructor stored. A non-200 code gives the listeners empty
 * strings, while a 200 reply that yields nothing gives them nulls.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAddressFromGeoTask extends AsyncTask<Void, Void, String> {
    private GetListener listener;
    private String address;
    private Context mContext;

    private double LATITUDE;
    private double LONGITUDE;
    private WebResponse response;
    private String api;

    private String cityName;
    /**
     * Set only by the second constructor; a non-null value is what enables the city search in
     * doInBackground.
     */
    private GetListener2 listener2;

    public GetAddressFromGeoTask(Context c, double lat, double lng, GetListener listener) {
        this.listener = listener;
        LATITUDE = lat;
        LONGITUDE = lng;
        mContext = c;
    }

    public GetAddressFromGeoTask(Context c, double lat, double lng, GetListener2 listener2) {
        this.listener2 = listener2;
        LATITUDE = lat;
        LONGITUDE = lng;
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;

        String keys[] = mContext.getResources().getStringArray(R.array.search_map_keys);

        // nextInt(keys.length) returns an index from 0 to length-1, so with three entries one of
        // 0, 1 or 2 is chosen; the entry is appended verbatim after '&' in the request URL.
        api = keys[new Random().nextInt(keys.length)];
    }

    @Override
    protected String doInBackground(Void... params) {
        // The doubles are concatenated with Java's default conversion, so 48.85 and 2.35 become
        // latlng=48.85,2.35.
        String url = "https://maps.google.com/maps/api/geocode/json?latlng=" + LATITUDE + "," + LONGITUDE + "&sensor=false&" + api;
        try {
            response = BaseWebService.getInstance().getOtherServer(url);
            if (response.code == 200) {
                if (!TextUtils.isEmpty(response.content)) {
                    JSONObject obj = new JSONObject(response.content);
                    if (obj.has("results")) {
                        JSONArray arr = obj.getJSONArray("results");
                        if (arr != null && arr.length() > 0) {
                            // Only the first result is read; the rest are ignored.
                            JSONObject tmp = arr.getJSONObject(0);
                            if (tmp.has("formatted_address")) {
                                address = tmp.getString("formatted_address");
                            }

                            // The city is only looked up when listener2 is set, because the
                            // single-string listener never receives it.
                            if (tmp.has("address_components") && listener2 != null) {
                                JSONArray arr1 = tmp.getJSONArray("address_components");
                                if (arr1 != null && arr1.length() > 0) {
                                    for (int i = 0; i < arr1.length(); i++) {
                                        JSONObject ad_c = arr1.getJSONObject(i);
                                        if (ad_c.has("types")) {
                                            JSONArray t = ad_c.getJSONArray("types");
                                            if (t != null && t.length() > 0) {
                                                for (int j = 0; j < t.length(); j++) {
                                                    String type = (String) t.get(j);
                                                    // The first component, in reply order, whose types
                                                    // include locality or administrative_area_level_1
                                                    // wins. If a region component precedes the locality,
                                                    // the region's long_name becomes cityName.
                                                    if (type.equalsIgnoreCase("locality") || type.equalsIgnoreCase("administrative_area_level_1")) {
                                                        if (ad_c.has("long_name")) {
                                                            cityName = ad_c.getString("long_name");
                                                            // Returning here leaves both loops at once; the
                                                            // returned string is never used by onPostExecute.
                                                            return "";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the HTTP code decides the branch, so a 200 reply with no results still passes the
        // null address and cityName through.
        if (response.code == 200) {
            if (listener != null) {
                listener.finish(address);
            }
            if (listener2 != null) {
                listener2.finish(address, cityName);
            }
        } else {
            if (listener != null) {
                listener.finish("");
            }
            if (listener2 != null) {
                listener2.finish("", "");
            }

        }
    }

    public interface GetListener {
        void finish(String values);
    }

    public interface GetListener2 {
        void finish(String address, String city);
    }

}
