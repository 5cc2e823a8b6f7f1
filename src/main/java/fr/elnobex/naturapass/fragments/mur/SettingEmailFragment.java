/*
 * Shows the user's email notification preferences as a list of switches and keeps them in step
 * with the server. On creation, GettSettingLocal fills the list from the cached JSON, or from a
 * bundled default, so rows appear at once. If the device is online it then starts
 * GettSettingDoInBackround, which fetches the server list, overwrites the cache and replaces the
 * rows. Flipping a switch starts PutSettingDoInBackround, which sends the new value and then
 * either patches that entry in the cache or flips the value back. Both network tasks answer 401 by
 * logging in again and retrying, and 503 by opening MaintenanceActivity.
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

import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingEmailFragment extends BaseFragment {

    private TextView tvTitle;
    private ExpandableHeightListView listview;

    private SettingAdapter adapter;
    /**
     * Backing list that SettingAdapter reads on every call. The loading tasks replace its contents
     * with clear and addAll on the UI thread, then notify the adapter.
     */
    private Vector<Setting> settings = new Vector<Setting>();
    /**
     * Cache key for the raw server JSON. GettSettingLocal reads it, GettSettingDoInBackround
     * overwrites it whole, and PutSettingDoInBackround patches a single entry in it.
     */
    private final String EMAIL_SETTING = "email_setting_value";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mur_setting_email_fragment, container, false);
        setupMenuBar(view, 3);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        listview = (ExpandableHeightListView) view.findViewById(R.id.lst_email_setting);
        listview.setExpanded(false);

        setupViews(view, true);

        // Starts each new view with an empty list, so no rows from an earlier view are drawn
        // before the cache load finishes.
        settings = new Vector<Setting>();
        adapter = new SettingAdapter();

        listview.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);

        // First step of the load chain: cache, then network. The thread pool executor keeps it
        // from queueing behind other AsyncTasks on the serial executor.
        new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // The target level comes from the current back-stack depth. For example, with 5 entries it
        // asks returnToLevel for level 3.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);

        // After stepping back, the filter screen is pushed into content_frame with a back-stack
        // entry, so Back returns to the level reached above.
        FilterFragment frag = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, frag, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Draws one switch row per entry in settings. Each row is bound straight to its Setting
     * object, so a toggle edits the shared model in place.
     */
    public class SettingAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position rather than the Setting. Code that needs row data reads
            // settings directly.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Inflates and looks up child views only for new rows. Recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_switch_item, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                holder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);

                convertView.setTag(holder);

            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            final Setting setting = settings.get(position);
            holder.tvTitle.setTypeface(helevita_regular);
            holder.tvTitle.setText(setting.name);
            // The old listener is detached before setChecked. Otherwise binding a recycled switch
            // to this row's value could fire the previous row's listener and send a request for
            // the wrong setting.
            holder.tbSwitch.setOnCheckedChangeListener(null);
            holder.tbSwitch.setChecked(setting.isEnable);
            final ViewHolder viewHolder = holder;
            holder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The model is updated first, because PutSettingDoInBackround builds its URL
                    // from setting.isEnable.
                    setting.isEnable = isChecked;
                    // Offline, no request is sent, and the change is undone both in the model and
                    // on the switch.
                    if(ConnectivityUtils.isConnected(mActivity))
                        new PutSettingDoInBackround(setting,
                            viewHolder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else{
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
         * Caches the two child views of a row so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView tvTitle;
            SwitchButton tbSwitch;
        }
    }

    /* Sends the new value of one email setting and updates the cache on success */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {

        /**
         * response starts as an empty WebResponse in onPreExecute. loginResponse is only set on
         * the 401 re-login path.
         */
        WebResponse loginResponse, response;
        JSONObject jsonObj;
        Setting setting;
        /**
         * The switch that started the request, passed in from getView.
         */
        SwitchButton toggleButton;

        public PutSettingDoInBackround(Setting setting, SwitchButton toggleButton) {
            this.setting = setting;
            this.toggleButton = toggleButton;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false if getWebserviceDetails throws past its own catch. onPostExecute then
            // treats the call as failed.
            boolean resp = false;
            try {
                resp = getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips all UI and cache work once the fragment is detached, since adapter and
            // mActivity belong to it.
            if (isAdded()) {
                if (!result) {
                    // On failure the optimistic toggle is reversed and the list redrawn, so the
                    // switch shows the value before the tap.
                    if (setting.isEnable) {
                        setting.isEnable = false;
                    } else {
                        setting.isEnable = true;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                        /* Update cache */
                    try {
                        // On success the cache is patched rather than fetched again. For example,
                        // enabling id 7 turns {"id":7,"wanted":0} into {"id":7,"wanted":1}, and
                        // the whole root is written back. Only the first matching id is changed.
                        // With no match nothing is written. An empty or unparseable cache throws,
                        // which is logged here.
                        String json = loadJsonFile(EMAIL_SETTING);
                        JSONObject rootObject = new JSONObject(json);

                        if (rootObject.has("emails")) {
                            JSONArray array = rootObject.getJSONArray("emails");
                            int lenghArray = array.length();
                            for (int index = 0; index < lenghArray; index++) {
                                JSONObject jsonObject = array.getJSONObject(index);

                                if(jsonObject.has("id") && setting.id == jsonObject.getInt("id")){
                                    if(jsonObject.has("wanted"))jsonObject.remove("wanted");
                                    jsonObject.put("wanted", setting.isEnable? 1 : 0);
                                    writeJsonfile(EMAIL_SETTING, rootObject.toString());
                                    Logger.d(getClass().getName(), "save cache again: " + rootObject.toString());
                                    break;
                                }

                            }
                        }

                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }
                }
            }
        }

        /**
         * Builds the path from id and the new state. For example, id 12 enabled gives
         * "v1/users/12/emails/1/wanted". Returns true only for a 200 whose body has "success":
         * true. Every other outcome returns false, which makes onPostExecute revert the switch.
         */
        public boolean getWebserviceDetails() {
            boolean res = false;
            try {
                StringBuilder url = new StringBuilder("v1/users/").append(setting.id).append("/emails/")
                        .append(setting.isEnable? 1 : 0).append("/wanted");

                response = BaseWebService.getInstance().put(url.toString(), null);
                switch (response.code) {

                    case 200:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("success"))
                            res = jsonObj.getBoolean("success");
                        break;

                    case 503:
                        // Maintenance mode ends the host activity and starts MaintenanceActivity
                        // as a new cleared task. res stays false.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 401:
                        // If the login was not saved, there are no credentials to retry with. The
                        // session is cleared and deConnect is posted to the UI thread, because
                        // this runs on the background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return res;
                        }

                        // Logs in again without a session, through Facebook or through email and
                        // password, depending on the stored login type.
                        if (PreferenceManager.isFBLogin(mActivity)) {

                            url = new StringBuilder(getString(R.string.getUserFacebookLoginAction_url));
                            url.append("facebookid=");
                            url.append(PreferenceManager.getFBUserId(mActivity));
                            url.append("&device=");
                            url.append(getString(R.string.android));
                            url.append("&identifier=");
                            url.append(PreferenceManager.getDeviceToken(mActivity));
                            url.append("&authorized=1");
                            url.append("&name=");
                            url.append(PreferenceManager.getDeviceName(mActivity));
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        } else {

                            url = new StringBuilder(getString(R.string.login_url));
                            url.append("email=");
                            // Only the user name is URL-encoded here. The other values are
                            // appended as stored.
                            url.append(URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8"));
                            url.append("&password=");
                            url.append(PreferenceManager.getLoginPassword(mActivity));
                            url.append("&device=");
                            url.append(getString(R.string.android));
                            url.append("&identifier=");
                            url.append(PreferenceManager.getDeviceToken(mActivity));
                            url.append("&authorized=1");
                            url.append("&name=");
                            url.append(PreferenceManager.getDeviceName(mActivity));

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        }

                        // The login call can also report maintenance. It is handled like the 503
                        // above.
                        if (loginResponse.code == 503) {
                            mActivity.finish();

                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return res;
                        }

                        // After a successful login the response is stored through DataParseUtils.
                        // The PUT is then run again, and its result becomes this call's result. An
                        // empty login body leaves res false.
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                res = getWebserviceDetails();
                            }
                        } else if (loginResponse.code != 401 && loginResponse.code != 403 && loginResponse.code != 404) {
                            showToast(loginResponse.content);
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;

                    // Any other status shows the response body as a toast and returns false.
                    default:
                        showToast(response.content);
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return res;
        }
    }

    /* Fetches the email settings from the server and caches them */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response starts as an empty WebResponse in onPreExecute. loginResponse is only set on
         * the 401 re-login path.
         */
        WebResponse loginResponse, response;
        JSONObject jsonObj;
        /**
         * Rows parsed on the background thread. They reach settings only in onPostExecute, on the
         * UI thread.
         */
        Vector<Setting> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tmp = new Vector<Setting>();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // Closes the progress dialog that GettSettingLocal opened, which ends the load
                // chain.
                showProgressDialog(false);
                /* Refresh here */
                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public boolean getWebserviceDetails() {
            boolean res = false;
            try {

                // Fetches the current parameters. The JSON shape read below matches what the cache
                // holds and what PutSettingDoInBackround patches.
                response = BaseWebService.getInstance(5).get("v2/user/profile/email/parameters");
                switch (response.code) {

                    case 200:
                        jsonObj = new JSONObject(response.content);

                        // The raw body is cached only when it has "emails". It is written before
                        // parsing, so a parse failure later still leaves the new cache in place.
                        if(jsonObj.has("emails")){
                            /* Update cache */
                            writeJsonfile(EMAIL_SETTING, response.content);

                            JSONArray array = jsonObj.getJSONArray("emails");
                            int lenghArray = array.length();
                            for (int index = 0; index < lenghArray; index++) {
                                JSONObject jsonObject = array.getJSONObject(index);
                                Setting setting = new Setting();
                                // Missing fields keep the defaults: id 0, name null, isEnable
                                // false. "wanted" counts as enabled only when it equals 1, so 2
                                // gives false.
                                if(jsonObject.has("id")) setting.id = jsonObject.getInt("id");
                                if(jsonObject.has("label")) setting.name = jsonObject.getString("label");
                                if(jsonObject.has("wanted")) setting.isEnable = jsonObject.getInt("wanted") == 1;
                                tmp.add(setting);
                            }
                        }
                        break;

                    case 503:
                        // Maintenance mode ends the host activity and opens MaintenanceActivity as
                        // a new cleared task. tmp stays empty.
                        mActivity.finish();

                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 401:
                        // If the login was not saved, the session is cleared and deConnect is
                        // posted to the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return res;
                        }

                        // Logs in again without a session, through Facebook or through email and
                        // password, as in the PUT task.
                        if (PreferenceManager.isFBLogin(mActivity)) {

                            StringBuilder url = new StringBuilder(getString(R.string.getUserFacebookLoginAction_url));
                            url.append("facebookid=");
                            url.append(PreferenceManager.getFBUserId(mActivity));
                            url.append("&device=");
                            url.append(getString(R.string.android));
                            url.append("&identifier=");
                            url.append(PreferenceManager.getDeviceToken(mActivity));
                            url.append("&authorized=1");
                            url.append("&name=");
                            url.append(PreferenceManager.getDeviceName(mActivity));

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        } else {
                            StringBuilder url = new StringBuilder(getString(R.string.login_url));
                            url.append("email=");
                            url.append(URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8"));
                            url.append("&password=");
                            url.append(PreferenceManager.getLoginPassword(mActivity));
                            url.append("&device=");
                            url.append(getString(R.string.android));
                            url.append("&identifier=");
                            url.append(PreferenceManager.getDeviceToken(mActivity));
                            url.append("&authorized=1");
                            url.append("&name=");
                            url.append(PreferenceManager.getDeviceName(mActivity));

                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        }

                        // Maintenance reported by the login call leaves the same way as the 503
                        // above.
                        if (loginResponse.code == 503) {
                            mActivity.finish();

                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return res;
                        }

                        // After re-login the fetch runs again on this same task, so the retry
                        // fills the same tmp.
                        if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code != 401 && loginResponse.code != 403 && loginResponse.code != 404) {
                            showToast(loginResponse.content);
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;

                    default:
                        // Any other status shows the response body as a toast and leaves tmp
                        // empty.
                        showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return res;
        }
    }


    /* Loads the email settings from the cache, or from the bundled defaults */
    private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
        /**
         * Rows parsed from the cache or from the bundled default, handed to settings in
         * onPostExecute.
         */
        Vector<Setting> tmp;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here. It is closed either by GettSettingDoInBackround or by the offline branch
            // in onPostExecute.
            showProgressDialog(true);
            tmp = new Vector<Setting>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                String json = loadJsonFile(EMAIL_SETTING);

                // With no cache yet, the bundled raw resource supplies the default list.
                if(TextUtils.isEmpty(json)){
                    json = Utils.loadJsonFromResource(mActivity, R.raw.setting_emails);
                }

                // A parse error is logged and leaves tmp empty, so onPostExecute keeps the current
                // rows.
                JSONObject jsonObj = new JSONObject(json);

                if(jsonObj.has("emails")){
                    JSONArray array = jsonObj.getJSONArray("emails");
                    int lenghArray = array.length();
                    for (int index = 0; index < lenghArray; index++) {
                        JSONObject jsonObject = array.getJSONObject(index);
                        Setting setting = new Setting();
                        if(jsonObject.has("id")) setting.id = jsonObject.getInt("id");
                        if(jsonObject.has("label")) setting.name = jsonObject.getString("label");
                        if(jsonObject.has("wanted")) setting.isEnable = jsonObject.getInt("wanted") == 1;
                        tmp.add(setting);
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                /* Refresh here */
                if (tmp != null && tmp.size() > 0) {
                    settings.clear();
                    settings.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }

                // The network fetch starts only after the local rows are applied, so the two loads
                // never replace settings at the same time.
                if(ConnectivityUtils.isConnected(mActivity))
                    new GettSettingDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    // Offline, the cached or default rows stay on screen, and the dialog is closed
                    // here because no fetch will close it.
                    showToastNoNetwork();
                    showProgressDialog(false);
                }
            }
        }
    }

    /**
     * One email preference row. id goes into the PUT URL and is matched against cache entries.
     * isEnable mirrors the switch and is flipped before the server confirms.
     */
    class Setting {
        public String name;
        public boolean isEnable;
        public int id;

        public Setting() {

        }

        public Setting(int id, String name, boolean isEnable) {
            this.name = name;
            this.isEnable = isEnable;
            this.id = id;
        }
    }
}
