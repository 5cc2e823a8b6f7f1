/*
 * Shows the profile's weapons from a JSON cache file and keeps that file in step with the server.
 * Opening the screen shows the cache at once; when online, it then fetches the list, rewrites the
 * cache and shows it again. Touching a row opens a menu to view, edit or delete that weapon. A
 * delete runs on the server first, then removes the row from both the list and the cache. The
 * protected hooks at the top name the file, key, URL, flag, title and screens that the rest of the
 * class uses.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;

/**
 * The weapons of the profile, kept in the weapons cache that the weapon form also writes: see,
 * change or delete one, add one. Opening it refreshes the list and the brands and calibres the
 * form offers.
 */
public class ParamWeaponFragment extends ParamTabFragment {

    /**
     * The adapter works on this list directly, so changing it and then calling
     * notifyDataSetChanged is how the rows change.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private ArrayAdapter<JSONObject> adapter;

    /**
     * This and the hooks below are not overrides. A subclass can replace them to reuse this screen
     * for another kind of item.
     */
    protected String cacheFile() {
        return "weapons_cache";
    }

    protected String listKey() {
        return "weapons";
    }

    protected String itemUrl(int id) {
        // id is the item's own "id" read in DeleteDoInBackground; for example, 12 gives
        // "v2/users/12/profile/weapon".
        return "v2/users/" + id + "/profile/weapon";
    }

    /** Set by the form when it changed the cache. */
    protected String changedFlag() {
        return "param_weapon_added";
    }

    protected int title() {
        return R.string.param_vos_armes;
    }

    /** The form to add (item null) or change one. */
    protected Fragment form(JSONObject item) throws JSONException {
        // A null item is passed through unchanged, which is how the add button opens the form for
        // a new weapon.
        return ParamAddWeaponFragment.getInstance(item == null ? null : DataParseUtils.parseWeapon(item));
    }

    protected Fragment view(JSONObject item) throws JSONException {
        return ParamViewWeaponFragment.getInstance(DataParseUtils.parseWeapon(item));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_weapon_fragment, container, false);
        setupMenuBar(view, PARAM_PROFILE);
        TextView tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        tvTitle.setText(title());
        ExpandableHeightListView list = (ExpandableHeightListView) view.findViewById(R.id.lst_vos_armes);
        list.setExpanded(true);
        // Without the getView override, ArrayAdapter would show each JSONObject's toString. The
        // row text is replaced by the "name" value, or an empty string when there is none.
        adapter = new ArrayAdapter<JSONObject>(mActivity, R.layout.weapon_row, R.id.title, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).optString("name"));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                showMenu(items.get(position));
            }
        });
        view.findViewById(R.id.btn_add_new_weapon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null item with edit true goes to form(null), which is the add case.
                open(null, true);
            }
        });
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);

        // The cache is shown first so the list appears at once, even offline. The server fetch
        // then replaces it.
        showCache();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetListDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Also started only when online, alongside the list fetch, to refresh the cached
            // profile data.
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.PROFILE_DATA, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form writes the cache itself and sets this flag. Removing the flag before reloading
        // means each change reloads the list only once.
        if (PreferenceUtils.getBoolean(changedFlag(), false, mActivity)) {
            PreferenceUtils.remove(changedFlag(), mActivity);
            showCache();
        }
    }

    private void showCache() {
        // The list is cleared first, so a missing or empty cache ("[]") shows an empty list.
        items.clear();
        try {
            String json = loadJsonFile(cacheFile());
            JSONArray array = new JSONArray(TextUtils.isEmpty(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++)
                items.add(array.getJSONObject(i));
        } catch (JSONException e) {
            // If the JSON fails to parse, the error is logged and any items read before the error
            // stay in the list.
            Logger.e(getClass().getName(), "Exception", e);
        }
        adapter.notifyDataSetChanged();
    }

    private void open(JSONObject item, boolean edit) {
        try {
            // edit true opens the form, false opens the view screen; both go on the back stack
            // with no name.
            show(edit ? form(item) : view(item), null);
        } catch (JSONException e) {
            Logger.e(getClass().getName(), "Exception", e);
        }
    }

    private void showMenu(final JSONObject item) {
        View menu = mActivity.getLayoutInflater().inflate(R.layout.custom_alert_weapon, null);
        // The cancel button has no listener, so it only closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(menu)
                .setPositiveButton(R.string.annuler_caps, null).create();
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before any choice acts, so the confirmation or the next
                // screen is not shown under it.
                dialog.dismiss();
                if (v.getId() == R.id.rl_supprimer) {
                    // Delete asks for confirmation first, and the network check runs only after
                    // the user confirms.
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_group_title, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface confirm, int which) {
                            if (ConnectivityUtils.isConnected(mActivity))
                                new DeleteDoInBackground(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                showToastNoNetwork();
                        }
                    });
                } else {
                    // rl_voir gives edit false, which opens the read-only view; rl_modifier gives
                    // edit true, which opens the form.
                    open(item, v.getId() == R.id.rl_modifier);
                }
            }
        };
        menu.findViewById(R.id.rl_voir).setOnClickListener(onClick);
        menu.findViewById(R.id.rl_modifier).setOnClickListener(onClick);
        menu.findViewById(R.id.rl_supprimer).setOnClickListener(onClick);
        dialog.show();
    }

    /** The list from the server ({listKey: [...]}), kept in the cache. */
    private class GetListDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        @Override
        protected WebResponse doInBackground(Void... params) {
            WebResponse response = new WebResponse();
            try {
                // A single request with limit 1000 and offset 0; no further pages are asked for.
                response = BaseWebService.getInstance().get("v2/user/profile/" + listKey() + "?limit=1000&offset=0");
                // Only a 200 answer rewrites the cache, and only with the array under listKey. If
                // that array is missing, the old cache is kept, and onPostExecute still shows it
                // because the code is 200.
                if (response.code == 200)
                    writeJsonfile(cacheFile(), new JSONObject(response.content).getJSONArray(listKey()).toString());
            } catch (JSONException | IOException e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            // Any other code shows the answer's content as it stands.
            if (response.code == 200)
                showCache();
            else
                showToast(response.content);
        }
    }

    private class DeleteDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final JSONObject item;

        DeleteDoInBackground(JSONObject item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            // The id comes from the item's "id" field, and optInt gives 0 when that field is
            // absent.
            return BaseWebService.getInstance().delete(itemUrl(item.optInt("id")));
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200) {
                showToast(TextUtils.isEmpty(response.content) ? getString(R.string.common_request_error) : response.content);
                return;
            }
            // Removes the row the menu was opened for, then rewrites the cache from the remaining
            // items. The cache then matches the list without fetching it again.
            items.remove(item);
            writeJsonfile(cacheFile(), new JSONArray(items).toString());
            adapter.notifyDataSetChanged();
        }
    }
}
