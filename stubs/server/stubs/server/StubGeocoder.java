/*
 * Stand-in for the device's geocoder (android.location.Geocoder, answered on a device by Google's
 * geocoding service): a Robolectric shadow that asks the stub server instead, with the requests of
 * Google's geocoding web API (GET maps/api/geocode/json?address=... for a search by name,
 * ?latlng=LAT,LNG for a reverse lookup), and answers the places of its "results"
 * (geometry.location, formatted_address and the "locality" of address_components). src/test/resources/robolectric.properties
 * registers it for every run, the tests' and the started program's.
 */
package stubs.server;

import android.location.Address;
import android.location.Geocoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class StubGeocoder {

    /**
     * The four bounding-box arguments are ignored here, unlike Geocoder, which keeps results
     * inside that box; a null name throws NullPointerException, not Geocoder's
     * IllegalArgumentException.
     */
    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        try {
            geocode("address=" + URLEncoder.encode(name, "UTF-8"), maxResults, listener);
        } catch (UnsupportedEncodingException e) {
            listener.onError(e.toString());
        }
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        // No range check here; Geocoder throws IllegalArgumentException outside -90..90 latitude
        // or -180..180 longitude.
        geocode("latlng=" + latitude + "," + longitude, maxResults, listener);
    }

    private static void geocode(String query, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> places = new ArrayList<>();
        try (InputStream in = new URL(System.getProperty("naturapass.server") + "maps/api/geocode/json?" + query).openStream()) {
            JSONArray results = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                JSONObject result = results.getJSONObject(i);
                // Every address takes Locale.FRANCE here, not the locale the Geocoder was built
                // with.
                Address place = new Address(Locale.FRANCE);
                JSONObject location = result.has("geometry") ? result.getJSONObject("geometry").getJSONObject("location") : null;
                if (location != null) {
                    place.setLatitude(location.getDouble("lat"));
                    place.setLongitude(location.getDouble("lng"));
                }
                place.setAddressLine(0, result.optString("formatted_address"));
                JSONArray components = result.optJSONArray("address_components");
                for (int j = 0; components != null && j < components.length(); j++)
                    if (components.getJSONObject(j).getJSONArray("types").toString().contains("\"locality\""))
                        place.setLocality(components.getJSONObject(j).getString("long_name"));
                places.add(place);
            }
        } catch (Exception e) {
            listener.onError(e.toString());
            return;
        }
        listener.onGeocode(places);
    }
}
