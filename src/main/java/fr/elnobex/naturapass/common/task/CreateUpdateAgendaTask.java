/*
 * Creates a new lounge or updates an existing one on the server in the background, while a
 * non-cancelable progress dialog covers the screen, and then reports the outcome to a listener.
 * onPreExecute resets the shared response and shows the dialog. doInBackground runs
 * getWebserviceDetails, which sends a PUT (after an optional photo POST) when a lounge object was
 * supplied, or a form POST to "v2/huntnews" otherwise. On status 200 it rewrites the cached live
 * dashboard file, refreshes the lounge object and the SQLite cache; 503 opens the maintenance
 * screen and 401 either disconnects or logs in again and retries. onPostExecute hands the response
 * to the listener through runPostExecute, then hides the dialog.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.SearchResult;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input, publishes String messages that are shown as toasts, and returns nothing; the
 * outcome travels through the response field instead.
 */
public class CreateUpdateAgendaTask extends AsyncTask<Void, String, Void> {
    private MainActivity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * response is written on the background thread and read afterwards by runPostExecute;
     * loginResponse holds only the result of a re-login attempt after a 401.
     */
    private WebResponse response, loginResponse;
    /**
     * A null value selects creation; after a successful request it holds the lounge parsed from
     * the server reply.
     */
    private MesLounges loungeObject;
    private String name;
    private String meetDate;
    private String endDate;
    private String address;
    private double userLat;
    private double userLon;
    /**
     * These ints are sent to the server as their decimal strings in both the update and the
     * creation requests.
     */
    private int access;
    private int allow_add_pub;
    private int allow_show_pub;
    private int allow_add_discussion;
    private int allow_show_discussion;
    private String photo;
    private ArrayList<SearchResult> listPersons;
    private ArrayList<MesGroupItem> listGroup;
    private ArrayList<Integer> listCategory;
    /**
     * Holds the parsed body of a status 200 reply.
     */
    private JSONObject jsonObj;
    private JSONObject jsonObj1;
    private CreateAgendaListener listener;

    /**
     * A null meslounges means a new lounge is created; null or empty person, group and category
     * lists simply omit their parameters from the creation request.
     */
    public CreateUpdateAgendaTask(MainActivity activity, MesLounges meslounges, String name, String meetDate, String endDate, String address, double userLat,
                                  double userLon, int access, int allow_add_Pub, int allow_show_Pub, int allow_add_Discussion, int allow_show_Discussion,
                                  String photo, ArrayList<SearchResult> listPersons, ArrayList<MesGroupItem> listGroup,
                                  ArrayList<Integer> listCategory, CreateAgendaListener listener) {
        mActivity = activity;
        loungeObject = meslounges;
        this.listener = listener;
        this.name = name;
        this.meetDate = meetDate;
        this.endDate = endDate;
        this.address = address;
        this.userLat = userLat;
        this.userLon = userLon;
        this.access = access;
        this.allow_add_pub = allow_add_Pub;
        this.allow_show_pub = allow_show_Pub;
        this.allow_add_discussion = allow_add_Discussion;
        this.allow_show_discussion = allow_show_Discussion;
        this.photo = photo;
        this.listPersons = listPersons;
        this.listGroup = listGroup;
        this.listCategory = listCategory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh WebResponse is assigned before the work starts, so runPostExecute always has an
        // object to read, even if no request ever replaces it.
        response = new WebResponse();
        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // getWebserviceDetails catches its own exceptions; this catch only logs anything that
            // still escapes.
            getWebserviceDetails();
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener is called while the dialog is still showing; the dialog is dismissed only
        // after the listener returns.
        runPostExecute();
        showProgressDialog(false);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Values come from publishProgress, which is used when the photo upload in the update path
        // fails.
        if(values != null && values.length > 0){
            showToast(values[0]);
        }
    }

    // Appends the lounge to the cached live dashboard, or replaces the entry with the same id
    private void updateCache(JSONObject jsonObject, boolean needReplace) throws JSONException {
        // A missing file, an empty file or a file without a "live" key all lead to an empty array
        // below.
        String cache_hunt_live_dashboard = Utils.loadJsonFile(mActivity, "hunt_live_dashboard");
        JSONArray mesliveList = null;
        if (!TextUtils.isEmpty(cache_hunt_live_dashboard)) {
            JSONObject jsonObject1 = new JSONObject(cache_hunt_live_dashboard);
            if (jsonObject1.has("live")) {
                mesliveList = jsonObject1.getJSONArray("live");
            }
        }
        if (mesliveList == null)
            mesliveList = new JSONArray();

        JSONObject  object = new JSONObject();
        // The append path is used after creation and adds the entry without checking for an
        // existing id.
        if(!needReplace){
            mesliveList.put(jsonObject);
            object.put("live", mesliveList);
        } else{
            // The replace path copies every cached entry in order, swapping in the new object
            // where the ids match. For example, a cache of ids [4, 7] and a new object with id 7
            // gives [4, new 7]. When the cache is non-empty and no id matches, the new object does
            // not appear in the result.
            JSONArray temList = new JSONArray();
            if(mesliveList.length() == 0)
                temList.put(jsonObject);
            else {
                for (int i = 0; i < mesliveList.length(); i++) {
                    JSONObject loungeObje = mesliveList.getJSONObject(i);
                    // getInt throws JSONException if either object has no "id"; that exception
                    // propagates to the caller's catch.
                    if (jsonObject.getInt("id") == loungeObje.getInt("id")) {
                        temList.put(jsonObject);
                    } else {
                        temList.put(loungeObje);
                    }
                }
            }
            object.put("live", temList);
        }
        // The whole file is rewritten with an object holding only the "live" array.
        Utils.writeJsonfile(mActivity, "hunt_live_dashboard", object.toString());
    }

    /**
     * Runs on the background thread and leaves the final result in response. After a successful
     * re-login it calls itself again, so the whole request, including any photo upload, is
     * repeated once per re-login.
     */
    public void getWebserviceDetails() {
        try {
            String Address="";
            // A city name looked up from the coordinates is preferred; the typed address is used
            // only when the lookup gives null or an empty string.
            Address = CommonMethods.getCityName(mActivity , userLat, userLon);
            if(Address == null || Address.length() == 0)
                Address = address;

            if(loungeObject != null){
                // In the update path, the photo goes to its own endpoint before the lounge fields
                // are sent. Its file name is a time-based name, then "--", then the given photo
                // value.
                if(!TextUtils.isEmpty(photo)){
                    String sub_url = "lounges/" + loungeObject.getLoungeId() + "/photos";
                    HashMap<String, String> params_photo = new LinkedHashMap<String, String>();
                    String photoname = CommonMethods.getFileNameBaseOnTime() + "--" + photo;
                    params_photo.put("lounge[photo]", photoname);
                    response = BaseWebService.getInstance().postFile(sub_url, params_photo);
                    // A failed upload only shows a toast; the PUT below still runs and overwrites
                    // response, so the listener sees only the PUT result.
                    if (response.code != 200) {
                        response.content = mActivity.getString(R.string.photo_upload_failed);
                        publishProgress(response.content);
                    }
                }
                // The update is a PUT to the lounges URL followed by the lounge id, with a JSON
                // body wrapped under "lounge".
                String sub_url = mActivity.getString(R.string.lounges_url) + "/" + loungeObject.getLoungeId();
                JSONObject jsonData = new JSONObject();
                JSONObject object = new JSONObject();
                JSONObject meetingObject = new JSONObject();

                object.put("name", name);
                // The description is not editable through this task, so the existing value is sent
                // back unchanged.
                object.put("description", loungeObject.getDescription());
                object.put("geolocation", "1");
                object.put("access", access);
                // Dates are converted to France time only in this update path; the creation path
                // sends meetDate and endDate as given.
                object.put("meetingDate", DateUtils.convertLocalToFranceTime(meetDate));
                object.put("endDate", DateUtils.convertLocalToFranceTime(endDate));
                meetingObject.put("address", Address);
                meetingObject.put("latitude", "" + userLat);
                meetingObject.put("longitude", "" + userLon);
                object.put("meetingAddress", meetingObject);
                object.put("allow_add", "" + allow_add_pub);
                object.put("allow_show", "" + allow_show_pub);
                object.put("allow_add_chat", "" + allow_add_discussion);
                object.put("allow_show_chat", "" + allow_show_discussion);
                jsonData.put("lounge", object);
                response = BaseWebService.getInstance().put(sub_url, jsonData.toString());
            }
            else {
                System.out.println("date: start-date: " +meetDate +", end-date: " +endDate);
                // A LinkedHashMap keeps the form fields in insertion order when they are posted.
                HashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("lounge[name]", name);
                params.put("lounge[description]", "");
                params.put("lounge[geolocation]", "1");
                params.put("lounge[access]", "" + access);
                params.put("lounge[meetingAddress][address]", Address);
                params.put("lounge[meetingAddress][latitude]", "" + userLat);
                params.put("lounge[meetingAddress][longitude]", "" + userLon);
                params.put("lounge[meetingDate]", meetDate);
                params.put("lounge[endDate]", endDate);
                params.put("lounge[allow_add]", "" + allow_add_pub);
                params.put("lounge[allow_show]", "" + allow_show_pub);
                params.put("lounge[allow_add_chat]", "" + allow_add_discussion);
                params.put("lounge[allow_show_chat]", "" + allow_show_discussion);
                // Ids are joined with commas into one value. For example, persons with ids 5, 9
                // and 12 give "5,9,12" under "lounge[invitePersons]".
                if(listPersons != null && listPersons.size() > 0) {
                    String userid = "";
                    for (int i = 0; i < listPersons.size(); i++) {
                        SearchResult mpublicationPerson = listPersons.get(i);
                        if (TextUtils.isEmpty(userid))
                            userid = mpublicationPerson.id;
                        else
                            userid = userid + "," + mpublicationPerson.id;
                    }
                    params.put("lounge[invitePersons]", userid);
                }
                if(listGroup != null && listGroup.size() >0 ){
                    String groupid = "";
                    for(int i =0; i< listGroup.size(); i++){
                        MesGroupItem item = listGroup.get(i);
                        if(TextUtils.isEmpty(groupid))
                            groupid = String.valueOf(item.getGroupID());
                        else
                            groupid = groupid + "," + String.valueOf(item.getGroupID());
                    }
                    // Group ids are joined the same way into a single "groups[]" value rather than
                    // repeated keys.
                    params.put("groups[]", groupid);
                }
                if(listCategory != null && listCategory.size() >0 ){
                    String categoryid = "";
                    for(int i =0; i< listCategory.size(); i++){
                        Integer item = listCategory.get(i);
                        if(TextUtils.isEmpty(categoryid))
                            categoryid = String.valueOf(item);
                        else
                            categoryid = categoryid + "," + item;
                    }
                    // Category ids follow the same comma-joined pattern; for example, [2, 3]
                    // becomes "2,3".
                    params.put("categories[]", categoryid);
                }

                if(!TextUtils.isEmpty(photo)){
                    String photoname = CommonMethods.getFileNameBaseOnTime() + "--" + photo;
                    // The creation path sends the photo name under "lounge[photo][file]" as part
                    // of the same request, unlike the separate upload used for updates.
                    params.put("lounge[photo][file]", photoname);
                }

                response = BaseWebService.getInstance().postFile("v2/huntnews", params);
            }
            
            if (response.code == 200) {
                jsonObj = new JSONObject(response.content);

                CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();
                // For an update, the reply's "lounge" replaces the cached entry with the same id
                // and is copied into the existing lounge object, so other holders of that
                // reference see the new values.
                if(loungeObject != null) {
                    if (jsonObj.has("lounge")) {
                        updateCache(jsonObj.getJSONObject("lounge"), true);
                        MesLounges object = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                        loungeObject.copy(object);
                        PreferenceManager.setLoungeUpdated(true, mActivity);
                    }
                } else {
                    // The created flag is set for any 200 reply, before checking whether a "hunt"
                    // object is present.
                    PreferenceManager.setLoungeCreated(true, mActivity);

                    if (jsonObj.has("hunt")) {
                        // The new lounge is appended to the cached dashboard, and loungeObject is
                        // replaced by the parsed reply, which the listener then receives.
                        updateCache(jsonObj.getJSONObject("hunt"), false);
                        loungeObject = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));
                    }

                    loungeObject.setSubscriberAccess(3);
                }

                // The "sqlite" and "sqlite_agenda" arrays both go to updateAllHunt; empty or
                // absent arrays leave the database untouched.
                if (jsonObj.has("sqlite")) {
                    final JSONArray jsonArrayHunt = jsonObj.getJSONArray("sqlite");
                    if (jsonArrayHunt != null && jsonArrayHunt.length() > 0) {
                        commonCacheDB.updateAllHunt(jsonArrayHunt);
                    }
                }

                if (jsonObj.has("sqlite_agenda")) {
                    final JSONArray jsonArrayAgenda = jsonObj.getJSONArray("sqlite_agenda");
                    if (jsonArrayAgenda != null && jsonArrayAgenda.length() > 0) {
                        commonCacheDB.updateAllHunt(jsonArrayAgenda);
                    }
                }

                if (jsonObj.has("sqlite_carte")) {
                    final JSONArray jsonArray = jsonObj.getJSONArray("sqlite_carte");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Map publications are refreshed from "sqlite_carte" with false as the
                        // second argument.
                        commonCacheDB.updateAllPublicationsOnMap(jsonArray, false);
                    }
                }

            } else if (response.code == 503) {
                // A 503 finishes the current activity and starts the maintenance screen as a new
                // task that clears the back stack.
                mActivity.finish();
                Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mActivity.startActivity(myIntent);
            } else if (response.code == 401) {
                // Without a saved login, a 401 clears the session and disconnects on the UI
                // thread; response keeps the 401, so the listener is told the request failed.
                if (!PreferenceManager.isSaveLogin(mActivity)) {
                    PreferenceManager.setSessionID(null, mActivity);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.deConnect();
                        }
                    });
                } else {
                    // With a saved login, the task logs in again through the Facebook id or
                    // through the email and password, and both calls go through getWithoutSession.
                    // Only the email is URL-encoded.
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        String sub_url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                + PreferenceManager.getFBUserId(mActivity) + "&device=" + mActivity.getString(R.string.android)
                                + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(sub_url);
                    } else {
                        String sub_url = mActivity.getString(R.string.login_url) + "email="
                                + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + mActivity.getString(R.string.android)
                                + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                        loginResponse = BaseWebService.getInstance().getWithoutSession(sub_url);
                    }

                    if (loginResponse.code == 503) {
                        mActivity.finish();
                        Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(myIntent);
                    } else if (loginResponse.code == 200) {
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            // The returned profile is stored, then the original request is
                            // repeated, and its response replaces the 401.
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);

                            getWebserviceDetails();
                        }
                    } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // Other login codes show the server content as a toast, and the listener
                        // still receives the original 401 response.
                        showToast(loginResponse.content);
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, response keeps its last assigned value, so runPostExecute decides
            // only from that status code.
            e.printStackTrace();
        }
    }

    /**
     * Success means status 200 alone: the listener then gets the lounge and a null message;
     * otherwise it gets a null lounge and the response content.
     */
    public void runPostExecute() {
        try {
            if (response.code == 200) {
                listener.finish(true, loungeObject, null);
            } else {
                listener.finish(false, null, response.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from doInBackground as well as from the UI
     * thread.
     */
    public void showToast(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The dialog is created once and reused across show calls; with no activity nothing happens,
     * and any error is only logged.
     */
    public void showProgressDialog(boolean shouldShow) {
        if (mActivity == null)
            return;
        try {
            if (shouldShow) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                // The custom progress layout replaces the dialog's default content after it is
                // shown.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }


    /**
     * The listener is called on the UI thread with either true, the lounge and a null message, or
     * false, a null lounge and the server content.
     */
    public interface CreateAgendaListener {
        void finish(boolean isSuccess, MesLounges loungeObject, String message);
    }
}
