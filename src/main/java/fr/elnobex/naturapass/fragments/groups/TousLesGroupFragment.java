/*
 * Shows a paged, searchable list of all groups, lets the user expand a group to see its members,
 * send friend requests to them, and join a group or accept an invitation to it. Loading runs
 * through GetTousGroupesAsyncTask. An unfiltered first load shows the rows saved in a local JSON
 * cache, then asks the server for ten rows at a time, parses them into the staging list
 * allTousGroupesList and moves them into tousGroupesList, which TousGroupesAdapter draws. Pulling
 * at the end of the list fetches the next page, at an offset equal to the rows already shown. The
 * member, friend and join tasks each call the server, handle an expired session by logging in
 * again and retrying, and then ask the adapter to redraw from the shared lists and the changed
 * MesGroupItem or TousLesMembers objects.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mActivity, imageLoader, helevita_bold, helevita_regular, btn_discussion, btn_my_location,
 * btn_carte and TotalMyGroup are not declared in this class, so they are inherited from
 * BaseFragment, as are helpers such as showProgressDialog, loadCommonJsonFile and
 * writeCommonJsonfile.
 */
public class TousLesGroupFragment extends BaseFragment {
    /**
     * Cache file name. It is read on an unfiltered first load and rewritten only after a non-empty
     * unfiltered first page arrives from the server.
     */
    private final String ALL_GROUPE_CACHE_FILE = "all_groupe_cache_file.json";
    private final String TAG = getClass().getName();
    /**
     * Rows the adapter draws. A first load replaces them and each further page is appended to
     * them.
     */
    private ArrayList<MesGroupItem> tousGroupesList = new ArrayList<>();
    /**
     * Staging list for the latest parsed response. parseData fills it on the background thread,
     * showDetails copies it into tousGroupesList, and it is emptied before each load.
     */
    private ArrayList<MesGroupItem> allTousGroupesList = new ArrayList<>();
    /**
     * Members of the group at selectedPosition. GetMembersDoInBackground refills it and the
     * expanded row reads it on every redraw.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private ListView tousGroupes_listView;
    private TousGroupesAdapter tousGroupeAdapter;
    private EditText tous_search_editext;
    private DisplayImageOptions options, avatarOptions;
    private ImageView close_icon;
    private TextView cancel_tv;
    private PullToRefreshListView pull_to_refresh_publication_lv;
    /**
     * Current filter, already URL-encoded, or null for none. loadData sets it, and the group task
     * reads it to decide between cache and server and to build the filter parameter.
     */
    private String query;
    private InputMethodManager imm;
    private View rootView;
    /**
     * Read once when the view is created; member rows compare against it to hide the add-friend
     * button for the signed-in user.
     */
    private String currentUserId = "";
    /**
     * Adapter position whose member area is open. The initial -1 matches no row, so nothing is
     * expanded until a members tap sets it.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tous_les_group_layout, container, false);

        cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title_tv);
        currentUserId = PreferenceManager.getUserId(getActivity());
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        tous_search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);

        btn_discussion.setOnClickListener(v -> showMur());

        btn_my_location.setOnClickListener(v -> showLive());

        btn_carte.setOnClickListener(v -> showMap());


        handleGroupHeaderBar(rootView);
        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        // PULL_FROM_END puts the refresh gesture at the bottom of the list, and the listener below
        // treats it as a request for the next page rather than a reload from the top.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        tousGroupes_listView = pull_to_refresh_publication_lv.getRefreshableView();
        tousGroupeAdapter = new TousGroupesAdapter(mActivity);
        tousGroupes_listView.setAdapter(tousGroupeAdapter);
        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With a connection, the task starts with isFirstLoad false. It therefore skips
                // the cache and the progress dialog, asks from offset tousGroupesList.size() and
                // appends what it gets.
                if (InternetConnection.isConnected(mActivity)) {
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    new GetTousGroupesAsyncTask(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No task runs on this path, so the pull indicator has to be stopped here, or
                    // it would keep spinning.
                    pull_to_refresh_publication_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });
        // getting count of groups from the arguments

        if (getArguments() != null) {
            TotalMyGroup = getArguments().getInt("TotalGroup");
        }
        // Both option sets cache images in memory and on disk and decode them as RGB_565 with
        // rounded corners. options serves group photos with the empty-circle placeholder;
        // avatarOptions serves member photos with the avatar placeholder for loading, an empty URI
        // and a failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90))
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Used by the cancel and search handlers to close the soft keyboard.
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with count 0, which hides this icon.
                // loadData(null) then drops the filter and reloads the first page, showing the
                // cached rows first.
                tous_search_editext.getText().clear();
                loadData(null);
            }
        });
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends a search. The label goes back to grey, undoing the tap handler on
                // the search field, then the cursor is hidden, the text cleared, the keyboard
                // closed and the unfiltered first page reloaded.
                cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
                tous_search_editext.setCursorVisible(false);
                tous_search_editext.getText().clear();
                tousGroupes_listView.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(tous_search_editext.getWindowToken(), 0);
                loadData(null);
            }
        });

        tous_search_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field shows the cursor and darkens the cancel label; cancel later
                // turns the label grey again.
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
                cancel_tv.setTextColor(Color.parseColor("#646464"));
            }
        });

        tous_search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                boolean retValue = false;
                // Only the search key is handled here. Any other action returns false, so the
                // system applies its default behaviour.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {

                    // The trimmed text needs at least four characters. "abc" or "  ab  " shows a
                    // toast and returns false with the keyboard left open, while "abcd" goes on to
                    // search.
                    if (tous_search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return retValue;
                    }
                    retValue = true;
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                    String text = null;
                    // The untrimmed text is URL-encoded once here and appended unchanged as the
                    // filter, so "bois de" becomes "bois+de" and the request ends with
                    // "&filter=bois+de". Every Java platform must support UTF-8, so the catch
                    // branch is not expected to run. If it did, text would stay null and the
                    // unfiltered list would load.
                    try {
                        text = URLEncoder.encode(tous_search_editext.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(TAG, "", e);
                    }
                    loadData(text);
                }
                return retValue;
            }
        });

        tous_search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count is the number of characters inserted by this edit. Typing therefore shows
                // the clear icon, and any deletion, including clear(), hides it.
                if (count > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    close_icon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Initial load when the view is built. Cached rows appear as soon as they are parsed, then
        // the server's first page replaces them.
        loadData(null);

        setupViews(rootView, true);
        setActiveGroupBar(2);

        titleTv.setTypeface(helevita_bold);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored count defaults to 0 when it was never saved. It is read again on every resume
        // rather than once when the view is created.
        int groupReqCount = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
        showGroupRequestCount(groupReqCount, false);
    }

    /**
     * Starts a fresh first load for the given filter. With a connection the task reads the cache
     * (when unfiltered) and then the server. Without one it shows the no-network toast and still
     * runs the task with isLoadFromServer false, so an unfiltered load shows only cached rows and
     * a filtered load ends with an empty list.
     */
    private void loadData(String query) {
        this.query = query;
        boolean isConnected = ConnectivityUtils.isConnected(mActivity);
        if (isConnected) {
            new GetTousGroupesAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            new GetTousGroupesAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Multiplies by the screen density and rounds. For example, 8 dp at density 2.0 gives 16 px,
     * and 5 dp at density 1.5 gives 7.5, rounded to 8.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Loads one page of groups. isFirstLoad chooses between replacing the list (offset 0, progress
     * dialog, cache read and cache write) and appending a page at the current row count.
     * isLoadFromServer false stops the work after the cache step.
     */
    public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private boolean isFirstLoad = false;
        private boolean isLoadFromServer = true;
        private Intent intent;
        private JSONObject jsonobj;

        public GetTousGroupesAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a first load shows the progress dialog; a pull for the next page relies on the
            // pull indicator instead.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            // The staging list is emptied before the background step, so parseData starts from
            // nothing. response begins as a 400 placeholder, which the cache step fills with
            // cached content or the server call replaces.
            if (allTousGroupesList.size() != 0) {
                allTousGroupesList.clear();
            }
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all view work if the fragment was detached while the request ran, since its
            // views and resources may no longer be usable.
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... args) {
            super.onProgressUpdate(args);
            if (isAdded()) {
                showDetails();
                if (tousGroupesList.size() > 0) {
                    showProgressDialog(false);
                }
                if (allTousGroupesList.size() != 0)
                    allTousGroupesList.clear();
            }
        }

        /**
         * Runs on the background thread in three steps. It reads and publishes the cache only for
         * an unfiltered first load, then builds the page URL, then reacts to the status code. Any
         * exception, including a JSONException from bad cache or server content, is logged and
         * ends the method, leaving the staging list as it stood.
         */
        public void getWebserviceDetails() {
            try {
                if (isFirstLoad && TextUtils.isEmpty(query)) {
                    String allTousGroupeJsonResponse = loadCommonJsonFile(ALL_GROUPE_CACHE_FILE);
                    response.content = allTousGroupeJsonResponse;
                    if (!TextUtils.isEmpty(allTousGroupeJsonResponse)) {
                        parseData();
                        publishProgress();
                    }
                }
                if (!isLoadFromServer) {
                    return;
                }
                // Pages hold ten rows. A first load asks from offset 0, and a later page asks from
                // the number of rows shown, so with 20 rows on screen the URL ends
                // "?limit=10&offset=20".
                String url = getString(R.string.groupes_url);
                if (isFirstLoad) {
                    url += "?limit=10&offset=0";
                } else {
                    url += "?limit=10&offset=" + tousGroupesList.size();
                }

                // query arrives already URL-encoded from the search handler, so it is appended as
                // it is.
                if (!TextUtils.isEmpty(query)) {
                    url += "&filter=" + query;
                }
                // The placeholder or cached response is replaced here; everything below reads the
                // server's code and content.
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        if (!TextUtils.isEmpty(response.content)) {
                            // a list of their own: the cached rows may still wait to be shown
                            allTousGroupesList = new ArrayList<>();
                            parseData();
                            // The cache is rewritten only from an unfiltered first page that has
                            // rows. Search results and later pages never replace it, and an empty
                            // answer keeps the previous cache file.
                            if (isLoadFromServer && TextUtils.isEmpty(query)) {
                                if (isFirstLoad) {
                                    if (allTousGroupesList.size() > 0) {
                                        writeCommonJsonfile(ALL_GROUPE_CACHE_FILE, response.content);
                                    }
                                }
                            }
                        }
                        break;
                    // A 401 ends the session. Without saved credentials, the session id is cleared
                    // and the activity disconnects on the main thread. Otherwise the app logs in
                    // again with Facebook or with the stored email and password, encoding both
                    // here.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // For not able to login
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }

                        // To load profile data
                        // True for Facebook Login else web login.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        } else {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "utf-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "utf-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        // A 503 from the login call opens the same maintenance screen as a 503
                        // from the group request.
                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // For Success
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // After a successful login the whole method runs again. For an
                                // unfiltered first load that means the cache is read and published
                                // a second time before the group request is repeated.
                                getWebserviceDetails();
                            }

                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {    // For not able to login
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            // Any other login status shows the login response content as a toast.
                            showToast(loginResponse.content);
                        }
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // Closes this activity and opens MaintenanceActivity with NEW_TASK and
                        // CLEAR_TASK, so the existing task is cleared and back cannot return here.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Expects {"groups":[...]} in response.content and appends every entry DataParseUtils
         * turns into an item; entries it returns null for are dropped. A missing "groups" key
         * throws JSONException, which getWebserviceDetails logs.
         */
        private void parseData() throws JSONException {
            jsonobj = new JSONObject(response.content);
            JSONArray jsonArray = jsonobj.getJSONArray("groups");
            for (int i = 0; i < jsonArray.length(); i++) {
                MesGroupItem gpItem = DataParseUtils.parseGroupItem(jsonArray.getJSONObject(i));
                if (gpItem != null) {
                    allTousGroupesList.add(gpItem);
                }
            }
        }

        /**
         * Called on the main thread from onProgressUpdate for cached rows and from onPostExecute
         * for the server page. With rows, a first load replaces the list and scrolls to the top,
         * while a later page appends. With no rows, only a filtered first load empties the list,
         * so a search with no match shows nothing. An unfiltered empty answer keeps what is shown,
         * such as cached rows.
         */
        public void showDetails() {
            if (allTousGroupesList != null && allTousGroupesList.size() > 0) {
                if (isFirstLoad) {
                    tousGroupesList.clear();
                }
                tousGroupesList.addAll(allTousGroupesList);
                tousGroupeAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    tousGroupes_listView.setSelectionAfterHeaderView();
                }

            } else {
                if (isFirstLoad && !TextUtils.isEmpty(query)) {
                    tousGroupesList.clear();
                    tousGroupeAdapter.notifyDataSetChanged();
                }
            }
            // The pull indicator is stopped on every path, including failures, so a pull always
            // finishes.
            pull_to_refresh_publication_lv.onRefreshComplete();
            Logger.i(TAG, "showDetails in TousLesGroupFragment: " + allTousGroupesList.size());
        }
    }

    /**
     * Draws one row per entry of tousGroupesList and wires each row's members area and join button
     * to the tasks below.
     */
    public class TousGroupesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public TousGroupesAdapter(Context context) {
            super();
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return tousGroupesList.size();
        }

        /**
         * Returns the boxed position rather than the group; getView reads tousGroupesList
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. Child views are looked up and fonts set only when a row is
            // inflated, and the holder kept in the tag serves later calls. Each field below is set
            // on every call so a reused row shows the current group.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tous_group_listitem, null);
                holder = new ViewHolder();
                holder.loungename_tv = (TextView) convertView.findViewById(R.id.loungename_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                holder.membres_tv = (TextView) convertView.findViewById(R.id.membres_tv);
                holder.membres_grey_tv = (TextView) convertView.findViewById(R.id.membres_grey_tv);
                holder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);
                holder.join_icon = (ImageView) convertView.findViewById(R.id.join_icon);
                holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.join_group_layout = (RelativeLayout) convertView.findViewById(R.id.join_group_layout);
                holder.members_layout = (RelativeLayout) convertView.findViewById(R.id.members_layout);
                holder.grey_members_layout = (RelativeLayout) convertView.findViewById(R.id.grey_members_layout);
                holder.dynamic_layout = (RelativeLayout) convertView.findViewById(R.id.dynamic_layout);
                holder.members_dynamicview = (LinearLayout) convertView.findViewById(R.id.members_dynamicview);
                holder.separator = (RelativeLayout) convertView.findViewById(R.id.view6);
                holder.loungename_tv.setTypeface(helevita_bold);
                holder.share_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(helevita_regular);
                holder.membres_tv.setTypeface(helevita_bold);
                holder.membres_grey_tv.setTypeface(helevita_bold);
                holder.rejoin_tv.setTypeface(helevita_bold);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MesGroupItem gp = tousGroupesList.get(position);
            String gpName = gp.getGroupName();
            String desc = gp.getDesc();
            String imgPath = gp.getPhoto();
            boolean isPublicAccess = false;
            // A name that is empty or equal to the text "null" shows as blank.
            if (!TextUtils.isEmpty(gpName) && !gpName.equals("null")) {
                holder.loungename_tv.setText(gpName);
            } else {
                holder.loungename_tv.setText("");
            }
            if (desc != null) {
                holder.desc_tv.setText(desc);
            } else {
                holder.desc_tv.setText("");
            }

            // For access 0 and 1 (labelled private and semi-private) the member list is shown only
            // to a NORMAL or ADMIN subscriber, or to the owner, whose id is compared as text with
            // the signed-in user id. Everyone else gets the grey member layout. isPublicAccess
            // records whether the list is shown and is handed to the join task to pick its
            // confirmation message.
            if (gp.getAccess() == 0) {
                holder.share_tv.setText(getString(R.string.mes_private));
                if (!(gp.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || gp.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) && !PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + gp.getOwnerId())) {
                    holder.grey_members_layout.setVisibility(View.VISIBLE);
                    holder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = false;
                } else {
                    holder.grey_members_layout.setVisibility(View.GONE);
                    holder.members_layout.setVisibility(View.VISIBLE);
                    isPublicAccess = true;
                }
            } else if (gp.getAccess() == 1) {
                holder.share_tv.setText(getString(R.string.mes_semi_private));
                if (!(gp.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || gp.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) && !PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + gp.getOwnerId())) {
                    holder.grey_members_layout.setVisibility(View.VISIBLE);
                    holder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = false;
                } else {
                    holder.grey_members_layout.setVisibility(View.GONE);
                    holder.members_layout.setVisibility(View.VISIBLE);
                    isPublicAccess = true;
                }

            } else if (gp.getAccess() == 2) {
                // Access 2 always shows the member list, whatever the user's subscriber state.
                holder.share_tv.setText(getString(R.string.mes_public));
                holder.grey_members_layout.setVisibility(View.GONE);
                holder.members_layout.setVisibility(View.VISIBLE);
                isPublicAccess = true;
            }

            // The button follows the subscriber state. Members see "joined" on blue, a pending
            // request shows "requested" on grey, an invitation shows "accept", and any other state
            // shows "join", both on blue.
            if ((gp.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || gp.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS)) {
                holder.join_group_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                holder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                holder.rejoin_tv.setText(R.string.joined);
            } else if (gp.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
                holder.join_group_layout.setBackgroundResource(R.drawable.gray_btn_bg);
                holder.rejoin_tv.setTextColor(Color.parseColor("#787c7e"));
                holder.rejoin_tv.setText(R.string.requested_group);
            } else {
                if (gp.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                    holder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    holder.join_group_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    holder.rejoin_tv.setText(R.string.accepter);
                } else {
                    holder.join_group_layout.setBackgroundResource(R.drawable.btn_blue_bg);
                    holder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    holder.rejoin_tv.setText(R.string.join_group);
                }
            }

            holder.progressBar1.setVisibility(View.GONE);
            // The photo is requested only for a path that is non-empty and not the text "null".
            // The options show the empty circle while loading and when loading fails.
            if (!TextUtils.isEmpty(imgPath) && !imgPath.equals("null")) {
                imageLoader.displayImage(imgPath, holder.profile_image, options);
            }
            // The margin dimension is read in pixels and then passed through dpToPx, so it is
            // scaled by the density again. For example, a 10 px margin at density 2.0 gives 20 px
            // of bottom padding.
            int bottomPadding = dpToPx(getResources().getDimensionPixelSize(R.dimen.margin));
            convertView.setPadding(0, 0, 0, bottomPadding);

            // Only the row at selectedPosition shows its member area. It is rebuilt from
            // membersList on each draw, so when GetMembersDoInBackground refreshes the list and
            // notifies the adapter, the row shows the new members.
            if (position == selectedPosition) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.dynamic_layout.setVisibility(View.VISIBLE);
                holder.members_dynamicview.removeAllViews();
                for (int i = 0; i < membersList.size(); i++) {
                    // Each member view is inflated with the row's parent for layout parameters but
                    // not attached, then added to the member container below.
                    View reusableThing = inflater.inflate(R.layout.members_list_item, parent, false);
                    ImageView userprofileImage = (ImageView) reusableThing.findViewById(R.id.user_profile_image);
                    ProgressBar progressBar2 = (ProgressBar) reusableThing.findViewById(R.id.progressBar);
                    TextView userNameEditText = (TextView) reusableThing.findViewById(R.id.user_name);
                    RelativeLayout ajouterLayout = (RelativeLayout) reusableThing.findViewById(R.id.ajouter_layout);
                    ImageView addIcon = (ImageView) reusableThing.findViewById(R.id.add_icon);

                    userNameEditText.setTypeface(helevita_bold);
                    userNameEditText.setText(membersList.get(i).getUserFullName());
                    String imagePath = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
                    progressBar2.setVisibility(View.GONE);

                    userNameEditText.setTextColor(mActivity.getResources().getColor(R.color.group_actionbar));
                    addIcon.setImageResource(R.drawable.group_ic_add_friend);

                    if (!TextUtils.isEmpty(imagePath) && !imagePath.equals("null")) {
                        imageLoader.displayImage(imagePath, userprofileImage, avatarOptions);
                    }
                    // The add-friend button starts hidden and is shown only for members who are
                    // not the signed-in user and are not already friends.
                    ajouterLayout.setVisibility(View.GONE);
                    if (!membersList.get(i).getUserId().equalsIgnoreCase(currentUserId) && !membersList.get(i).isFriend()) {
                        ajouterLayout.setVisibility(View.VISIBLE);
                    }
                    final int pos = i;
                    ajouterLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The friend flag is read again at click time, when it may differ from
                            // the value used to build this row; a member already marked a friend
                            // gets no request.
                            if (membersList.get(pos).isFriend()) return;
                            if (InternetConnection.isConnected(getActivity())) {
                                new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList.get(pos)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                    holder.members_dynamicview.addView(reusableThing);
                }
            } else {
                holder.dynamic_layout.setVisibility(View.GONE);
                holder.separator.setVisibility(View.GONE);
            }


            // Final copies of the row's values for the click handlers, which run after getView has
            // returned.
            final boolean finalIsPublicAccess = isPublicAccess;
            final MesGroupItem groupItem = gp;
            final ViewHolder viewHolder = holder;
            holder.members_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an open member area hides it without a request and leaves
                    // selectedPosition as it is. A tap on a closed one makes this row the selected
                    // one and fetches its members, and the redraw after a successful fetch opens
                    // it.
                    if(viewHolder.dynamic_layout.isShown()){
                        viewHolder.dynamic_layout.setVisibility(View.GONE);
                    }else {
                        TousLesGroupFragment.this.selectedPosition = position;
                        if (InternetConnection.isConnected(getActivity())) {
                            new GetMembersDoInBackground(groupItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });

            holder.join_group_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Members enter the group directly. A NOT_CONNECTED user sends a join request
                    // and an invited user accepts, both through JoinGroupeAsyncTask. A user with a
                    // pending request gets no action.
                    if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
                        enterGroup(groupItem, groupItem.getGroupID());
                    } else if (groupItem.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED || groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new JoinGroupeAsyncTask(finalIsPublicAccess, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });
            return convertView;
        }

        // Restores the full list when the filter text is empty
        public void filter(String charText) {
            // Non-empty text leaves tousGroupesList unchanged and only triggers a redraw.
            charText = charText.toLowerCase(Locale.getDefault());
            if (charText.length() == 0) {
                tousGroupesList.clear();
                tousGroupesList.addAll(allTousGroupesList);
            }
            notifyDataSetChanged();
        }

        /**
         * Child views of one row, looked up once and kept in the row's tag.
         */
        class ViewHolder {
            TextView loungename_tv, desc_tv, share_tv, membres_tv, membres_grey_tv, rejoin_tv;
            ImageView join_icon, profile_image;
            RelativeLayout join_group_layout, grey_members_layout, members_layout, dynamic_layout;
            LinearLayout members_dynamicview;
            RelativeLayout separator;
            ProgressBar progressBar1;

        }
    }

    /**
     * Fetches the subscribers of one group into membersList for the row at selectedPosition.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private int groupeID;
        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonobj;

        public GetMembersDoInBackground(int groupeID) {
            super();
            this.groupeID = groupeID;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Emptied on the main thread before the request, so after a failed request the list
            // holds none of the previously opened group's members.
            membersList.clear();
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }


        public void getWebserviceDetails() {

            // getString needs the fragment attached to its activity, so the request is skipped
            // once it is detached.
            if (!TousLesGroupFragment.this.isAdded()) {
                return;
            }

            try {
                // For group 42 the path ends in "/42/", followed by the subscribers segment and
                // "/friend?all=1".
                String get_url = getString(R.string.groupes_url) + "/" + groupeID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(get_url);

                switch (response.code) {

                    case HttpURLConnection.HTTP_OK:
                        // Expects {"subscribers":[...]} and appends each entry the parser accepts.
                        // This runs on the background thread and fills the list the adapter reads.
                        jsonobj = new JSONObject(response.content);
                        JSONArray jsonArray = jsonobj.getJSONArray("subscribers");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TousLesMembers tlsMember = DataParseUtils.parseTousLesGroupMember(jsonArray.getJSONObject(i));
                            if (tlsMember != null) {
                                membersList.add(tlsMember);
                            }
                        }
                        break;

                    // Same session recovery as the group task. A successful login calls this
                    // method again, which repeats the attachment check and the request.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // For not able to login
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            break;
                        }

                        // To load profile data
                        String loginUrl;
                        // True for Facebook Login else web login.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "utf-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }

                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // For Success
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }

                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {    // For not able to login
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
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The rows are redrawn only after a 200. On any other status nothing is redrawn here.
         */
        public void showDetails() {
            try {

                if (response.code == HttpURLConnection.HTTP_OK) {
                    tousGroupeAdapter.notifyDataSetChanged();

                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Sends a friend request to one member. After the user confirms the success message, the
     * member is marked a friend so the add button disappears.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private String userID;
        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonobj;
        private TousLesMembers members;

        public AddFriendDoInBackground(String userID, TousLesMembers members) {
            super();
            this.userID = userID;
            this.members = members;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }

        }


        public void getWebserviceDetails() {
            try {
                // POST to the user's friendship ask address with the body {"type":"1"}, where the
                // type is sent as a string.
                String get_url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "1");
                response = BaseWebService.getInstance().post(get_url, jsonObject.toString());

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;

                    // Same session recovery as the group task; a successful login resends the
                    // friend request.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // For not able to login
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            break;
                        }

                        // To load profile data
                        String loginUrl;
                        // True for Facebook Login else web login.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "utf-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }

                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // For Success
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }

                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {    // For not able to login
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
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // For this request every status other than 200, 401 and 503 shows the response
                    // content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The member is marked a friend, and the rows redrawn, only when the user presses the
         * alert's button. Until then the add button stays visible for that member.
         */
        public void showDetails() {
            if (!isAdded()) {
                return;
            }
            try {

                if (response.code == HttpURLConnection.HTTP_OK) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            members.setFriend(true);
                            tousGroupeAdapter.notifyDataSetChanged();
                        }
                    });
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Sends a join request or accepts an invitation for one group, then updates the group's
     * subscriber state so its row button changes.
     */
    public class JoinGroupeAsyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private WebResponse response, loginResponse;
        private TextView join_tv;
        private Intent intent;
        /**
         * Comes from the row: true when its member list is visible. It picks which confirmation
         * message follows a join request.
         */
        boolean isPublic = false;
        private MesGroupItem groupes;

        public JoinGroupeAsyncTask(boolean isPublic, MesGroupItem groupes) {
            super();
            this.isPublic = isPublic;
            this.groupes = groupes;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        public void getWebserviceDetails() {
            try {
                String get_url;
                // Within this file the task is started only for NOT_CONNECTED or INVITED_TO_JOIN,
                // so one branch always sets response. A join request is a POST to the groups
                // address with the user id, the join segment and the group id. Accepting is a PUT
                // to the group's user path followed by the join_url1 segment. Neither sends a
                // body.
                if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
                    get_url = getString(R.string.groupes_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + groupes.getGroupID();
                    response = BaseWebService.getInstance().post(get_url, null);
                } else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                    get_url = getString(R.string.groupes_url) + "/" + groupes.getGroupID() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url1);
                    response = BaseWebService.getInstance().put(get_url, null);
                }
                switch (response.code) {

                    case HttpURLConnection.HTTP_OK:
                        break;

                    // Same session recovery as the group task. The retry reads the subscriber
                    // state again, which is still unchanged, so it resends the same request.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // For not able to login
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                            break;
                        }

                        // To load profile data
                        String loginUrl;
                        // True for Facebook Login else web login.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "utf-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }

                        if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // For Success
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }

                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {    // For not able to login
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
                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // For this request every status other than 200, 401 and 503 shows the
                        // response content as a toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }

        public void runPostExecute() {
            try {
                // After a join request, the server's "access" value, when present, becomes the new
                // subscriber state. If isPublic is true, a message naming the group follows and
                // the groups list is flagged for update; otherwise the request message follows. An
                // accepted invitation becomes NORMAL_ACCESS without reading the response.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("access")) {
                            int access = jsonObject.getInt("access");
                            groupes.setSubscriberAccess(access);
                        }
                        if (isPublic) {
                            final String gpName = getString(R.string.join_public_group_confirm_msg, groupes.getGroupName());
                            CommonMethods.showAlertMessage(mActivity, getString(R.string.join_group_confirm_title), gpName, false);
                            PreferenceManager.setUpdateGroupes(true, mActivity);

                        } else {
                            CommonMethods.showAlertMessage(mActivity, R.string.join_group_confirm_title, R.string.join_group_confirm_msg, false);
                        }
                    } else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                        groupes.setSubscriberAccess(MesGroupItem.NORMAL_ACCESS);
                    }

                    // The redraw makes the row pick up the changed subscriber state, so its button
                    // text and its click action change together.
                    tousGroupeAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }


    @Override
    protected void showMyGroup() {
        // Opening the user's own groups is a plain back navigation from this list.
        onBackPress();
    }

    @Override
    protected void showGroupCommonSettings() {
        // Goes back first, then puts GroupCommonSettings into content_frame with a back-stack
        // entry, so back from the settings returns to the screen that was under this list.
        onBackPress();
        Fragment fragment = new GroupCommonSettings();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, "ChasseCommonSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInviteScreen() {
        // The base class's handling runs first. Then this list is left and
        // GroupAcceptInviteFragment is placed in content_frame, tagged with its simple class name,
        // with a back-stack entry.
        super.showInviteScreen();
        onBackPress();
        String TAG = GroupAcceptInviteFragment.class.getSimpleName();
        Fragment fragment = new GroupAcceptInviteFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
