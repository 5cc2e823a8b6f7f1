/*
 * Locks or unlocks another user on the server from a background task and, on success, mirrors the
 * change into two blacklist caches kept in preferences. onPreExecute shows a modal spinner and
 * resets response, doInBackground runs getWebserviceDetails off the UI thread, and onPostExecute
 * hides the spinner and tells the listener whether the last request answered 200. A 401 triggers a
 * re-login with the saved credentials and then the whole request runs again, a 503 replaces the
 * task stack with the maintenance screen, and other codes show the server text in a toast. Toasts
 * and disconnects are posted through runOnUiThread.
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
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import java.net.URLEncoder;

public class AddBlacklistInBackround extends AsyncTask<Void, Void, Void>
{
    /**
     * Used as the Context for preferences, strings and dialogs, and for deConnect and the
     * maintenance redirect; showProgressDialog does nothing when it is null.
     */
    private MainActivity        mActivity;
    private ProgressDialog      mProgressDialog;
    /**
     * Id of the user to lock or unlock; it goes into the URL path for removal and into the JSON
     * body for adding.
     */
    private String              id     = "";
    /**
     * Replaced in onPreExecute and then by each request, so after a re-login retry it holds the
     * retry's result, which decides what onPostExecute reports.
     */
    private WebResponse         response;
    /**
     * Result of the re-login attempt after a 401; kept in a field so the toast Runnable can read
     * its content.
     */
    private WebResponse         loginResponse;
    /**
     * false sends a lock as a POST, true removes it with a DELETE; the three-argument constructor
     * leaves it false.
     */
    private boolean             remove = false;
    /**
     * Called from onPostExecute without a null check, so callers must pass one.
     */
    private AddBlacklistListener listener;

    public interface AddBlacklistListener
    {
        /**
         * Receives true only when the final lock or unlock request answered 200, whether or not
         * the cache update that followed succeeded.
         */
        void finish(boolean status);
    }

    /**
     * Builds a task that adds a lock, since remove keeps its default false.
     */
    public AddBlacklistInBackround(String id, MainActivity mActivity, AddBlacklistListener listener)
    {
        this.id = id;
        this.mActivity = mActivity;
        this.listener = listener;
    }

    /**
     * Same as the other constructor, but passing remove as true makes the task unlock the user
     * instead.
     */
    public AddBlacklistInBackround(String id, MainActivity mActivity, boolean remove, AddBlacklistListener listener)
    {
        this.id = id;
        this.mActivity = mActivity;
        this.remove = remove;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        // A fresh response exists before the request so onPostExecute can read response.code even
        // if getWebserviceDetails throws before assigning it.
        response = new WebResponse();
        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            // Runs on the worker thread; getWebserviceDetails catches its own exceptions, so this
            // catch only logs anything that escapes.
            getWebserviceDetails();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Runs on the UI thread, so the dialog is dismissed here before the listener reacts.
        showProgressDialog(false);
        // Only 200 counts as success; a 401 that ended in a successful retry also reports true
        // because the retry overwrote response.
        if (response.code == HttpStatus.SC_OK)
        {
            listener.finish(true);
        }
        else
        {
            listener.finish(false);
        }

    }

    /**
     * Sends the lock change and branches on the status code; it calls itself again after each
     * successful re-login, and each call replaces response.
     */
    public void getWebserviceDetails()
    {
        try
        {
            String full_url = "";
            JSONObject jsonObj = null;
            String Url = "";
            // Unlock is a DELETE on the user's lock resource; lock is a POST of {"id": id} to the
            // collection.
            if (remove)
            {
                Url = "v2/users/" + id + "/lock";
                response = BaseWebService.getInstance().delete(Url);
            }
            else
            {
                jsonObj = new JSONObject();
                jsonObj.put("id", id);
                Url = "v2/users/locks";
                response = BaseWebService.getInstance().post(Url,jsonObj.toString());
            }

            switch (response.code)
            {
                case HttpStatus.SC_OK:
                    try
                    {
                        // The cache is only updated when it already exists and has a locked array;
                        // otherwise the method returns and both cached values stay as they were.
                        String blacklist = PreferenceUtils.getString("cache_blacklist", "", mActivity);
                        if (TextUtils.isEmpty(blacklist)) return;
                        JSONObject json = new JSONObject(blacklist);
                        // The rewritten cache is a new object holding only the locked array, so
                        // any other keys in the old cached JSON are dropped.
                        JSONObject object = new JSONObject();
                        if (!json.has("locked")) return;

                        JSONArray jsonData = json.getJSONArray("locked");
                        JSONArray dataJsonArray = new JSONArray();
                        // Removal rebuilds both caches from the remaining entries: with cached ids
                        // 3, 7 and 9 and id 7, locked keeps entries 3 and 9 and cache_blacklist_id
                        // becomes "[3][9]".
                        if (remove)
                        {
                            String str_blacklist = "";

                            for (int i = 0; i < jsonData.length(); i++)
                            {
                                JSONObject object1 = jsonData.getJSONObject(i);
                                String idd = object1.getString("id");
                                if (!idd.equals(id))
                                {
                                    str_blacklist += "[" + idd + "]";
                                    dataJsonArray.put(object1);
                                }
                            }
                            object.put("locked", dataJsonArray);

                            PreferenceUtils.saveString("cache_blacklist", object.toString(), mActivity);
                            PreferenceUtils.saveString("cache_blacklist_id", str_blacklist, mActivity);

                        }
                        else
                        {
                            // Adding appends a placeholder entry with empty fullname, usertag and
                            // photo because only the id is known here; there is no check for an
                            // existing entry, so locking the same id twice yields two entries.
                            JSONObject jObject = new JSONObject();
                            jObject.put("id", id);
                            jObject.put("fullname", "");
                            jObject.put("usertag", "");
                            jObject.put("photo", "");
                            jsonData.put(jObject);

                            object.put("locked", jsonData);

                            PreferenceUtils.saveString("cache_blacklist", object.toString(), mActivity);
                            // The id string is extended rather than rebuilt: "[3]" with id 7
                            // becomes "[3][7]".
                            String str_blacklist = PreferenceUtils.getString("cache_blacklist_id", "", mActivity);
                            str_blacklist += "[" + id + "]";
                            PreferenceUtils.saveString("cache_blacklist_id", str_blacklist, mActivity);

                        }
                    }
                    catch (Exception e)
                    {
                        // A malformed cache is only logged; the request already succeeded, so the
                        // listener still gets true.
                        e.printStackTrace();
                    }

                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    // Without saved credentials no re-login is possible, so the session id is
                    // cleared and the activity disconnects on the UI thread.
                    if (!PreferenceManager.isSaveLogin(mActivity))
                    {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mActivity.deConnect();
                            }

                        });
                    }
                    else
                    {
                        // Re-login uses the stored Facebook id when the user signed in that way,
                        // otherwise the saved email (URL-encoded as UTF-8) and saved password;
                        // both requests are sent without a session.
                        if (PreferenceManager.isFBLogin(mActivity))
                        {
                            full_url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + mActivity.getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(full_url);
                        }
                        else
                        {
                            full_url = mActivity.getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + mActivity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(full_url);
                        }

                        // Maintenance reported by the login request is handled like a 503 on the
                        // main request.
                        if(loginResponse.code == HttpStatus.SC_SERVICE_UNAVAILABLE){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mActivity.startActivity(intent);

                        }
                        else if (loginResponse.code == HttpStatus.SC_OK)
                        {
                            // A 200 with a body stores the new profile data and then repeats the
                            // whole request; an empty body ends here, leaving response at 401 so
                            // the listener gets false.
                            if (!TextUtils.isEmpty(loginResponse.content))
                            {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        }
                        else if (loginResponse.code == HttpStatus.SC_UNAUTHORIZED || loginResponse.code == HttpStatus.SC_FORBIDDEN || loginResponse.code == HttpStatus.SC_NOT_FOUND)
                        {
                            // Rejected credentials are treated like an unsaved login: the session
                            // is dropped and the user is disconnected.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }

                            });

                        }
                        else
                        {
                            // Any other login failure shows the login response's text and leaves
                            // response at 401, so the listener gets false.
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(mActivity, loginResponse.content, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;

                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    // The server is in maintenance: this activity finishes and MaintenanceActivity
                    // starts in a new task that clears the old one, so Back does not return here.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(intent);
                    break;

                default:
                    // Toasts need the UI thread, so errors found on the worker thread are posted
                    // there.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(mActivity, response.content, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

    }

    /**
     * Shows or hides the modal spinner; showing reuses one dialog per task, and hiding only
     * dismisses a dialog that is currently showing, so a repeated hide does nothing.
     */
    public void showProgressDialog(boolean status)
    {
        if (null == this.mActivity)
        {
            return;
        }
        try
        {
            if (status)
            {

                if (this.mProgressDialog == null)
                {
                    this.mProgressDialog = new ProgressDialog(this.mActivity, R.style.DialogTransparent);
                    // Not cancelable, so the user cannot dismiss the spinner while the request
                    // runs.
                    this.mProgressDialog.setCancelable(false);
                }

                this.mProgressDialog.show();
                // The custom layout is set after show(), once the dialog has built its own layout,
                // so that it replaces the standard progress view.
                this.mProgressDialog.setContentView(R.layout.progress_bar_layout);
            }
            else
            {
                if (mProgressDialog != null && this.mProgressDialog.isShowing())
                {
                    this.mProgressDialog.dismiss();
                }
            }
        }
        catch (Exception e)
        {
            // Any dialog error is logged instead of propagating into the lifecycle callback.
            Logger.e(getClass().getName(), "", e);
        }
    }
}
