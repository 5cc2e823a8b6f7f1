/*
 * Shows a search dialog for picking a person, a hunt (agenda) or a group and records the picked
 * entry in a comma-separated filter list kept in preferences. The constructor fixes the search
 * type and the screen it was opened from, and onCreate wires the views and listeners. For agenda
 * and group types it then preloads every local entry with an empty query. Those DB queries fill
 * results, the list the adapter shows, and copy it into oldResults, which the adapter's Filter
 * narrows in memory as the user types. Person searches instead go to the server through the
 * SearchData AsyncTask and skip that copy, so typing does not filter them. Tapping a row appends
 * "id_title" to the preference list for the current type and closes the dialog.
 */
package fr.elnobex.naturapass.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSearchDialogFragment extends BaseDialog {

    private View root;
    private RelativeLayout btn_annuler;
    private TextView no_data;
    private ExpandableHeightListView listview;
    private TextView title;
    private EditText etSearch;
    private RelativeLayout rl_search_button;
    /**
     * type picks the search source and the preference key used on selection. from only picks the
     * accent colour. Both are read in onCreate, so they must be set through the constructor.
     */
    private int type, from;

    /**
     * Runtime class name used as the log tag.
     */
    private String TAG = this.getClass().getName();

    public FilterSearchDialogFragment(Context context, int type, int theme, int from) {
        super(context, theme);
        this.type = type;
        this.from = from;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android only accepts window features before content is set, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_search_dialog_fragment);

        // A colour value of 0 is fully transparent, so only the inflated layout is drawn, with no
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //this will set statusbar color transparent
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Both DB handles must exist before the preload calls at the end of onCreate.
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        // Created before any search so that callAgendaSearch and callGroupSearch can snapshot into
        // it.
        oldResults = new ArrayList<SearchResult>();


        root = findViewById(R.id.root);
        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        no_data = (TextView) findViewById(R.id.no_data);
        listview = (ExpandableHeightListView) findViewById(R.id.lst_result);
        title = (TextView) findViewById(R.id.title);

        etSearch = (EditText) findViewById(R.id.search_text);
        rl_search_button = (RelativeLayout) findViewById(R.id.search_button);

        listview.setVisibility(View.VISIBLE);
        no_data.setVisibility(View.GONE);

        btn_annuler.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // The keyboard search key requires at least two trimmed characters: "ab" runs the search
        // and consumes the event, while "a" shows a toast and returns false. For agenda and group
        // this re-queries the DB, which also replaces the snapshot that later typing filters.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String s = etSearch.getText().toString().trim();
                    if (s.length() >= 2) {
                        switch (type) {
                            case NPConstants.FILTER_TYPE_PERSONAL:
                                callUserSearch(s);
                                break;
                            case NPConstants.FILTER_TYPE_AGENDA:
                                callAgendaSearch(s);
                                break;
                            case NPConstants.FILTER_TYPE_GROUP:
                                callGroupSearch(s);
                                break;
                            default:
                                break;
                        }

                        return true; // consume.
                    } else {
                        Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                return false;
            }
        });

        // Person results come only from the server on an explicit search, so typing does nothing
        // there. Agenda and group filter oldResults in memory. adapter is assigned later in
        // onCreate, but this listener only runs once the user types, after onCreate has finished.
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = etSearch.getText().toString().trim();
                switch (type) {
                    case NPConstants.FILTER_TYPE_PERSONAL:
                        break;
                    case NPConstants.FILTER_TYPE_AGENDA:
                    case NPConstants.FILTER_TYPE_GROUP:
                        adapter.getFilter().filter(text);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Unlike the keyboard action, the button enforces the two-character minimum only for
        // person searches. An empty agenda or group query reloads every local entry, as the
        // preload does.
        rl_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = etSearch.getText().toString().trim();
                switch (type) {
                    case NPConstants.FILTER_TYPE_PERSONAL:
                        if (s.length() >= 2)
                            callUserSearch(s);
                        else
                            Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        break;
                    case NPConstants.FILTER_TYPE_AGENDA:
                        callAgendaSearch(s);
                        break;
                    case NPConstants.FILTER_TYPE_GROUP:
                        callGroupSearch(s);
                        break;
                    default:
                        break;
                }
            }
        });

        // The position maps straight into results because the adapter renders that list by index.
        // The stored token is "id_title", for example id 12 and title "Battue" give "12_Battue".
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                SearchResult searchData = results.get(index);
                if (searchData != null) {
                    String selectedData = searchData.id + "_" + searchData.title;
                    switch (type) {
                        case NPConstants.FILTER_TYPE_PERSONAL:
                            // With "5_Ann" saved, picking "12_Bob" stores "5_Ann,12_Bob". Picking
                            // "5_Ann" again saves nothing because duplicates are matched on the
                            // whole token. The dialog closes in every case.
                            String savedUserValues = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(savedUserValues)) {
                                String[] array = savedUserValues.split(",");
                                if (!isItemInList(array, selectedData)) {
                                    savedUserValues += "," + selectedData;
                                    PreferenceUtils.saveString("tmp_person_filter_value", savedUserValues, mContext);
                                }
                            } else {
                                savedUserValues = selectedData;
                                PreferenceUtils.saveString("tmp_person_filter_value", savedUserValues, mContext);
                            }

                            dismiss();
                            break;
                        case NPConstants.FILTER_TYPE_AGENDA:
                            // Same append-unless-present rule as for persons, under the hunt key.
                            String savedHuntValues = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(savedHuntValues)) {
                                String[] array = savedHuntValues.split(",");
                                if (!isItemInList(array, selectedData)) {
                                    savedHuntValues += "," + selectedData;
                                    PreferenceUtils.saveString("tmp_hunt_filter_value", savedHuntValues, mContext);
                                }
                            } else {
                                savedHuntValues = selectedData;
                                PreferenceUtils.saveString("tmp_hunt_filter_value", savedHuntValues, mContext);
                            }
                            dismiss();
                            break;
                        case NPConstants.FILTER_TYPE_GROUP:
                            // Same rule again, under the group key.
                            String savedGroups = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
                            if (!TextUtils.isEmpty(savedGroups)) {
                                String[] array = savedGroups.split(",");
                                if (!isItemInList(array, selectedData)) {
                                    savedGroups += "," + selectedData;
                                    PreferenceUtils.saveString("tmp_group_filter_value", savedGroups, mContext);
                                }
                            } else {
                                savedGroups = selectedData;
                                PreferenceUtils.saveString("tmp_group_filter_value", savedGroups, mContext);
                            }
                            dismiss();
                            break;
                        default:
                            break;
                    }
                }

            }
        });

        // results and adapter must exist before the preload below, since the DB search methods
        // clear results and notify the adapter.
        results = new ArrayList<SearchResult>();
        adapter = new SearchAdapter();
        listview.setAdapter(adapter);

        overrideFonts(root);

        // Set after overrideFonts so that the title keeps the bold face instead of whatever
        // overrideFonts applies.
        title.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf"));

        // Colours the title, the search button and the cancel button with the calling screen's
        // accent. An unknown value leaves the layout's own colours.
        switch (from) {
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;


            default:
                break;
        }

        // Agenda and group preload their full local list with an empty query. The person list
        // stays empty until a server search runs.
        switch (type) {
            case NPConstants.FILTER_TYPE_PERSONAL:
                title.setText(R.string.txt_map_filter_search_title);
                break;
            case NPConstants.FILTER_TYPE_AGENDA:
                title.setText(R.string.tous_search_hint);
                callAgendaSearch("");
                break;
            case NPConstants.FILTER_TYPE_GROUP:
                title.setText(R.string.tous_groupe_search_hint);
                callGroupSearch("");
                break;

            default:
                break;
        }

    }

    /**
     * Exact string match against each stored token. A null array counts as not found.
     */
    private boolean isItemInList(String[] selectedValueArray, String item) {
        if (selectedValueArray != null) {
            List<String> selectedValues = Arrays.asList(selectedValueArray);
            return selectedValues.contains(item);
        }
        return false;

    }

    /**
     * An empty keyword is ignored and, when offline, only a toast appears. Otherwise the request
     * runs off the UI thread in SearchData, which fills results without touching oldResults.
     */
    public void callUserSearch(String keyword) {

        Logger.i(TAG, "callUserSearch: " + keyword);
        if (!TextUtils.isEmpty(keyword)) {
            if (InternetConnection.isConnected(mContext)) {
                new SearchData(keyword).execute();

            } else {
                showToastNoNetwork();
            }

        }
    }

    private HuntDB huntDB;
    private GroupDB groupDB;
    private SearchAdapter adapter;
    /**
     * Backing list that the adapter reads directly. It is replaced by searches and by the filter.
     */
    private ArrayList<SearchResult> results;
    /**
     * Snapshot of the last non-empty DB query. Text filtering always starts from it, so clearing
     * the text restores that query's full list.
     */
    private ArrayList<SearchResult> oldResults;

    /**
     * Each group becomes a SearchResult whose numeric id is turned into a string. When the query
     * returns nothing, only the visibility flips to no_data: results and oldResults keep their
     * previous contents.
     */
    public void callGroupSearch(String text) {
        Logger.i(TAG, "callGroupSearch: " + text);
        ArrayList<MesGroupItem> ls = groupDB.get(text);
        ArrayList<SearchResult> tempResultList = new ArrayList<SearchResult>();
        if (ls != null && ls.size() > 0) {
            for (int i = 0; i < ls.size(); i++) {
                MesGroupItem item = ls.get(i);
                SearchResult s = new SearchResult(item.getGroupID() + "", item.getGroupName());
                tempResultList.add(s);
            }
            results.clear();
            results.addAll(tempResultList);
            adapter.notifyDataSetChanged();
            listview.setVisibility(View.VISIBLE);
            no_data.setVisibility(View.GONE);
            oldResults.clear();
            oldResults.addAll(results);
        } else {
            listview.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as callGroupSearch, but over hunts from the hunt DB.
     */
    public void callAgendaSearch(String text) {
        Logger.i(TAG, "callAgendaSearch: " + text);
        ArrayList<MesLounges> ls = huntDB.get(text);
        ArrayList<SearchResult> tempResultList = new ArrayList<SearchResult>();
        if (ls != null && ls.size() > 0) {
            for (int i = 0; i < ls.size(); i++) {
                MesLounges item = ls.get(i);
                SearchResult s = new SearchResult(item.getLoungeId() + "", item.getLoungeName());
                tempResultList.add(s);
            }
            results.clear();
            results.addAll(tempResultList);
            adapter.notifyDataSetChanged();
            listview.setVisibility(View.VISIBLE);
            no_data.setVisibility(View.GONE);
            oldResults.clear();
            oldResults.addAll(results);

        } else {
            listview.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The id is kept as a string so it can be joined into the "id_title" token. title is rendered
     * through Html.fromHtml.
     */
    class SearchResult {
        public String id;
        public String title;

        public SearchResult(String id, String title) {
            this.id = id;
            this.title = title;
        }

    }


    /**
     * Reads the dialog's results list rather than holding its own copy, so every writer must call
     * notifyDataSetChanged after changing it.
     */
    public class SearchAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;

        class ItemViewHolder {
            TextView title;
            View line1;
        }

        public SearchAdapter() {
            this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the position rather than the SearchResult. Callers use results directly.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }


        /**
         * Reduces text to ASCII letters, digits and whitespace, then trims. Example: "été-chasse "
         * becomes "ete-chasse " after accent stripping, then "etechasse " once the hyphen is
         * removed, then "etechasse" after trimming.
         */
        private String getStandardKey(String keyword) {
            String key = getNormalizerString(keyword);
            key = key.replaceAll("[^a-zA-Z0-9\\s]", "");
            if (!StringUtils.isEmpty(key)) {
                key = key.trim();
            } else {
                key = "";
            }
            return key;
        }

        /**
         * NFD splits an accented letter into its base letter plus a combining mark. Removing every
         * non-ASCII character then drops the marks, and also drops non-Latin characters entirely.
         */
        private String getNormalizerString(String key) {
            return Normalizer.normalize(key, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }

        /**
         * A new Filter is built on each call. Filter runs performFiltering on a worker thread and
         * publishResults on the UI thread.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (FilterSearchDialogFragment.this.results == null) {
                        FilterSearchDialogFragment.this.results = new ArrayList<SearchResult>();
                    }
                    // results and oldResults are separate lists, so clearing here does not empty
                    // the snapshot that is then copied back in.
                    FilterSearchDialogFragment.this.results.clear();
                    List<SearchResult> filtered = (List<SearchResult>) results.values;
                    if (filtered != null) {

                        FilterSearchDialogFragment.this.results.addAll(filtered);
                        notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    // The caller passes trimmed text, so input made only of spaces also restores
                    // the full snapshot.
                    if (constraint.length() == 0) {
                        results.values = oldResults;
                        results.count = oldResults.size();
                    } else {
                        List<SearchResult> filtered = new ArrayList<SearchResult>();
                        // Both the query and each title are lowercased and normalised the same
                        // way, so "ete" matches the title "Été".
                        String filterableString = constraint.toString().toLowerCase(Locale.getDefault());
                        filterableString = getStandardKey(filterableString);
                        for (int i = 0; i < oldResults.size(); i++) {
                            SearchResult obj = oldResults.get(i);
                            String key = getStandardKey(obj.title.toLowerCase(Locale.getDefault()));
                            // Substring match. A query that normalises to empty, such as "!!",
                            // matches every entry because any string contains "".
                            if (key.contains(filterableString)) {
                                filtered.add(obj);

                            }
                        }

                        results.values = filtered;
                        results.count = filtered.size();

                    }

                    return results;
                }
            };

            return filter;
        }

        /**
         * View-holder recycling. The separator line is hidden on the last row, so with three rows,
         * index 2 has no line.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            SearchResult data = results.get(index);
            if (data == null) {
                return convertView;
            }
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.map_search_list_item, parent, false);

                holder = new ItemViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.line1 = convertView.findViewById(R.id.line1);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.title.setTypeface(helevita_regular);
            holder.title.setText(Html.fromHtml(data.title));
            holder.line1.setVisibility(index == results.size() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }

    }

    // *************recherche utilisateur***************

    private class SearchData extends AsyncTask<Void, Void, ArrayList<SearchResult>> {

        /**
         * Collects users parsed in the background. It is created in onPreExecute, so each run
         * starts empty.
         */
        private ArrayList<SearchResult> tempSearchUserList;
        private JSONObject jsonObj;
        private String mKeyword;

        public SearchData(String keyword) {
            this.mKeyword = keyword;
        }

        /**
         * Runs on the UI thread before the request, showing the progress indicator that
         * onPostExecute hides.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tempSearchUserList = new ArrayList<SearchResult>();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<SearchResult> doInBackground(Void... params) {


            // The keyword is URL-encoded before it is appended to the URL.
            String mUrl = mContext.getString(R.string.users_url) + "/"
                    + mContext.getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);

            try {

                WebResponse response = BaseWebService.getInstance().get(mUrl);
                int statusCode = response.code;

                // Any status other than 200 returns the empty list, which leads to the no-data
                // view.
                if (statusCode == 200) {
                    String result = response.content;
                    jsonObj = new JSONObject(result);
                    if (jsonObj != null && jsonObj.has("users")) {
                        // The users value is read as a string and parsed again into a JSONArray.
                        // Each element must carry id and fullname, or the exception path ends the
                        // loop.
                        JSONArray mResultData = new JSONArray(jsonObj.getString("users"));
                        for (int i = 0; i < mResultData.length(); i++) {
                            String id = mResultData.getJSONObject(i).getString("id");
                            String fullName = mResultData.getJSONObject(i).getString("fullname");
                            tempSearchUserList.add(new SearchResult(id, fullName));
                        }
                    }
                }

            } catch (Exception e) {

                Logger.e(TAG, "Exception", e);

            }

            // Never null. An exception part-way through the loop returns the users parsed before
            // it.
            return tempSearchUserList;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResult> result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            // On an empty result the list is hidden, but results keeps the previous entries.
            if (result != null && result.size() > 0) {
                results.clear();
                results.addAll(result);
                adapter.notifyDataSetChanged();
                listview.setVisibility(View.VISIBLE);
                no_data.setVisibility(View.GONE);
            } else {
                listview.setVisibility(View.GONE);
                no_data.setVisibility(View.VISIBLE);
            }

        }

    }

}
