/*
 * Shows the user's phone notification settings as a list of labelled switches and keeps them in
 * step with the server. On creation, GettSettingLocal fills the list from the cached JSON under
 * PHONE_SETTING, or from the bundled raw defaults, so rows appear at once. If the device is
 * online, it then starts GettSettingDoInBackround, which fetches the server list, overwrites the
 * cache and replaces the rows. Flipping a switch writes the new value into the shared Setting and
 * runs PutSettingDoInBackround. On success that task patches the matching cache entry; on failure
 * it flips the value back. All three tasks share the settings vector and the adapter, and a 401
 * reply leads to a re-login with saved credentials and a repeat of the request.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the settings list and its adapter. The tasks below read and write the fragment's settings,
 * adapter and cache file directly, so they must only touch the UI from onPostExecute.
 */
public class SettingPhoneFragment extends BaseFragment {
    private ExpandableHeightListView listview;
    /**
     * Backing list that SettingAdapter reads on every call. The loaders clear and refill it on the
     * UI thread rather than handing the adapter a new list.
     */
    private Vector<Setting> settings = new Vector<>();
    private SettingAdapter adapter;
    private TextView tvTitle;
    /**
     * Cache file name passed to loadJsonFile and writeJsonfile. It is read at startup, overwritten
     * with each full server reply, and patched after each accepted toggle.
     */
    private final String PHONE_SETTING = "phone_setting";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_setting_smartphone_fragment, container, false);
        setupMenuBar(view, 3);
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        listview = (ExpandableHeightListView) view.findViewById(R.id.lst_phone_setting);
        listview.setExpanded(false);
        // A fresh list for every created view, so rows from an earlier view do not carry over.
        settings = new Vector<SettingPhoneFragment.Setting>();
        adapter = new SettingAdapter();
        listview.setAdapter(adapter);
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        // Only the local load is started here. That task chains the network fetch itself in
        // onPostExecute, so the cached rows always show before the server answers.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        return view;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // Passes the back stack count minus two to returnToLevel; with five entries on the stack
        // that is 3.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
		// After stepping back, a new FilterFragment replaces the content frame and is added to the
		// back stack, so Back leaves it again.
		FilterFragment filterFragment = new FilterFragment();
		FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.content_frame, filterFragment, "FilterFragment");
		trans.addToBackStack(null);
		trans.commit();
    }

    /**
     * Sends one switch change to the server. It runs on the pool executor, so several toggles can
     * be in flight at the same time.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;
        String id;
        Setting mSetting;
        SwitchButton toggleButton;

        /**
         * mSetting is the same object the adapter row holds, so any change onPostExecute makes to
         * it shows in the list after notifyDataSetChanged.
         */
        public PutSettingDoInBackround(String id, Setting mSetting, SwitchButton toggleButton) {
            super();
            this.id = id;
            this.mSetting = mSetting;
            this.toggleButton = toggleButton;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception from the request is logged and counted as failure, which makes
                // onPostExecute revert the switch.
                return getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The fragment may have been detached while the request ran. In that case the switch
            // value and the cache are both left as they are.
            if (!isAdded()) {
                return;
            }
            if (!isSuccess) {
                // Revert the switch when the server did not accept the change
                if (mSetting.isEnable) {
                    mSetting.isEnable = false;
                } else {
                    mSetting.isEnable = true;
                }
                // Rebinding goes through getView, which drops the switch listener before
                // setChecked, so showing the reverted state does not send another request.
                adapter.notifyDataSetChanged();
            } else {
                try {
                    // Only the cached copy needs patching. settings already holds the new value,
                    // because the listener stored it before starting this task.
                    String cacheJson = loadJsonFile(PHONE_SETTING);
                    JSONObject object = new JSONObject(cacheJson);
                    if (object.has("notifications")) {
                        JSONArray list = object.getJSONArray("notifications");
                        int count = list.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject obj = list.getJSONObject(i);
                            // getString turns a numeric JSON id such as 4 into "4", so it matches
                            // the string kept in Setting.id.
                            if (obj.has("id") && mSetting.id.equals(obj.getString("id") + "")) {
                                if (obj.has("wanted")) {
                                    obj.remove("wanted");
                                }
                                // wanted is stored as 1 or 0, the same form both loaders read back
                                // with getInt(...) == 1.
                                obj.put("wanted", (mSetting.isEnable ? 1 : 0));
                                // The file is rewritten as soon as the first matching id is found,
                                // and the method returns. If no entry matches, the cache stays
                                // unchanged.
                                writeJsonfile(PHONE_SETTING, object.toString());
                                Logger.d(getClass().getName(), "save cache again: " + object.toString());
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean isSuccess = false;
            try {
                // The path carries the setting id and the new value; for example, id 12 switched
                // on gives v1/users/12/notifications/1/wanted.
                String params = "v1/users/" + id + "/notifications/" + (mSetting.isEnable ? 1 : 0) + "/wanted";
                // A PUT with no body, since everything the server needs is in the path.
                response = BaseWebService.getInstance().put(params, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        // A 200 reply counts as success only when the body has a true "success"
                        // field. A body without that field leaves isSuccess false, and the switch
                        // is reverted.
                        if (jsonObj.has("success")) {
                            isSuccess = jsonObj.getBoolean("success");
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // Service unavailable: the current activity closes and the maintenance
                        // screen starts in a new task that clears the old one. The method then
                        // returns false.
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Session expired: log in again with the saved credentials, then retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // With no saved login there is nothing to log in with, so the session
                            // id is cleared. deConnect is posted to the UI thread because this
                            // code runs in the background.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return false;
                        }
                        // Re-login uses either the stored Facebook user id or the stored email and
                        // password, depending on what PreferenceManager records.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String subUrl = getString(R.string.getUserFacebookLoginAction_url);
                            params = subUrl + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(params);
                        } else {
                            // Email and password are URL-encoded as UTF-8 so that characters such
                            // as & or + cannot split the query string. The other values are
                            // appended as they are.
                            params = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                    + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8")
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(params);
                        }
                        // If the login service itself is down, the same maintenance hand-off as
                        // above happens and isSuccess stays false.
                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    // The new login data is stored first, so the repeated request
                                    // below goes out with the fresh session. That repeat's result
                                    // becomes this task's result, and a further 401 would pass
                                    // through this branch again.
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    isSuccess = getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login reply shows its body as a toast, and isSuccess
                                // stays false.
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    default:
                        // Any other status shows the reply body to the user and leaves isSuccess
                        // false, so the switch is reverted.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
            }
            return isSuccess;
        }
    }

    /**
     * Fetches the current settings from the server after the local load. It builds the rows in tmp
     * in the background and copies them into settings only in onPostExecute, so the adapter never
     * sees a half-built list.
     */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // tmp is created on the UI thread before doInBackground starts filling it.
            tmp = new Vector<SettingPhoneFragment.Setting>();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Closes the progress dialog that GettSettingLocal opened, whether the fetch worked or
            // not.
            showProgressDialog(false);
            // A failed or empty fetch keeps the rows already shown from the cache instead of
            // clearing the list.
            if (tmp != null && tmp.size() > 0) {
                settings.clear();
                settings.addAll(tmp);
                adapter.notifyDataSetChanged();
            }
        }

        public boolean getWebserviceDetails() {
            boolean isSuccess = false;
            try {
                String params = "v2/user/profile/notification/parameters";
                response = BaseWebService.getInstance(5).get(params);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("notifications")) {
                            // The raw body is cached only when it has a "notifications" array, so
                            // a reply without one never replaces a good cache.
                            writeJsonfile(PHONE_SETTING, response.content);

                            JSONArray array = jsonObj.getJSONArray("notifications");
                            int count = array.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Missing fields keep the Setting defaults of null id, null name
                                // and false. Any wanted value other than 1, for example 2, also
                                // counts as off.
                                Setting tmpSe = new Setting();
                                if (object.has("id")) {
                                    tmpSe.id = object.getString("id");
                                }
                                if (object.has("label")) {
                                    tmpSe.name = object.getString("label");
                                }
                                if (object.has("wanted")) {
                                    tmpSe.isEnable = (object.getInt("wanted") == 1);
                                }
                                tmp.add(tmpSe);
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Session expired: log in again with the saved credentials, then retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return false;
                        }
                        // Same re-login steps as in PutSettingDoInBackround, using whichever login
                        // kind was stored.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String subUrl = getString(R.string.getUserFacebookLoginAction_url);
                            params = subUrl + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(params);
                        } else {
                            params = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                    + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8")
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(params);
                        }
                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After re-login the fetch is repeated. It adds to the same
                                    // tmp, which is still empty because the 401 reply produced no
                                    // rows.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
            }
            return isSuccess;
        }
    }

    /**
     * Fills the list from the cache, or from the bundled defaults, so rows show before the network
     * answers. It opens the progress dialog, which GettSettingDoInBackround or the offline branch
     * below later closes.
     */
    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            tmp = new Vector<SettingPhoneFragment.Setting>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String cacheJson = loadJsonFile(PHONE_SETTING);
                String json = "";
                // Fall back to the bundled defaults when nothing is cached yet
                if (TextUtils.isEmpty(cacheJson)) {
                    // The bundled default file is parsed the same way as the cache, so it must use
                    // the same "notifications" layout.
                    json = Utils.loadJsonFromResource(mActivity, R.raw.setting_smartphone);
                } else {
                    json = cacheJson;
                }
                // Text that is not valid JSON throws here and is logged. tmp keeps only the rows
                // parsed before the failure, and if it is empty the list stays as it was.
                JSONObject object = new JSONObject(json);
                if (object.has("notifications")) {
                    JSONArray array = object.getJSONArray("notifications");
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Setting tmpSe = new Setting();
                        if (obj.has("id")) {
                            tmpSe.id = obj.getString("id");
                        }
                        if (obj.has("label")) {
                            tmpSe.name = obj.getString("label");
                        }
                        if (obj.has("wanted")) {
                            tmpSe.isEnable = (obj.getInt("wanted") == 1);
                        }
                        tmp.add(tmpSe);
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), Exception.class.getSimpleName(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Rows are replaced only when something was parsed; an empty result leaves the list
            // untouched.
            if (tmp != null && tmp.size() > 0) {
                settings.clear();
                settings.addAll(tmp);
                adapter.notifyDataSetChanged();
            }
            // The server fetch starts only after the local rows are shown. When offline, the
            // dialog closes here and the cached or default rows stay.
            if (ConnectivityUtils.isConnected(mActivity)) {
                new GettSettingDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                showProgressDialog(false);
                showToastNoNetwork();
            }
        }
    }

    /**
     * One list row: the id used in the PUT path and the cache lookup, the label text, and the
     * on/off state. One instance is shared by the list and any task started for it.
     */
    class Setting {
        public String id;
        public String name;
        public boolean isEnable;

        public Setting() {
            super();
        }

        public Setting(String id, String name, boolean isEnable) {
            super();
            this.id = id;
            this.name = name;
            this.isEnable = isEnable;
        }
    }

    /**
     * Reads settings directly on each call, so it shows whatever the loaders last put there once
     * notifyDataSetChanged runs.
     */
    public class SettingAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SettingAdapter() {
            super();
            this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Setting; rows are fetched with settings.get in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                // New rows are inflated once and their views are kept in a ViewHolder tag, so
                // recycled rows skip findViewById.
                convertView = inflater.inflate(R.layout.setting_switch_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                viewHolder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Setting setting = settings.get(position);
            viewHolder.tvTitle.setTypeface(helevita_regular);
            viewHolder.tvTitle.setText(setting.name);

            // The old listener is removed before setChecked. Otherwise, binding a recycled row or
            // rebinding after notifyDataSetChanged would fire it and send a request for the wrong
            // or unchanged setting.
            viewHolder.tbSwitch.setOnCheckedChangeListener(null);
            viewHolder.tbSwitch.setChecked(setting.isEnable);
            viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new state goes into the shared Setting first, so the PUT task reads it;
                    // for example, switching on sends 1 in the path.
                    setting.isEnable = isChecked;
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new PutSettingDoInBackround(setting.id, setting, viewHolder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } else {
                        // When offline the change is not sent. The value is flipped back, and
                        // setChecked then shows the previous state.
                        showToastNoNetwork();
                        if (setting.isEnable) {
                            setting.isEnable = false;
                        } else {
                            setting.isEnable = true;
                        }
                        viewHolder.tbSwitch.setChecked(setting.isEnable);
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds one row's title and switch so recycled views can be rebound without looking them
         * up again.
         */
        class ViewHolder {
            TextView tvTitle;
            SwitchButton tbSwitch;
        }
    }
}
