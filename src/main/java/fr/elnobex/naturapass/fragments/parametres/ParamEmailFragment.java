/*
 * Lists the cached e-mail settings whose "type" matches the fragment's argument, each as a
 * labelled switch. The cache JSON is parsed once into cache, and settings holds the very objects
 * inside it. A successful PUT therefore updates "wanted" in that shared object and rewrites the
 * whole cache file. Subclasses can swap the cache file, list key, URL, tab and title through the
 * protected hooks, and withType sets the "type" argument that onCreateView reads.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The e-mail notifications of one kind (type 100 publications, 101 groups, 102 hunts, 103
 * discussions, 104 friends), read from the settings GeneralEmailFragment keeps: each entry
 * {"id", "label", "wanted", "type"} is a switch; a change is sent, and kept once the server takes
 * it.
 */
public class ParamEmailFragment extends ParamTabFragment {

    private int type;
    private JSONObject cache;
    private final ArrayList<JSONObject> settings = new ArrayList<>();
    private SettingAdapter adapter;

    public static ParamEmailFragment getInstance(int type) {
        return withType(new ParamEmailFragment(), type);
    }

    /**
     * Generic, so a subclass's factory gets its own type back with the argument already set.
     */
    protected static <T extends ParamEmailFragment> T withType(T fragment, int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    protected String cacheFile() {
        return GeneralEmailFragment.EMAIL_SETTING;
    }

    protected String listKey() {
        return "emails";
    }

    protected String settingUrl(String id, boolean wanted) {
        // For example, id "7" with wanted true gives "v1/users/7/emails/1/wanted".
        return "v1/users/" + id + "/emails/" + (wanted ? 1 : 0) + "/wanted";
    }

    protected int tab() {
        return PARAM_EMAIL;
    }

    protected int title() {
        return R.string.pub_setting_email_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_menu_list, container, false);
        type = getArguments().getInt("type");
        setupMenuBar(view, tab());
        TextView tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        tvTitle.setText(title());
        // Cleared because the settings field outlives the view, so a second onCreateView would
        // otherwise append duplicate entries.
        settings.clear();
        try {
            String json = loadJsonFile(cacheFile());
            // A missing or empty file parses as {}, giving an empty list; an exception partway
            // keeps the entries added before it and is only logged.
            cache = new JSONObject(TextUtils.isEmpty(json) ? "{}" : json);
            JSONArray all = cache.optJSONArray(listKey());
            for (int i = 0; all != null && i < all.length(); i++) {
                // Entries without a "type" read as 0 through optInt.
                if (all.getJSONObject(i).optInt("type") == type)
                    settings.add(all.getJSONObject(i));
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "Exception", e);
        }
        adapter = new SettingAdapter();
        ((ListView) view.findViewById(R.id.lst_setting)).setAdapter(adapter);
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    private class SettingAdapter extends ArrayAdapter<JSONObject> {

        SettingAdapter() {
            super(mActivity, R.layout.setting_switch_item, settings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : mActivity.getLayoutInflater().inflate(R.layout.setting_switch_item, parent, false);
            final JSONObject setting = settings.get(position);
            ((TextView) row.findViewById(R.id.text)).setText(setting.optString("label"));
            SwitchButton button = (SwitchButton) row.findViewById(R.id.switch_btn);
            // Rows are recycled, so the old listener is removed first; otherwise setChecked would
            // fire the previous row's listener for another setting.
            button.setOnCheckedChangeListener(null);
            button.setChecked(setting.optInt("wanted") == 1);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new PutSettingDoInBackground(setting, isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                        // Redrawing rebinds every switch from the unchanged "wanted" values, which
                        // undoes the toggle.
                        notifyDataSetChanged();
                    }
                }
            });
            return row;
        }
    }

    /**
     * Sends one switch; the server answers {"success": true} when it takes the change, else the
     * switch shows the kept value again.
     */
    private class PutSettingDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final JSONObject setting;
        private final boolean wanted;

        PutSettingDoInBackground(JSONObject setting, boolean wanted) {
            this.setting = setting;
            this.wanted = wanted;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            // The PUT has no body; the id and the choice travel in the URL.
            return BaseWebService.getInstance().put(settingUrl(setting.optString("id"), wanted), null);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            try {
                // Both HTTP 200 and "success": true are required; content that is not JSON throws,
                // is logged, and falls through to the revert.
                if (response.code == 200 && new JSONObject(response.content).optBoolean("success")) {
                    setting.put("wanted", wanted ? 1 : 0);
                    // Because setting is one of cache's own objects, writing cache stores the new
                    // value.
                    writeJsonfile(cacheFile(), cache.toString());
                    return;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            showToast(response.content);
            // Rebinding from the unchanged "wanted" value puts the switch back where it was.
            adapter.notifyDataSetChanged();
        }
    }
}
