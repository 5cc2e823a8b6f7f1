/*
 * Keeps the local ColorDB table of publication colours in step with the v2/publicationcolor
 * endpoint. When online, getWebserviceDetails fetches the colours. On a reply with a non-empty
 * colors array, it stores the fetch time, writes the body to color_value.json and rebuilds the
 * table. A non-200 reply, an unusable body or no connection falls back to loadFromResource. That
 * method fills the table from the saved file, or failing that from the bundled color_json raw
 * resource. onPostExecute adds nothing, so callers receive no result.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetColorDoInBackground extends AsyncTask<Void, Void, Void> {

    private Context context;
    private WebResponse response;

    public GetColorDoInBackground(Context c) {
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getWebserviceDetails();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }


    /**
     * Resets color_update_time to 0 before filling the table. With deleteisNotSame false, the
     * table is only rebuilt when its row count differs from the JSON's.
     */
    public void loadFromResource() {

        String content = Utils.loadCommonJsonFile(context, "color_value.json");

        if (TextUtils.isEmpty(content)) {
            content = Utils.loadJsonFromResource(context, R.raw.color_json);
        }

        if (!TextUtils.isEmpty(content)) {
            PreferenceUtils.saveLong("color_update_time", 0, context);
            putColorToDb(content, false);
        }

    }

    public void getWebserviceDetails() {
        try {

            long old = PreferenceUtils.getLong("color_update_time", 0, context);
            Calendar cal = Calendar.getInstance();

            // Elapsed seconds since the last stored fetch; for example 90000 s gives 90000 / 86400
            // = 1 day, since the long division already drops the remainder.
            long different = ((cal.getTimeInMillis() - old) / 1000);

            int days = (int) Math.floor(different / 86400);

            int total = ColorDB.getInstance().getTotalRowsinTable();
            // total == 0 forces a fetch attempt whenever the table is empty.
            if (days >= 0 || total == 0) {

                if (ConnectivityUtils.isConnected(context)) {

                    response = BaseWebService.getInstance().get("v2/publicationcolor");
                    if (response.code == 200) {

                        boolean pars = false;
                        if (!TextUtils.isEmpty(response.content)) {
                            try {
                                JSONObject arrObj = new JSONObject(response.content);
                                if (arrObj.has("colors")) {
                                    JSONArray arr = arrObj.getJSONArray("colors");
                                    // Only a non-empty colors array counts as usable. The rebuild
                                    // is forced with deleteisNotSame true, so rows are replaced
                                    // even when the counts match.
                                    if (arr.length() > 0) {
                                        PreferenceUtils.saveLong("color_update_time", cal.getTimeInMillis(), context);
                                        Utils.writeCommonJsonfile(context, "color_value.json", response.content);
                                        putColorToDb(response.content, true);
                                        pars = true;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(getClass().getName(), "", e);
                            }
                        }
                        if (!pars) {
                            loadFromResource();
                        }
                    } else {
                        loadFromResource();
                    }
                } else {
                    loadFromResource();
                }

            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Public entry point; it allows one retry of the whole parse.
     */
    public void putColorToDb(String content, boolean deleteisNotSame) {
        putColorToDb(content, deleteisNotSame, true);
    }

    /**
     * If a failure happens after the delete and some inserts, the retry sees a partial row count.
     * That count differs from the JSON's, so the table is cleared and refilled.
     */
    private void putColorToDb(String content, boolean deleteisNotSame, boolean retry) {
        try {

            JSONObject obj = new JSONObject(content);
            if (obj.has("colors")) {
                JSONArray arr = obj.getJSONArray("colors");

                int currentTotalCount = ColorDB.getInstance().getTotalRowsinTable();
                int totalCount = arr.length();

                Logger.d(getClass().getName(), "Total Color in DB: " + currentTotalCount + ", Total Color in Json: " + totalCount);
                // Example: with 12 rows in the DB and 12 colours in the JSON, an unforced call
                // leaves the table untouched; with 13 in the JSON it deletes everything and
                // re-adds all 13.
                if (currentTotalCount != totalCount || deleteisNotSame) {
                    if (currentTotalCount != 0) {
                        ColorDB.getInstance().delete();
                    }

                    ColorItem item;
                    JSONObject tmp;
                    for (int i = 0; i < arr.length(); i++) {
                        item = new ColorItem();
                        tmp = arr.getJSONObject(i);
                        // Missing keys leave the ColorItem field at its default.
                        if (tmp.has("id")) {
                            item.id = tmp.getInt("id");
                        }
                        if (tmp.has("name")) {
                            item.name = tmp.getString("name");
                        }
                        if (tmp.has("color")) {
                            item.color = tmp.getString("color");
                        }
                        ColorDB.getInstance().add(item);
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(getClass().getName(), "", e);
            // Any failure retries the whole parse with the same input once.
            if (retry) {
                putColorToDb(content, deleteisNotSame, false);
            }
        }
    }

}
