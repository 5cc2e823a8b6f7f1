/*
 * Loads the observation category tree and the animal list into local storage, first from the
 * bundled category_pro resource and then from the server. doInBackground calls
 * getWebserviceDetails, which falls back to the resource when the cached "tree" file is missing or
 * its "default" array is empty, and then fetches the server copy only when the device is
 * connected. After each parse, the cached "animals" file is read back and passed to putAnimalToDb,
 * which rewrites the ObservationDB table. Exceptions are printed and swallowed. The optional
 * listener is told on the UI thread when the work ends, whatever the outcome.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.ObservationDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetObservationDoInBackground extends AsyncTask<Void, Void, Void> {
  private GetObservationListener listener;
  private Context context;
  private WebResponse response;

  public interface GetObservationListener {
    public void finish();
  }

  public GetObservationDoInBackground(Context context) {
    this.context = context;
  }

  public GetObservationDoInBackground(Context context, GetObservationListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    // The response starts with code 400, so it reads as non-200 until the server call in
    // getWebserviceDetails replaces it.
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
    if (listener != null) {
      listener.finish();
    }
  }

  public void loadFromResource() {
    try {
      // Feeds the bundled JSON through the same parser as the server response, so both paths leave
      // the same stored data.
      String resJson = Utils.loadJsonFromResource(context, R.raw.category_pro);
      if (!TextUtils.isEmpty(resJson)) {
        DataParseUtils.parserAndSaveObservation(resJson, context);
        String animalJson = Utils.loadCommonJsonFile(context, "animals");
        if (!TextUtils.isEmpty(animalJson)) {
          JSONArray jsonArray = new JSONArray(animalJson);
          // An empty animal array leaves the table untouched instead of clearing it.
          if (jsonArray.length() > 0)// save Animal
          {
            Logger.d(getClass().getName(), jsonArray.toString());
            // isForce is true, so the table is rewritten even when its row count already matches
            // the JSON.
            putAnimalToDb(jsonArray.toString(), true);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void getWebserviceDetails() {
    try {
      // Load Json if table Not Load
      boolean loadJson = false;
      String treeJson = Utils.loadCommonJsonFile(context, "tree");
      if (TextUtils.isEmpty(treeJson)) {
        loadJson = true;
      } else {
        JSONObject treeJsonObject = new JSONObject(treeJson);
        if (treeJsonObject.has("default")) {
          JSONArray treeJsonArray = treeJsonObject.getJSONArray("default");
          if (treeJsonArray == null || treeJsonArray.length() == 0) {
            loadJson = true;
          }
        } else {
          loadJson = true;
        }
      }
      if (loadJson) {
        loadFromResource();
      }
      // Offline, the method stops here, so at most the resource data from the step above is
      // stored.
      boolean isHaveNet = ConnectivityUtils.isConnected(context);
      if (!isHaveNet) {
        return;// not do anything
      }
      String params = "v2/categories/tocachesystem";
      // Replaces the initial 400 response. The instance is obtained with argument 120.
      response = BaseWebService.getInstance(120).get(params);
      if (response.code == 200) {
        JSONObject jsonObject = new JSONObject(response.content);
        // The response is saved only if "tree" is an object whose "default" array is non-empty.
        // Any other shape keeps the existing local data.
        if (jsonObject.has("tree") && (jsonObject.get("tree") instanceof JSONObject)) {
          JSONObject subJSonObject = jsonObject.getJSONObject("tree");
          if (subJSonObject.has("default")) {
            JSONArray jArray = subJSonObject.getJSONArray("default");
            if (jArray != null && jArray.length() > 0) {
              // The whole response body, not just the "tree" object, goes to the parser.
              DataParseUtils.parserAndSaveObservation(response.content, context);
              String animalJson = Utils.loadCommonJsonFile(context, "animals");
              if (!TextUtils.isEmpty(animalJson)) {
                JSONArray jsonArray = new JSONArray(animalJson);
                if (jsonArray.length() > 0) {
                  Logger.d(getClass().getName(), jsonArray.toString());
                  putAnimalToDb(jsonArray.toString(), true);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces ObservationDB rows with the array when its length differs from the row count or
   * isForce is true. For example, with 10 rows and 10 entries and isForce false, nothing changes;
   * with 12 entries the table is cleared and 12 rows are added. Entries without "id" or "name"
   * keep the Observation defaults. An exception is logged and stops the loop, so rows already
   * added remain.
   */
  public void putAnimalToDb(String jsonAnimal, boolean isForce) {
    JSONArray tabGrilles = null;
    try {
      tabGrilles = new JSONArray(jsonAnimal);
      int countRow = ObservationDB.getInstance().getTotalRowsinTable();
      int countJsonAnimal = tabGrilles.length();
      Logger.d(getClass().getName(), "Total Animal in DB: " + countRow
          + ", Total Animal in Json: " + countJsonAnimal);
      if (countRow != countJsonAnimal || isForce) {
        // An already empty table skips the delete call.
        if (countRow != 0) {
          ObservationDB.getInstance().delete();
        }
        for (int i = 0; i < countJsonAnimal; i++) {
          Observation animal = new Observation();
          JSONObject grilleValue = tabGrilles.getJSONObject(i);
          if (grilleValue.has("id")) {
            animal.animalId = grilleValue.getInt("id");
          }
          if (grilleValue.has("name")) {
            animal.name = grilleValue.getString("name");
          }

          ObservationDB.getInstance().add(animal);
        }
      }
    } catch (Exception e) {
      Logger.d(getClass().getName(), "", e);
    }
  }
}
