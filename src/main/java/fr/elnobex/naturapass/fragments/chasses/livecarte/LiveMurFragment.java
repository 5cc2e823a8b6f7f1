/*
 * Shows a hunt's feed of publications in a pull-to-refresh list, filled first from a cached JSON
 * file and then from the server, and lets the user like, open, edit, delete or report a post or
 * blacklist its owner. Loading starts only after parseArguments delivers the lounge object, which
 * sets loungeID and mCacheFileName and launches GetPostLocal, which then chains
 * GetPostDoInBackground. Background tasks parse into the shared tmpPostList, and UI-thread
 * callbacks copy it into postList, which PublicationAdapater renders. onResume reacts to
 * preference flags left by other screens, and every network task handles 503, 401 and other codes
 * the same way.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMurFragment extends HMapBaseFragment {

    /**
     * The list inside the pull-to-refresh wrapper; the adapter is attached here, and the selection
     * calls on it scroll back to the first row.
     */
    private ListView publicationListView;

    /**
     * Empty-state text, shown in place of the list whenever a load or delete leaves postList with
     * no rows.
     */
    private TextView no_data_tv;

    RelativeLayout whole_layout;

    /**
     * Pull-to-refresh wrapper set to react in both directions; every refresh it starts must be
     * ended with onRefreshComplete, which showDetails or refreshData does.
     */
    private PullToRefreshListView pull_to_refresh_publication_lv;

    /**
     * options styles post images with a transparent placeholder; avatarOptions draws owner avatars
     * rounded, with an avatar placeholder.
     */
    private DisplayImageOptions options, avatarOptions;

    /**
     * Rows the adapter renders. It is changed on the UI thread, and GetPostDoInBackground also
     * reads its size from its background thread to build the paging offset.
     */
    private ArrayList<Publications> postList = new ArrayList<Publications>();

    /**
     * Staging buffer that parseJsonPostContents fills on background threads; showDetails and
     * GetPostLocal.onPostExecute then copy it into postList. Every loading task clears it before
     * it starts, so tasks running at the same time write into the same buffer.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<Publications>();

    /**
     * Single adapter instance; every change to postList is followed by notifyDataSetChanged on it.
     */
    private PublicationAdapater publicationAdapter;

    /**
     * sdf formats the "last updated" label of the refresh header, sdf_input parses the server's
     * created timestamps with their zone offset, and sdf_output formats that date for each row.
     */
    private SimpleDateFormat sdf, sdf_input, sdf_output;

    /**
     * startPostDetailScreen opens the detail screen only while this is false.
     */
    boolean isSearch = false;

    private final String TAG = LiveMurFragment.class.getName();

    /**
     * Turns a latitude and longitude into address text for rows that have coordinates but no
     * stored address.
     */
    private AddressLoader addressloader = null;
    
    /**
     * Taken from the arguments first, then replaced by the lounge's subscriber access once the
     * lounge object is parsed.
     */
    private boolean isAdmin = false;
    
    /**
     * Direction of the last pull, set by the refresh listener. GetPostDoInBackground reads it to
     * choose offset 0 and to replace postList rather than append to it, so it must be set before
     * the task is started.
     */
    private boolean isPulldown = false;

    /**
     * JSON cache file name for this hunt, built from loungeID; it is filled in only when
     * parseArguments yields a lounge object.
     */
    private String mCacheFileName = "";

    /**
     * Builds the views, date formats and image options and hooks the refresh listener. Data
     * loading starts only inside the parseArguments callback, so nothing loads when the fragment
     * has no arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.live_mur_fragment, container, false);

        pull_to_refresh_publication_lv = (PullToRefreshListView)rootView.findViewById(R.id.listView);
        // The address loader needs the activity, so it is built here rather than in the field
        // declaration.
        addressloader = new AddressLoader(mActivity);

        whole_layout = (RelativeLayout)rootView.findViewById(R.id.whole_layout);

        publicationAdapter = new PublicationAdapater(mActivity);

        // The ZZZZ zone pattern lets server values carrying an offset parse to the correct
        // instant, which sdf_output then prints in the device's zone.
        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);

        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);

        publicationListView.setAdapter(publicationAdapter);
        // Clears the "post added" flag so that onResume does not insert a publication left in
        // preferences before this screen opened.
        PreferenceManager.setPostMessageAdded(false, mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);

        no_data_tv = (TextView)rootView.findViewById(R.id.no_data_tv);
        // RGB_565 halves bitmap memory compared with ARGB_8888; images are cached in memory and on
        // disk, and the transparent drawable covers the loading, empty and failure states.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The corner radius is half the avatar dimension, which turns a square avatar into a
        // circle.
        avatarOptions = new DisplayImageOptions.Builder().displayer(
                        new RoundedBitmapDisplayer((int)mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // BOTH enables pull-down, which reloads the first page, and pull-up, which fetches the
        // next page.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);

        // Set a listener to be invoked when the list should be refreshed.
        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The direction flag is set before refreshData so that the task it starts reads
                // the right value.
                isPulldown = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                // Pull-up marks the load as paging, so the task asks for offset postList.size()
                // and appends the result.
                refreshData(refreshView);
            }

            // Shared by both pull directions; isPulldown already carries which one it was.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                // The refresh header shows the time of this attempt, using the 12-hour sdf
                // pattern.
                String label = sdf.format(new Date());

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (InternetConnection.isConnected(mActivity)) {
                    Logger.i(TAG, "Refresh top data [group tab]");
                    // With isFirstLoad false the task shows no progress dialog and skips the
                    // cache; only the server page is fetched.
                    new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();

                    // With both flags false, getWebserviceDetails neither reads the cache nor
                    // calls the server, so this task only runs showDetails, which ends the refresh
                    // indicator.
                    if (postList.size() == 0) {
                        new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Offline with rows already shown, the refresh indicator is simply stopped
                        // and the current rows stay.
                        refreshView.onRefreshComplete();
                    }
                }
            }
        });

        // Resets the map-deletion flag so that onResume does not reload because of a deletion made
        // before this screen opened.
        PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
        setupViews(rootView, true);
        
        if (getArguments() != null) {
            // A default taken from the arguments, overwritten below once the lounge object is
            // known.
            isAdmin = getArguments().getBoolean("isAdmin");

            // parseArguments hands back JSON for index 0, and parseObject turns it into
            // loungeObject; the onFailed path does nothing, so no load starts on failure.
            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onFailed(String errorMessage) {
                }

                @Override
                public void onCompleted(String jsonContent) {
                    if (null != jsonContent) {
                        parseObject(0, jsonContent);
                    }
                    
                    // When loungeObject is null, loungeID and mCacheFileName keep their current
                    // values, yet GetPostLocal below still starts.
                    if (null != loungeObject) {
                    	loungeID = loungeObject.getLoungeId();

                        mCacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);

                    	// isAdmin becomes true only when the subscriber access equals 3.
                    	isAdmin = loungeObject.getSubscriberAccess() == 3;
                        setupHeaderView(rootView, loungeObject);
                    }
                    // Loading starts here, after loungeID and the cache name are known, because
                    // both the cache read and the server URL depend on them.
                    new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.btn_add_new_publication);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPublication(NPConstants.FROM_CHASSE);

                // Stores loungeID as text under publication_hunt_ids after the add-publication
                // flow has been started.
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
            }
        });

        // LIVE_MUR marks which entry of the shared menu bar this screen is.
        setupMenuBarHMap(rootView, LIVE_MUR);

        return rootView;
    }

    /**
     * Checks flags left by other screens in a fixed order and handles only the first one that is
     * set, so a lower flag waits for a later resume. Each flag is cleared before it is acted on,
     * so it is handled once. The blacklist flag is checked on its own after the chain.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            // A post created elsewhere is parsed from the added_publications preference and placed
            // first, without a server call.
            updatePublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            // Comment and edit updates only redraw the rows from the current postList; nothing is
            // fetched again.
            updateDataAfterCommentUpdated();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            updateDataAfterCommentUpdated();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String postID = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            // The loop breaks right after remove, because continuing a for-each after changing the
            // list would throw ConcurrentModificationException. Only the first post with that id
            // is removed.
            for (Publications pub : postList) {
                if (pub.getPostId().equals(postID)) {
                    postList.remove(pub);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The deleted id is cleared by saving null, so the next resume skips this branch.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceUtils.getBoolean("delete_publication_on_map", false, mActivity)) {
            PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);

            // A deletion done from the map reloads the cache and then the server through
            // GetPostLocal.
            new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        
        if (PreferenceUtils.getBoolean("blacklist_update", false, mActivity)) {
            // The flag is removed even when offline, so no reload happens later for this blacklist
            // change.
            PreferenceUtils.remove("blacklist_update", mActivity);
            
            if (InternetConnection.isConnected(mActivity)) {
                // Reloads the first page with a progress dialog, and the result replaces postList.
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Appends every publication in the "publications" array to tmpPostList, never to postList.
     * Entries for which parsePublication returns null are skipped, so an array of three with one
     * unparseable entry adds two. A JSONException is logged and rethrown so the caller stops; in
     * GetPostDoInBackground this skips writing the cache file. Other exceptions are only logged,
     * leaving whatever was appended before the failure.
     */
    private void parseJsonPostContents(final String responseStr) throws JSONException {
        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            JSONArray jsonArry = jsonObj.getJSONArray("publications");

            for (int i = 0; i < jsonArry.length(); i++) {
                JSONObject obj = jsonArry.getJSONObject(i);

                Publications pub = DataParseUtils.parsePublication(obj);
                if (pub != null) {
                    tmpPostList.add(pub);
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    /**
     * Adds the detail fragment on top of content_frame rather than replacing, so this list stays
     * underneath with its scroll position; the final false differs from the comment-layout path,
     * which passes true.
     */
    private void startPostDetailScreen(Publications post) {
        if (!isSearch) {
            final PostDetaiFragment toFragment = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_MUR_LIVE, false);

            final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, toFragment, "DetailFragment").commit();
        }
    }

    public void updateDataAfterCommentUpdated() {
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expects the preference to hold a JSON object with a "publication" member. The parsed post
     * goes to the top of the list, the list scrolls to it and is made visible, and the post is
     * written to the database; the JSON cache file is not rewritten here.
     */
    public void updatePublicationLocally() {

        String addedPublications = PreferenceUtils.getString("added_publications", null, mActivity);

        if (addedPublications != null) {
            try {
                // Empties the staging buffer before the new post is shown.
                tmpPostList.clear();

                JSONObject objs = new JSONObject(addedPublications);

                JSONObject obj = objs.getJSONObject("publication");

                Publications pub = DataParseUtils.parsePublication(obj);

                if (pub != null) {
                    postList.add(0, pub);
                    publicationAdapter.notifyDataSetChanged();
                    // Both calls are used so that the list ends at its first row.
                    publicationListView.setSelectionAfterHeaderView();
                    publicationListView.setSelection(0);
                    no_data_tv.setVisibility(View.GONE);
                    pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                    addPublicationToDB(pub);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // The preference is cleared even when parsing failed, so a bad entry is not tried
            // again on the next resume.
            PreferenceUtils.saveString("added_publications", null, mActivity);
        }
    }

    /**
     * Leaves this screen with onBackPress and then replaces the content with the discussion screen
     * for the same hunt; it reads loungeObject, so it needs the lounge to have been parsed.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        // The discussion fragment receives the hunt id and the lounge object under chasseID and
        // chasseObject.
        HMapDiscussionFragment toFragment = new HMapDiscussionFragment();
        toFragment.setArguments(args);
        ft.replace(R.id.content_frame, toFragment, "HMapDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The base class opens the map first, and only then is this screen popped.
     */
    @Override
    protected void callLiveMapFragment() {
        super.callLiveMapFragment();
        onBackPress();
    }

    /**
     * Deletes one publication on the server with a DELETE to the publications URL plus its id, and
     * on success removes it from postList, the database and the cache file.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {

        private Publications publications;

        private WebResponse response;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The progress dialog stays up until onPostExecute, which hides it only when the
            // fragment is still added.
            showProgressDialog(true);

            // A fresh response keeps onPostExecute from reading null when the request throws;
            // unlike the other tasks, its code is not preset to 400.
            response = new WebResponse();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {

            try {

                String targetUrl = getString(R.string.getpublications_url) + "/" + publications.getPostId();

                response = BaseWebService.getInstance().delete(targetUrl);

                // Only a 200 is left for onPostExecute to act on; every other code is handled here
                // on the background thread.
                switch (response.code) {
                    case 200:

                        break;

                    case 503:
                        // Maintenance closes this activity and starts MaintenanceActivity as a new
                        // task that clears the old one.
                        mActivity.finish();
                        Intent svnMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                        svnMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(svnMaintenance);

                        break;
                    case 401:
                        // Without saved credentials the session is cleared and deConnect runs on
                        // the UI thread, because this code runs on the background thread.
                        if (PreferenceManager.isSaveLogin(mActivity) == false) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {

                            // With saved credentials the app logs in again, through the FB login
                            // URL when PreferenceManager reports an FB login and through the email
                            // login URL otherwise.
                            WebResponse loginResposne = null;

                            if (PreferenceManager.isFBLogin(mActivity)) {

                                String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResposne = BaseWebService.getInstance().getWithoutSession(url);

                            } else {

                                // Only the email is URL-encoded; the other values are appended as
                                // they are.
                                String url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResposne = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // The login result is handled like a normal response: 503 goes to
                            // maintenance, 200 retries, 401, 403 or 404 disconnect, and anything
                            // else shows its content.
                            if (loginResposne.code == 503) {
                                mActivity.finish();
                                Intent loginMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                                loginMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(loginMaintenance);
                            } else if (loginResposne.code == 200) {
                                if (!TextUtils.isEmpty(loginResposne.content)) {

                                    DataParseUtils.saveUserProfileData(loginResposne.content, mActivity);
                                    // After the new session is saved the whole delete is repeated;
                                    // it overwrites response, so onPostExecute sees the retry's
                                    // code. A retry that again gets 401 goes through this branch
                                    // again.
                                    getWebserviceDetails();
                                }

                            } else if (loginResposne.code == 401 || loginResposne.code == 403
                                    || loginResposne.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();

                                    }
                                });
                            } else {
                                showToast(loginResposne.content);
                            }

                        }

                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // After the fragment is detached no UI work is done.
            if (!isAdded())
                return;

            showProgressDialog(false);

            if (response.code == 200) {
                // The same Publications instance captured by the popup is removed, so the row
                // disappears even if the list was reloaded with equal data.
                postList.remove(publications);
                publicationAdapter.notifyDataSetChanged();
                // Post ids must be numeric here, because Integer.parseInt throws
                // NumberFormatException otherwise.
                PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));

                // When the last post is gone, the empty-state text is shown and the cache is
                // written empty, so the next GetPostLocal finds nothing; otherwise only this id is
                // taken out of the cache file.
                if (postList.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                    writeCommonJsonfile(mCacheFileName, "");
                } else {
                    removePubFromCommonJsonCacheFile(mCacheFileName, publications.getPostId());
                }

            }

        }
    }

    /**
     * Renders postList rows through a ViewHolder pattern and opens the per-post actions: profile,
     * likes list, detail, media, map and the settings popup.
     */
    public class PublicationAdapater extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;

        /**
         * The inflater is taken from the given context once and reused for every new row.
         */
        public PublicationAdapater(Context context) {
            this.context = context;

            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count follows postList directly, so callers must notify the adapter after
            // each change to it.
            return postList.size();
        }

        /**
         * Returns the position itself, not the Publications; code that needs the post indexes
         * postList.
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
         * Holds the looked-up child views of one row; it is stored as the row's tag so that
         * recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView user_name_tv, desc_tv, date_tv, total_likes_tv, total_comments_tv, like_bottom_tv, comment_bottom_tv, address_tv, latLon_tv,
                    tv_obs, tv_share, tv_person, tv_groups, tv_hunts, tv_federation, tv_groups_value, tv_person_value, tv_hunts_value, tv_federation_value, txtShareTitle;

            RelativeLayout like_layout, post_layout, publication_comment_layout, rl_group, rl_hunts, rl_federation, rl_person;

            ImageView profile_image, like_image, post_image, play_btn, setting_button, iconShare;

            LinearLayout rl_setting_button, llMainContent, ll_obs, ll_obs_attachments, ll_obs_content;

            ProgressBar progressBar2;

            LinearLayout geo_layout, geo_layout_lat_lon;
        }

        /**
         * Binds one post into a new or recycled row. A recycled row keeps whatever the previous
         * post set, so each optional section sets its visibility in both branches. All click
         * listeners capture the post for this position and are set again on every call.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View row = convertView;

            final ViewHolder vHolder;

            if (convertView == null) {

                // Inflating with a null parent ignores the root layout params of
                // publication_listitem.
                row = inflater.inflate(R.layout.publication_listitem, null);

                vHolder = new ViewHolder();

                vHolder.like_layout = (RelativeLayout)row.findViewById(R.id.like_layout);
                vHolder.publication_comment_layout = (RelativeLayout)row.findViewById(R.id.publication_comment_layout);
                vHolder.user_name_tv = (TextView)row.findViewById(R.id.user_name_tv);
                vHolder.desc_tv = (TextView)row.findViewById(R.id.desc_tv);

                vHolder.date_tv = (TextView)row.findViewById(R.id.date_tv);
                vHolder.address_tv = (TextView)row.findViewById(R.id.address_tv);

                vHolder.latLon_tv = (TextView)row.findViewById(R.id.lat_lon_tv);
                vHolder.geo_layout = (LinearLayout)row.findViewById(R.id.geo_layout);
                vHolder.geo_layout_lat_lon = (LinearLayout)row.findViewById(R.id.geo_layout_lat_lon);

                vHolder.total_likes_tv = (TextView)row.findViewById(R.id.total_likes_tv);
                vHolder.total_comments_tv = (TextView)row.findViewById(R.id.total_comments_tv);
                vHolder.like_bottom_tv = (TextView)row.findViewById(R.id.like_bottom_tv);
                vHolder.comment_bottom_tv = (TextView)row.findViewById(R.id.comment_bottom_tv);

                vHolder.profile_image = (ImageView)row.findViewById(R.id.profile_image);
                vHolder.like_image = (ImageView)row.findViewById(R.id.like_image);
                vHolder.post_image = (ImageView)row.findViewById(R.id.post_image);
                vHolder.play_btn = (ImageView)row.findViewById(R.id.play_btn);

                vHolder.progressBar2 = (ProgressBar)row.findViewById(R.id.progressBar2);
                vHolder.post_layout = (RelativeLayout)row.findViewById(R.id.post_layout);

                vHolder.rl_setting_button = (LinearLayout)row.findViewById(R.id.rl_setting_button);
                vHolder.setting_button = (ImageView)row.findViewById(R.id.setting_button);

                vHolder.llMainContent = (LinearLayout)row.findViewById(R.id.second);

                vHolder.ll_obs = (LinearLayout)row.findViewById(R.id.ll_obs);
                vHolder.tv_obs = (TextView)row.findViewById(R.id.tv_obs);

                vHolder.tv_share = (TextView)row.findViewById(R.id.tv_share);

                vHolder.tv_groups_value = (TextView)row.findViewById(R.id.tv_groups_value);
                vHolder.tv_hunts_value = (TextView)row.findViewById(R.id.tv_hunts_value);
                vHolder.rl_group = (RelativeLayout)row.findViewById(R.id.rl_group);

                vHolder.rl_hunts = (RelativeLayout)row.findViewById(R.id.rl_hunts);

                vHolder.tv_groups = (TextView)row.findViewById(R.id.tv_groups);
                vHolder.tv_hunts = (TextView)row.findViewById(R.id.tv_hunts);

                vHolder.ll_obs_attachments = (LinearLayout)row.findViewById(R.id.ll_obs_attachments);
                vHolder.ll_obs_content = (LinearLayout)row.findViewById(R.id.ll_obs_content);

                vHolder.rl_federation = (RelativeLayout)row.findViewById(R.id.rl_federation);
                vHolder.tv_federation_value = (TextView)row.findViewById(R.id.tv_federation_value);
                vHolder.tv_federation = (TextView)row.findViewById(R.id.tv_federation);

                vHolder.iconShare = (ImageView)row.findViewById(R.id.iconShare);
                vHolder.txtShareTitle = (TextView)row.findViewById(R.id.txtShareTitle);

                vHolder.rl_person = (RelativeLayout)row.findViewById(R.id.rl_person);
                vHolder.tv_person = (TextView)row.findViewById(R.id.tv_person);
                vHolder.tv_person_value = (TextView)row.findViewById(R.id.tv_person_value);

                // Colours and fonts that do not depend on the post are applied once, when the row
                // is first created.
                vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                
                // overrideFonts runs first, so the bold typefaces set after it are the ones that
                // remain.
                overrideFonts(row);

                vHolder.tv_person.setTypeface(helevita_bold);
                vHolder.tv_hunts.setTypeface(helevita_bold);
                vHolder.tv_groups.setTypeface(helevita_bold);
                vHolder.tv_federation.setTypeface(helevita_bold);

                row.setTag(vHolder);
            } else {
                vHolder = (ViewHolder)convertView.getTag();
            }

            final Publications post = postList.get(position);
            String firstName = post.getOwnerFirstName();
            String lastName = post.getOwnerLastName();
            String address = post.getAddress();
            // The avatar URL is the base image URL plus the owner's picture path.
            String image_url = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();

            vHolder.user_name_tv.setTypeface(helevita_bold);
            vHolder.like_bottom_tv.setTypeface(helevita_bold);
            vHolder.comment_bottom_tv.setTypeface(helevita_bold);

            vHolder.setting_button.setImageResource(R.drawable.live_ic_setting);

            // The total is used for both the label and the plural check below.
            int totalCmt = post.getTotalcomments();

            String comment = getString(R.string.comment_ln);

            // Plural only above one: 0 and 1 keep the bare comment_ln text, 2 or more add "s".
            if (totalCmt > 1)
                comment += "s";

            // The likes label is never pluralised.
            vHolder.total_likes_tv.setText(String.valueOf(post.getLikesCount()) + " " + getString(R.string.like));

            vHolder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The likers list opens only when there is at least one like.
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                        LikesAmisFragment toFragment = LikesAmisFragment.getInstance(post.getPostId(), null, loungeObject, NPConstants.FROM_CHASSE);
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, toFragment, "LikesAmisFragment").commit();
                    }
                }
            });

            vHolder.total_comments_tv.setText(String.valueOf(totalCmt) + " " + comment);

            // Name assembly: a first name X with last name Y gives "X Y", X with a null last name
            // gives "X", and a null first name with Y gives " Y" with a leading space.
            String name = "";
            if (firstName != null)
                name = firstName;

            if (lastName != null)
                name += " " + lastName;

            // name is never null at this point, so only the length check decides.
            if (name != null && name.length() > 0) {
                vHolder.user_name_tv.setText(name);
            } else {
                vHolder.user_name_tv.setText("");
            }

            vHolder.user_name_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping your own name does nothing; other owners open their wall with fixed
                    // defaults for the friend counts and state.
                    if (post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity)))
                        return;

                    Bundle args = new Bundle();
                    args.putString("userId", post.getOwnerId());
                    args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    args.putString("userFirstName", post.getOwnerFirstName());
                    args.putString("userPhoto", post.getOwnerProfilePicture());
                    args.putInt("mutualFriend", 0);
                    args.putInt("totalFriend", 0);
                    args.putString("state", "0");
                    args.putBoolean("isNeedUpdate", true);
                    args.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                    FriendMurFragment toFragment = FriendMurFragment.getInstance(args, null, loungeObject, NPConstants.FROM_CHASSE);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, toFragment, "FriendMurFragment").commit();

                }
            });

            String des = post.getContent();
            if (des != null) {
                // Newlines become <br/> because Html.fromHtml treats a plain newline as
                // whitespace; LinkMovementMethod makes links in the text clickable.
                String content = des.replaceAll("\n", "<br/>");

                vHolder.desc_tv.setText(Html.fromHtml(content));
                vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                vHolder.desc_tv.setText("");
            }
            // A tap on the text outside a link opens the detail screen.
            vHolder.desc_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);

                }
            });

            if (post.getGeoLoc() != null && !post.getGeoLoc().equals("false")) {
                post.getGeoLoc();
            }

            // Because image_url always begins with the base URL, this check passes whenever that
            // base URL is non-empty.
            if (image_url != null && image_url.length() != 0 && !image_url.equals("null")) {
                imageLoader.displayImage(image_url, vHolder.profile_image, avatarOptions);
            }

            vHolder.profile_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same guard and arguments as the name tap, so avatar and name lead to the
                    // same wall.
                    if (post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity)))
                        return;

                    Bundle args = new Bundle();
                    args.putString("userId", post.getOwnerId());
                    args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    args.putString("userFirstName", post.getOwnerFirstName());
                    args.putString("userPhoto", post.getOwnerProfilePicture());
                    args.putInt("mutualFriend", 0);
                    args.putInt("totalFriend", 0);
                    args.putString("state", "0");
                    args.putBoolean("isNeedUpdate", true);
                    args.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                    FriendMurFragment toFragment = FriendMurFragment.getInstance(args, null, loungeObject, NPConstants.FROM_CHASSE);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, toFragment, "FriendMurFragment").commit();

                }
            });

            // A like tap runs LikeDoInBackround, which likes or unlikes depending on the post's
            // current isUserLike.
            vHolder.like_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }

                }
            });

            vHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup is anchored to this row's button and icon, which it highlights
                    // while it is open.
                    displayPopupWindow(vHolder.rl_setting_button, vHolder.setting_button, post);
                }
            });

            // The like icon and the bottom label colour follow isUserLike, set in both branches
            // because rows are recycled.
            if (post.isUserLike()) {
                vHolder.like_image.setImageResource(R.drawable.live_ic_like);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
            } else {
                vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_black));
            }

            // A non-empty media path shows the media block; PHOTO_TYPE loads the path itself, and
            // every other type is treated as a video with a thumbnail.
            if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
                if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {

                    image_url = BaseWebService.getBaseImageUrl() + post.getMediaPath();

                    vHolder.post_layout.setVisibility(View.VISIBLE);

                    // The spinner shows while the image loads and is hidden on completion, failure
                    // or cancel.
                    imageLoader.displayImage(image_url, vHolder.post_image, options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                            vHolder.progressBar2.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            vHolder.progressBar2.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            vHolder.progressBar2.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            vHolder.progressBar2.setVisibility(View.VISIBLE);

                        }
                    });

                    // Photos never show the play button.
                    vHolder.play_btn.setVisibility(View.GONE);
                } else {
                    String videoThumb = post.getMediaPath();
                    // The thumbnail swaps the last extension for .jpeg, so "dir/clip.mp4" becomes
                    // "dir/clip.jpeg"; a path with no dot just gets ".jpeg" appended.
                    int pos = videoThumb.lastIndexOf('.');
                    if (pos >= 0)
                        videoThumb = videoThumb.substring(0, pos);
                    videoThumb = videoThumb + ".jpeg";

                    image_url = BaseWebService.getBaseImageUrl() + videoThumb;

                    vHolder.post_layout.setVisibility(View.VISIBLE);

                    imageLoader.displayImage(image_url, vHolder.post_image, options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                            vHolder.progressBar2.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            vHolder.progressBar2.setVisibility(View.GONE);
                            // The play button appears only once the thumbnail has loaded.
                            vHolder.play_btn.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            vHolder.progressBar2.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                            vHolder.progressBar2.setVisibility(View.VISIBLE);

                        }
                    });

                }

            } else {

                // Without media the whole image block is hidden.
                vHolder.post_layout.setVisibility(View.GONE);

            }
            // date, then latitude, longitude and address
            String strDate = "";
            // The date and the geo section share one try, so any exception, such as an unparseable
            // created value or a null geo flag, is logged and skips the rest of this block.
            try {
                String created = post.getCreated();

                // The date is set only when created is present and not the text "null".
                if (created != null && created.length() != 0 && !created.equals("null")) {
                    Date date = sdf_input.parse(created);

                    strDate = sdf_output.format(date);
                    vHolder.date_tv.setText(strDate);
                }

                // Both geo rows start hidden and are shown again only when their content exists.
                vHolder.geo_layout.setVisibility(View.GONE);
                vHolder.geo_layout_lat_lon.setVisibility(View.GONE);

                // Geo data shows only when the flag is the text "true" and both latitude and
                // longitude are non-empty.
                if (post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0
                        && post.getLongi() != null && post.getLongi().length() > 0) {

                    // One listener serves both geo rows and opens the map centred on this post.
                    View.OnClickListener onGeoClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                            final ViewMapFragment toFragment = ViewMapFragment.createInstance(post, NPConstants.FROM_MUR_LIVE);
                            ft.addToBackStack(null);
                            ft.replace(R.id.content_frame, toFragment, "ViewMapFragment").commit();
                        }
                    };

                    String latLonTxt = "";

                    // Values equal to "0.0" are left out and others are cut by characters, not
                    // rounded: altitude "250.75", latitude "45.1234567" and longitude "3.98765432"
                    // give "Alt. 250.75m Lat. 45.12345  Lng. 3.987654".
                    if (!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")) {
                        latLonTxt += "Alt. ";

                        latLonTxt += post.getAltitude().length() > 6 ? post.getAltitude().substring(0, 6) : post.getAltitude();

                        latLonTxt += "m ";
                    }

                    if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
                        latLonTxt += "Lat. ";

                        latLonTxt += post.getLati().length() > 8 ? post.getLati().substring(0, 8) : post.getLati();

                    }

                    if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
                        latLonTxt += "  " + "Lng. ";

                        latLonTxt += post.getLongi().length() > 8 ? post.getLongi().substring(0, 8) : post.getLongi();
                    }

                    // When every part was left out, the coordinate row stays hidden.
                    if (!TextUtils.isEmpty(latLonTxt)) {
                        vHolder.latLon_tv.setText(latLonTxt);
                        vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        vHolder.geo_layout_lat_lon.setOnClickListener(onGeoClickListener);
                    } else {
                        vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                    }

                    // A stored address is shown at once; otherwise AddressLoader looks it up from
                    // the coordinates and shows the row only when the lookup completes.
                    if (address != null && address.length() > 0) {
                        vHolder.address_tv.setText(address);
                        vHolder.geo_layout.setOnClickListener(onGeoClickListener);
                        vHolder.geo_layout.setVisibility(View.VISIBLE);
                    } else {
                        vHolder.geo_layout.setVisibility(View.GONE);
                        addressloader.DisplayAddress(post.getLati(), post.getLongi(), vHolder.address_tv,
                                new AddressLoader.AddressLoadingListener() {

                                    @Override
                                    public void onLoadFailed() {
                                        vHolder.geo_layout.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadCompleted() {
                                        vHolder.geo_layout.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // Receiver count of the first observation; it takes part in the "not shared" test
            // below.
            int sizeRecep = 0;
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                sizeRecep = post.getObservation().get(0).listReceiver.size();
            }

            ArrayList<MesGroupItem> groupList = post.getGroupes();
            ArrayList<MesLounges> huntList = post.getHunts();
            ArrayList<ShareUser> userList = post.getUsers();

            // A post counts as not shared only when share is "0" and it has no groups, hunts,
            // users or observation receivers; then only the non_partagee label shows.
            if (post.getShare().equals("0") && (groupList == null || groupList.size() == 0) && (huntList == null || huntList.size() == 0)
                    && (userList == null || userList.size() == 0) && sizeRecep == 0) {

                vHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                vHolder.txtShareTitle.setVisibility(View.VISIBLE);
                vHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));

                vHolder.txtShareTitle.setTypeface(helevita_bold);

                vHolder.tv_share.setVisibility(View.GONE);

                vHolder.rl_group.setVisibility(View.GONE);
                vHolder.rl_hunts.setVisibility(View.GONE);
                vHolder.rl_person.setVisibility(View.GONE);
                vHolder.rl_federation.setVisibility(View.GONE);
            } else {
                vHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
                vHolder.txtShareTitle.setVisibility(View.GONE);
                vHolder.tv_share.setVisibility(View.VISIBLE);
                // Only share values "1" and "3" set the text, from entries 1 and 2 of the
                // publication_share_display array.
                String[] publication_shared = mActivity.getResources().getStringArray(R.array.publication_share_display);

                if (post.getShare().equals("1")) {
                    vHolder.tv_share.setText(publication_shared[1]);
                } else if (post.getShare().equals("3")) {
                    vHolder.tv_share.setText(publication_shared[2]);
                }

                // Names are joined with ", " and no trailing comma, so A, B and C give "A, B, C";
                // the same joining is used for groups and hunts below.
                String txtShare = "";
                if (userList != null) {
                    int sizeUser = userList.size();
                    for (int i = 0; i < sizeUser; i++) {
                        if (i == (sizeUser - 1)) {
                            txtShare += userList.get(i).name;
                        } else {
                            txtShare += userList.get(i).name + ", ";
                        }
                    }
                }

                // Each share row is shown only when its joined text is non-empty.
                if (!TextUtils.isEmpty(txtShare)) {
                    vHolder.tv_person_value.setText(txtShare);
                    vHolder.rl_person.setVisibility(View.VISIBLE);
                    vHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    vHolder.rl_person.setVisibility(View.GONE);
                }

                txtShare = "";
                int sizeGroup = groupList.size();
                for (int i = 0; i < sizeGroup; i++) {
                    if (i == (sizeGroup - 1)) {
                        txtShare += groupList.get(i).getGroupName();
                    } else {
                        txtShare += groupList.get(i).getGroupName() + ", ";
                    }
                }

                if (!TextUtils.isEmpty(txtShare)) {
                    vHolder.tv_groups_value.setText(txtShare);
                    vHolder.rl_group.setVisibility(View.VISIBLE);
                    vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                } else {
                    vHolder.rl_group.setVisibility(View.GONE);
                }

                txtShare = "";

                int sizeHunt = huntList.size();
                for (int i = 0; i < sizeHunt; i++) {
                    if (i == (sizeHunt - 1)) {
                        txtShare += huntList.get(i).getLoungeName();
                    } else {
                        txtShare += huntList.get(i).getLoungeName() + ", ";
                    }
                }

                if (!TextUtils.isEmpty(txtShare)) {
                    vHolder.tv_hunts_value.setText(txtShare);
                    vHolder.rl_hunts.setVisibility(View.VISIBLE);
                    vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                } else {
                    vHolder.rl_hunts.setVisibility(View.GONE);
                }

            }

            // temp collects the observation's trees joined with " / ".
            String temp = "";

            // names of the observation receivers, shown as the federation value
            String txtReceiver = "";

            // Only the first observation is rendered; its receivers become txtReceiver for the row
            // further down.
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                vHolder.ll_obs.setVisibility(View.VISIBLE);
                vHolder.ll_obs_content.setVisibility(View.VISIBLE);
                Observation ob = post.getObservation().get(0);

                ArrayList<Receiver> listRec = ob.listReceiver;

                txtReceiver = "";
                int sizeReceiver = listRec.size();
                for (int i = 0; i < sizeReceiver; i++) {
                    if (i == (sizeReceiver - 1)) {
                        txtReceiver += listRec.get(i).name;
                    } else {
                        txtReceiver += listRec.get(i).name + ", ";
                    }
                }

                temp = "";
                int size = ob.trees.size();

                // Trees x and y give "x / y", with no separator after the last.
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1)) {
                        temp += ob.trees.get(i);
                    } else {
                        temp += ob.trees.get(i) + " / ";
                    }
                }

                // The observation block is shown only when the trees text is non-empty;
                // attachments are shown only inside that case.
                if (!TextUtils.isEmpty(temp)) {
                	vHolder.tv_obs.setText(temp);

                    if (ob.attachments.size() > 0) {

                        // Old attachment views are removed first, because a recycled row may still
                        // hold views for another post.
                        vHolder.ll_obs_content.removeAllViews();

                        vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);

                        // Each attachment entry becomes one TextView, with the key and value
                        // passed as the two arguments of obs_live_hunt.
                        for (Map.Entry<String, String> data : ob.attachments.entrySet()){

                            String attachment = data.getKey();

                            String assessment = data.getValue();

                            TextView tv_content = new TextView(mActivity);

                            tv_content.setText(Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, attachment, assessment)));

                            vHolder.ll_obs_content.addView(tv_content);

                        }

                    } else {
                        vHolder.ll_obs_attachments.setVisibility(View.GONE);
                    }

                } else {
                	vHolder.ll_obs.setVisibility(View.GONE);
                    vHolder.ll_obs_content.setVisibility(View.GONE);
                }

            } else {
            	vHolder.ll_obs.setVisibility(View.GONE);
                vHolder.ll_obs_content.setVisibility(View.GONE);
            }

            // The receivers row depends only on the receiver names, so it can show even when the
            // observation block is hidden.
            if (!TextUtils.isEmpty(txtReceiver)) {
                vHolder.tv_federation_value.setText(txtReceiver);
                vHolder.rl_federation.setVisibility(View.VISIBLE);
            } else {
                vHolder.rl_federation.setVisibility(View.GONE);
            }

            // One listener opens the detail screen from the comment count and the main content.
            View.OnClickListener detailListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    startPostDetailScreen(post);
                }
            };

            row.setOnClickListener(detailListener);
            vHolder.total_comments_tv.setOnClickListener(detailListener);
            vHolder.llMainContent.setOnClickListener(detailListener);

            // The comment area opens the detail screen with true as the last argument and, unlike
            // startPostDetailScreen, does not check isSearch.
            vHolder.publication_comment_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final PostDetaiFragment toFragment = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_MUR_LIVE, true);

                    final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, toFragment, "DetailFragment").commit();
                }
            });

            // A photo opens full screen with the owner's name and date; any other type plays as a
            // video.
            vHolder.post_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {

                        String firstName = post.getOwnerFirstName();
                        String lastName = post.getOwnerLastName();

                        // An empty first name becomes "", and the last name is added only when
                        // present, so a last name alone gives " Y".
                        if (TextUtils.isEmpty(firstName))
                            firstName = "";
                        String fullName = firstName;

                        if (!TextUtils.isEmpty(lastName))
                            fullName += " " + lastName;

                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
                        intent.putExtra("fullName", fullName);
                        intent.putExtra("createdDate", post.getCreated());

                        startActivity(intent);

                    } else {

                        // The video URL replaces every "resize" with "mp4" and the extension with
                        // .mp4, so "dir/resize/clip.jpeg" becomes "dir/mp4/clip.mp4".
                        String videoThumb = post.getMediaPath().replace("resize", "mp4");
                        int pos = videoThumb.lastIndexOf('.');
                        if (pos >= 0)
                            videoThumb = videoThumb.substring(0, pos);
                        videoThumb = videoThumb + ".mp4";

                        String videoUrl = BaseWebService.getBaseImageUrl() + videoThumb;

                        Logger.i("VIDEO_URL", videoUrl);

                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", videoUrl);

                        startActivity(intent);

                    }

                }
            });

            // A view keeps a single click listener, so this one replaces detailListener on the
            // row; both open the detail screen.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);

                }
            });

            return row;

        }

        /**
         * Builds a new popup menu on each tap. The owner sees edit and delete, other users see
         * report and blacklist, and the anchor button stays highlighted until the popup is
         * dismissed.
         */
        public void displayPopupWindow(View popup, ImageView imageView, final Publications pubs) {
            final PopupWindow popUp = new PopupWindow(mActivity);

            final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout1 = layoutInflater.inflate(R.layout.mur_popup_window, null);
            layout1.setBackgroundResource(R.drawable.live_bg_popup);

            RelativeLayout rl_editer = (RelativeLayout)layout1.findViewById(R.id.rl_editer);
            RelativeLayout rl_supprimer = (RelativeLayout)layout1.findViewById(R.id.rl_supprimer);
            RelativeLayout rl_sigaler = (RelativeLayout)layout1.findViewById(R.id.rl_sigaler);
            RelativeLayout rl_blacklist = (RelativeLayout)layout1.findViewById(R.id.rl_blacklist);

            View.OnClickListener onItemMenuClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The popup is dismissed before any navigation or dialog, so it never stays on
                    // screen over them.
                    popUp.dismiss();

                    FragmentTransaction transaction;

                    switch (view.getId()) {

                        case R.id.rl_editer:
                            transaction = mActivity.getSupportFragmentManager().beginTransaction();

                            EditListFragment fragment = EditListFragment.getInstance(pubs, null, loungeObject, NPConstants.FROM_CHASSE);

                            // The back-stack entry is named EditListFragment, so it can be popped
                            // by that name.
                            transaction.addToBackStack("EditListFragment");

                            transaction.replace(R.id.content_frame, fragment, "EditListFragment").commit();
                            break;

                        case R.id.rl_blacklist:
                            // The owner's names are upper-cased with the default locale for the
                            // confirmation message.
                            String userName = pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " "
                                    + pubs.getOwnerLastName().toUpperCase(Locale.getDefault());
                            String message = getString(R.string.add_blacklist_msg, userName);

                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), message,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After confirmation the owner is blacklisted, and on
                                            // success with a connection the first page is reloaded
                                            // with a progress dialog.
                                            new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                                @Override
                                                public void finish(boolean isSuccess) {
                                                    if (isSuccess && ConnectivityUtils.isConnected(mActivity)) {
                                                        new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        }
                                    });
                            break;

                        case R.id.rl_supprimer:
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setTitle(getResources().getString(R.string.app_name));
                            builder.setMessage(getString(R.string.delete_publication));
                            // The delete confirmation cannot be dismissed by touching outside; one
                            // of the two buttons must be chosen.
                            builder.setCancelable(false);
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion Code

                                    new DeletePublication(pubs).execute();

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            break;

                        case R.id.rl_sigaler:
                            // The report dialog returns the user's explanation, which
                            // SignalPostDoInBackround sends with the report.
                            SignalezDialog dialog = new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                                @Override
                                public void postData(String content) {
                                    new SignalPostDoInBackround(pubs, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, NPConstants.FROM_CHASSE);
                            dialog.show();
                            break;
                    }

                }
            };

            // Ownership compares the owner id with the logged-in user id, ignoring case.
            if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                rl_editer.setVisibility(View.GONE);
                rl_supprimer.setVisibility(View.GONE);
            } else {
                rl_sigaler.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.GONE);
            }

            rl_editer.setOnClickListener(onItemMenuClickListener);
            rl_supprimer.setOnClickListener(onItemMenuClickListener);
            rl_sigaler.setOnClickListener(onItemMenuClickListener);
            rl_blacklist.setOnClickListener(onItemMenuClickListener);

            setupViews(layout1, true);

            popUp.setContentView(layout1);
            // The popup's own background is made fully transparent, so only the layout's
            // live_bg_popup shows.
            popUp.getBackground().setAlpha(0);

            // The x offset of minus the width plus the margin shifts the popup left of its anchor:
            // with a width of 200 and a margin of 40 it starts 160 pixels left of the icon's left
            // edge.
            final int deviceWidth = (int)mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int)mActivity.getResources().getDimension(R.dimen.popup_margin);

            popUp.setWidth(deviceWidth);
            popUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Outside touches and focus let a tap outside or the back key dismiss it, which runs
            // onDismiss and restores the anchor.
            popUp.setOutsideTouchable(true);
            popUp.setFocusable(true);

            popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    popup.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    imageView.setImageResource(R.drawable.live_ic_setting);
                }
            });

            popUp.showAsDropDown(imageView, -deviceWidth + margin, 0);

            // The anchor is highlighted after the popup is shown; onDismiss undoes both changes.
            imageView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            popup.setBackgroundResource(R.drawable.live_bg_setting);
        }

    }

    /**
     * Likes or unlikes one post depending on isUserLike at the time of the request, then updates
     * the count and flag from the server's "likes" value.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {

        private Publications post;

        private WebResponse response;

        private JSONObject jsonobj;
        
        private Intent intent;

        private WebResponse loginResponse;

        public LikeDoInBackround(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            // The preset 400 means a request that throws leaves runPostExecute with a non-200
            // code, so nothing changes.
            response.code = 400;

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded())
                return;

            // The row update runs before the dialog is hidden, and neither runs after detach.
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {

            try {
                String targetUrl;

                if (!post.isUserLike()) {

                    // Liking posts to the v2 likes URL; unliking sends a DELETE to the non-v2
                    // delete_like URL.
                    targetUrl = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);

                    response = BaseWebService.getInstance().post(targetUrl, null);
                } else {

                    targetUrl = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);

                    response = BaseWebService.getInstance().delete(targetUrl);

                }

                switch (response.code) {
                    case 200:

                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;

                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {

                                targetUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(targetUrl);

                            } else {

                                targetUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(targetUrl);
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {

                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After a new login the same like request is repeated; it
                                    // overwrites response, so runPostExecute sees the retry's
                                    // result.
                                    getWebserviceDetails();
                                }

                            } else if (loginResponse.code == 401 || loginResponse.code == 403
                                    || loginResponse.code == 404) {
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
                Logger.e(TAG, "", e);
            }

        }

        /**
         * Applies the server's like count only when it moved in the expected direction: liking
         * with a local count of 4 and a returned 5 sets 5 and marks the post liked, while a
         * returned 4 changes nothing, including the like flag.
         */
        public void runPostExecute() {

            try {

                if (!isAdded())
                    return;

                if (response.code == 200) {

                    jsonobj = new JSONObject(response.content);

                    if (!post.isUserLike()) {

                        if (jsonobj.has("likes")) {

                            int count = jsonobj.getInt("likes");

                            if (post.getLikesCount() < count) {

                                // post, beforePublication and publications are the same object, so
                                // removing it and adding it back at its index keeps its place
                                // while its fields change in place. If the post is no longer in
                                // the list, indexOf gives -1 and add throws, which the catch below
                                // logs.
                                Publications beforePublication = post;
                                int position = postList.indexOf(beforePublication);

                                postList.remove(beforePublication);

                                Publications publications = beforePublication;
                                publications.setLikesCount(count);
                                publications.setIsUserlike(true);
                                postList.add(position, publications);

                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {

                        if (jsonobj.has("likes")) {

                            int count = jsonobj.getInt("likes");

                            if (post.getLikesCount() > count) {

                                Publications beforePublication = post;
                                int position = postList.indexOf(beforePublication);

                                postList.remove(beforePublication);

                                Publications publications = beforePublication;
                                publications.setLikesCount(count);
                                publications.setIsUserlike(false);
                                postList.add(position, publications);

                                publicationAdapter.notifyDataSetChanged();

                            }
                        }
                    }

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }
    }

    /**
     * Loads publications for the hunt. On a first load it shows the cached JSON at once, waits
     * until the UI has used it, fetches offset 0 from the server and saves that page as the new
     * cache. Otherwise it fetches one page of ten, replacing or appending according to isPulldown.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;

        /**
         * When false, getWebserviceDetails returns before any server request.
         */
        private boolean isLoadFromServer = true;

        /**
         * Controls the progress dialog, the cache read and write, whether postList is replaced,
         * and the empty-state rule in showDetails.
         */
        private boolean isFirstLoad = true;
        
        private Intent intent;

        /**
         * A one-count latch made only when cached rows are published. The background thread waits
         * on it before parsing the server reply into the same tmpPostList, so cached and server
         * rows never mix in one batch.
         */
        private CountDownLatch progressShown;
        
        public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
            this.isLoadFromServer = isLoadFromServer;
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // Removes leftovers from an earlier task before this one starts filling the buffer.
            if (tmpPostList.size() != 0)
                tmpPostList.clear();

            if (isFirstLoad) {
                showProgressDialog(true);
                no_data_tv.setVisibility(View.GONE);

            }

            response = new WebResponse();
            // Preset to 400 so that a request that throws is treated as a failure in showDetails.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            getWebserviceDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // showDetails applies the server rows before the progress dialog closes; after detach
            // neither runs.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);

            if (!isAdded()) {
                // Even after detach the latch is released, so the background thread waiting on it
                // does not block forever.
                progressShown.countDown();
                return;
            }

            // Cached rows are shown first; the dialog closes only when there is something to show,
            // and the buffer is cleared before the latch opens so the server parse starts empty.
            showDetails();

            if (postList.size() > 0)
                showProgressDialog(false);

            if (tmpPostList.size() != 0)
                tmpPostList.clear();
            progressShown.countDown();
        }

        public void getWebserviceDetails() {

            try {
                String targetUrl;

                if (isFirstLoad) {

                    response = new WebResponse();
                    // The cache is read only on a first load; an empty or missing file publishes
                    // nothing and creates no latch.
                    response.content = loadCommonJsonFile(mCacheFileName);

                    if (!TextUtils.isEmpty(response.content)) {
                        parseJsonPostContents(response.content);

                        // Marks the cached data as a success, so showDetails can apply the empty
                        // state if the cache held no publications.
                        response.code = 200;
                        progressShown = new CountDownLatch(1);
                        publishProgress();
                    }
                }

                // Offline calls stop here, after the cache step.
                if (!isLoadFromServer)
                    return;

                String offset_string = "v2/hunts/" + loungeID + "/publications?";

                // Pull-down and first load ask for offset 0; pull-up asks from the current row
                // count, so 20 rows shown give "limit=10&offset=20".
                if (isPulldown || isFirstLoad)
                    targetUrl = offset_string + "limit=" + 10 + "&offset=" + 0;
                else {
                    targetUrl = offset_string + "limit=" + 10 + "&offset=" + postList.size();
                }

                response = BaseWebService.getInstance().get(targetUrl);

                switch (response.code) {
                    case 200:

                        if (!TextUtils.isEmpty(response.content)) {
                            // wait until the cached rows have been shown and cleared
                            if (progressShown != null) {
                                // Blocks until onProgressUpdate has shown and cleared the cached
                                // rows.
                                progressShown.await();
                            }
                            parseJsonPostContents(response.content);
                            if (isFirstLoad) {
                                // Save data first load
                                Logger.i(TAG, "Save data from query");
                                // Only first loads write the cache, so it holds the first page as
                                // received and never the appended pages.
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }

                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;
                    case 401:
                        // Unlike the other tasks, this branch logs in again without first checking
                        // whether the login is saved.
                        if (PreferenceManager.isFBLogin(mActivity)) {

                            targetUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(targetUrl);

                        } else {

                            targetUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(targetUrl);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {

                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // The retry keeps the same flags, so on a first load the cache is
                                // read and published again before the server request repeats.
                                getWebserviceDetails();
                            }

                        } else if (loginResponse.code == 401 || loginResponse.code == 403
                                || loginResponse.code == 404) {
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

                    case 1000:
                        // Code 1000 shows the response content as a toast; other unlisted codes
                        // are silent.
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
         * Merges tmpPostList into postList: pull-down and first loads replace, pull-up appends, so
         * 10 rows plus a page of 10 give 20. With no new rows, a first load shows the empty state
         * when the server answered 200 or nothing is shown yet. It always ends the pull-to-refresh
         * indicator.
         */
        public void showDetails() {

            if (tmpPostList != null && tmpPostList.size() > 0) {

                if (isPulldown || isFirstLoad)
                    if (postList != null)
                        postList.clear();

                no_data_tv.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                // Only first loads jump back to the top; paged loads keep the scroll position.
                if (isFirstLoad)
                    publicationListView.setSelectionAfterHeaderView();

            } else {
                if (isFirstLoad && (response.code == 200 || postList.size() == 0)) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }
            Logger.i(TAG, "Show detail: onRefreshcomplete");
            pull_to_refresh_publication_lv.onRefreshComplete();

        }

    }

    /**
     * Reports a post by posting {"publication":{"signal":1,"explanation":content}} to the
     * publication's signal URL, and on success marks the post reported and redraws.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {

        private Publications post;

        private WebResponse response, loginResponse;

        private JSONObject jsonObj;

        private String content = "";

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            // The preset 400 keeps runPostExecute from marking the post when the request throws.
            response.code = 400;

            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {

            try {
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);

                jsonObj = new JSONObject();

                JSONObject objPub = new JSONObject();
                objPub.put("signal", 1);
                objPub.put("explanation", content);

                jsonObj.put("publication", objPub);

                response = BaseWebService.getInstance().post(url, jsonObj.toString());

                switch (response.code) {
                    case 200:

                        break;

                    case 503:
                        mActivity.finish();
                        Intent svnMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                        svnMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(svnMaintenance);

                        break;
                    case 401:
                        if (PreferenceManager.isSaveLogin(mActivity) == false) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {

                                String facebookLoginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginUrl);

                            } else {

                                // The login URL reuses url; a retry rebuilds the report URL at the
                                // top of getWebserviceDetails.
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent loginMaintenance = new Intent(mActivity, MaintenanceActivity.class);
                                loginMaintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(loginMaintenance);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {

                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After re-login the report is sent again and its response
                                    // replaces the failed one.
                                    getWebserviceDetails();
                                }

                            } else if (loginResponse.code == 401 || loginResponse.code == 403
                                    || loginResponse.code == 404) {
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
                Logger.e(TAG, "", e);
            }

        }

        public void runPostExecute() {

            // The post object in postList is changed in place, so a redraw is enough to show the
            // reported state.
            if (response.code == 200) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Shows the cached publications for this hunt, then starts a first-load GetPostDoInBackground
     * when online, or hides the progress and shows the empty state when offline with no rows.
     */
    private class GetPostLocal extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog stays up into the chained server task, which shows it again, so it closes
            // only after that load or on the offline path.
            showProgressDialog(true);

            if (tmpPostList.size() != 0)
                tmpPostList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String responseString = loadCommonJsonFile(mCacheFileName);
                // A missing or empty cache leaves tmpPostList empty and postList unchanged.
                if (!TextUtils.isEmpty(responseString))
                    parseJsonPostContents(responseString);

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // Cached rows replace postList only when there are some; otherwise the current rows
            // stay.
            if (tmpPostList != null && tmpPostList.size() > 0) {

                postList.clear();
                postList.addAll(tmpPostList);

                publicationAdapter.notifyDataSetChanged();
                publicationListView.setSelectionAfterHeaderView();
            }

            if (ConnectivityUtils.isConnected(mActivity)) {
                // The chained task reads the cache file again as part of its first load before
                // fetching offset 0 from the server.
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
                showProgressDialog(false);

                // Offline with nothing to show, the empty-state text replaces the list.
                if (postList.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }

        }
    }
}
