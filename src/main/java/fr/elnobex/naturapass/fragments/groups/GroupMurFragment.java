/*
 * Shows one group's wall of publications in a pull-to-refresh list and lets the user like, report,
 * edit, delete, blacklist and open them. On creation the group object is read from the arguments.
 * GetPostLocal then fills the wall from a per-group JSON cache file, and GetPostDoInBackground
 * shows the cache again and replaces it with the first page from the server, rewriting the cache.
 * Background tasks parse into the shared tmpPostList, the UI thread merges it into postList, and
 * PublicationAdapater renders postList. Preference flags written by other screens are checked in
 * onResume to patch the list, and a socket listener updates the group's permissions while the view
 * exists.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group wall screen. onCreateView builds the list, floating menu and group header bar,
 * onViewCreated attaches the socket listener, onDestroyView releases it, and onClick handles the
 * menu items and bottom buttons. The agenda, map, settings and chat tab hooks inherited from
 * BaseFragment are overridden to open the matching group fragment with the same group arguments.
 */
public class GroupMurFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The pull-to-refresh wrapper around publicationListView. It is hidden whenever tv_nodata is
     * shown and made visible again when rows arrive.
     */
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private PublicationAdapater publicationAdapter;
    /**
     * Rows currently shown. PublicationAdapater reads this list directly for its count and items,
     * so every change must happen on the UI thread and be followed by notifyDataSetChanged.
     */
    private ArrayList<Publications> postList = new ArrayList<Publications>();
    /**
     * Staging list that parseJsonPostContents fills from cache or server JSON, usually on a worker
     * thread, before UI-thread code copies it into postList. The tasks clear it in onPreExecute so
     * rows from an earlier load are not merged a second time.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<Publications>();
    private TextView tv_nodata;
    private ListView publicationListView;
    /**
     * Only read by startPostDetailScreen, which opens no detail screen while this is true.
     */
    boolean isSearch = false;

    private FloatingActionMenu fabMenuMain;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionFavoritePlace;
    private android.support.design.widget.FloatingActionButton fabActionPublication;
    private RelativeLayout btn_add_photo;
    private RelativeLayout btn_add_video;
    private RelativeLayout btn_add_geo;
    private RelativeLayout btn_favorite;

    private final String TAG = GroupMurFragment.class.getName();
    private View rootView;
    /**
     * sdf formats the pull-to-refresh last-updated label with a 12-hour clock and AM/PM. sdf_input
     * parses the server's timestamps, which carry a zone offset, and sdf_output renders them as
     * day-month-year hours:minutes in each row.
     */
    private SimpleDateFormat sdf, sdf_input, sdf_output;

    /**
     * options is used for post photos and video thumbnails, with a transparent placeholder for
     * loading, empty and failed states. avatarOptions draws owner pictures rounded and falls back
     * to the circle avatar drawable.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;

    /**
     * Resolves latitude and longitude into address text for posts that carry coordinates but no
     * stored address.
     */
    private AddressLoader addressloader = null;
    /**
     * Read from the "isAdmin" argument. An admin always gets the publish button, and permission
     * changes pushed through the socket are ignored for admins.
     */
    private boolean isAdmin = false;

    private RelativeLayout btn_discussion, btn_my_location, btn_carte;
    // Socket Io

    private Socket mSocket;
    /**
     * True for a pull-down and false for a pull-up. GetPostDoInBackground reads it on its worker
     * thread: true requests offset 0 and replaces postList, false pages from the current row count
     * and appends.
     */
    private boolean isPulldown = false;
    /**
     * Name of the group's JSON cache file. It is set from the group id once the arguments have
     * been parsed in onCreateView.
     */
    private String mCacheFileName = "";

    RelativeLayout whole_layout;

    /**
     * Inflates the wall, wires the floating menu and bottom buttons to onClick, and configures
     * date formats, image options and pull-to-refresh. When arguments exist, it resolves the group
     * before starting the cache-then-server load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_mur_fragment, container, false);

        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        tv_nodata = (TextView) rootView.findViewById(R.id.no_data);

        tv_nodata.setVisibility(View.GONE);

        whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);

        publicationAdapter = new PublicationAdapater(mActivity);

        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);

        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);

        addressloader = new AddressLoader(mActivity);

        publicationListView.setAdapter(publicationAdapter);

        // Clears the post-added flag so that onResume reacts only to publications created after
        // this screen opened.
        PreferenceManager.setPostMessageAdded(false, mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);

        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.add_pub);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);

        btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
        btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
        btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);

        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        // While the menu is open, the background behind it is dimmed. If the wall is empty, the
        // no-data text is hidden while the menu is open and shown again when it closes, so it does
        // not show through the dimmed layer.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, (opened ? R.color.alpha_black_bg : android.R.color.transparent)));
                if ((postList != null) && (postList.size() == 0)) {
                    tv_nodata.setVisibility(opened ? View.GONE : View.VISIBLE);
                }
            }
        });

        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        btn_add_photo = (RelativeLayout) rootView.findViewById(R.id.btn_add_photo);
        btn_add_video = (RelativeLayout) rootView.findViewById(R.id.btn_add_video);
        btn_add_geo = (RelativeLayout) rootView.findViewById(R.id.btn_add_geo);
        btn_favorite = (RelativeLayout) rootView.findViewById(R.id.btn_favorite);

        btn_add_photo.setOnClickListener(this);
        btn_add_video.setOnClickListener(this);
        btn_add_geo.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        btn_discussion.setOnClickListener(this);
        btn_my_location.setOnClickListener(this);
        btn_carte.setOnClickListener(this);

        // RGB_565 stores two bytes per pixel instead of four. Exact scaling together with memory
        // and disk caching keeps scrolling through many photos light.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn).showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The corner radius is half the avatar dimension, so a square avatar is drawn as a circle.
        // For example, a 100 px image gets a radius of 50 px.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // BOTH enables pull-down to reload the first page and pull-up to fetch the next page.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);

        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The flag must be set before refreshData starts the task, because the task reads
                // it on its worker thread to choose the offset and the merge mode.
                isPulldown = true;
                refreshData(refreshView);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);

            }

            // Stamps the last-updated label and loads from the server when online. Offline with an
            // empty list, it starts a task with isLoadFromServer and isFirstLoad both false; that
            // task makes no request and only ends the refresh in showDetails. Offline with rows,
            // it just ends the refresh.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (InternetConnection.isConnected(mActivity)) {
                    Logger.i(TAG, "Refresh top data [group tab]");
                    new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    if (postList.size() == 0) {
                        new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        refreshView.onRefreshComplete();
                    }
                }

            }
        });

        // Without arguments no group is resolved and no load task starts, so the wall stays empty.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // parseArguments and parseObject are inherited. After they run, groupObject and
            // groupID identify the group whose wall is shown, and groupID is also used for every
            // later query and click.
            parseArguments(1, new GetObjectListener() {

                @Override
                public void onFailed(String mErrorMsg) {

                }

                @Override
                public void onCompleted(String result) {
                    if (result != null)
                        parseObject(1, result);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();

                        // The cache file is named per group, so walls of different groups do not
                        // overwrite each other's cached publications.
                        mCacheFileName = getString(R.string.group_mur_cache_file, groupID);

                        // Publishing is offered when the group allows members to add, or when the
                        // user is an admin. For non-admins, the socket listener can hide or show
                        // the button later.
                        if ((groupObject.getAllowAdd() == 1) || (isAdmin)) {
                            fabActionPublication.setVisibility(View.VISIBLE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }
                    }
                    // The cache-then-server load starts here, after the group has been resolved,
                    // so mCacheFileName and groupID are already set when the task reads them.
                    new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
        // setupViews, overrideBoldFonts and the header bar helpers are inherited.
        // handleInsideGroupHeaderBar is called again by the socket listener when the group's
        // permissions change.
        setupViews(rootView, true);

        overrideBoldFonts(fabMenuMain);
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(1);

        // Reset on creation so that onResume reloads from cache only after a publication is
        // deleted on the map later on.
        PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The socket listener is attached once the view exists and detached in onDestroyView, so
        // it is registered only while this layout is alive.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    /**
     * Applies changes made on other screens, signalled through preferences; each flag is cleared
     * when read so it is handled once. Only the first matching case of the else-if chain runs per
     * resume. For example, if both the added and the edited flags are set, the edited flag stays
     * set until the next resume. The blacklist check runs independently of that chain.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            // Inserts the newly created publication from its stored JSON instead of reloading the
            // wall.
            updatePublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            // Only redraws the rows from postList; nothing is fetched or reloaded.
            updateDataAfterCommentUpdated();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            updateDataAfterCommentUpdated();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // Removes the first post with the deleted id. The break is needed because continuing a
            // for-each loop after removing from the list would throw
            // ConcurrentModificationException.
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications post : postList) {
                if (post.getPostId().equals(postId)) {
                    postList.remove(post);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceUtils.getBoolean("delete_publication_on_map", false, mActivity)) {
            PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
            // Reloads the wall from the cache file, and from the server when online, after a
            // deletion made on the map screen.
            new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // A blacklist change made elsewhere reloads the first page from cache and server when
        // online. Offline, only the flag is removed.
        if (PreferenceUtils.getBoolean("blacklist_update", false, mActivity)) {
            PreferenceUtils.remove("blacklist_update", mActivity);
            if (InternetConnection.isConnected(mActivity)) {
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Handles the floating menu items, the publish button and the bottom buttons. The group id is
     * saved as text before any branch runs, so the publishing screens opened from here can read
     * which group to target.
     */
    @Override
    public void onClick(View v) {
        PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.action_agenda:
                // addAgenda, addAmis, addDiscussion, addFavoritePlace and addGroup are inherited
                // and receive the menu so they can act on it.
                addAgenda(fabMenuMain);
                break;
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion();
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.add_pub:
                // The publication screen replaces this one under a named back stack entry, so
                // pressing back returns to the wall, and onResume then picks up any new post.
                ft.replace(R.id.content_frame, PublicationFragment.getInstance(null, NPConstants.FROM_GROUP, 0), "PublicationFragment");
                ft.addToBackStack("PublicationFragment");
                ft.commit();
                PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
                PreferenceUtils.saveBoolean("fav_partage_change", true,mActivity);
                break;
            case R.id.btn_add_geo:
                // Adding a location needs GPS switched on and both coarse and fine location
                // permissions. When a permission is missing, both are requested with the request
                // code shared from BaseDialog, and nothing else happens in this click.
                if (GPSUtility.isGPSOn(mActivity)) {
                    if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            && (checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))) {
                        addLocation();
                    } else {
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, BaseDialog.PERMISSION_LOCATION_REQUEST_CODE);
                    }
                } else {
                    CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
                }


                break;
            case R.id.btn_add_photo:
                // The photo button passes 100 and the video button 101 to the same PublierFragment
                // factory; both keep the wall on the back stack.
                ft.replace(R.id.content_frame, PublierFragment.getInstance(null, NPConstants.FROM_GROUP, 100), "PublierFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.btn_add_video:
                ft.replace(R.id.content_frame, PublierFragment.getInstance(null, NPConstants.FROM_GROUP, 101), "PublierFragment");
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.btn_carte:
                // showMap, showMur and showLive are inherited handlers for the bottom buttons.
                showMap();
                break;
            case R.id.btn_discussion:
                showMur();
                break;
            case R.id.btn_my_location:
                showLive();
                break;
        }
    }

    /**
     * Fills the wall from the group's cache file without the network, then chains to the
     * first-load task when online. The file is read and parsed on a worker thread into
     * tmpPostList, and onPostExecute copies the result into postList on the UI thread.
     */
    private class GetPostLocal extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // Cleared before the worker starts so that cached rows are not added on top of rows
            // left over from an earlier task.
            if (tmpPostList.size() != 0) {
                tmpPostList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String result = loadCommonJsonFile(mCacheFileName);
                // An empty or missing cache skips parsing. A malformed file throws from
                // parseJsonPostContents, the exception is only logged, and the list keeps its
                // current rows.
                if (!TextUtils.isEmpty(result)) {
                    parseJsonPostContents(result);
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task can finish after the fragment has been detached; touching its views then
            // would fail, so it stops here.
            if (!isAdded()) {
                return;
            }
            if ((tmpPostList != null) && (tmpPostList.size() > 0)) {
                postList.clear();
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                publicationListView.setSelectionAfterHeaderView();
            }

            // Online, the first-load task shows the cache once more and then fetches page one.
            // Offline, the spinner is hidden here because no later task will hide it, and an empty
            // wall shows the no-data text instead of the list.
            if (ConnectivityUtils.isConnected(mActivity)) {
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
                showProgressDialog(false);
                if (postList.size() == 0) {
                    tv_nodata.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads publications from the server, optionally preceded by the cache, and merges them into
     * postList. isFirstLoad means: publish the cached rows first, request offset 0, clear the list
     * before adding and rewrite the cache. isLoadFromServer false stops after the cache step.
     * Cached rows reach the UI through publishProgress, and progressShown makes the worker wait
     * until the UI thread has taken them before tmpPostList is reused.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse loginResponse;
        private Intent intent;
        private boolean isLoadFromServer = true;
        private boolean isFirstLoad = true;
        /**
         * Created only when cached rows were published. Otherwise it stays null, and the worker
         * does not wait.
         */
        private CountDownLatch progressShown;

        public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
            this.isLoadFromServer = isLoadFromServer;
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            if (tmpPostList.size() != 0) {
                tmpPostList.clear();
            }
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            // Starting at 400 means showDetails treats the load as failed unless the cache step or
            // the server sets 200.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Runs after the worker finishes. When the cache step published rows, onProgressUpdate has
         * already added them and cleared tmpPostList, so this call adds only the server rows.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread after publishProgress with the cached rows. It shows them, hides
         * the spinner if anything is visible, and clears tmpPostList so the same rows are not
         * added again in onPostExecute. countDown sits outside the isAdded check, so the waiting
         * worker is released even when the fragment is detached.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                showDetails();
                if (postList.size() > 0) {
                    showProgressDialog(false);
                }
                if (tmpPostList.size() != 0) {
                    tmpPostList.clear();
                }
            }
            progressShown.countDown();
        }

        /**
         * Runs on the worker thread. Every exception is caught at the end and only logged,
         * including a failed cache parse, an interrupted wait or a network error, and response
         * keeps whatever it held at that point.
         */
        public void getWebserviceDetails() {

            try {
                if (isFirstLoad) {
                    // First loads read the cache here even when GetPostLocal already showed it, so
                    // the cached rows appear before the network answer arrives.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseJsonPostContents(response.content);
                        response.code = 200;
                        progressShown = new CountDownLatch(1);
                        publishProgress();
                    }
                }
                // The offline pull path starts the task with this false and isFirstLoad false, so
                // nothing at all is loaded and showDetails only ends the refresh.
                if (!isLoadFromServer) {
                    return;
                }
                String query;

                // The page size is fixed at 10. A pull-down or a first load asks for offset 0. A
                // pull-up uses the current row count: with 20 rows shown, the query ends in
                // limit=10&offset=20, and the result is appended.
                if (isPulldown || isFirstLoad)
                    query = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.getpublications_url) + "?limit=10&offset=0";
                else
                    query = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.getpublications_url) + "?limit=10&offset=" + postList.size();
                Logger.i(TAG, "Query get publication [group tab]: " + query);

                // The server response replaces the one that held the cached content, so
                // showDetails later judges the result by the server's code.
                response = BaseWebService.getInstance().get(query);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            // wait until the cached rows have been shown, then a list of their own
                            if (progressShown != null) {
                                // await can throw InterruptedException; the outer catch then logs
                                // it, and the server body is not parsed.
                                progressShown.await();
                            }
                            tmpPostList = new ArrayList<Publications>();
                            parseJsonPostContents(response.content);
                            // Only first-page results are written back, so paging never overwrites
                            // the cached first page with a later one.
                            if (isFirstLoad) {
                                Logger.i(TAG, "Save data from query");
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }
                        break;

                    // Code 1000 shows the response content as a toast, and no rows are merged.
                    case 1000:
                        showToast(response.content);
                        break;

                    // Handles an expired session. Without saved login, the session id is dropped
                    // and the activity disconnects the user on the UI thread. With saved login,
                    // the stored Facebook id or the email and password are used to log in again
                    // without a session. On success the profile data is saved and this method
                    // calls itself to repeat the request, including the cache step when
                    // isFirstLoad is set.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                // URLEncoder encodes the email so that characters such as + or @
                                // survive the query string.
                                loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            }
                            // A 503 from login closes the activity and opens the maintenance
                            // screen with NEW_TASK and CLEAR_TASK, so back cannot return to the
                            // wall.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                // A 401, 403 or 404 from login means the stored credentials were
                                // refused, so the session id is cleared and the user is
                                // disconnected on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;


                    // A 503 on the publications request ends the screen the same way as a 503
                    // during login.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Merges tmpPostList into postList on the UI thread. With new rows, a pull-down or first
         * load replaces the list, a pull-up appends, and only a first load scrolls back to the
         * top. With no rows, a first load shows the no-data text when the request returned 200 or
         * when nothing is shown yet; other cases leave the list as it is. The refresh indicator is
         * ended in every case.
         */
        public void showDetails() {
            if (tmpPostList != null && tmpPostList.size() > 0) {
                tv_nodata.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                if ((isPulldown || isFirstLoad) && (postList != null)) {
                    postList.clear();
                }
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    publicationListView.setSelectionAfterHeaderView();
                }
            } else if (isFirstLoad && (response.code == 200 || postList.size() == 0)) {
                tv_nodata.setVisibility(View.VISIBLE);
                pull_to_refresh_publication_lv.setVisibility(View.GONE);
            }
            Logger.i(TAG, "Show detail: onRefreshcomplete");
            pull_to_refresh_publication_lv.onRefreshComplete();
        }

    }

    /**
     * Appends each entry of the top-level "publications" array to tmpPostList, skipping entries
     * that DataParseUtils returns as null; for example, three entries with one null result add two
     * posts. A JSONException, such as one from a missing "publications" key, is logged and
     * rethrown so callers stop. Other exceptions are only logged, and the posts added before them
     * are kept.
     */
    private void parseJsonPostContents(String jsonRes) throws JSONException {
        try {
            JSONObject res_response = new JSONObject(jsonRes);
            JSONArray publicationsJsonArray = res_response.getJSONArray("publications");
            for (int i = 0; i < publicationsJsonArray.length(); i++) {
                Publications post = DataParseUtils.parsePublication(publicationsJsonArray.getJSONObject(i));
                if (post != null) {
                    tmpPostList.add(post);
                }
            }
        } catch (JSONException err) {
            Logger.e(TAG, "", err);
            throw err;
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }

    }

    /**
     * Toggles the current user's like on one post. An unliked post gets a POST to the v2 likes URL
     * and a liked one a DELETE on the like URL. Session renewal on 401 follows the same steps as
     * in GetPostDoInBackground, and on success runPostExecute applies the returned like count.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse loginResponse;
        private Intent intent;
        private Publications post;
        private JSONObject jsonobj;

        public LikeDoInBackround(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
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
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // The post's current like flag chooses the call, so a second tap before the answer
                // arrives sends the same request again.
                if (!post.isUserLike()) {
                    url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {
                    url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(url);
                }
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any other status is shown as a toast with the response content, and the
                        // post is left unchanged.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Applies the server's "likes" count only when it moved in the expected direction: up for
         * a like, down for an unlike. For example, a post with 3 likes that the user likes gets 4
         * and the liked flag when the server answers 4, but stays unchanged when it answers 3. A
         * response without "likes" changes nothing.
         */
        public void runPostExecute() {
            if (!isAdded()) {
                return;
            }
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    if (!post.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likeCount = jsonobj.getInt("likes");

                            if (post.getLikesCount() < likeCount) {
                                // localPost is the same object as post. It is taken out and put
                                // back at the index it had, so the row keeps its place in the
                                // list.
                                Publications localPost = post;
                                int loc = postList.indexOf(post);
                                postList.remove(post);
                                localPost.setLikesCount(likeCount);
                                localPost.setIsUserlike(true);
                                postList.add(loc, localPost);
                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likeCount = jsonobj.getInt("likes");

                            if (post.getLikesCount() > likeCount) {
                                Publications localPost = post;
                                int loc = postList.indexOf(post);
                                postList.remove(post);
                                localPost.setLikesCount(likeCount);
                                localPost.setIsUserlike(false);
                                postList.add(loc, localPost);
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
     * Opens the detail screen for a post on top of the wall. Using add rather than replace keeps
     * this fragment and its list alive underneath, and the back stack entry lets back close the
     * detail.
     */
    private void startPostDetailScreen(Publications post) {
        if (!isSearch) {
            PostDetaiFragment detailFragment = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, false);
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_frame, detailFragment, "DetailFragment").commit();
        }
    }

    /**
     * Only redraws the rows from postList. Nothing is reloaded, so it shows only changes already
     * present in the objects held in postList.
     */
    public void updateDataAfterCommentUpdated() {
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes one of the user's publications on the server and, on success, removes it from the
     * list, the local publication database and the group's cache file. It is started with execute,
     * so it runs on AsyncTask's serial executor rather than on the thread pool the other tasks
     * use.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        private Publications publications;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {

            try {
                // After a successful re-login, the recursive call sends this same DELETE again.
                String query = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                response = BaseWebService.getInstance().delete(query);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            WebResponse loginResponse;
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 changes local state; after any other result the post stays in the
                // list, the database and the cache.
                if (response.code == 200) {
                    postList.remove(publications);
                    publicationAdapter.notifyDataSetChanged();
                    // The local publication database is keyed by a numeric id, so the post id
                    // string is parsed as an integer here.
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                    // When the last post is gone, the cache content is cleared so that a later
                    // cache load skips parsing. Otherwise only this post is removed from the
                    // cached JSON.
                    if (postList.size() == 0) {
                        tv_nodata.setVisibility(View.VISIBLE);
                        pull_to_refresh_publication_lv.setVisibility(View.GONE);
                        writeCommonJsonfile(mCacheFileName, "");
                    } else {
                        removePubFromCommonJsonCacheFile(mCacheFileName, publications.getPostId());
                    }
                }
            }
        }
    }

    /**
     * Adapter over postList that reuses rows through a view holder. Each row binds the owner,
     * text, date, media, location, sharing and observation details, and wires its click targets to
     * the detail, profile, like, map, media and action-menu handlers.
     */
    public class PublicationAdapater extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public PublicationAdapater(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return postList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the post; getView reads posts from postList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shows the per-post action menu under the gear button. The owner gets edit and delete,
         * and anyone else gets report and blacklist; ownership is decided by comparing the owner
         * id with the stored user id, ignoring case. While the popup is open, the row gets a
         * highlight background and an active gear icon, and the dismiss listener resets both.
         */
        public void displayPopupWindow(View viewroot, ImageView setting_button, Publications post) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            final View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mur_popup_window, null);
            layout.setBackgroundResource(R.drawable.group_ic_bg_popup);

            final RelativeLayout rl_editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
            final RelativeLayout rl_supprimer = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
            final RelativeLayout rl_sigaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);
            final RelativeLayout rl_blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);

            OnClickListener click = new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The popup is closed before the action runs, so the screen or dialog that the
                    // action opens is not covered by it.
                    popupWindow.dismiss();

                    switch (v.getId()) {
                        case R.id.rl_editer:

                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            EditListFragment detailFragment = EditListFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP);
                            ft.addToBackStack("EditListFragment");
                            // Edit replaces the wall with the edit screen, and back returns to the
                            // wall through the named back stack entry.
                            ft.replace(R.id.content_frame, detailFragment, "EditListFragment").commit();
                            break;
                        case R.id.rl_supprimer:
                            // Deletion asks for a yes/no confirmation that cannot be dismissed by
                            // tapping outside; only yes starts DeletePublication.
                            AlertDialog.Builder alertDel = new AlertDialog.Builder(mActivity);
                            alertDel.setTitle(getResources().getString(R.string.app_name));
                            alertDel.setMessage(getString(R.string.delete_publication));
                            alertDel.setCancelable(false);
                            alertDel.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDel.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeletePublication(post).execute();
                                }
                            });
                            AlertDialog alert = alertDel.create();
                            alert.show();
                            break;
                        case R.id.rl_sigaler:
                            // The report dialog hands back the explanation text, which
                            // SignalPostDoInBackround sends together with the report.
                            new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                                @Override
                                public void postData(String content) {
                                    new SignalPostDoInBackround(post, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, NPConstants.FROM_GROUP).show();
                            break;
                        case R.id.rl_blacklist:
                            // The owner's first and last names are upper-cased with the default
                            // locale and inserted into the confirmation text.
                            final String stmsg = getString(R.string.add_blacklist_msg, (post.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + post.getOwnerLastName().toUpperCase(Locale.getDefault())));
                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), stmsg, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A successful blacklist reloads the first page from cache and
                                    // server when online. Offline, or when the blacklist fails,
                                    // nothing is reloaded.
                                    new AddBlacklistInBackround(post.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                        @Override
                                        public void finish(boolean isSuccessful) {

                                            if (isSuccessful) {
                                                if (ConnectivityUtils.isConnected(mActivity)) {
                                                    new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                            break;
                    }
                }
            };


            if (!post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                rl_editer.setVisibility(View.GONE);
                rl_supprimer.setVisibility(View.GONE);
            } else {
                rl_sigaler.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.GONE);
            }

            rl_editer.setOnClickListener(click);
            rl_supprimer.setOnClickListener(click);
            rl_sigaler.setOnClickListener(click);
            rl_blacklist.setOnClickListener(click);

            setupViews(layout, true);
            popupWindow.setContentView(layout);

            // Sets the popup's own background fully transparent, so only the layout's background
            // resource is visible.
            popupWindow.getBackground().setAlpha(0);

            int popUpWidth = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int popupMargin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);

            popupWindow.setWidth(popUpWidth);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // With outside touches and focus enabled, a tap elsewhere or the back key closes the
            // popup, which runs the dismiss listener.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    viewroot.setBackgroundColor(mActivity.getResources().getColor(
                            android.R.color.transparent));
                    setting_button.setImageResource(R.drawable.group_ic_setting);
                }
            });
            // The negative x offset moves the popup left of the button's left edge by its width
            // minus the margin. With a 200 px width and a 40 px margin it shifts 160 px, so its
            // right edge sits 40 px right of the button's left edge.
            popupWindow.showAsDropDown(setting_button, -popUpWidth + popupMargin, 0);
            setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            viewroot.setBackgroundResource(R.drawable.group_ic_bg_setting);

        }

        /**
         * Binds one post into a new or recycled row. Because rows are reused, the post-dependent
         * views are set again on each call, and the listeners are re-created so that they capture
         * the current post.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vHolder;
            // A new row is inflated once and its child views are stored in a ViewHolder kept as
            // the tag; recycled rows reuse that holder. Colours and fonts are set only here
            // because they do not depend on the post.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.publication_listitem, null);
                vHolder = new ViewHolder();
                vHolder.like_layout = (RelativeLayout) convertView.findViewById(R.id.like_layout);
                vHolder.publication_comment_layout = (RelativeLayout) convertView.findViewById(R.id.publication_comment_layout);

                vHolder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
                vHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                vHolder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                vHolder.address_tv = (TextView) convertView.findViewById(R.id.address_tv);
                vHolder.latLon_tv = (TextView) convertView.findViewById(R.id.lat_lon_tv);

                vHolder.geo_layout = (LinearLayout) convertView.findViewById(R.id.geo_layout);
                vHolder.geo_layout_lat_lon = (LinearLayout) convertView.findViewById(R.id.geo_layout_lat_lon);

                vHolder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
                vHolder.total_comments_tv = (TextView) convertView.findViewById(R.id.total_comments_tv);
                vHolder.like_bottom_tv = (TextView) convertView.findViewById(R.id.like_bottom_tv);
                vHolder.comment_bottom_tv = (TextView) convertView.findViewById(R.id.comment_bottom_tv);

                vHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                vHolder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
                vHolder.post_image = (ImageView) convertView.findViewById(R.id.post_image);
                vHolder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
                vHolder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);

                vHolder.post_layout = (RelativeLayout) convertView.findViewById(R.id.post_layout);
                vHolder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_post);
                vHolder.setting_button = (ImageView) convertView.findViewById(R.id.imSetting);
                vHolder.llMainContent = (LinearLayout) convertView.findViewById(R.id.second);

                vHolder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
                vHolder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
                vHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);

                vHolder.tv_groups_value = (TextView) convertView.findViewById(R.id.tv_groups_value);
                vHolder.tv_hunts_value = (TextView) convertView.findViewById(R.id.tv_hunts_value);

                vHolder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
                vHolder.rl_hunts = (RelativeLayout) convertView.findViewById(R.id.rl_hunts);

                vHolder.tv_groups = (TextView) convertView.findViewById(R.id.tv_groups);
                vHolder.tv_hunts = (TextView) convertView.findViewById(R.id.tv_hunts);

                vHolder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
                vHolder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);

                vHolder.rl_federation = (RelativeLayout) convertView.findViewById(R.id.rl_federation);
                vHolder.tv_federation_value = (TextView) convertView.findViewById(R.id.tv_federation_value);
                vHolder.tv_federation = (TextView) convertView.findViewById(R.id.tv_federation);
                vHolder.iconShare = (ImageView) convertView.findViewById(R.id.util_source);
                vHolder.txtShareTitle = (TextView) convertView.findViewById(R.id.tvShareTitle);

                vHolder.rl_person = (RelativeLayout) convertView.findViewById(R.id.rl_person);
                vHolder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
                vHolder.tv_person_value = (TextView) convertView.findViewById(R.id.tv_person_value);

                // color
                vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));

                vHolder.btn_aller = (LinearLayout) convertView.findViewById(R.id.btnAller);
                vHolder.txtAller = (TextView) convertView.findViewById(R.id.aller_tv);
                vHolder.btn_aller.setBackgroundResource(R.drawable.aller_group_bg);

                overrideFonts(convertView);

                vHolder.tv_person.setTypeface(helevita_bold);
                vHolder.tv_hunts.setTypeface(helevita_bold);
                vHolder.tv_groups.setTypeface(helevita_bold);
                vHolder.tv_federation.setTypeface(helevita_bold);
                vHolder.txtAller.setTypeface(helevita_bold);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            // The post is final so the listeners created below capture this row's post; binding
            // the row to another post replaces them.
            final Publications post = postList.get(position);
            String firstName = post.getOwnerFirstName();
            String lastName = post.getOwnerLastName();
            String address = post.getAddress();
            String imageUrlUserProfile = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();
            vHolder.user_name_tv.setTypeface(helevita_bold);
            vHolder.like_bottom_tv.setTypeface(helevita_bold);
            vHolder.comment_bottom_tv.setTypeface(helevita_bold);

            vHolder.setting_button.setImageResource(R.drawable.group_ic_setting);
            // Total Likes
            int commentscount = post.getTotalcomments();
            String comment = getString(R.string.comment_ln);
            // The plural is used only above one: 0 or 1 comments use the base word, and 2 adds
            // "s".
            if (commentscount > 1) {
                comment = comment + "s";
            }
            vHolder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));
            vHolder.total_likes_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list of likers opens only when the post has at least one like.
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction fragment = mActivity.getSupportFragmentManager().beginTransaction();
                        LikesAmisFragment likesAmisFragment = LikesAmisFragment.getInstance(post.getPostId(), groupObject, null, NPConstants.FROM_GROUP);
                        fragment.addToBackStack(null);
                        fragment.replace(R.id.content_frame, likesAmisFragment, "LikesAmisFragment").commit();
                    }
                }
            });
            vHolder.total_comments_tv.setText(commentscount + " " + comment);
            // Fullname
            String fullname = "";
            // With only a last name the text starts with a space. With neither name it stays
            // empty.
            if (firstName != null) {
                fullname = fullname + firstName;
            }
            if (lastName != null) {
                fullname = fullname + " " + lastName;
            }
            if (fullname != null && fullname.length() > 0) {
                vHolder.user_name_tv.setText(fullname);
            } else{
                vHolder.user_name_tv.setText("");
                }
            vHolder.user_name_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // The name and the avatar both open the owner's wall with the same bundle; the
                    // mutual and total friend counts are passed as 0 and "isNeedUpdate" as true.
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    bundle.putString("userFirstName", post.getOwnerFirstName());
                    bundle.putString("userPhoto", post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment friendMurFragment = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.content_frame, friendMurFragment, "FriendMurFragment").commit();

                }
            });
            // Description
            String desc = post.getContent();
            if (desc != null) {
                // Html.fromHtml collapses plain newlines, so they become <br/> first.
                // LinkMovementMethod then makes the links in the rendered text clickable.
                desc = desc.replaceAll("\n", "<br/>");
                vHolder.desc_tv.setText(Html.fromHtml(CommonMethods.unescapeText(desc)));
                vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                vHolder.desc_tv.setText("");
            }
            vHolder.desc_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);
                }
            });
            if (post.getGeoLoc() != null && !post.getGeoLoc().equals("false")) {
                final String latlon = post.getGeoLoc();
            }
            // Profile Photo
            if (imageUrlUserProfile.length() != 0 && imageUrlUserProfile != null && !imageUrlUserProfile.equals("null")) {
                imageLoader.displayImage(imageUrlUserProfile, vHolder.profile_image, avatarOptions);
            }
            // Click on Profile Image
            vHolder.profile_image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    bundle.putString("userFirstName", post.getOwnerFirstName());
                    bundle.putString("userPhoto", post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment friendMurFragment = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.content_frame, friendMurFragment, "FriendMurFragment").commit();

                }
            });

            // Liking needs a connection; offline, only the no-network toast is shown.
            vHolder.like_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }

                }
            });
            vHolder.rl_setting_button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup receives this row's button views, so it highlights and later
                    // resets this row only.
                    displayPopupWindow(vHolder.rl_setting_button, vHolder.setting_button, post);

                }
            });

            // The like icon and label colour follow the post's liked flag, which LikeDoInBackround
            // updates after a successful toggle.
            if (post.isUserLike()) {
                vHolder.like_image.setImageResource(R.drawable.group_ic_like);
                vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.group_blue));
            } else {
                vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
            }

            // A post with media shows a photo when its type is the photo type, and otherwise a
            // video thumbnail with a play button. Without media, the media block is hidden.
            if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
                if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {// Image
                    final String imageUrl = BaseWebService.getBaseImageUrl() + post.getMediaPath();
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imageUrl, vHolder.post_image, options,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    // The row's progress bar spins while the image loads, and
                                    // every end state hides it again.
                                    vHolder.progressBar2.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    vHolder.progressBar2.setVisibility(View.GONE);

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }
                            });
                    vHolder.play_btn.setVisibility(View.GONE);
                    // Video
                } else {
                    // The thumbnail path is the media path with its extension replaced by .jpeg.
                    // For example, a path ending in clip.mp4 becomes clip.jpeg, and a path without
                    // a dot simply gets .jpeg appended.
                    String videoThumb = post.getMediaPath();
                    int index = videoThumb.lastIndexOf('.');
                    if (index >= 0)
                        videoThumb = videoThumb.substring(0, index);
                    videoThumb = videoThumb + ".jpeg";
                    String url = BaseWebService.getBaseImageUrl() + videoThumb;
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(url, vHolder.post_image, options,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    vHolder.progressBar2.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    vHolder.progressBar2.setVisibility(View.GONE);

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    vHolder.progressBar2.setVisibility(View.GONE);
                                    // The play button is shown once the thumbnail has loaded.
                                    vHolder.play_btn.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }
                            });
                }
            } else {
                vHolder.post_layout.setVisibility(View.GONE);
            }

            // Date and location binding share one try block, so a timestamp that sdf_input cannot
            // parse is logged instead of breaking the row; the location part is then skipped for
            // that row.
            try {
                String createdDate = post.getCreated();
                if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
                    Date date_input = sdf_input.parse(createdDate);
                    String date_output = sdf_output.format(date_input);
                    vHolder.date_tv.setText(date_output);
                }
                // Both location blocks are hidden first, so a recycled row does not keep the
                // previous post's location.
                vHolder.geo_layout.setVisibility(View.GONE);
                vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                // The location is shown only when the geolocation value is the string "true" and
                // both latitude and longitude are non-empty.
                if (post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0 && post.getLongi() != null && post.getLongi().length() > 0) {
                    View.OnClickListener click = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            ViewMapFragment viewMapFragment = ViewMapFragment.createInstance(post, NPConstants.FROM_GROUP);
                            ft.addToBackStack(null);
                            ft.replace(R.id.content_frame, viewMapFragment, "ViewMapFragment").commit();
                        }
                    };
                    String latlong = "";

                    // Altitude is cut to six characters and latitude and longitude to eight, and
                    // values equal to "0.0" are left out. For example, altitude 123.4567 and
                    // latitude 45.123456789 give "Alt. 123.45m Lat. 45.12345".
                    if (!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")) {

                        if (post.getAltitude().length() > 6) {
                            latlong = latlong + "Alt. " + post.getAltitude().substring(0, 6) + "m ";
                        } else {
                            latlong = latlong + "Alt. " + post.getAltitude() + "m ";
                        }
                    }
                    if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {

                        if (post.getLati().length() > 8) {
                            latlong = latlong + "Lat. " + post.getLati().substring(0, 8) + "";
                        } else {
                            latlong = latlong + "Lat. " + post.getLati() + "";
                        }
                    }
                    if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {

                        if (post.getLongi().length() > 8) {
                            latlong = latlong + "  Lng. " + post.getLongi().substring(0, 8);
                        } else {
                            latlong = latlong + "  Lng. " + post.getLongi();
                        }
                    }
                    if (!TextUtils.isEmpty(latlong)) {
                        vHolder.latLon_tv.setText(latlong);
                        vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        vHolder.geo_layout_lat_lon.setOnClickListener(click);
                    } else {
                        vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                    }
                    // A stored address is shown directly. Otherwise the block stays hidden while
                    // AddressLoader resolves the coordinates into address_tv, and it becomes
                    // visible only if that succeeds.
                    if (address != null && address.length() > 0) {
                        vHolder.address_tv.setText(address);
                        vHolder.geo_layout.setOnClickListener(click);
                        vHolder.geo_layout.setVisibility(View.VISIBLE);
                    } else {
                        vHolder.geo_layout.setVisibility(View.GONE);
                        addressloader.DisplayAddress(post.getLati(), post.getLongi(), vHolder.address_tv, new AddressLoader.AddressLoadingListener() {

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
            // share

            int countobservation = 0;
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                // Only the receivers of the first observation count towards deciding whether the
                // post is shared.
                countobservation = post.getObservation().get(0).listReceiver.size();
            }
            ArrayList<MesGroupItem> listgroups = post.getGroupes();
            ArrayList<MesLounges> listchasse = post.getHunts();
            ArrayList<ShareUser> listUsers = post.getUsers();

            // A post counts as not shared when its share value is "0" and it has no groups, hunts,
            // users or observation receivers. In that case only the not-shared title is shown, and
            // all recipient blocks are hidden.
            if (post.getShare().equals("0") && (listgroups == null || listgroups.size() == 0) && (listchasse == null || listchasse.size() == 0) && (listUsers == null || listUsers.size() == 0) && (countobservation == 0)) {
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
                String[] contentList = context.getResources().getStringArray(R.array.publication_share_display);
                // Share values "1" and "3" select entries 1 and 2 of the share label array.
                if (post.getShare().equals("1")) {
                    vHolder.tv_share.setText(contentList[1]);
                } else if (post.getShare().equals("3")) {
                    vHolder.tv_share.setText(contentList[2]);
                }
                String userNames = "";
                // Names are joined with ", " and no separator after the last, so two users A and B
                // give "A, B". The same joining is used for groups, hunts and federation
                // receivers.
                if (listUsers != null) {
                    int size = listUsers.size();
                    for (int i = 0; i < size; i++) {
                        if (i == size - 1) {
                            userNames = userNames + listUsers.get(i).name;
                        } else {
                            userNames = userNames + listUsers.get(i).name + ", ";
                        }
                    }
                }
                if (!TextUtils.isEmpty(userNames)) {
                    vHolder.tv_person_value.setText(userNames);
                    vHolder.rl_person.setVisibility(View.VISIBLE);
                    vHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    vHolder.rl_person.setVisibility(View.GONE);
                }

                // Groups
                int size = listgroups.size();
                String groupes = "";
                for (int i = 0; i < size; i++) {
                    if (i == size - 1) {
                        groupes = groupes + listgroups.get(i).getGroupName();
                    } else {
                        groupes = groupes + listgroups.get(i).getGroupName() + ", ";
                    }
                }
                if (!TextUtils.isEmpty(groupes)) {
                    vHolder.tv_groups_value.setText(groupes);
                    vHolder.rl_group.setVisibility(View.VISIBLE);
                    vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                } else {
                    vHolder.rl_group.setVisibility(View.GONE);
                }

                // Hunts
                int size1 = listchasse.size();
                String hunts = "";
                for (int i = 0; i < size1; i++) {
                    if (i == size1 - 1) {
                        hunts = hunts + listchasse.get(i).getLoungeName();
                    } else {
                        hunts = hunts + listchasse.get(i).getLoungeName() + ", ";
                    }
                }
                if (!TextUtils.isEmpty(hunts)) {
                    vHolder.tv_hunts_value.setText(hunts);
                    vHolder.rl_hunts.setVisibility(View.VISIBLE);
                    vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                } else {
                    vHolder.rl_hunts.setVisibility(View.GONE);
                }

            }

            // Observation
            String federation = "";
            // Only the first observation of a post is displayed, and its receivers fill the
            // federation block below.
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                vHolder.ll_obs.setVisibility(View.VISIBLE);
                vHolder.ll_obs_content.setVisibility(View.VISIBLE);
                Observation obs = post.getObservation().get(0);

                ArrayList<Receiver> list = obs.listReceiver;
                // list Federation
                int sizeList = list.size();
                for (int i = 0; i < sizeList; i++) {
                    if (i == sizeList - 1) {
                        federation = federation + list.get(i).name;
                    } else {
                        federation = federation + list.get(i).name + ", ";
                    }
                }

                // list trees
                int sizeListArbre = obs.trees.size();
                // Tree names are joined with " / " instead of commas. An observation without trees
                // hides the whole observation block, attachments included.
                String arbres = "";
                for (int i = 0; i < sizeListArbre; i++) {
                    if (i == sizeListArbre - 1) {
                        arbres = arbres + obs.trees.get(i);
                    } else {
                        arbres = arbres + obs.trees.get(i) + " / ";
                    }
                }

                if (!TextUtils.isEmpty(arbres)) {
                    vHolder.tv_obs.setText(arbres);
                    if (obs.attachments.size() > 0) {
                        // Attachment lines are added as new TextViews, so the container is emptied
                        // first to keep a recycled row from piling up the previous post's lines.
                        vHolder.ll_obs_content.removeAllViews();
                        vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
                        for (Map.Entry<String, String> entry : obs.attachments.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            TextView txtView = new TextView(mActivity);
                            // Each attachment's key and value fill the obs_group string, which is
                            // rendered as HTML.
                            String text = mActivity.getString(R.string.obs_group, key, value);
                            txtView.setText(Html.fromHtml(text));
                            vHolder.ll_obs_content.addView(txtView);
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
            // check federartion
            if (!TextUtils.isEmpty(federation)) {
                // The federation block is shown only when the first observation has at least one
                // receiver.
                vHolder.tv_federation_value.setText(federation);
                vHolder.rl_federation.setVisibility(View.VISIBLE);

            } else {
                vHolder.rl_federation.setVisibility(View.GONE);
            }

            // The same listener on the row, the comment counter and the main content opens the
            // detail screen, subject to isSearch.
            OnClickListener rowlayoutClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);
                }
            };
            convertView.setOnClickListener(rowlayoutClick);
            vHolder.total_comments_tv.setOnClickListener(rowlayoutClick);

            vHolder.llMainContent.setOnClickListener(rowlayoutClick);

            // The comment button opens the same detail screen, but with true instead of false as
            // the last argument and without the isSearch check.
            vHolder.publication_comment_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    PostDetaiFragment detailFragment = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, true);
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(R.id.content_frame, detailFragment, "DetailFragment").commit();

                }
            });
            vHolder.post_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A photo opens full screen with the owner's name, avatar URL and creation
                    // time; empty name parts are skipped when building the name.
                    if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                        String firstName = post.getOwnerFirstName();
                        String lastName = post.getOwnerLastName();
                        String fullname = "";
                        if (!TextUtils.isEmpty(firstName)) {
                            fullname = fullname + firstName;
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            fullname = fullname + " " + lastName;
                        }
                        Intent mIntent = new Intent(mActivity, ViewPhotoActivity.class);
                        mIntent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        mIntent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
                        mIntent.putExtra("fullName", fullname);
                        mIntent.putExtra("createdDate", post.getCreated());
                        startActivity(mIntent);
                    } else {
                        // The video URL is derived from the media path: every "resize" becomes
                        // "mp4" and the extension becomes .mp4, so media/resize/x.jpg turns into
                        // media/mp4/x.mp4 before the base image URL is prefixed.
                        String videoUrl = post.getMediaPath().replace("resize", "mp4");
                        int index = videoUrl.lastIndexOf('.');
                        if (index >= 0)
                            videoUrl = videoUrl.substring(0, index);
                        videoUrl = videoUrl + ".mp4";
                        videoUrl = BaseWebService.getBaseImageUrl() + videoUrl;
                        Logger.i("VIDEO_URL", videoUrl);
                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", videoUrl);
                        startActivity(intent);
                    }
                }
            });

            // A post the user has already reported loses its action menu; SignalPostDoInBackround
            // sets this flag after a successful report.
            if (post.isReported()) {
                vHolder.rl_setting_button.setVisibility(View.GONE);
            } else {
                vHolder.rl_setting_button.setVisibility(View.VISIBLE);
            }

            // The aller button is shown only for geolocated posts and calls the inherited
            // showAllerDialog with the post.
            if (post.getGeoLoc().equalsIgnoreCase("true")) {
                vHolder.btn_aller.setVisibility(View.VISIBLE);
                vHolder.btn_aller.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAllerDialog(post, NPConstants.FROM_GROUP);
                    }
                });
            } else {
                vHolder.btn_aller.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the looked-up child views of one row, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView user_name_tv, desc_tv, date_tv, address_tv, total_likes_tv, total_comments_tv;
            TextView like_bottom_tv, comment_bottom_tv;
            TextView latLon_tv, txtShareTitle;
            RelativeLayout rl_person, rl_federation;
            LinearLayout geo_layout, geo_layout_lat_lon;
            ImageView profile_image, like_image, post_image, play_btn, setting_button, iconShare;
            ProgressBar progressBar2;
            RelativeLayout like_layout, publication_comment_layout;
            RelativeLayout post_layout;
            LinearLayout rl_setting_button;
            LinearLayout llMainContent;
            private LinearLayout ll_obs;
            private LinearLayout ll_obs_attachments;
            private LinearLayout ll_obs_content;
            private TextView tv_obs;
            private TextView tv_share;
            private TextView tv_groups_value, tv_hunts_value;
            private RelativeLayout rl_group, rl_hunts;
            private TextView tv_groups, tv_hunts;
            private TextView tv_federation_value, tv_federation, tv_person, tv_person_value;
            private LinearLayout btn_aller;

            private TextView txtAller;
        }

    }

    /**
     * Reports a post with the user's explanation by posting {"publication": {"signal": 1,
     * "explanation": text}} to the post's signal URL. A 401 renews the session the same way as the
     * other tasks. On 200 the post is marked reported, so its action menu disappears on the next
     * redraw.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse loginResponse;

        private Publications post;
        private String content;

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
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
                // After a successful re-login, the recursive call rebuilds and sends the same
                // report body again.
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject jsonobj = new JSONObject();
                JSONObject postjsonObject = new JSONObject();
                postjsonObject.put("signal", 1);
                postjsonObject.put("explanation", content);
                jsonobj.put("publication", postjsonObject);
                response = BaseWebService.getInstance().post(url, jsonobj.toString());
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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
         * Called only while attached. Any status other than 200 leaves the post unchanged; for
         * other statuses the worker has already shown a toast.
         */
        public void runPostExecute() {
            if (response.code == 200) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Opens the group agenda with the group id, group object, admin flag and group count. The back
     * stack entry is named so it can be found by that name.
     */
    @Override
    protected void showAgendaTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);
        // Create new fragment from our own Fragment class
        GroupAgendaFragment groupAgendaFragment = new GroupAgendaFragment();
        groupAgendaFragment.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, groupAgendaFragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();

    }

    @Override
    protected void showCarteTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);

        // A map fragment already held by the manager, if any, has its map cleared before a new
        // instance replaces it.
        GroupMapFragment fragment = ((GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment"));
        if (fragment != null) {
            fragment.clearMapInstance();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Create new fragment from our own Fragment class
        GroupMapFragment groupMapFragment = new GroupMapFragment();
        groupMapFragment.setArguments(args);
        ft.replace(R.id.content_frame, groupMapFragment, "GroupMapFragment");
        ft.addToBackStack(null);

        ft.commit();

    }

    /**
     * Opens the group settings with the same group arguments, except the group count, which is not
     * passed here.
     */
    @Override
    protected void showInsideGroupSetting() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Create new fragment from our own Fragment class
        GroupSettings groupSettings = new GroupSettings();
        groupSettings.setArguments(args);
        ft.replace(R.id.content_frame, groupSettings, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Runs the inherited behaviour first, then opens the group chat with the same group arguments.
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Create new fragment from our own Fragment class
        GroupChatFragment groupChatFragment = new GroupChatFragment();
        groupChatFragment.setArguments(args);
        ft.replace(R.id.content_frame, groupChatFragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Inserts a publication created on another screen, read as JSON from the "added_publications"
     * preference, at the top of this wall if its group ids include this group. Geolocated posts
     * are also written to the map cache, using the "sqlite" array from the stored JSON when
     * present and the parsed post otherwise. The preference is cleared afterwards even when
     * parsing fails, so the same post is not inserted again on the next resume.
     */
    public void updatePublicationLocally() {
        String sPublication = PreferenceUtils.getString("added_publications", null, mActivity);
        if (sPublication != null) {
            try {
                tmpPostList.clear();
                JSONObject myObject = new JSONObject(sPublication);
                Publications pub = DataParseUtils.parsePublication(myObject.getJSONObject("publication"));
                if (pub != null) {
                    String[] groupIDs = pub.getGroupIDs();
                    if (groupIDs != null && groupIDs.length > 0){
                        List<String> publicationGroupIdsList = new ArrayList<>(Arrays.asList(groupIDs));
                        // Group ids are compared as strings, so a groupID of 12 matches "12" in
                        // the publication's list.
                        if(publicationGroupIdsList.contains(String.valueOf(groupID))) {
                            postList.add(0, pub);
                            publicationAdapter.notifyDataSetChanged();
                            publicationListView.setSelectionAfterHeaderView();
                            publicationListView.setSelection(0);
                            tv_nodata.setVisibility(View.GONE);
                            pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);

                            if (pub.getGeoLoc().equalsIgnoreCase("true")) {
                                // A stored "sqlite" array replaces the map data from that array;
                                // without it, only this post is added to the database.
                                if (myObject.has("sqlite")) {
                                    CommonCacheDB.getInstance().updateAllPublicationsOnMap(myObject.getJSONArray("sqlite"), false);
                                } else {
                                    addPublicationToDB(pub);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            PreferenceUtils.saveString("added_publications", null, mActivity);
        }
    }

    // Socket io
    public void initSocketIO() {
        // Reuses the activity's shared socket when there is one. Otherwise it opens its own
        // connection to the chat URL and marks it for release. A malformed URL only prints the
        // stack trace and leaves no socket, so no listener is registered.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {// no shared socket, create our own
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if(mSocket == null) return;
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);

    }

    /**
     * Only a socket this fragment created is disconnected; the shared socket stays open and only
     * loses this fragment's listener.
     */
    public void destroySocketIO() {
        if (mSocket == null) return;
        if (isNeedToReleaseSocket) mSocket.disconnect();
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);

    }

    /**
     * Set only when initSocketIO created the socket itself.
     */
    private boolean isNeedToReleaseSocket = false;
    /**
     * Field initializers run when the fragment is constructed, so this listener already exists
     * when onViewCreated registers it, even though it is declared at the end of the class.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        // Called on the socket's thread with the group's new permission flags. A missing key makes
        // getInt throw, and the exception is only printed. Only non-admins viewing the same group
        // update groupObject. The view changes are posted to the UI thread because Android views
        // may be touched only there.
        @Override
        public void call(final Object... args) {
            try {
                Object obj = args[0];
                Log.i("npevent-group:change ", obj.toString());
                if (obj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) obj;

                    final int groupId = jsonObject.getInt("id");
                    final int allowAdd = jsonObject.getInt("allow_add");
                    final int allowShowChat = jsonObject.getInt("allow_show_chat");
                    final int allowShow = jsonObject.getInt("allow_show");
                    final int allowAddChat = jsonObject.getInt("allow_add_chat");

                    if ((groupId == groupID) && (!isAdmin)) {
                        groupObject.setAllowAdd(allowAdd);
                        groupObject.setAllowAddChat(allowAddChat);
                        groupObject.setAllowshow(allowShow);
                        groupObject.setAllowshowChat(allowShowChat);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // An allow_add of 0 hides the publish button and any other value shows
                            // it. The header bar is rebuilt so the other permission flags take
                            // effect as well.
                            if (allowAdd == 0) {
                                fabActionPublication.setVisibility(View.GONE);
                            } else {
                                fabActionPublication.setVisibility(View.VISIBLE);
                            }
                            handleInsideGroupHeaderBar(rootView);
                            }
                        });

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
