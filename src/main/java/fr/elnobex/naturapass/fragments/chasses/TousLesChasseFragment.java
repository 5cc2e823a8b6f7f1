/*
 * Shows a paged, searchable list of chasses and lets the user join one, validate one, open its
 * meeting place on a map, expand its friend subscribers and send friend requests.
 * GetTousLoungesAsyncTask fills the staging list allTousLoungesList on a worker thread, first from
 * a JSON cache file when no search is active and then from the server ten rows per request. Its
 * showDetails then moves those rows into tousLoungesList, which TousLoungesAdapter renders. Row
 * buttons start the join, validate, members and friend tasks, which change the shared MesLounges
 * or TousLesMembers objects and then ask the adapter to redraw.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link TousLesChasseFragment} is a fragment that lists all chasses, lets the user search them and join them.
 */
public class TousLesChasseFragment extends BaseFragment {

    /** Local class instance tag */
    private final String TAG = getClass().getName();

    private View rootView;

    /**
     * Wraps tousLounges_listView. Only the pull at the end of the list is enabled, so a pull
     * always loads the next page and never reloads the first one.
     */
    private PullToRefreshListView pull_to_refresh_publication_lv;

    private ListView tousLounges_listView;

    private EditText tous_search_editext;

    /**
     * Visible after typing in the search box. Tapping it clears the box and reloads the unfiltered
     * list, cache included.
     */
    private ImageView close_icon;

    /**
     * Rows the adapter renders. Only showDetails adds to it: a first load replaces its content and
     * a later page is appended. Its size is the offset sent with the next page request.
     */
    private ArrayList<MesLounges> tousLoungesList = new ArrayList<MesLounges>();

    /**
     * Staging list for the batch just read, either from the cache file or from one server page.
     * GetTousLoungesAsyncTask empties it before each run and showDetails copies it into
     * tousLoungesList. The server path swaps in a new list instead of filling this one, so
     * clearing the cached batch cannot remove server rows.
     */
    private ArrayList<MesLounges> allTousLoungesList = new ArrayList<MesLounges>();

    /**
     * Friend subscribers of the chasse whose row is expanded at selectedPosition. It is emptied
     * before each members fetch and read by getView for that one row, so one list serves every
     * row.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

    /**
     * Search filter, already URL-encoded, or null when there is no search. loadData sets it. The
     * load task reads it to decide whether to use the cache and whether to add a filter, and
     * showDetails reads it to empty the list when a search finds nothing.
     */
    private String query;

    /**
     * Position of the row whose members panel is open. The starting value -1 matches no position,
     * so no panel shows until a participant button is tapped.
     */
    private int selectedPosition = -1;

    private InputMethodManager imm;

    /**
     * Options for chasse photos. One placeholder circle covers loading, an empty URI and failure.
     * Images are rounded with radius 90, cached in memory and on disk, and decoded as RGB_565,
     * which uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions options;

    /**
     * Same settings as options, but with the avatar placeholder. Used for member photos in the
     * expanded panel.
     */
    private DisplayImageOptions avatarOptions;

    private TousLoungesAdapter tousLoungesAdapter;

    /**
     * File name for the last unfiltered server response that held at least one chasse. An
     * unfiltered first load shows this file's rows before the server answers.
     */
    private final String ALL_CHASSE_CACHE_FILE = "all_chasse_cache_file.json";

    /**
     * Id of the logged-in user, read once in onCreateView. A member with this id never gets an
     * add-friend button in the members panel.
     */
    private String currentUserId = "";


    /**
     * Finds the views, wires the list, pull-to-refresh and search box, and starts the first load
     * with loadData(null). The image options are built after that call. This works because
     * AsyncTask delivers onProgressUpdate and onPostExecute on the main thread, so no row is bound
     * before this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tous_les_layout, container, false);
        TextView allChasseTv = (TextView) rootView.findViewById(R.id.all_chasse_tv);

        currentUserId = PreferenceManager.getUserId(getActivity());
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);

        tous_search_editext = (EditText) rootView.findViewById(R.id.search_editext);

        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);
        btn_discussion.setOnClickListener(v -> showMur());
        btn_my_location.setOnClickListener(v -> showLive());
        btn_carte.setOnClickListener(v -> showMap());

        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        // PULL_FROM_END is the only mode, so onRefresh below fetches the next page and does not
        // restart from offset 0.
        pull_to_refresh_publication_lv.setMode(Mode.PULL_FROM_END);
        tousLounges_listView = pull_to_refresh_publication_lv.getRefreshableView();

        // The adapter reads tousLoungesList directly, so it can be attached before any data
        // exists. getCount returns 0 until the first showDetails.
        tousLoungesAdapter = new TousLoungesAdapter(mActivity);
        tousLounges_listView.setAdapter(tousLoungesAdapter);

        pull_to_refresh_publication_lv.setOnRefreshListener(new OnRefreshListener<ListView>() {
            // Fetches the next page: isFirstLoad false sets the offset to the current row count
            // and makes showDetails append. The participated and lounge-created flags are reset to
            // false before the request. When offline, no task runs showDetails, which is where the
            // pull indicator is normally stopped, so onRefreshComplete is called here instead.
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                if (InternetConnection.isConnected(mActivity)) {
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    new GetTousLoungesAsyncTask(false, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pull_to_refresh_publication_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        // Unfiltered first load. Cached rows are shown if the file has content, then page one
        // comes from the server when connected.
        loadData(null);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        /* Clear search */
        close_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher with count 0, which hides this icon.
                // loadData(null) then drops the filter and runs a full first load again.
                tous_search_editext.getText().clear();
                loadData(null);
            }
        });

        tous_search_editext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
            }
        });

        // Returns false so the EditText still handles the touch itself, for cursor placement and
        // the keyboard, after focus is requested.
        tous_search_editext.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
                return false;
            }
        });

        tous_search_editext.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action triggers a search. The trimmed text needs at
                // least four characters. For example, "  ab " trims to "ab", length 2, and only
                // shows the toast, while "ab c" has length 4 and passes. Returning false in the
                // short case leaves the action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (tous_search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // The keyboard is hidden using the focused view's window token before the list
                    // reloads.
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);

                    // The untrimmed text is encoded for a query string, so "bois noir" becomes
                    // "bois+noir". If the encoding throws, query stays null and loadData runs an
                    // unfiltered load. This local shadows the field; loadData is the one that
                    // stores it.
                    String query = null;
                    try {
                        query = URLEncoder.encode(tous_search_editext.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(TAG, "", e);
                    }

                    loadData(query);
                    return true;
                }
                return false;
            }
        });

        tous_search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // count is the number of characters this edit inserted, not the length of the
                // text. Any insertion shows the clear icon, and an edit that only removes
                // characters hides it.
                if (count > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    close_icon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });

        setupViews(rootView, true);

        handleChasseHeaderBar(rootView);
        allChasseTv.setTypeface(helevita_bold);
        // Marks the search tab as the current one in the chasse header. Its icon and label use the
        // active variants, and the other tabs use the inactive icons and grey text.
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_active);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);

        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));


        return rootView;
    }


    /**
     * Refreshes the chasse request count each time the fragment comes back to the foreground. The
     * value comes from the CHASSE_NOTIFY_COUNT preference, 0 when unset, and is passed to
     * showChasseRequestCount.
     */
    @Override
    public void onResume() {
        super.onResume();
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest pixel. For example, 8 dp at
     * density 1.5 gives 12, and 5 dp at 1.5 gives 7.5, which rounds to 8.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Stores the filter and starts a first load. When connected, the task reads the cache (only
     * without a filter) and then the server. When offline it is built with isLoadFromServer false,
     * so only the cache can fill the list. An offline search therefore reads neither source, and
     * showDetails empties the list because the query is not empty.
     */
    private void loadData(String query) {
        TousLesChasseFragment.this.query = query;
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetTousLoungesAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTousLoungesAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CommonMethods.showToastNoNetwork(mActivity);
        }
    }


    /**
     * The header tab handlers replace content_frame with the chosen chasse screen and add the
     * transaction to the back stack, so Back returns to this list.
     */
    @Override
    protected void showMyChasse() {
        final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new MesChasseFragment(), "MesChasseFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showChasseCommonSettings() {
        final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new ChasseCommonSettings(), "ChasseCommonSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showHistoryChasse() {
        final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same pattern as the other tab handlers, opening the screen for accepting chasse invitations.
     */
    @Override
    protected void showChasseIntiveScreen() {
        final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Handle map fragment.
     * 
     * @param latitude
     * @param longitude
     * @param address
     */
    private void openOnMap(String latitude, String longitude, String address) {

        // ViewMapFragment.createInstance takes a Publications, so the coordinates and label are
        // packed into a new one. The callers in the adapter pass the chasse name as the address.
        // The slide animations are set before replace because setCustomAnimations applies only to
        // operations added after it.
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

        Publications publication = new Publications();
        publication.setLati(latitude);
        publication.setLongi(longitude);
        publication.setAddress(address);

        ViewMapFragment fragment = ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.content_frame, fragment, "ViewMapFragment").commit();

    }

    /**
     * Validate invitation loungs
     */
    private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;

        private Intent intent;

        private WebResponse response;

        WebResponse loginResponse;

        private MesLounges lounges;


        /**
         * Keeps the MesLounges object that is in tousLoungesList, so the change made in
         * runPostExecute shows up in that row on redraw.
         */
        public ValidateInvitationToLounge(MesLounges lounges) {
            this.lounges = lounges;
        }

        /**
         * Presets code 400. If the request throws before a response is assigned, runPostExecute
         * sees a code other than 200 and changes nothing.
         */
        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Launch service to call je rejoins webservice

            getWebserviceDetails();

            return null;
        }

        /**
         * Returns early when the fragment is no longer attached, because getString and resource
         * lookups fail on a detached fragment. In that case the progress dialog is not hidden
         * here.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            runPostExecute();
        }

        /** To get webservice details */

        public void getWebserviceDetails() {
            try {

                // The path is lounges_url/{lounge id}/users_url/{current user id}/join_url1, with
                // each named segment taken from string resources. The request is a PUT with no
                // body.
                String url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/"
                        + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity)
                        + "/" + getString(R.string.join_url1);

                response = BaseWebService.getInstance().put(url, null);

                // A 200 needs no work here, because runPostExecute applies it on the main thread.
                // A 401 leads to a silent re-login when credentials are saved. A 503 leads to the
                // maintenance screen. Any other code shows the response content as a toast.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // With saved credentials, logs in again without a session: through the
                        // Facebook endpoint when the account uses it, otherwise with email and
                        // password. Both are URL-encoded here, so characters such as & or + do not
                        // break the query string.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "utf-8")
                                        + "&password="
                                        + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "utf-8")
                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            // After a successful login with a body, saveUserProfileData stores it
                            // and the whole method runs again. The retry overwrites response, so
                            // runPostExecute judges the retried result, and a second 401 goes
                            // through this login path again. A login 401, 403 or 404 clears the
                            // session id and disconnects.
                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    // Maintenance during re-login. The activity is finished and
                                    // MaintenanceActivity starts as the root of a new task, and
                                    // CLEAR_TASK removes the old activities so Back cannot return
                                    // to them.
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // Service Unreachable, session offline, etc
                                    PreferenceManager.setSessionID(null, mActivity);
                                    // Go back to login screen
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            // Without saved credentials no silent login is possible, so the
                            // session id is cleared and the user is disconnected.
                            PreferenceManager.setSessionID(null, mActivity);
                            // Go back to login screen
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    // Maintenance on the main request, handled the same way as during re-login.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * On success, the MesLounges object shared with tousLoungesList gets subscriber access 2.
         * The redraw then shows the joined state, tag "true", whose click calls enterMurChasse.
         * The lounge-created flag is set and the lounge is added to HuntDB.
         */
        private void runPostExecute() {

            if (response.code == 200) {
                lounges.setSubscriberAccess(2);
                tousLoungesAdapter.notifyDataSetChanged();
                PreferenceManager.setLoungeCreated(true, mActivity);
                HuntDB.getInstance().add(lounges);
            }

        }
    }

    /**
     * Ask to join a chasse
     */
    public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;

        private Intent intent;

        private WebResponse response;

        WebResponse loginResponse;

        private MesLounges lounges;


        /**
         * Keeps the row's own MesLounges, so the state set in runPostExecute changes the row the
         * user tapped.
         */
        public AskToJoinLoungeAsyncTask(MesLounges lounges) {
            this.lounges = lounges;
        }

        /**
         * Same 400 preset as the validation task, so a failed request leaves the row unchanged.
         */
        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Unlike the validation task, the row is updated and the alert shown before the progress
         * dialog is hidden.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {

                // POST with no body to lounges_url/{current user id}/join_url/{lounge id}. The
                // user id comes before the lounge id, the reverse order of the validation path.
                String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                        + getString(R.string.join_url) + "/" + lounges.getLoungeId();

                response = BaseWebService.getInstance().post(url, null);

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Same silent re-login, retry, maintenance and disconnect handling as in
                        // ValidateInvitationToLounge. Only the email is URL-encoded in this login
                        // URL.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // Service Unreachable, session offline, etc
                                    PreferenceManager.setSessionID(null, mActivity);
                                    // Go back to login screen
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            // Go back to login screen
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The join button starts this task only when its tag is "false", and getView sets that tag
         * only for lounges that are not connected. So every access 1 chasse joined from here takes
         * the first branch. Subscriber access 1 draws the grey button tagged "no action". Any
         * other access gets subscriber access 2, the joined state, and is stored in HuntDB.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    // Semi-private chasse not yet joined: the request waits for validation
                    if (!lounges.isConnected() && lounges.getAccess() == 1) {
                        lounges.setSubscriberAccess(1);
                        lounges.setConnected(true);
                    } else {
                        lounges.setSubscriberAccess(2);
                        lounges.setConnected(true);
                        HuntDB.getInstance().add(lounges);
                    }
                    tousLoungesAdapter.notifyDataSetChanged();

                    // The message depends on access alone. Access 1 shows the
                    // join_alert_semi_prive texts. Other values show joined_alert_text with the
                    // chasse name and set the lounge-created flag, which the pull-to-refresh
                    // handler resets to false.
                    if (lounges.getAccess() == 1) {
                        CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title,
                                R.string.join_alert_semi_prive, false);
                    } else {
                        CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title),
                                getString(R.string.joined_alert_text, lounges.getLoungeName()), false);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Load all chasses, optionally filtered by the search query
     * 
     */
    public class GetTousLoungesAsyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;

        private JSONObject jsonobj;

        private Intent intent;

        WebResponse response;

        WebResponse loginResponse;

        /**
         * True for loadData and false for a pull at the end. It selects offset 0 or the current
         * row count, enables the cache step, and makes showDetails replace the list or append to
         * it.
         */
        private boolean isFirstLoad;

        /**
         * False only for an offline loadData. The task then stops right after the cache step.
         */
        private boolean isLoadFromServer;


        public GetTousLoungesAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        /**
         * Only first loads show the progress dialog; a page load is started by the pull, whose
         * indicator showDetails stops. The staging list is emptied so rows from an earlier run are
         * not shown again if this run reads nothing.
         */
        @Override
        protected void onPreExecute() {
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            if (allTousLoungesList.size() != 0) {
                allTousLoungesList.clear();
            }
            // A fresh response for each run. The cache step stores the file text in its content so
            // parseData can read it the same way as server text.
            response = new WebResponse();

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showDetails(isFirstLoad);
            showProgressDialog(false);
        }

        /**
         * Runs on the main thread after the cache step's publishProgress and shows the cached rows
         * with a first-load replace. The progress dialog is hidden once rows are visible; with no
         * rows it stays until onPostExecute. The list that was shown is then emptied so
         * onPostExecute does not rebuild the screen from the same cached rows.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (!isAdded()) {
                return;
            }
            // the cached rows: the server's may be put in allTousLoungesList while these are shown
            ArrayList<MesLounges> cachedRows = allTousLoungesList;
            showDetails(isFirstLoad);

            if (tousLoungesList.size() > 0) {
                showProgressDialog(false);
            }

            if (cachedRows.size() != 0) {
                cachedRows.clear();
            }

        }

        public void getWebserviceDetails() {
            try {

                // Perform this operation for initial load from cache
                if (isFirstLoad && TextUtils.isEmpty(query)) {
                    // Load from cache
                    response.content = loadCommonJsonFile(ALL_CHASSE_CACHE_FILE);
                    // An empty or missing cache skips straight to the server. Otherwise the rows
                    // go into the staging list and publishProgress hands them to onProgressUpdate.
                    // If the cached text is not valid lounge JSON, parseData throws and the catch
                    // below ends this method, so no server request is made either.
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData(allTousLoungesList);
                        publishProgress();
                    }
                }

                // Offline loads end here, after the cache step.
                if (!isLoadFromServer) {
                    return;
                }

                String url = getString(R.string.lounges_url);

                // Pages hold ten rows. A first load asks for offset 0, and a later one uses the
                // number of rows already shown. For example, with 20 rows on screen the URL ends
                // in ?limit=10&offset=20.
                if (isFirstLoad) {
                    url = url + "?limit=10&offset=0";
                } else {
                    url = url + "?limit=10&offset=" + tousLoungesList.size();
                }

                // The query was URL-encoded by the search action, so it is appended as it is.
                if (!TextUtils.isEmpty(query)) {
                    url = url + "&filter=" + query;
                }

                // The server response replaces the response object of the cache step, so from here
                // on response.content is the server's text.
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            // read into a list of their own, then put in place: the cached rows may still be being shown
                            // (onProgressUpdate), and that clears the list it shows
                            ArrayList<MesLounges> serverRows = new ArrayList<MesLounges>();
                            parseData(serverRows);
                            allTousLoungesList = serverRows;
                            // Write json data in file
                            if (isLoadFromServer && TextUtils.isEmpty(query)) {
                                // Only unfiltered results with at least one chasse are written. A
                                // search or an empty page never overwrites the cached list.
                                if (allTousLoungesList.size() > 0) {
                                    writeCommonJsonfile(ALL_CHASSE_CACHE_FILE, response.content);
                                }
                            }
                        }
                        break;
                    case 401:
                        // Same re-login and retry as in the join tasks. Here a login that fails
                        // with an unlisted code does nothing and shows no toast.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // Service Unreachable, session offline, etc
                                    PreferenceManager.setSessionID(null, mActivity);
                                    // Go back to login screen
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Service Unreachable, session offline, etc
                            PreferenceManager.setSessionID(null, mActivity);
                            // Go back to login screen
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Code 1000 shows the response content as a toast. Any code not listed is
                    // ignored, and showDetails then finds the staging list still empty from
                    // onPreExecute or the cache step.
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
         * Reads the "lounges" array from response.content and appends each item that
         * DataParseUtils.parseLounges returns, skipping nulls. Text without that array throws
         * JSONException to the caller.
         */
        private void parseData(ArrayList<MesLounges> rows) throws JSONException {
            jsonobj = new JSONObject(response.content);
            JSONArray jArray = jsonobj.getJSONArray("lounges");
            for (int i = 0; i < jArray.length(); i++) {
                MesLounges item = DataParseUtils.parseLounges(jArray.getJSONObject(i));
                if (item != null) {
                    rows.add(item);
                }
            }
        }

        /**
         * Moves the staging rows into the displayed list. If there are rows, a first load replaces
         * the list and scrolls to the top, and a page appends: 10 shown plus 5 new gives 15. If
         * there are no rows, a first load with a search empties the list to show no results, while
         * an unfiltered first load or an empty page leaves the list as it was. The pull indicator
         * is stopped in every case.
         */
        public void showDetails(boolean isClearFirstList) {
            if (allTousLoungesList != null && allTousLoungesList.size() > 0) {
                if (isClearFirstList) {
                    tousLoungesList.clear();
                }

                tousLoungesList.addAll(allTousLoungesList);
                tousLoungesAdapter.notifyDataSetChanged();

                if (isClearFirstList) {
                    tousLounges_listView.setSelectionAfterHeaderView();
                }

            } else if (isClearFirstList && !TextUtils.isEmpty(query)) {
                tousLoungesList.clear();
                tousLoungesAdapter.notifyDataSetChanged();
            }

            pull_to_refresh_publication_lv.onRefreshComplete();
            Logger.i(TAG, "showDetails in TousLesGroupFragment: " + allTousLoungesList.size());
        }
    }

    /**
     * Show all chasses
     * 
     */
    public class TousLoungesAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;


        /**
         * Takes its LayoutInflater from the given context. Rows come straight from the fragment's
         * tousLoungesList, so each change to that list needs a notifyDataSetChanged.
         */
        public TousLoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tousLoungesList.size();
        }

        /**
         * Returns the position itself, not the MesLounges. Code that needs the lounge reads
         * tousLoungesList.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one chasse row: join button state, name, description, meeting place, access label,
         * photo, dates and, for the selected row, the members panel; then it attaches the click
         * listeners. A view is inflated only when none is recycled, and the holder keeps the
         * lookups and the fonts set once per inflated view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder viewHolder;

            if (v == null) {
                v = inflater.inflate(R.layout.tous_chasse_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.chassename_tv = (TextView) v.findViewById(R.id.chassename_tv);
                viewHolder.share_tv = (TextView) v.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) v.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) v.findViewById(R.id.desc_tv);
                viewHolder.meet_date_title_tv = (TextView) v.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) v.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) v.findViewById(R.id.location_title_tv);

                viewHolder.meet_date_tv = (TextView) v.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) v.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) v.findViewById(R.id.map_tv);
                viewHolder.map_layout = (LinearLayout) v.findViewById(R.id.map_layout);

                viewHolder.participant_tv = (TextView) v.findViewById(R.id.participant_tv);
                viewHolder.rejoin_tv = (TextView) v.findViewById(R.id.rejoin_tv);

                viewHolder.profile_image = (ImageView) v.findViewById(R.id.profile_image);
                viewHolder.join_icon = (ImageView) v.findViewById(R.id.join_icon);

                viewHolder.members_layout = (LinearLayout) v.findViewById(R.id.members_layout);
                viewHolder.join_lounge_layout = (RelativeLayout) v.findViewById(R.id.join_lounge_layout);
                viewHolder.participant_layout = (RelativeLayout) v.findViewById(R.id.participant_layout);
                viewHolder.dynamic_layout = (RelativeLayout) v.findViewById(R.id.dynamic_layout);
                viewHolder.members_dynamicview = (LinearLayout) v.findViewById(R.id.members_dynamicview);
                viewHolder.map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
                
                viewHolder.view6 = (RelativeLayout) v.findViewById(R.id.view6);

                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);

                viewHolder.map_tv.setTypeface(helevita_regular);
                viewHolder.share_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.participant_tv.setTypeface(helevita_bold);
                viewHolder.rejoin_tv.setTypeface(helevita_bold);

                v.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            // This is the same MesLounges object the join and validation tasks change, so their
            // notifyDataSetChanged redraws this row in its new state.
            final MesLounges lounges = tousLoungesList.get(position);
            String name = lounges.getLoungeName();
            String description = lounges.getDescription();
            String image = lounges.getPhoto();

            // The button's state is stored in rejoin_tv's tag, which the click listener below
            // reads back. "false" means not joined; for a connected lounge, subscriber access 0
            // gives "post lounge", 1 gives "no action", and 2 or 3 give "true".
            if (lounges.isConnected()) {
                if (lounges.getSubscriberAccess() == 0) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
                    viewHolder.rejoin_tv.setTag("post lounge");
                    // Gray button
                } else if (lounges.getSubscriberAccess() == 1) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.gray_btn_bg);
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#787c7e"));
                    viewHolder.rejoin_tv.setTag("no action");
                } else if (lounges.getSubscriberAccess() == 2) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                } else if (lounges.getSubscriberAccess() == 3) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                }

            } else {
                viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                viewHolder.rejoin_tv.setText(getString(R.string.rejoindre));
                viewHolder.rejoin_tv.setTag("false");
            }

            // A null name blanks the field. A name that is not null is written only when it is
            // non-empty and not the text "null".
            if (name != null) {
                if (!name.equals("null") && name.length() > 0) {
                    viewHolder.chassename_tv.setText(name);
                }
            } else {
                viewHolder.chassename_tv.setText("");
            }

            if (description != null) {
                viewHolder.desc_tv.setText(description);
            } else {
                viewHolder.desc_tv.setText("");
            }

            // The place line uses the meeting address when it is set and not the text "null".
            // Otherwise it falls back to coordinates, so lat 45.1 and lon 5.7 show as "Lat. 45.1
            // Long. 5.7". With neither, the map block is hidden. In both shown cases a tap opens
            // the map at the meeting coordinates, labelled with the chasse name.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);

                viewHolder.map_tv.setText(lounges.getMeetingAddress());
                viewHolder.map_tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                viewHolder.map_tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }

            // Access 0, 1 and 2 select the mes_private, mes_semi_private and mes_public texts.
            // Other values leave share_tv untouched.
            if (lounges.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private));
            } else if (lounges.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
            } else if (lounges.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));
            }

            // Display image
            if (image != null && image.length() != 0 && !image.equals("null")) {
                // Only a real URL goes to the loader. Null, empty strings and the text "null" skip
                // it.
                imageLoader.displayImage(image, viewHolder.profile_image, options);
            }

            // The bottom padding is the margin dimension's pixel size passed through dpToPx. For
            // example, a 10 px dimension at density 2 gives 20 px.
            v.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

            // Both dates go through DateUtils.convertFranceToLocalTime, and null, empty or "null"
            // values blank the field. A conversion exception is logged, so the panel and listeners
            // below are still bound.
            try {
                String end_date = lounges.getEndDate();
                if (end_date != null && end_date.length() != 0 && end_date != null && !end_date.equals("null")) {
                    String endDateTime = DateUtils.convertFranceToLocalTime(end_date);
                    viewHolder.fin_date_tv.setText(endDateTime);
                } else {
                    viewHolder.fin_date_tv.setText("");
                }

                String meet_date = lounges.getMeetingDate();
                if (meet_date != null && meet_date.length() != 0 && meet_date != null && !meet_date.equals("null")) {
                    String meetDateTime = DateUtils.convertFranceToLocalTime(meet_date);
                    viewHolder.meet_date_tv.setText(meetDateTime);
                } else {
                    viewHolder.meet_date_tv.setText("");
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // Show dynamic view with api call
            if (position == selectedPosition) {
            	viewHolder.view6.setVisibility(View.VISIBLE);
                viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
                // The panel is rebuilt from membersList on every bind, so the previous member
                // views are removed first to avoid showing them twice.
                viewHolder.members_dynamicview.removeAllViews();
                Logger.i(TAG, "Members size:" + membersList.size());

                for (int i = 0; i < membersList.size(); i++) {
                    View v1 = inflater.inflate(R.layout.members_list_item, parent, false);
                    ImageView profileImage = (ImageView) v1.findViewById(R.id.user_profile_image);
                    ProgressBar progressBar = (ProgressBar) v1.findViewById(R.id.progressBar);
                    TextView memberName = (TextView) v1.findViewById(R.id.member_name);
                    RelativeLayout ajouter_layout = (RelativeLayout) v1.findViewById(R.id.ajouter_layout);
                    ImageView add_icon = (ImageView) v1.findViewById(R.id.add_icon);
                    memberName.setTypeface(helevita_bold);
                    memberName.setText(membersList.get(i).getUserFullName());
                    memberName.setTextColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
                    add_icon.setImageResource(R.drawable.chasse_ic_add_friend);
                    // The avatar URL is BaseWebService's base image URL followed by the member's
                    // photo path.
                    String image1 = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
                    progressBar.setVisibility(View.GONE);
                    if (image1.length() != 0 && image1 != null && !image1.equals("null")) {

                        imageLoader.displayImage(image1, profileImage, avatarOptions);
                    }
                    // The add button starts hidden and is shown only for members other than the
                    // current user who are not yet friends.
                    ajouter_layout.setVisibility(View.GONE);

                    if (!membersList.get(i).getUserId().equalsIgnoreCase(currentUserId)
                            && !membersList.get(i).isFriend()) {
                        ajouter_layout.setVisibility(View.VISIBLE);
                    }
                    // pos copies i because the listener needs a final value. The tap reads
                    // membersList at that index when it happens.
                    final int pos = i;
                    ajouter_layout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Checked again at tap time because isFriend can change after this
                            // view was built, when AddFriendDoInBackground's OK handler sets it.
                            if (membersList.get(pos).isFriend()) {
                                return;
                            }

                            // Make friend
                            if (InternetConnection.isConnected(getActivity())) {
                                new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList
                                        .get(pos))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });
                    viewHolder.members_dynamicview.addView(v1);
                }
            } else {
            	viewHolder.view6.setVisibility(View.GONE);
                viewHolder.dynamic_layout.setVisibility(View.GONE);
            }

            // Toggles the members panel. A visible panel is hidden directly and selectedPosition
            // is left as it is. Otherwise this row becomes the selected one and its friend
            // subscribers are fetched; the redraw after a successful fetch shows the panel here.
            // Only the row at selectedPosition shows a panel, so selecting a row moves the panel
            // to it.
            viewHolder.participant_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (viewHolder.dynamic_layout.isShown()) {
                        viewHolder.dynamic_layout.setVisibility(View.GONE);
                    } else {

                        selectedPosition = position;

                        // More participant click open dynamic view
                        if (InternetConnection.isConnected(getActivity())) {
                            new GetMembersDoInBackground(lounges.getLoungeId())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });

            // Acts on the tag set during binding: "false" asks to join, "true" calls
            // enterMurChasse, and "post lounge" asks for confirmation first. "no action" matches
            // no branch, so the grey button does nothing.
            viewHolder.join_lounge_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Rejoin to chasses
                    if (viewHolder.rejoin_tv.getTag().equals("false")) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new AskToJoinLoungeAsyncTask(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }

                    } else if (viewHolder.rejoin_tv.getTag().equals("true")) {
                        enterMurChasse(lounges, lounges.getLoungeId());
                    } else if (viewHolder.rejoin_tv.getTag().equals("post lounge")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
                        builder.setCancelable(true);
                        // Yes starts ValidateInvitationToLounge when online and otherwise shows
                        // the no-network toast. No only closes the dialog.
                        builder.setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (InternetConnection.isConnected(mActivity)) {
                                            new ValidateInvitationToLounge(lounges)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                        }
                                    }
                                });

                        builder.setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                }
            });

            return v;
        }

        /**
         * Holds one row's view lookups so a recycled row skips findViewById. It is stored as the
         * row view's tag.
         */
        class ViewHolder {

            TextView chassename_tv;

            TextView members_tv;

            TextView share_tv;

            TextView desc_tv;

            TextView location_title_tv;

            TextView meet_date_title_tv;

            TextView fin_date_title_tv;

            TextView meet_date_tv;

            TextView fin_date_tv;

            TextView map_tv;

            TextView participant_tv;

            TextView rejoin_tv;

            ImageView profile_image;

            ImageView join_icon;

            LinearLayout members_layout;

            LinearLayout map_layout;;

            RelativeLayout join_lounge_layout;

            RelativeLayout participant_layout;

            RelativeLayout dynamic_layout;

            LinearLayout members_dynamicview;
            
            RelativeLayout view6;
        }
    }

    /**
     * Load the friend subscribers of a chasse
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;

        private JSONObject jsonobj;

        private Intent intent;

        WebResponse response;

        WebResponse loginResponse;

        private int loungeID;


        /**
         * Keeps the lounge id for the subscribers request.
         */
        public GetMembersDoInBackground(int lID) {
            this.loungeID = lID;
        }

        /**
         * Empties the shared members list before the request, so members of the chasse opened
         * earlier are dropped before the new ones arrive.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            membersList.clear();

            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try

            {
                String url = null;

                // Requests lounges_url/{lounge id}/subscribers_url/friend?all=1.
                url = getString(R.string.lounges_url)

            + "/" + loungeID + "/" + getString(R.string.subscribers_url)

                + "/friend?all=1";

                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200:
                        // Reads the "subscribers" array and adds each member that parses, skipping
                        // nulls. Text without that array throws and lands in the catch below.
                        jsonobj = new JSONObject(response.content);
                        JSONArray jArray = jsonobj.getJSONArray("subscribers");
                        for (int i = 0; i < jArray.length(); i++) {
                            TousLesMembers item = DataParseUtils.parseTousLesMember(jArray.getJSONObject(i));
                            if (item != null) {
                                membersList.add(item);
                            }
                        }
                        break;
                    case 401:
                        // Same silent re-login, retry, maintenance and disconnect handling as the
                        // other tasks.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)

                                + "facebookid=" + PreferenceManager.getFBUserId(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // Service Unreachable, session offline, etc
                                    PreferenceManager.setSessionID(null, mActivity);
                                    // Go back to login screen
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            // Go back to login screen
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Code 1000 shows the response content as a toast; other unlisted codes are
                    // ignored.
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
         * Redraws only after a 200. On other codes membersList stays as emptied in onPreExecute
         * and nothing is redrawn here.
         */
        public void showDetails() {
            if (response.code == 200) {
                tousLoungesAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Send a friend request to a member
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;

        private JSONObject jsonobj;

        private Intent intent;

        WebResponse response;

        WebResponse loginResponse;

        private String userID;

        TousLesMembers members;


        /**
         * Keeps the member object as well as its id, so the OK handler can mark the object that
         * membersList holds.
         */
        public AddFriendDoInBackground(String uID, TousLesMembers item1) {
            this.userID = uID;
            this.members = item1;
        }

        /**
         * Same 400 preset as the other tasks, so a failed request shows no confirmation.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try

            {
                String url = null;
                // POST to users_url/{member id}/friendship_url/ask_url with the JSON body
                // {"type":"1"}.
                url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.friendship_url)

                + "/" + getString(R.string.ask_url);

                JSONObject json = new JSONObject();
                json.put("type", "1");

                response = BaseWebService.getInstance().post(url, json.toString());

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Same silent re-login, retry, maintenance and disconnect handling as the
                        // other tasks.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url)

                                + "facebookid=" + PreferenceManager.getFBUserId(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)

                                + "&device=" + getString(R.string.android)

                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)

                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // Service Unreachable, session offline, etc
                                    PreferenceManager.setSessionID(null, mActivity);
                                    // Go back to login screen
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            // Go back to login screen
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * After a 200, a confirmation dialog is shown. The member is marked as a friend and the
         * list redrawn only in the OK handler, and that redraw hides the member's add button.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    builder.setCancelable(true);
                    // The OK label is the ok string in upper case.
                    builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    members.setFriend(true);
                                    tousLoungesAdapter.notifyDataSetChanged();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }



        }
    }

}
