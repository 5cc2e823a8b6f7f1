/*
 * Shows and sends the chat messages of one lounge. A pull-to-refresh list is fed from a per-lounge
 * JSON cache file and a paged REST endpoint, while new messages and permission changes arrive over
 * a Socket.IO connection. A send box posts online or, offline, queues a pending publication for
 * the sync adapter. onViewCreated resolves the lounge from the arguments, applies any stored chat
 * lock, starts the first load and joins the lounge room on the socket. Background tasks, socket
 * callbacks and the offline path all share discussionList, which the adapter reads directly. They
 * also share the cache file: the socket, send and offline paths rebuild it with the new message
 * first, a first load overwrites it with the server page, and a delete filters it.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change to discussionList below runs on the UI thread and is followed by
 * notifyDataSetChanged, because the adapter has no copy of its own and reads the list on every
 * layout pass.
 */
public class ChasseDiscussionFragment extends BaseFragment {

    private View rootView;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private ListView discussionListView;
    private DiscussionListAdapter discussionListAdapter;
    private ImageButton btn_messenger_send;
    private EditText comment_editext;
    /**
     * True once chat is restricted for this user. It is set from the stored lounge in
     * onViewCreated, from a 403 answer to a send, or from a change-allow socket event, and while
     * it is true the send button does nothing.
     */
    private boolean isLocked = false;
    private SimpleDateFormat sdf;
    private TextView no_data_tv;
    private InputMethodManager imm;
    private DisplayImageOptions options;
    /**
     * Room name sent with the join event. It stays null until the lounge object is parsed or
     * GetLoungeTagInBackround fetches it.
     */
    private String loungeTag =  null;
    /**
     * postCommentText holds the input text captured at the moment of the click, so the background
     * send and the offline path both use that same text. from holds the tag of the screen that
     * opened this one.
     */
    private String postCommentText = "", from = "";
    private Socket mSocket;
    /**
     * Staging list that a load task fills before its rows are merged into discussionList; each
     * task run clears it in onPreExecute.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();
    /**
     * Rows the adapter shows. After a load they are sorted oldest first, and sent or received
     * messages are appended at the end.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();
    private ImageView ic_chasse_hangout;
    private boolean isAdmin = false;
    /**
     * Name of this lounge's cache file, built from loungeID in onViewCreated; it is an empty
     * string until then.
     */
    private String mCacheFileName = "";
    /**
     * Set by the last refresh gesture and read by GetDiscussionDoInBackround, both when it builds
     * the offset and when it decides whether to keep the rows already shown.
     */
    private boolean isPulldown = false;
    /**
     * Current user's id, filled in onViewCreated and used by onNewMessage to skip the user's own
     * messages.
     */
    private String currentUserID = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_discussion_layout, container, false);

        ic_chasse_hangout = (ImageView) rootView.findViewById(R.id.ic_chasse_hangout);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Formats only the "last updated" label of the pull-to-refresh header; hh with a gives a
        // 12-hour clock.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        // Avatar options: a circle placeholder while loading, for an empty URL and on failure, a
        // rounded displayer, memory and disk caching, and RGB_565, which stores 2 bytes per pixel
        // instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Must run before the listeners below, because it assigns the list view, send button and
        // input field they are attached to.
        initialiseDiscussionView();

        // Pulling down asks for an older page, pulling up reloads the newest page; the flag set
        // here tells the task which one it is doing.
        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshView(refreshView);
            }

            // When online it starts a non-first load, which shows no progress dialog and does not
            // read the cache. When offline no task will end the refresh, so onRefreshComplete is
            // called here or the header would stay in its refreshing state.
            public void refreshView(PullToRefreshBase<ListView> pulldownView) {
                String label = sdf.format(new Date());
                pulldownView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pulldownView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });

        btn_messenger_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is copied into a field because the send task reads it later on a
                // background thread.
                postCommentText = comment_editext.getText().toString();
                // Empty input is ignored, and isLocked blocks sending even if the input still
                // holds text from before the lock.
                if (!TextUtils.isEmpty(postCommentText) && !isLocked) {
                    postMessage();
                }
            }
        });
        comment_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });


        // Returning false lets the EditText handle the touch as well, so cursor placement and the
        // keyboard still work.
        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                return false;
            }
        });


        // setup basic view
        setupViews(rootView, true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments nothing is loaded, since loadData is only reached from the callback
        // below.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            parseArguments(0, new BaseFragment.GetObjectListener() {

                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onCompleted(String products) {
                    // parseObject fills loungeObject from the string handed back by
                    // parseArguments; the block below only runs when that yields a lounge.
                    if (products != null) {
                        parseObject(0, products);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // Initialised chasse TAG
                        loungeTag = loungeObject.getLoungeTag();
                        // The file name comes from a format string and loungeID, so each lounge
                        // gets its own cache file.
                        mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);

                        //LimitChat enable
                        MesLounges chasseiTarModel = HuntDB.getInstance().get(loungeID);
                        // The lock applies only when the stored lounge says the user is not an
                        // admin and adding chat is not allowed. For example, isAdmin 0 with
                        // allowAddChat 0 locks the input, while isAdmin 1 never locks it here.
                        if (chasseiTarModel != null && chasseiTarModel.getIsAdmin() == 0 && chasseiTarModel.getAllowAddChat() == 0) {
                            isLocked = true;
                            comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                            comment_editext.setEnabled(false);
                            btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
                            ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                        }
                    }

                    // Called after loungeID and mCacheFileName are set, because the load task
                    // builds its URL and cache path from them.
                    loadData();
                }
            });
        }

        // initialise header bar
        if (loungeObject != null) {
            // Falls back to the loungeID field when loungeObject is not yet set, which happens if
            // the argument callback has not run by this point.
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        } else {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        }
        // Marks the chat tab as the active one; every other tab gets its inactive icon and grey
        // text.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_active);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        // Read before initSocketIO registers onNewMessage, which compares each message owner
        // against this id.
        currentUserID = PreferenceManager.getUserId(mActivity);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        // If the argument callback has not yet set loungeTag, initSocketIO fetches the tag itself
        // before joining the room.
        initSocketIO();
    }

    /**
     * Sends the typed text, either through the server or, offline, as a pending publication that
     * is shown and cached locally straight away.
     */
    public void postMessage() {

        if (InternetConnection.isConnected(mActivity)) {
            // Online, the list only changes once the server answers; see
            // SendMessageDoInBackround.runPostExecute.
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {
            showToast(R.string.send_message_without_network);
            // Offline, the input is cleared at once because the message has already been kept as a
            // pending row.
            comment_editext.setText("");
            // insert pending message into local db
            PendingPublication pendingPublication = new PendingPublication();
            // The same random UUID becomes the pending row's id and the guid in the cached JSON,
            // which ties the two together.
            String guid = UUID.randomUUID().toString();
            pendingPublication.setId(guid);
            // The pending content is emoji-encoded like the online POST body, while the Discussion
            // shown below keeps the raw text.
            pendingPublication.setContent(EmojiTextUtils.encodeEmoji(postCommentText));
            pendingPublication.setType("CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
            // Appending "" turns the int lounge id into the string the pending row stores.
            pendingPublication.setPublicationChasse(loungeID + "");

            // The provider insert happens before the list is updated; if it fails, the error is
            // only logged and the message is still shown.
            savePendingMessage(pendingPublication);
            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            // Setting the current user as owner makes the adapter draw this row in the own-message
            // layout, with its delete action.
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setOwnerFullName(PreferenceManager.getFirstName(getActivity()) + " " + PreferenceManager.getLastName(getActivity()));
            discussion.setOwnerUserTag(PreferenceManager.getUsertag(getActivity()));
            discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
            // The row is appended at the end, among the newest messages, and the list is not
            // re-sorted.
            discussionList.add(discussion);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
            no_data_tv.setVisibility(View.GONE);
            String response = loadCommonJsonFile(mCacheFileName);
            try {
                // The cache entry is built with content, created, guid and an owner object holding
                // id, usertag, fullname and profilepicture, all nested under "message".
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("content", discussion.getContent());
                jsonObject1.put("created", discussion.getCreated());
                jsonObject1.put("guid", guid);
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("id", discussion.getOwnerId());
                jsonObject2.put("usertag", discussion.getOwnerUserTag());
                jsonObject2.put("fullname", discussion.getOwnerFullName());
                jsonObject2.put("profilepicture", discussion.getOwnerProfilePicture());
                jsonObject1.put("owner", jsonObject2);

                jsonObject.put("message", jsonObject1);
                //Parsing overall jsonResponse
                if (jsonObject.has("message")) {
                    JSONObject jsonObject4 = jsonObject.getJSONObject("message");
                    //Saving only messages DIscussion object(which u parsed above )
                    JSONObject jsonObject5 = new JSONObject();
                    //Storing messages object into JsonArray,coz we have to store message object in overall json in which we have a JsonArray   "messages" : [ ........]
                    JSONArray jsonArray1 = new JSONArray();
                    // The new entry goes to index 0 and the old entries are copied after it in
                    // their order. For example, a cache of [A, B] becomes [new, A, B].
                    jsonArray1.put(jsonObject4);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject3 = new JSONObject(response);
                        //Getting the Loading Stored JsonArray
                        if (jsonObject3.has("messages")) {
                            JSONArray jsonArray = jsonObject3.getJSONArray("messages");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonArray1.put(jsonArray.getJSONObject(i));
                            }
                        }
                    }
                    jsonObject5.put("messages", jsonArray1);
                    // The whole file is rewritten with a single "messages" key, so any other
                    // top-level key in the old file is dropped.
                    writeCommonJsonfile(mCacheFileName, jsonObject5.toString());
                }

            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the socket and its listeners when the view goes away, because those listeners
        // touch the fragment's views.
        destroySocketIO();
    }

    public void initialiseDiscussionView() {

        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        // The inner ListView is what receives the adapter and where selection and scrolling are
        // applied.
        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        // BOTH turns on both gestures handled by the refresh listener: down for older pages, up
        // for the newest page.
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Both branches start a first load. The task's constructor checks connectivity again and, when
     * offline, reads only the cache; the offline branch just adds a toast.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }

    public void initSocketIO() {
        System.out.println("ChasseDiscussion initSocketIO");
        // The activity's shared socket is used first, and a socket of this fragment's own is
        // created only when there is none.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                // Marks the socket as owned here, so destroySocketIO disconnects only this one and
                // never the shared socket.
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // If IO.socket threw URISyntaxException, mSocket is still null and the screen gets no live
        // updates.
        if (mSocket == null) {
            return;
        }
        System.out.println("ChasseDiscussion initSocketIO on callbcak");
        // Listeners are attached whichever socket is used, and destroySocketIO detaches them the
        // same way.
        mSocket.on("npevent-lounge:message", onNewMessage);
        mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
        Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);
        // Joining the room needs the tag; when it is empty the tag is fetched first and the join
        // happens in that task's onPostExecute.
        if (!TextUtils.isEmpty(loungeTag)) {
            attemptLogin();
        } else {
            new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public void destroySocketIO() {
        System.out.println("ChasseDiscussion destroySocketIO");
        if (mSocket == null) {
            return;
        }
        // A shared socket stays connected for the rest of the activity; only a socket created here
        // is disconnected.
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        System.out.println("ChasseDiscussion destroySocketIO off callback");
        // The listeners are removed even from a shared socket; otherwise it would keep calling
        // them after this fragment's views are gone.
        mSocket.off("npevent-lounge:message", onNewMessage);
        mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);

    }

    /**
     * True only when initSocketIO created the socket itself instead of taking the activity's one.
     */
    private boolean isNeedToReleaseSocket = false;
    /**
     * Message id of the first row after the first full load. onDetach compares it against the
     * first row that is shown at that time.
     */
    private String lastDiscussionID = "";

    /**
     * Emits the room join with the lounge tag. It relies on mSocket being non-null, which both
     * callers ensure: initSocketIO returns early on null, and the tag task is only started after
     * that check.
     */
    private void attemptLogin() {
        mSocket.emit("npevent-lounge:join", loungeTag);

    }

    private Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args != null && args.length > 0) {
                Log.e("ChasseDiscussion", "onConnectError " + args[0].toString());
            } else
                Log.e("ChasseDiscussion", "onConnectError");
        }
    };
    /**
     * Id of the last socket message that was accepted. Only an immediate repeat of that same id is
     * dropped, not a repeat of an older one.
     */
    private String mLastMessageId = "";


    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            // The Socket.IO client calls listeners on its own thread, so the list, adapter and
            // view work is moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    System.out.println("ChasseDiscussion ===> onNewMessage " + ((JSONObject)args[0]).toString());
                    Discussion discussion = DataParseUtils.parseLoungeMessage((JSONObject)args[0]);
                    if (discussion != null) {
                        // Own messages are skipped because the sender's copy is already added from
                        // the POST response or by the offline path.
                        if (!currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                            if (mLastMessageId.equalsIgnoreCase(discussion.getMessageId())) {
                                return;
                            }
                            mLastMessageId = discussion.getMessageId();
                            discussionList.add(discussion);
                            discussionListAdapter.notifyDataSetChanged();

                            scrollMyListViewToBottom();
                            String response = loadCommonJsonFile(mCacheFileName);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArray1 = new JSONArray();
                                // The raw event JSON goes first and the cached entries are copied
                                // after it; only the "messages" key is written back.
                                jsonArray1.put((JSONObject)args[0]);
                                if (!TextUtils.isEmpty(response)) {
                                    //Getting Overall json response from previously stored files
                                    JSONObject jsonObject3 = new JSONObject(response);
                                    if (jsonObject3.has("messages")) {
                                        JSONArray jsonArray = jsonObject3.getJSONArray("messages");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            jsonArray1.put(jsonArray.getJSONObject(i));
                                        }

                                    }


                                }
                                jsonObject.put("messages", jsonArray1);
                                writeCommonJsonfile(mCacheFileName, jsonObject.toString());
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });

        }
    };

    @Override
    protected void showMurTab() {
        ChasseMurFragment saorSaulFirstFragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        // A new Mur fragment is added when this screen was opened from a discussion screen or none
        // is registered yet; otherwise onBackPress returns to the existing one. For example, from
        // "DiscussionDetailFragment" always creates a new one.
        if (isFromDiscussion() || saorSaulFirstFragment == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment firstFragment = new ChasseMurFragment();
            firstFragment.setArguments(args);
            // add keeps this fragment in the container underneath the new one, unlike the replace
            // used by the other tabs.
            transaction.add(R.id.content_frame, firstFragment, "ChasseMurFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        isFromDiscussion();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        // The previous map fragment's map is cleared before a new map fragment replaces the
        // content.
        ChasseMapFragment prevFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (prevFrag != null) {
            prevFrag.clearMapInstance();
        }
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment chasseMap = new ChasseMapFragment();
        chasseMap.setArguments(args);
        // replace with addToBackStack destroys this fragment's view, which runs onDestroyView and
        // detaches the socket listeners; going back recreates the view.
        transaction.replace(R.id.content_frame, chasseMap, "ChasseMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        isFromDiscussion();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings chasseMap = new ChasseSettings();
        chasseMap.setArguments(args);
        transaction.replace(R.id.content_frame, chasseMap, "ChasseSettings");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showMembers() {

        // Any exception from building or committing the transaction is only logged, and the screen
        // stays as it is.
        try {
            isFromDiscussion();
            Bundle args = new Bundle();
            args.putString("from", "GroupMur");
            args.putParcelable("chasseObject", loungeObject);
            args.putInt("chasseID", loungeID);
            args.putBoolean("isAdmin", isAdmin);
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            // Admins get member management and everyone else gets the info fragment; both receive
            // the same arguments.
            if (isAdmin) {
                ChasseMembersManagement chasseMembers = new ChasseMembersManagement();
                chasseMembers.setArguments(args);
                transaction.replace(R.id.content_frame, chasseMembers, "ChasseMembersManagement");
            } else {
                ChasseNonAdminInfoFragment chasseMembers = new ChasseNonAdminInfoFragment();
                chasseMembers.setArguments(args);
                transaction.replace(R.id.content_frame, chasseMembers, "ChasseNonAdminInfoFragment");
            }

            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private boolean isFromDiscussion() {
        // True when from is exactly one of the two discussion screen tags.
        return from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment");
    }

    /**
     * Deletes one of the user's own messages on the server and, on success, removes it from the
     * list and from the cache file.
     */
    private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Discussion mDiscussion;

        public DeleteMyChatMessageInBackground(Discussion mDiscussion) {
            this.mDiscussion = mDiscussion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is hidden in onPostExecute, but only if the fragment is still added by
            // then.
            showProgressDialog(true);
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
            if (isAdded()) {
                showProgressDialog(false);
                // The list and cache change only on code 200; every other code was already handled
                // in getWebserviceDetails.
                if (response.code == 200) {
                    // Removes the same Discussion object that the row's delete button was bound
                    // to.
                    discussionList.remove(mDiscussion);
                    discussionListAdapter.notifyDataSetChanged();
                    try {
                        // This local response shadows the field and holds the cached file text,
                        // not the web response.
                        String response = loadCommonJsonFile(mCacheFileName);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("messages");
                            JSONArray jsonArray1 = new JSONArray();
                            // Entries whose "id" equals the message id, ignoring case, are dropped
                            // and the rest keep their order. For example, ids [5, 7] with 7
                            // deleted become [5]. An empty array means nothing is rewritten.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    if (!object.getString("id").equalsIgnoreCase(mDiscussion.getMessageId())) {
                                        jsonArray1.put(object);
                                    }
                                }
                                jsonObject.put("messages", jsonArray1);

                                writeCommonJsonfile(mCacheFileName, jsonObject.toString());
                            }

                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from the message id alone, with no lounge id.
                String url = "v1/lounges/%s/message";
                url = String.format(url, mDiscussion.getMessageId());
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:

                        break;
                    // 503 finishes the activity and opens MaintenanceActivity; NEW_TASK together
                    // with CLEAR_TASK make it the only activity, in a fresh task.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's text, or a generic error when the body
                        // is empty.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Fetches the lounge to learn its tag when it was not known at socket setup, and then joins
     * the room.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private JSONObject jsonObj;

        public GetLoungeTagInBackround() {

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Joins only if the fragment is still added and a tag was found; a failed fetch leaves
            // the room unjoined.
            if (isAdded() && !TextUtils.isEmpty(loungeTag)) {
                attemptLogin();
            }

            super.onPostExecute(result);

        }

        public void getWebserviceDetails() {
            try {
                // GET on the lounges path plus the lounge id; the tag is read from the "lounge"
                // object of the answer.
                String URL = getString(R.string.lounges_url) + "/" + loungeID;
                response = BaseWebService.getInstance().get(URL);
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    MesLounges chasse = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                    if (chasse != null) {
                        // loungeTag is written on the background thread, and AsyncTask makes
                        // writes from doInBackground visible to onPostExecute, which reads it
                        // next.
                        loungeTag = chasse.getLoungeTag();
                    }

                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Orders messages by their created time, earliest first.
     */
    public static class CategoryComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion compare1, Discussion compare2) {
            try {
                String dateStr1 = (compare1.getCreated());
                String dateStr2 = (compare2.getCreated());
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                // Two created values an hour apart compare as negative, so the earlier one sorts
                // first.
                return sdf2.parse(dateStr1).compareTo(sdf2.parse(dateStr2));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when either value is null or does not parse; -1 treats the first argument as
            // the earlier one.
            return -1;
        }


    }

    /**
     * Posts the typed message, retries once after a silent re-login on 401, and on success appends
     * the server's copy to the list and the cache.
     */
    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj;
        private Discussion discussion;
        private Intent intent;

        public SendMessageDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // The default of 400 means that if the POST throws before a response exists,
            // runPostExecute takes neither the 200 nor the 403 branch and the input keeps its
            // text.
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();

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

                // The body carries the emoji-encoded text and the current time from DateUtils.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_post);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                jsonObject.put("create_time", DateUtils.getCurrentFrDateTime());
                response = BaseWebService.getInstance().post(url, jsonObject.toString());
                switch (response.code) {
                    // 200 and 403 are dealt with after the switch and in runPostExecute.
                    case 200:
                        break;
                    case 403:
                        break;
                    case 401:
                        // On 401 with a saved login, the user is logged in again with the stored
                        // credentials; without a saved login, the session is cleared and deConnect
                        // runs on the UI thread.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String urlFB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlFB);
                            } else {
                                // The email and password are URL-encoded before they go into the
                                // query string.
                                String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the new profile and session are saved, the whole
                                    // method runs again to repeat the POST; the retry replaces
                                    // response, and the rest of this call reads the new value.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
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
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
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

                // The message is parsed only on 200; otherwise discussion stays null and
                // runPostExecute adds nothing.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("message")) {
                        discussion = DataParseUtils.parseLoungeMessage(jsonObj.getJSONObject("message"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {

            if (response.code == 200) {
                comment_editext.setText("");
                // The input is cleared on every 200, but only a parsed message with content is
                // added to the list.
                if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                    discussionList.add(discussion);
                    discussionListAdapter.notifyDataSetChanged();
                    scrollMyListViewToBottom();
                    no_data_tv.setVisibility(View.GONE);
                    // In this block, response is the cached text, while this.response is the web
                    // response whose "message" gets cached.
                    String response = loadCommonJsonFile(mCacheFileName);
                    try {
                        JSONObject jsonObject = new JSONObject(this.response.content);
                        if (jsonObject.has("message")) {
                            //Parsing overall jsonResponse
                            JSONObject jsonObject4 = jsonObject.getJSONObject("message");
                            //Saving only messages DIscussion object(which u parsed above )
                            JSONObject jsonObject5 = new JSONObject();
                            //Storing messages object into JsonArray,coz we have to store message object in overall json in which we have a JsonArray   "messages" : [ ........]
                            JSONArray jsonArray1 = new JSONArray();
                            // The server's message goes first and the cached entries are copied
                            // after it.
                            jsonArray1.put(jsonObject4);

                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject3 = new JSONObject(response);
                                //Getting the Loading Stored JsonArray
                                if (jsonObject3.has("messages")) {
                                    JSONArray jsonArray = jsonObject3.getJSONArray("messages");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonArray1.put(jsonArray.getJSONObject(i));
                                    }
                                }
                            }
                            jsonObject5.put("messages", jsonArray1);
                            writeCommonJsonfile(mCacheFileName, jsonObject5.toString());
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (response.code == 403) {
                showToast(R.string.chasse_discussion_limit_chat);
                isLocked = true;
                comment_editext.setText("");
                comment_editext.setHint(mActivity.getResources().getString(R.string.chasses_chat_hint_limit_chat));
                comment_editext.setEnabled(false);
                btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
                ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                //Update db
                MesLounges model = HuntDB.getInstance().get(loungeID);
                if (model != null) {
                    model.setAllowAddChat(0);
                    HuntDB.getInstance().update(model);
                }
            }
        }
    }

    /**
     * Loads the message list. On a first load it shows the cached rows first and then the server's
     * newest page; on a refresh it fetches either an older page or the newest page again.
     */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj;
        private Intent intent;
        /**
         * A first load reads the cache, shows the blocking progress dialog and rewrites the cache
         * with the server's answer.
         */
        private boolean isFirstLoad = true;
        /**
         * Connectivity is checked when the task is constructed; false means only the cache is
         * read.
         */
        private boolean isLoadFromServer = true;

        public GetDiscussionDoInBackround(boolean isFirstLoad) {

            this.isFirstLoad = isFirstLoad;
            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here keeps rows from an earlier run out of this run's merge.
            tempDiscussionList.clear();
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            response = new WebResponse();
            response.code = 400;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                // the cached rows: the server's may be put in tempDiscussionList while these are shown
                ArrayList<Discussion> cachedRows = tempDiscussionList;
                runPostExecute();
                if (discussionList.size() > 0) {
                    // The dialog is hidden early only if cached rows are shown; otherwise it stays
                    // until onPostExecute.
                    showProgressDialog(false);
                }
                cachedRows.clear();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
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
                try {
                    // Only a first load reads the cache. Setting code 200 mirrors a successful
                    // answer, and publishProgress shows the cached rows before the network request
                    // ends.
                    if (isFirstLoad) {
                        //Load Respnse from temp dir
                        response.content = loadCommonJsonFile(mCacheFileName);
                        if (!TextUtils.isEmpty(response.content)) {
                            response.code = 200;
                            parseData(tempDiscussionList);
                            publishProgress();
                        }
                    }
                } catch (Exception ex) {

                }
                // Offline, the task stops after the cache step; onPostExecute still runs and ends
                // the refresh.
                if (!isLoadFromServer) {
                    return;
                }
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_get) + "/offset?";
                // A pull-down after the first load skips the rows already shown. For example, with
                // 25 rows it asks for limit=10&offset=25, the next ten older messages; every other
                // load asks for offset=0, the newest ten.
                if (!isFirstLoad && isPulldown) {
                    url += "limit=10&offset=" + discussionList.size();
                } else {
                    url += "limit=10&offset=0";
                }

                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            // read into a list of their own, then put in place: the cached rows may still be being shown
                            // (onProgressUpdate), and that clears the list it shows
                            ArrayList<Discussion> serverRows = new ArrayList<Discussion>();
                            parseData(serverRows);
                            tempDiscussionList = serverRows;
                            // Only a first load writes the cache, and the raw response replaces
                            // the whole file; a pull-up fetches offset 0 too but leaves the file
                            // alone.
                            if (isLoadFromServer && isFirstLoad) {
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }

                        }
                        break;
                    case 401:
                        // Same re-login flow as in SendMessageDoInBackround, except that other
                        // login codes show nothing here.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String urlFB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(urlFB);
                            } else {
                                String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The repeated call runs the whole method again, including the
                                    // cache step when this is a first load.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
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
                    case 1000:
                        // For code 1000 the server's text is shown as a toast.
                        showToast(response.content);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        /**
         * Reads the "messages" array of response.content into rows and skips entries that parse to
         * null; a missing key throws JSONException to the caller.
         */
        private void parseData(ArrayList<Discussion> rows) throws JSONException {
            JSONObject jsonObject = new JSONObject(response.content);
            JSONArray jsonArray = jsonObject.getJSONArray("messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                Discussion discussion = DataParseUtils.parseLoungeMessage(jsonArray.getJSONObject(i));
                if (discussion != null) {
                    rows.add(discussion);
                }
            }
        }

        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                // Existing rows are kept only for a pull-down after the first load, so the older
                // page is merged in; every other load replaces the list.
                if ((isPulldown && !isFirstLoad) || discussionList == null) {
                    // do nothing
                } else {
                    discussionList.clear();
                }
                discussionList.addAll(tempDiscussionList);
                // Sorting puts the merged older page above the current rows. For example, 10 rows
                // plus 10 older ones give 20, with the older ten first.
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();

                // After a pull-down the list jumps to the top, where the older rows landed;
                // otherwise it goes to the newest row at the bottom.
                if (!isFirstLoad && isPulldown) {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                } else {
                    scrollMyListViewToBottom();
                    if (TextUtils.isEmpty(lastDiscussionID)) {
                        // Recorded once, from the first row after the sort.
                        lastDiscussionID = discussionList.get(0).getMessageId();
                    }
                }
                no_data_tv.setVisibility(View.GONE);
            } else if ((isFirstLoad || !isPulldown) && discussionList.size() == 0) {
                no_data_tv.setVisibility(View.VISIBLE);
            }

            // Ends the refresh on every call, including the pass that shows cached rows.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    private void scrollMyListViewToBottom() {
        // post defers the selection until the list has handled the adapter change, so the count
        // already includes the new row.
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Reads discussionList directly, so the row count follows the list the moment it changes.
     */
    public class DiscussionListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DiscussionListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflation and view lookups happen only for a new row view; a recycled view reuses
            // the holder kept in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_discussion_listitem, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);

                holder.my_user_name_tv = (TextView) convertView.findViewById(R.id.my_name_tv);
                holder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                holder.my_prof_image = (ImageView) convertView.findViewById(R.id.my_profile_image);
                holder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);
                holder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
                holder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);
                holder.rl_delete = (RelativeLayout) convertView.findViewById(R.id.delete);
                holder.user_name_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(helevita_regular);
                holder.time_tv.setTypeface(helevita_regular);
                holder.my_user_name_tv.setTypeface(helevita_regular);
                holder.my_desc_tv.setTypeface(helevita_regular);
                holder.my_time_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row view holds both the own and the friend layout, and exactly one of them is
            // made visible.
            final Discussion discussion = discussionList.get(position);
            String profile_url = BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture();
            // A row counts as the user's own when its owner id matches the stored user id,
            // ignoring case.
            if (discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);
                holder.my_desc_tv.setText(CommonMethods.unescapeText(discussion.getContent()));
                try {
                    String time = discussion.getCreated();
                    // Empty or literal "null" times are skipped; other values are parsed with
                    // sdf_input and shown with sdf_output, and a parse failure is only logged.
                    if (!TextUtils.isEmpty(time) && !time.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(time);
                        String time2 = DateUtils.sdf_output.format(date);
                        holder.my_time_tv.setText(time2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener is set again on every bind so that it captures this row's
                // Discussion, and a recycled view never deletes another row's message.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete runs only after the user confirms, and only when
                                // connected.
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new DeleteMyChatMessageInBackground(discussion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });
            } else {
                holder.my_layout.setVisibility(View.GONE);
                holder.friend_layout.setVisibility(View.VISIBLE);
                holder.desc_tv.setText(CommonMethods.unescapeText(discussion.getContent()));
                // The avatar URL is the base image URL followed by the owner's picture path, drawn
                // with the rounded avatar options.
                imageLoader.displayImage(profile_url, holder.prof_image, options);
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")) {
                    holder.user_name_tv.setText(discussion.getOwnerFullName());
                }

                try {
                    String time = discussion.getCreated();
                    if (!TextUtils.isEmpty(time) && !time.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(time);
                        String time2 = DateUtils.sdf_output.format(date);
                        holder.time_tv.setText(time2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holds the views of both layouts so getView never has to look them up again on a recycled
         * row.
         */
        class ViewHolder {
            ImageView my_prof_image, prof_image;
            TextView desc_tv, time_tv, user_name_tv, my_desc_tv, my_time_tv, my_user_name_tv;
            RelativeLayout my_layout, friend_layout, rl_delete;
        }
    }

    /**
     * Inserts the pending message into the publication provider under the user's email as account,
     * then asks the sync adapter to run for that same account; any failure is only logged.
     */
    public void savePendingMessage(PendingPublication pendingPublication) {
        try {
            Logger.d(" savePendingMessage ", "save Pending message start");

            ContentResolver resolver = mActivity.getContentResolver();
            ContentValues cVal = new ContentValues();
            cVal.put("entry_id", pendingPublication.getId());
            cVal.put("content", pendingPublication.getContent());
            cVal.put("chasses", pendingPublication.getPublicationChasse());
            cVal.put("mediaType", pendingPublication.getType());
            cVal.put("accountName", PreferenceManager.getEmail(mActivity));
            cVal.put("createdTime", pendingPublication.getCreatedTime());
            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, cVal);
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The "conversion_updated" flag is saved when the first row still has the id recorded at
        // the first load, or when the list is empty but an id was recorded. For example, recorded
        // m1 with first row m1 saves it, while first row m0 after loading an older page does not.
        if (discussionList.size() > 0) {
            if (discussionList.get(0).getMessageId().equalsIgnoreCase(lastDiscussionID)) {
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
            }
        } else {
            if (!TextUtils.isEmpty(lastDiscussionID))
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
        }
    }

    /**
     * Applies a lounge permission change pushed over the socket: it locks or unlocks the input,
     * and leaves the screen when chat may no longer be shown.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            try {
                Object obj = args[0];
                Log.i("npevent-lounge:change ", obj.toString());
                if (obj instanceof JSONObject) {
                    final JSONObject chasse = (JSONObject) obj;
                    // getInt throws when a key is missing, and the catch below then drops the
                    // whole event.
                    int loungeId = chasse.getInt("id");

                    final int allow_add_chat = chasse.getInt("allow_add_chat");
                    final int allow_show_chat = chasse.getInt("allow_show_chat");
                    int allow_add = chasse.getInt("allow_add");
                    int allow_show = chasse.getInt("allow_show");

                    // Only events for this lounge change anything, and admins are never affected.
                    if (loungeId == loungeID && !isAdmin) {
                        // loungeObject is updated on the socket thread; the view changes are
                        // posted to the UI thread below.
                        loungeObject.setAllowAdd(allow_add);
                        loungeObject.setAllowAddChat(allow_add_chat);
                        loungeObject.setAllowshow(allow_show);
                        loungeObject.setAllowshowChat(allow_show_chat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // allow_add_chat 0 locks the input and any other value restores
                                // the normal hint, enabled state and icons.
                                if (allow_add_chat == 0) { //The case to lock chat
                                    isLocked = true;
                                    comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                    comment_editext.setEnabled(false);
                                    btn_messenger_send.setImageResource(R.drawable.chasse_send_post_disabled);
                                    ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                                } else {
                                    //The case to unlock chat
                                    isLocked = false;
                                    comment_editext.setHint(R.string.chat_edit_text_hint);
                                    comment_editext.setEnabled(true);
                                    btn_messenger_send.setImageResource(R.drawable.chasse_send_post);
                                    ic_chasse_hangout.setImageResource(R.drawable.ic_chasse_hangout);
                                }

                                // allow_show_chat 0 leaves the chat through onBackPress.
                                if (allow_show_chat == 0) {
                                    onBackPress();
                                }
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
