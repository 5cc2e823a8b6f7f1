/*
 * Each subclass passes its title, search URL, list key, item path and change flag to the
 * constructor. Opening the screen and every edit of the search field start a search task. Only the
 * latest task's answer refills the names, the matching choices list and the check marks. Touching
 * a row sends a POST or a DELETE for that choice's id. On failure the check mark is put back; on
 * success the change flag is raised.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of the server's choices for the profile (countries, communes, hunt types), searched by
 * name: each {"id", "name", "added"} is checked when the profile has it; touching one adds it to
 * the profile or takes it away.
 */
public abstract class ProfileChoiceFragment extends ParamTabFragment {

    private ListView list;
    /**
     * Kept in step with the adapter's names, so list position i is choices.get(i).
     * ChangeDoInBackground relies on this to find the id.
     */
    private final ArrayList<JSONObject> choices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The most recent search started. Answers from older searches are dropped in onPostExecute, so
     * a slow earlier answer cannot overwrite a newer one.
     */
    private GetChoicesDoInBackground searchTask;

    protected int title;
    /** The choices, followed by the name searched ({listKey: [...]}). */
    protected String listUrl;
    /**
     * The key of the array in the search answer, for example "cities".
     */
    private final String listKey;
    /** After "v2/users/{id}": POST adds the choice to the profile, DELETE takes it away. */
    protected String itemPath;
    /** Tells the screen that lists the profile's choices to load them again. */
    private final String changedFlag;

    /**
     * For example, ProfileAddCityFragment passes "cities" as the key and
     * "/profile/huntlocation/city" as the item path.
     */
    protected ProfileChoiceFragment(int title, String listUrl, String listKey, String itemPath, String changedFlag) {
        this.title = title;
        this.listUrl = listUrl;
        this.listKey = listKey;
        this.itemPath = itemPath;
        this.changedFlag = changedFlag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_choice_layout, container, false);
        setupMenuBar(view, PARAM_PROFILE);
        TextView tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        tvTitle.setText(title);
        list = (ListView) view.findViewById(R.id.lst_choice);
        // The adapter holds only the names; the check box of each row reflects the list's checked
        // state.
        adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // isItemChecked is read after the touch has toggled the row, so it gives the
                    // state the user wants. Checked means add with a POST, unchecked means remove
                    // with a DELETE.
                    new ChangeDoInBackground(position, list.isItemChecked(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    // Offline, the toggle is undone, so the check box goes back to what the
                    // profile holds.
                    list.setItemChecked(position, !list.isItemChecked(position));
                }
            }
        });
        ((EditText) view.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit makes a new trimmed search the current one. Earlier searches still run,
            // but their answers are ignored.
            @Override
            public void afterTextChanged(Editable s) {
                (searchTask = new GetChoicesDoInBackground(s.toString().trim())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        setupViews(view, true);
        // After the title font is set, a search with an empty name fills the list before anything
        // is typed.
        tvTitle.setTypeface(helevita_bold);
        (searchTask = new GetChoicesDoInBackground("")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    private class GetChoicesDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final String search;

        GetChoicesDoInBackground(String search) {
            this.search = search;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            try {
                // The name is URL-encoded as UTF-8 and appended after the URL; for example, "Saint
                // Jean" becomes "Saint+Jean".
                return BaseWebService.getInstance().get(listUrl + URLEncoder.encode(search, "UTF-8"));
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
                // An encoding or request exception becomes a fresh WebResponse, so onPostExecute
                // still runs.
                return new WebResponse();
            }
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // Answers are dropped both for a detached screen and for a search that is no longer
            // the current one.
            if (!isAdded() || this != searchTask)
                return;
            if (response.code != 200) {
                showToast(response.content);
                return;
            }
            // The choices, the names and the check marks are reset together, so positions stay
            // matched.
            choices.clear();
            adapter.clear();
            list.clearChoices();
            try {
                JSONArray array = new JSONObject(response.content).getJSONArray(listKey);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject choice = array.getJSONObject(i);
                    choices.add(choice);
                    adapter.add(choice.optString("name"));
                    // An "added" value of 1 checks the row. A missing value gives 0 from optInt,
                    // and that or any other value leaves the row unchecked.
                    list.setItemChecked(i, choice.optInt("added") == 1);
                }
            } catch (Exception e) {
                // A malformed answer stops the filling, and rows added before the error stay.
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    private class ChangeDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final int position;
        private final boolean add;

        ChangeDoInBackground(int position, boolean add) {
            this.position = position;
            this.add = add;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            // With a choice id of 5 and the city item path, this is
            // "v2/users/5/profile/huntlocation/city".
            String url = "v2/users/" + choices.get(position).optInt("id") + itemPath;
            // Adding posts an empty JSON object, and removing sends a DELETE to the same URL.
            return add ? BaseWebService.getInstance().post(url, "{}") : BaseWebService.getInstance().delete(url);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            if (!isAdded())
                return;
            if (response.code == 200) {
                // Set only on success, so the screen that lists the profile's choices reloads only
                // after a real change.
                PreferenceUtils.saveBoolean(changedFlag, true, mActivity);
            } else {
                // The row goes back to its state before the touch: a failed add is unchecked
                // again, and a failed removal is checked again.
                list.setItemChecked(position, !add);
                showToast(TextUtils.isEmpty(response.content) ? getString(R.string.common_request_error) : response.content);
            }
        }
    }
}
