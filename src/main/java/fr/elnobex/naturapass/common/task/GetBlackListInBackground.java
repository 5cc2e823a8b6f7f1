/*
 * Loads the user's locked-user list from v2/user/lock when the device is online. The raw JSON and
 * a bracketed id string are cached in preferences. The parsed list, or null, is then passed to the
 * listener on the UI thread.
 */
package fr.elnobex.naturapass.common.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBlackListInBackground extends AsyncTask<Void, Void, ArrayList<UserLocked>> {
    private GetBlacklistListener listener;

    private Activity mActivity;

    private ArrayList<UserLocked> tmp;
    WebResponse response;

    public GetBlackListInBackground(Activity a, GetBlacklistListener listener) {
        this.mActivity = a;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        tmp = new ArrayList<UserLocked>();
    }

    /**
     * Expects an object holding a "locked" array. Entries for which parseUserLock returns null are
     * dropped. A JSON error is printed, and the entries parsed before it are still returned. Empty
     * input gives an empty list, so the result is never null.
     */
    public ArrayList<UserLocked> parseData(String tags) {
        ArrayList<UserLocked> list = new ArrayList<UserLocked>();

        try {
            if (!TextUtils.isEmpty(tags)) {
                JSONObject obj = new JSONObject(tags);
                if (obj.has("locked")){
                    JSONArray arr = obj.getJSONArray("locked");

                    for (int i = 0; i < arr.length(); i++) {
                        UserLocked tmp = DataParseUtils.parseUserLock(arr.getJSONObject(i));
                        if (tmp != null) {
                            list.add(tmp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    protected ArrayList<UserLocked> doInBackground(Void... params) {
        return getWebservice();
    }

    private ArrayList<UserLocked> getWebservice() {
        try {

            if (ConnectivityUtils.isConnected(mActivity)) {

                ArrayList<UserLocked> myLounges = null;

                String url = "v2/user/lock";
                response = BaseWebService.getInstance().get(url);
                if (response.code == 200) {
                    myLounges = parseData(response.content);

                    if (myLounges != null) {
                        // Because parseData never returns null, any 200 reply overwrites
                        // cache_blacklist with the raw body.
                        PreferenceUtils.saveString("cache_blacklist", response.content, mActivity);

                        UserLocked tmp;
                        String ints = "";
                        for (int i = 0; i < myLounges.size(); i++) {
                            tmp = myLounges.get(i);
                            // Each id is wrapped in brackets, so ids 3 and 7 build "[3][7]".
                            ints += "[" + tmp.id + "]";
                        }
                        // An empty list empties cache_blacklist_id too.
                        PreferenceUtils.saveString("cache_blacklist_id", ints, mActivity);
                    }
                }
                // A non-200 reply, being offline or an exception returns null, so the list shown
                // stays.
                return myLounges;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<UserLocked> values) {
        super.onPostExecute(values);

        // Called without a null check on values, so the listener must accept null.
        listener.finish(values);
    }

    public interface GetBlacklistListener {
        void finish(ArrayList<UserLocked> values);
    }

}
