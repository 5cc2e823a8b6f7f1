/*
 * Shows a lounge's chat as a pull-to-refresh list, filled from a per-lounge JSON cache file and
 * then from the server, lets the user post messages, and adds other users' messages pushed over
 * Socket.IO. onViewCreated reads the lounge from the arguments, sets loungeID, loungeTag and the
 * cache file name, starts the socket and calls loadData. GetDiscussionDoInBackround parses rows
 * into tempDiscussionList, and its runPostExecute merges them into discussionList on the UI
 * thread; the adapter renders discussionList. A sent message, or one that arrives over the socket,
 * is appended to the list and put at the head of the cached "messages" array; when offline, a
 * message is queued for the sync adapter instead. onResume and onPause register and unregister the
 * socket listener, and the menu callbacks swap in the lounge's other screens.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mActivity, loungeObject, loungeID, TotalMyChasse, imageLoader, helevita_regular, the cache
 * file helpers and the menu callbacks from the base class; the overrides below decide which
 * fragment replaces or sits on top of this one.
 */
public class HMapDiscussionFragment extends HMapBaseFragment {
    private ImageButton btn_messenger_send;
    private InputMethodManager imm;
    /**
     * Used only to format the "last updated" label of the pull-to-refresh header; message times
     * use the DateUtils formatters instead.
     */
    private SimpleDateFormat sdf;
    private DisplayImageOptions options;
    private View rootView;
    private DiscussionListAdapter discussionListAdapter;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private EditText comment_editext;
    /**
     * Room key for the socket's lounge join; it stays null until the lounge is parsed from the
     * arguments or fetched by GetLoungeTagInBackround, and attemptLogin is only reached once it is
     * non-empty.
     */
    private String loungeTag = null;
    /**
     * Holds the text being sent. It is read after the edit box has been cleared, by both the
     * online send task and the offline queue, so it must be captured before postMessage runs.
     */
    private String postCommentText = "";
    /**
     * Name of the screen that opened this one. isFromDiscussion checks it to decide whether the
     * tab switches pop this fragment off the back stack first.
     */
    private String from = "";
    private TextView no_data_tv;
    private ListView discussionListView;
    /**
     * Rows parsed by the running load task, waiting to be merged by runPostExecute. The task swaps
     * it for a fresh list when server rows arrive, so the cache rows already handed to
     * onProgressUpdate are not mixed with them.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();
    /**
     * Rows the adapter shows. Each load merge sorts them by creation time, while sent, offline and
     * socket messages are appended at the end without sorting. Its size is the paging offset for a
     * pull-down.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();
    private boolean isAdmin = false;

    /**
     * Per-lounge cache file name, built from a string resource and loungeID; it stays empty until
     * the lounge has been parsed.
     */
    private String mCacheFileName = "";
    /**
     * Set by the refresh listener before each refresh task starts. True means a pull-down, which
     * asks for the page after the rows already shown and keeps them; false reloads from offset 0
     * and replaces the list.
     */
    private boolean isPulldown = false;
    /**
     * Compared with the owner of each incoming socket message, so that the user's own messages,
     * which the send task has already added, are not added a second time.
     */
    private String currentUserID = "";

    /**
     * Either the activity's shared socket or one this fragment opened itself;
     * isNeedToReleaseSocket records which.
     */
    private Socket mSocket;
    private boolean isFromPush = false;
    /**
     * True only when initSocketIO created the socket here. destroySocketIO then disconnects it,
     * but leaves a socket borrowed from the activity connected.
     */
    private boolean isNeedToReleaseSocket = false;
    /**
     * Guards initSocketIO so the message listener is registered once. onViewCreated and onResume
     * can both call it; destroySocketIO resets it.
     */
    private boolean isInitedSocket = false;
    private String lastDiscussionID = "";
    /**
     * Id of the last message added from the socket. A delivery with the same id right after it is
     * dropped; an older repeat is not caught.
     */
    private String mLastMessageId = "";

    /**
     * Inflates the layout, builds the avatar display options, binds the views and attaches the
     * listeners. The list stays empty until onViewCreated resolves the lounge and starts loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.live_discussion_layout, container, false);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

        // Avatars show a circle drawable while loading, for an empty URI and on failure, are drawn
        // with rounded corners of radius 90, and are cached in memory and on disk. RGB_565 takes 2
        // bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle) //
                .showImageForEmptyUri(R.drawable.avatar_circle) //
                .showImageOnFail(R.drawable.avatar_circle) //
                .displayer(new RoundedBitmapDisplayer(90)) //
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) //
                .cacheOnDisk(true).cacheInMemory(true) //
                .considerExifParams(true) //
                .bitmapConfig(Bitmap.Config.RGB_565) //
                .build();

        // Must come before the listener setup below, which uses the views this assigns.
        initialiseDiscussionView();

        // Both pull directions share refreshView. The isPulldown flag set first is what tells the
        // load task which page to request and whether to keep the current rows.
        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshView(refreshView);
            }

            public void refreshView(PullToRefreshBase<ListView> refreshView) {
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    // A refresh passes false, so the task skips the cache and the progress dialog
                    // and only asks the server.
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline, no task will end the refresh, so the spinner is stopped here.
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });

        btn_messenger_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString();
                // Empty text sends nothing. Whitespace-only text is not empty and is sent.
                if (!TextUtils.isEmpty(postCommentText)) {
                    postMessage();
                }
            }
        });

        comment_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // postMessage hides the cursor after sending, so a tap shows it again and takes
                // focus.
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });

        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                // Returning false leaves the touch unconsumed, so the EditText still places the
                // cursor and opens the keyboard as usual.
                return false;
            }
        });

        // The base-class menu and view setup run last, after this fragment's own views are bound.
        setupMenuBarHMap(rootView, LIVE_DISCUSSION);
        setupViews(rootView, true);
        return rootView;
    }

    /**
     * Reads isAdmin and from, then asks the base class for the lounge JSON. In the callback, the
     * lounge id, tag and cache name are set before initSocketIO and loadData, which depend on
     * them. loadData runs even when no lounge was parsed; a failure is ignored.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");

            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onCompleted(String json) {
                    if (json != null) {
                        parseObject(0, json);
                    }

                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        loungeTag = loungeObject.getLoungeTag();
                        // Built from loungeID, so it has to follow the assignment above; every
                        // cache read and write uses this name.
                        mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);
                        setupHeaderView(rootView, loungeObject);

                        // Started here so the room is joined as soon as the lounge is known. A
                        // later onResume call returns early because of isInitedSocket.
                        initSocketIO();
                    }

                    loadData();
                }

                @Override
                public void onFailed(String message) {

                }
            });
        }

        currentUserID = PreferenceManager.getUserId(mActivity);
    }

    /**
     * Clears the input and hides the keyboard first; the text is already in postCommentText.
     * Online, the send task posts it. Offline, it is saved as a pending publication for the sync
     * adapter and shown at once with the local creation time and no message id.
     */
    public void postMessage() {
        comment_editext.getText().clear();
        comment_editext.setCursorVisible(false);
        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);

        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.send_message_without_network);
            PendingPublication pendingPublication = new PendingPublication();
            pendingPublication.setContent(postCommentText);
            pendingPublication.setType("CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentLocalDateTime());
            // loungeID + "" turns the numeric id into the string the pending row stores.
            pendingPublication.setPublicationChasse(loungeID + "");
            savePendingMessage(pendingPublication);

            Discussion tempInput = new Discussion();
            tempInput.setContent(postCommentText);
            tempInput.setOwnerId(PreferenceManager.getUserId(mActivity));
            tempInput.setCreated(pendingPublication.getCreatedTime());
            // Appended at the end without sorting, so it shows last until the next load merge
            // sorts the list. Unlike sent and socket messages, this row is not written to the
            // cache file.
            discussionList.add(tempInput);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();

            no_data_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Initializing the views
     */
    public void initialiseDiscussionView() {
        // Assigns every view the listeners in onCreateView use, and binds the adapter to
        // discussionList.
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        // The pull-to-refresh wrapper holds the real ListView, which is used for the adapter and
        // for scrolling.
        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        // BOTH turns on both pull-down and pull-up; each one calls a different listener method.
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);

        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Both branches start a first load. The task reads the cache either way, and its constructor
     * has already dropped the server step when offline; the offline branch also shows the
     * no-network toast.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }

    /**
     * The socket calls this off the UI thread, so the work is posted to the UI thread, where
     * discussionList and the adapter are changed. A message from the current user, or one
     * repeating the last id, is ignored; any other is appended to the list, and its raw JSON goes
     * at the head of the cached "messages" array.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first socket argument is taken to be the message object; it is parsed
                    // for display and kept unchanged for the cache.
                    JSONObject data = (JSONObject) args[0];
                    Logger.i("onNewMessage ", data.toString());

                    Discussion discussion = DataParseUtils.parseLoungeMessage(data);
                    if (discussion == null || currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        return;
                    }

                    if (mLastMessageId.equalsIgnoreCase(discussion.getMessageId())) {
                        return;
                    }

                    mLastMessageId = discussion.getMessageId();
                    discussionList.add(discussion);
                    discussionListAdapter.notifyDataSetChanged();
                    scrollMyListViewToBottom();

                    String localJsonResponse = loadCommonJsonFile(mCacheFileName);
                    try {
                        JSONObject newJsonResult = new JSONObject();
                        JSONArray newMessages = new JSONArray();
                        // The new message goes first and the cached ones follow; for example,
                        // cached [a, b] becomes [new, a, b]. Display order does not depend on
                        // this, because each load merge sorts by creation time.
                        newMessages.put(data);

                        // With no cache file yet, the new file holds only this message. If the
                        // cache cannot be parsed, the exception skips the write and the file stays
                        // as it was.
                        if (!TextUtils.isEmpty(localJsonResponse)) {
                            JSONObject jsonObject = new JSONObject(localJsonResponse);
                            if (jsonObject.has("messages")) {
                                JSONArray dataArray = jsonObject.getJSONArray("messages");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    newMessages.put(dataArray.getJSONObject(i));
                                }
                            }
                        }

                        newJsonResult.put("messages", newMessages);
                        writeCommonJsonfile(mCacheFileName, newJsonResult.toString());
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Takes the activity's socket, or opens one to the chat URL and marks it as owned here. It
     * then registers the lounge message listener and joins the room, at once when the tag is known
     * or after GetLoungeTagInBackround fetches it.
     */
    public void initSocketIO() {
        if (isInitedSocket) {
            return;
        }

        System.out.println("HMap initSocketIO");
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                // A URI error leaves mSocket null. The method then returns before isInitedSocket
                // is set, so the next onResume tries again.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket == null) {
            return;
        }

        System.out.println("HMap initSocketIO on callback");
        // The listener is registered before the room is joined, so messages that arrive right
        // after the join are handled.
        mSocket.on("npevent-lounge:message", onNewMessage);

        // connect
        Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);

        if (!TextUtils.isEmpty(loungeTag)) {
            attemptLogin();
        } else {
            new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Set even while the tag lookup is still running, so a quick onResume does not start a
        // second lookup.
        isInitedSocket = true;
    }

    /**
     * Undoes initSocketIO. It disconnects only a socket opened here, and always removes this
     * fragment's listener, so a shared socket stops delivering to a paused screen.
     */
    public void destroySocketIO() {
        System.out.println("HMap destroySocketIO");

        if (mSocket == null) {
            return;
        }

        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }

        System.out.println("HMap destroySocketIO off callback");
        mSocket.off("npevent-lounge:message", onNewMessage);
        // Reset so the next onResume registers the listener again; mSocket is left assigned and is
        // reassigned by initSocketIO.
        isInitedSocket = false;
    }

    /**
     * Sends the user's usertag as the connected identity, then joins the room named by loungeTag,
     * in that order on the same socket. Only a JSON error building the identity is caught, and it
     * skips both emits.
     */
    private void attemptLogin() {
        try {
            JSONObject identity = new JSONObject();
            identity.put("usertag", PreferenceManager.getUsertag(mActivity));
            mSocket.emit("npevent-user:connected", identity);

            mSocket.emit("npevent-lounge:join", loungeTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the wall fragment is already in the manager and this screen was not opened from a
     * discussion screen, popping this one returns to it. Otherwise a new wall is added on top with
     * add, not replace, so this fragment stays underneath.
     */
    @Override
    protected void showMurTab() {
        ChasseMurFragment chasseMurFragment = (ChasseMurFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("ChasseMurFragment");

        if (!isFromDiscussion() && chasseMurFragment != null) {
            onBackPress();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction xFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMurFragment chasseMurFragmentNew = new ChasseMurFragment();
        chasseMurFragmentNew.setArguments(bundle);
        xFragmentTransaction.add(R.id.content_frame, chasseMurFragmentNew, "ChasseMurFragment");
        xFragmentTransaction.addToBackStack(null);
        xFragmentTransaction.commit();
    }

    /**
     * Pops this screen first unless a discussion screen opened it. It clears the map instance of
     * any existing map fragment, then replaces the content with a new map fragment for the same
     * lounge.
     */
    @Override
    protected void showCarteTab() {
        if (!isFromDiscussion()) {
            onBackPress();
        }

        Bundle bundle = new Bundle();
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction xFragmentTransaction = null;
        ChasseMapFragment chasseMapFragmentNotify = (ChasseMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("ChasseMapFragment");
        if (chasseMapFragmentNotify != null) {
            chasseMapFragmentNotify.clearMapInstance();
        }

        xFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment chasseMapFragment = new ChasseMapFragment();
        chasseMapFragment.setArguments(bundle);
        xFragmentTransaction.replace(R.id.content_frame, chasseMapFragment, "ChasseMapFragment");
        xFragmentTransaction.addToBackStack(null);
        xFragmentTransaction.commit();
    }

    /**
     * Same back-stack rule as the map tab; it replaces the content with the lounge settings,
     * passing the lounge and the admin flag.
     */
    @Override
    protected void showInsideChasseSetting() {
        if (!isFromDiscussion()) {
            onBackPress();
        }

        Bundle bundle = new Bundle();
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction xFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fragment = new ChasseSettings();
        fragment.setArguments(bundle);
        xFragmentTransaction.replace(R.id.content_frame, fragment, "ChasseSettings");
        xFragmentTransaction.addToBackStack(null);
        xFragmentTransaction.commit();
    }

    /**
     * Same back-stack rule; admins get the member management screen, and others get the read-only
     * information screen.
     */
    @Override
    protected void showMembers() {
        if (!isFromDiscussion()) {
            onBackPress();
        }

        Bundle bundle = new Bundle();
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction xFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement membersFragment = new ChasseMembersManagement();
            membersFragment.setArguments(bundle);
            xFragmentTransaction.replace(R.id.content_frame, membersFragment, "ChasseMembersManagement");
            xFragmentTransaction.addToBackStack(null);
            xFragmentTransaction.commit();
        } else {
            ChasseNonAdminInfoFragment membersFragment = new ChasseNonAdminInfoFragment();
            membersFragment.setArguments(bundle);
            xFragmentTransaction.replace(R.id.content_frame, membersFragment, "ChasseNonAdminInfoFragment");
            xFragmentTransaction.addToBackStack(null);
            xFragmentTransaction.commit();
        }
    }

    /**
     * Posted to the list so the selection runs after the list has laid out the data from the last
     * notifyDataSetChanged; selecting count - 1 shows the newest row.
     */
    private void scrollMyListViewToBottom() {
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Check the discussion fragment was called from Discussion screen or group discussion
     */
    private boolean isFromDiscussion() {
        // For example, from = "DiscussionFragment" gives true. Any other value, including the
        // empty default, gives false.
        if (from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment")) {
            return true;
        }
        return false;
    }

    /**
     * Each row inflates a layout holding both an own-message half and a friend half. getView shows
     * one of them by comparing the owner id with the stored user id.
     */
    public class DiscussionListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return discussionList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            ViewHolder holder = null;

            // Only a new row is inflated and looked up. A recycled row reuses its ViewHolder from
            // the tag, so fonts and the background are set once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.chasse_discussion_listitem, arg2, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) view.findViewById(R.id.user_name_tv);
                holder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                holder.prof_image = (ImageView) view.findViewById(R.id.profile_image);
                holder.time_tv = (TextView) view.findViewById(R.id.time_tv);
                holder.rl_my_layout = (RelativeLayout) view.findViewById(R.id.rl_my_layout);
                holder.my_user_name_tv = (TextView) view.findViewById(R.id.my_name_tv);
                holder.my_desc_tv = (TextView) view.findViewById(R.id.my_desc_tv);
                holder.my_prof_image = (ImageView) view.findViewById(R.id.my_profile_image);
                holder.my_time_tv = (TextView) view.findViewById(R.id.my_time_tv);
                holder.friend_layout = (RelativeLayout) view.findViewById(R.id.friend_layout);
                holder.my_layout = (RelativeLayout) view.findViewById(R.id.my_layout);
                holder.user_name_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(helevita_regular);
                holder.time_tv.setTypeface(helevita_regular);
                holder.my_user_name_tv.setTypeface(helevita_regular);
                holder.my_desc_tv.setTypeface(helevita_regular);
                holder.my_time_tv.setTypeface(helevita_regular);
                holder.rl_my_layout.setBackgroundResource(R.drawable.live_bg_my_discussion);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Discussion discussionBean = discussionList.get(position);
            // The avatar URL is the base image URL joined to the owner's relative picture path;
            // only the friend half loads it.
            String profileImage = BaseWebService.getBaseImageUrl() + discussionBean.getOwnerProfilePicture();

            // In the own-message half only the text and time are set; the avatar and name views of
            // that half are left as inflated.
            if (discussionBean.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);
                holder.my_desc_tv.setText(CommonMethods.unescapeText(discussionBean.getContent()));
                try {

                    String date = discussionBean.getCreated();
                    // The literal text "null" is treated like a missing date. A parse failure is
                    // printed, and the time view keeps its earlier text.
                    if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                        Date originalDate = DateUtils.sdf_input.parse(date);
                        String output = DateUtils.sdf_output.format(originalDate);
                        holder.my_time_tv.setText(output);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                holder.my_layout.setVisibility(View.GONE);
                holder.friend_layout.setVisibility(View.VISIBLE);
                holder.desc_tv.setText(CommonMethods.unescapeText(discussionBean.getContent()));
                imageLoader.displayImage(profileImage, holder.prof_image, options);

                // The name is set only when present, with "null" again counted as absent.
                if (!TextUtils.isEmpty(discussionBean.getOwnerFullName())
                        && !discussionBean.getOwnerFullName().equals("null")) {
                    holder.user_name_tv.setText(discussionBean.getOwnerFullName());
                }

                try {

                    String date = discussionBean.getCreated();
                    if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                        Date originalDate = DateUtils.sdf_input.parse(date);
                        String output = DateUtils.sdf_output.format(originalDate);
                        holder.time_tv.setText(output);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return view;
        }

        class ViewHolder {
            TextView user_name_tv;
            TextView desc_tv;
            ImageView prof_image;
            TextView time_tv;
            RelativeLayout rl_my_layout;
            RelativeLayout my_layout;
            TextView my_user_name_tv;
            TextView my_desc_tv;
            ImageView my_prof_image;
            TextView my_time_tv;
            RelativeLayout friend_layout;
        }
    }

    /*
     * Showing the Discussion from the server
     */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private Intent intent;
        private WebResponse response;
        private WebResponse loginResponse;
        /**
         * True for loadData and false for pull refreshes. It controls the progress dialog, the
         * cache read and write, and how runPostExecute merges.
         */
        private boolean isFirstLoad = true;
        /**
         * Fixed at construction from the connectivity state at that moment; when false,
         * getWebserviceDetails stops after the cache step.
         */
        private boolean isLoadFromServer = true;

        public GetDiscussionDoInBackround(boolean isFirst) {
            isFirstLoad = isFirst;
            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the background work fills it.
            tempDiscussionList.clear();

            if (isFirstLoad) {
                showProgressDialog(true);
            }

            response = new WebResponse();
            // Preset to 400 so nothing counts as a success until a cache read or the server sets
            // 200.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The task can finish after the fragment is detached; then the views are not touched
            // and the dialog is not dismissed.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

            super.onPostExecute(v);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            if (isAdded()) {
                // the cached rows: the server's may be put in tempDiscussionList while these are shown
                ArrayList<Discussion> cachedRows = tempDiscussionList;
                runPostExecute();

                // The dialog is dismissed only if cache rows were shown; otherwise it stays until
                // onPostExecute.
                if (discussionList.size() > 0) {
                    showProgressDialog(false);
                }

                cachedRows.clear();
            }
        }

        /**
         * Reads the cache first on a first load, then, when online, fetches one page of 10 and
         * handles the result code. A malformed cache is swallowed, so the server request still
         * runs.
         */
        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData(tempDiscussionList);
                        // Hands the cache rows to onProgressUpdate. Because that runs on the UI
                        // thread, it comes before onPostExecute.
                        publishProgress();
                    }
                }
            } catch (Exception e) {

            }

            try {
                if (!isLoadFromServer) {
                    return;
                }

                String path = getString(R.string.lounges_url) + "/" + loungeID + "/"
                        + getString(R.string.messages_url_get) + "/offset?";

                // A pull-down asks for the page after the rows shown; with 25 rows the query ends
                // in limit=10&offset=25. First loads and pull-ups use offset 0.
                if (!isFirstLoad && isPulldown) {
                    path = path + "limit=10&offset=" + discussionList.size();
                } else {
                    path = path + "limit=10&offset=0";
                }

                // Replaces the cache response, so from here on response.content is the server's
                // body.
                response = BaseWebService.getInstance().get(path);
                switch (response.code) {
                    case 200: // RESPONSE_CODE_OK:
                        if (!TextUtils.isEmpty(response.content)) {
                            // read into a list of their own, then put in place: the cached rows may still be being shown
                            // (onProgressUpdate), and that clears the list it shows
                            ArrayList<Discussion> serverRows = new ArrayList<Discussion>();
                            parseData(serverRows);
                            tempDiscussionList = serverRows;

                            // Only the first page of a first load is written, overwriting the
                            // cache; pages from a pull-down are not cached.
                            if (isLoadFromServer && isFirstLoad) {
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }
                        break;

                    case 503: // RESPONSE_CODE_MAINTENANCE:
                        // Maintenance closes this activity and opens the maintenance screen as a
                        // new task with the old task cleared.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 401: // RESPONSE_CODE_UNAUTHORIZED:
                        // Without a saved login, the session id is cleared and the activity is
                        // told to disconnect on the UI thread. With one, the stored Facebook or
                        // email credentials are sent without a session to log in again.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }

                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String postjsonpath = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        } else {
                            String postjsonpath = getString(R.string.login_url) //
                                    + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") //
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        }

                        if (loginResponse.code == 503) {// RESPONSE_CODE_MAINTENANCE
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }

                        // On a successful login the returned profile data is saved and the whole
                        // method runs again, repeating the cache step on a first load. An empty
                        // body returns without retrying.
                        if (loginResponse.code == 200) {// RESPONSE_CODE_OK
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();// Retry after refreshing the session
                            }

                            return;
                        }

                        // Login rejected with 401, 403 or 404 clears the session and disconnects;
                        // any other code shows the login response body as a toast.
                        if (loginResponse.code == 401 //
                                || loginResponse.code == 403//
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

                    // Code 1000 is the network failure code in the shown comments; its body is
                    // shown as a toast. Codes not listed are ignored.
                    case 1000:// RESPONSE_CODE_NETWORK
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Parses the "messages" array of response.content into the given list, skipping entries
         * that parseLoungeMessage returns as null. A body without that array throws JSONException
         * to the caller.
         */
        private void parseData(ArrayList<Discussion> rows) throws JSONException {
            jsonObj = new JSONObject(response.content);
            JSONArray dataArray = jsonObj.getJSONArray("messages");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject currentData = dataArray.getJSONObject(i);
                Discussion discussionBean = DataParseUtils.parseLoungeMessage(currentData);

                if (discussionBean != null) {
                    rows.add(discussionBean);
                }
            }
        }

        /**
         * Merges tempDiscussionList into the list. A first load or pull-up replaces the rows and
         * scrolls to the newest; a pull-down keeps them, adds the page, sorts, and jumps to the
         * top. For example, 25 shown plus 10 from a pull-down gives 35 rows shown from the top.
         */
        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                if (!isPulldown || isFirstLoad) {
                    if (discussionList != null) {
                        discussionList.clear();
                    }
                }

                discussionList.addAll(tempDiscussionList);
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();

                if (isFirstLoad || !isPulldown) {
                    scrollMyListViewToBottom();
                } else {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                }

                no_data_tv.setVisibility(View.GONE);
            } else {
                // An empty result shows the no-data text only when the list is also empty and this
                // was not a pull-down page.
                if ((isFirstLoad || !isPulldown) && discussionList.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                }
            }

            // Always ends the pull-to-refresh spinner, with or without new rows.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    /**
     * Fetches the lounge by id when the tag is not yet known. On success, onPostExecute joins the
     * room.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private WebResponse response;

        public GetLoungeTagInBackround() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Joins only if a tag was found and the fragment is still attached.
            if (isAdded() && !TextUtils.isEmpty(loungeTag)) {
                attemptLogin();
            }

            super.onPostExecute(v);
        }

        public void getWebserviceDetails() {
            try {
                String path = getString(R.string.lounges_url) + "/" + loungeID;
                response = BaseWebService.getInstance().get(path);
                switch (response.code) {
                    case 200: // RESPONSE_CODE_OK:
                        jsonObj = new JSONObject(response.content);
                        // This local lounge object hides the field of the same name. Only its tag
                        // is copied, and the field stays as it was.
                        MesLounges loungeObject = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                        if (loungeObject != null) {
                            loungeTag = loungeObject.getLoungeTag();
                        }

                        break;

                    case 401: // RESPONSE_CODE_UNAUTHORIZED:
                        // Same re-login handling as the load task, with a retry of the lookup on
                        // success. Codes other than 200 and 401 are ignored, and the tag stays
                        // unset.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }

                        Intent intent;
                        WebResponse withoutSession;
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String postjsonpath = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);

                            withoutSession = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        } else {
                            String postjsonpath = getString(R.string.login_url) //
                                    + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") //
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            withoutSession = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        }

                        if (withoutSession.code == 503) {// RESPONSE_CODE_MAINTENANCE
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }

                        if (withoutSession.code == 200) {// RESPONSE_CODE_OK
                            if (!TextUtils.isEmpty(withoutSession.content)) {
                                DataParseUtils.saveUserProfileData(withoutSession.content, mActivity);
                                getWebserviceDetails();// Retry after refreshing the session
                            }

                            return;
                        }

                        if (withoutSession.code == 401 //
                                || withoutSession.code == 403//
                                || withoutSession.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(withoutSession.content);
                        }

                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /*
     *Sends new Message to the particular Discussion
     */
    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private Discussion discussion;
        private JSONObject jsonObj;
        private Intent intent;
        private WebResponse response;
        private WebResponse loginResponse;

        public SendMessageDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);

            response = new WebResponse();
            // Preset to 400 so runPostExecute sees neither success nor 403 when the request throws
            // before a response arrives.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String path = getString(R.string.lounges_url) + "/" + loungeID + "/"
                        + getString(R.string.messages_url_post);

                JSONObject postObject = new JSONObject();
                postObject.put("content", postCommentText);

                response = BaseWebService.getInstance().post(path, postObject.toString());
                switch (response.code) {
                    case 200: // RESPONSE_CODE_OK:
                        JSONObject resultObject = new JSONObject(response.content);
                        if (resultObject.has("message")) {
                            discussion = DataParseUtils.parseLoungeMessage(resultObject.getJSONObject("message"));
                        }
                        break;

                    case 503: // RESPONSE_CODE_MAINTENANCE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // No action here; runPostExecute reacts to 403 on the UI thread.
                    case 403: // RESPONSE_CODE_FORBIDDEN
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
                            break;
                        }

                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String postjsonpath = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        } else {
                            String postjsonpath = getString(R.string.login_url) //
                                    + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") //
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity) //
                                    + "&device=" + getString(R.string.android) //
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) //
                                    + "&authorized=1" //
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(postjsonpath);
                        }

                        if (loginResponse.code == 503) {// RESPONSE_CODE_MAINTENANCE
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }

                        if (loginResponse.code == 200) {// RESPONSE_CODE_OK
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                // After a successful login the same text is posted again by
                                // running the whole method once more.
                                getWebserviceDetails();// Retry after refreshing the session
                            }

                            return;
                        }

                        if (loginResponse.code == 401 //
                                || loginResponse.code == 403//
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

                    // Every other code, maintenance and 401 aside, shows the response body as a
                    // toast.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            // The posted message is appended without sorting and shown at the end. Its JSON then
            // goes at the head of the cached "messages" array, as in the socket listener.
            if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {

                discussionList.add(discussion);
                discussionListAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
                no_data_tv.setVisibility(View.GONE);

                String localJsonResponse = loadCommonJsonFile(mCacheFileName);
                try {
                    // The response body is parsed again to get the raw message JSON, so the cache
                    // holds the server's form rather than the parsed bean.
                    JSONObject loungeResultJson = new JSONObject(response.content);

                    if (loungeResultJson.has("message")) {
                        JSONObject dataItem = loungeResultJson.getJSONObject("message");

                        JSONObject newJsonResult = new JSONObject();
                        JSONArray newMessages = new JSONArray();
                        newMessages.put(dataItem);

                        if (!TextUtils.isEmpty(localJsonResponse)) {
                            JSONObject jsonObject = new JSONObject(localJsonResponse);
                            if (jsonObject.has("messages")) {
                                JSONArray dataArray = jsonObject.getJSONArray("messages");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    newMessages.put(dataArray.getJSONObject(i));
                                }
                            }
                        }

                        newJsonResult.put("messages", newMessages);
                        writeCommonJsonfile(mCacheFileName, newJsonResult.toString());
                    }
                } catch (Exception e) {

                }
            } else if (response.code == 403) {
                showToast(R.string.chasse_discussion_limit_chat);

                //Update local loungeObject in db
                loungeObject.setAllowAdd(0);
                HuntDB.getInstance().update(loungeObject);
            }
        }
    }

    /**
     * Orders messages by creation time, parsed as a date, 'T', 24-hour time with seconds and a
     * numeric zone offset; a new formatter is built on each call.
     */
    public static class CategoryComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion o1, Discussion o2) {
            try {
                final String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
                String oldString1 = o1.getCreated();
                String oldString2 = o2.getCreated();

                SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
                Date d1 = sdf.parse(oldString1);
                Date d2 = sdf.parse(oldString2);
                return d1.compareTo(d2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when either time is null or does not match the pattern; -1 places o1 before
            // o2.
            return -1;
        }
    }

    /**
     * Inserts the pending message into the publication content provider, storing its content,
     * lounge id, type, account email and creation time. It then asks the sync adapter to refresh
     * that account. A failure is printed, and the row then exists only in the visible list.
     */
    public void savePendingMessage(PendingPublication pendingPublication) {
        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver contentResolver = mActivity.getContentResolver();

            ContentValues newValues = new ContentValues();
            newValues.put("entry_id", pendingPublication.getId());
            newValues.put("content", pendingPublication.getContent());
            newValues.put("chasses", pendingPublication.getPublicationChasse());
            newValues.put("mediaType", pendingPublication.getType());
            newValues.put("accountName", PreferenceManager.getEmail(mActivity));
            newValues.put("createdTime", pendingPublication.getCreatedTime());
            contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, newValues);

            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void callLiveMapFragment() {
        // After the base-class handling, pops this screen so the live map beneath it shows again.
        super.callLiveMapFragment();
        onBackPress();
    }

    @Override
    protected void callLiveMurFragment() {
        // Pops this screen, then replaces the content with the live wall for the same lounge,
        // passing its id and object.
        super.callLiveMurFragment();
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putParcelable("chasseObject", loungeObject);

        FragmentTransaction xFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        LiveMurFragment chasseMurFragmentNew = new LiveMurFragment();
        chasseMurFragmentNew.setArguments(bundle);
        xFragmentTransaction.replace(R.id.content_frame, chasseMurFragmentNew, "LiveMurFragment");
        xFragmentTransaction.addToBackStack(null);
        xFragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loungeObject != null) {
            initSocketIO();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        destroySocketIO();
    }
}
