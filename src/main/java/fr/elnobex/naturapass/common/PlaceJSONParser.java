package fr.elnobex.naturapass.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a place autocomplete JSON response into a list of maps with the keys "description", "_id"
 * and "reference", one map per entry of the "predictions" array.
 */
public class PlaceJSONParser {

    /**
     * Receives a JSONObject and returns a list
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {

        // Stays null when "predictions" is absent or not an array. getPlaces then returns an empty
        // list, so callers never get null.
        JSONArray jPlaces = null;
        try {
            /** Retrieves all the elements in the 'predictions' array */
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /** Invoking getPlaces with the array of json object
         * where each json object represent a place
         */
        return getPlaces(jPlaces);
    }

    /**
     * Returns a new mutable list. A null or empty array gives an empty list.
     */
    private List<HashMap<String, String>> getPlaces(JSONArray jPlaces) {
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        if (jPlaces == null) {
            return placesList;
        }
        int placesCount = jPlaces.length();
        HashMap<String, String> place = null;

        /** Taking each place, parses and adds to list object */
        for (int i = 0; i < placesCount; i++) {
            // A failure on one entry is logged and skipped, so the result can hold fewer maps than
            // the array has entries. A non-object entry throws ClassCastException, which this
            // catch does not handle.
            try {
                /** Call getPlace with place JSON object to parse the place */
                place = getPlace((JSONObject) jPlaces.get(i));
                placesList.add(place);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;
    }

    /**
     * Parsing the Place JSON object
     */
    private HashMap<String, String> getPlace(JSONObject jPlace) {

        // Keys are filled in order, and the first missing one aborts the rest. An entry lacking
        // "id" therefore yields an empty map, because no put runs before all three reads succeed.
        // That empty map is still added to the list.
        HashMap<String, String> place = new HashMap<String, String>();
        String description = "";
        String _id = "";
        String reference = "";

        try {
            description = jPlace.getString("description");
            _id = jPlace.getString("id");
            reference = jPlace.getString("reference");

            place.put("description", description);
            place.put("_id", _id);
            place.put("reference", reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }
}
