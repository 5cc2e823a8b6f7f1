/*
 * Shows one group's chat as a list of messages and lets the user send, receive and delete them. It
 * keeps a JSON cache file for each group so the list can appear before the server answers, or with
 * no network at all. Once the arguments are parsed, a GetDiscussionDoInBackround task shows the
 * cached messages and then replaces them with the newest page from the server. Pulling the list
 * down fetches older pages by offset. Online sends go through SendMessageDoInBackround; offline
 * sends are queued as pending publications for the sync adapter. A Socket.IO connection joins the
 * group's room by tag, adds other users' messages and reacts to permission changes; sends,
 * received messages and deletions also rewrite the cache, with new messages put first in its
 * messages array.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import fr.elnobex.naturapass.bean.MesGroupItem;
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
import fr.elnobex.naturapass.database.GroupDB;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses groupID, groupObject, mActivity, imageLoader, helevita_regular and the toast, progress,
 * cache-file and header-bar helpers without declaring them here. groupID and groupObject must be
 * set from the arguments before the cache name, the request URLs and the lock state refer to this
 * group.
 */
public class GroupChatFragment extends BaseFragment {

    private View rootView;

    private ImageButton envoyer_tv;
    /**
     * Room name used to join the group's socket channel. It is filled from groupObject, or by
     * GetLoungeTagInBackround when it is still empty when the socket starts.
     */
    private String groupTag = null;
    /**
     * Text captured at the moment Send is tapped. Both the online task and the offline path read
     * this field rather than the edit box, so clearing or editing the box afterwards does not
     * change what is sent.
     */
    private String postCommentText = "";
    /**
     * Name of the screen that opened this one, read from the arguments. isFromDiscussion compares
     * it to decide how the wall tab is reached.
     */
    private String from = "";

    /**
     * Avatar options, used only for other members' pictures in the adapter.
     */
    private DisplayImageOptions options;

    /**
     * Staging list. GetDiscussionDoInBackround parses cached or server rows into it off the main
     * thread, and runPostExecute then merges it into discussionList on the main thread.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();
    /**
     * The adapter's data. After each load it is sorted oldest first by CategoryComparator; sends
     * and socket messages are appended at the end without re-sorting.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private ListView discussionListView;
    private DiscussionListAdapter discussionListAdapter;
    /**
     * Formats only the last-updated label of the pull-to-refresh header.
     */
    private SimpleDateFormat sdf;

    private InputMethodManager imm;

    /**
     * Taken from the arguments. When true, permission-change events from the socket are ignored,
     * so an admin is never locked by them.
     */
    private boolean isAdmin = false;
    /**
     * Per-group cache file name, derived from groupID once the arguments are parsed. Every cache
     * read and write in this class goes through it.
     */
    private String mCacheFileName = "";
    /**
     * Direction of the latest refresh gesture. true means pull-down, which loads older messages by
     * offset and keeps the current rows; false means pull-up, which reloads the newest page and
     * replaces the list.
     */
    private boolean isPulldown = false;
    /**
     * Compared with each incoming socket message's owner, so the user's own messages are not added
     * twice.
     */
    private String currentUserID = "";
    private Socket mSocket;
    /**
     * true only when this fragment built the socket itself because the activity had none.
     * destroySocketIO then disconnects it; a socket borrowed from the activity is left connected.
     */
    private boolean isNeedToReleaseSocket = false;

    private EditText comment_editext;

    /**
     * Id of the first row after the first load that is not a pull-down. onDetach compares it with
     * the first row at that time to set the conversion_updated preference.
     */
    private String lastDiscussionID = "";

    /**
     * While set, the Send click ignores taps. It is set from the group's permissions, by a
     * permission-change event or by a 403 from the send call, and only a permission-change event
     * that allows posting clears it.
     */
    private boolean isLocked = false;

    private ImageView ic_group_hangout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_chat_layout, container, false);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Pattern for the header label: day-month-year and a 12-hour clock with an AM/PM marker.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

        // Avatars show a circular placeholder while loading, for an empty URL and on failure. They
        // are drawn with rounded corners of radius 90 and cached both in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Must run before the listeners below, because it assigns the list, the send button and
        // the edit box they are attached to.
        initialiseDiscussionView();
        // initialiseDiscussionView sets mode BOTH, so both gestures reach this listener. Each
        // gesture records its direction in isPulldown and then starts a load that is not a first
        // load.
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

            // Stamps the header with the current time. Online it starts a load, which calls
            // onRefreshComplete when it finishes; offline it stops the spinner at once and shows
            // the no-network toast.
            public void refreshView(PullToRefreshBase<ListView> refreshView) {
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });

        // The text is copied before it is checked, so the send paths use exactly what was on
        // screen. An empty box or a locked chat does nothing.
        envoyer_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                postCommentText = comment_editext.getText().toString();
                if (!TextUtils.isEmpty(postCommentText) && !isLocked) {
                    postMessage();
                }
            }
        });

        // A tap shows the cursor and takes focus.
        comment_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });

        // A touch does the same as a tap. Returning false leaves the touch to the edit box's own
        // handling, so typing and selection keep working.
        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                return false;
            }
        });

        setupViews(rootView, true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the group fields stay unset and nothing is loaded. The header bar and
        // the socket are still set up below.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");

            // The base class resolves the arguments. The callback parses the returned group JSON,
            // if there is any, into groupObject, derives the tag, id and cache name from it,
            // applies the lock, and then starts loading messages.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String object) {
                    if (object != null) {
                        parseObject(1, object);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        groupTag = groupObject.getGroupTag();
                        mCacheFileName = getString(R.string.group_chat_cache_file, groupID);

                        // isAdmin must be 0, so the first test reduces to allowShowChat == 1. The
                        // box is therefore locked for a non-admin who may read the chat but not
                        // post. For example, isAdmin 0, allowShowChat 1 and allowAddChat 0 locks
                        // it, while an admin is never locked here.
                        if (groupObject != null && (groupObject.getIsAdmin() == 1 || groupObject.getAllowshowChat() == 1)
                                && groupObject.getAllowAddChat() == 0 && groupObject.getIsAdmin() == 0) {
                            isLocked = true;
                            comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                            comment_editext.setEnabled(false);
                            envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                            ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);
                        }
                    }

                    // Runs after the fields above are set, so the first load uses this group's id
                    // and cache file.
                    loadData();
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }

        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(3);

        // Must be read before the socket starts, so that onNewMessage can recognise the user's own
        // messages.
        currentUserID = PreferenceManager.getUserId(mActivity);
        // If the callback above has not set groupTag yet, initSocketIO fetches the group from the
        // server and joins the room when the reply arrives.
        initSocketIO();
    }

    /**
     * Online, the server call adds the message to the list when it succeeds. Offline, the message
     * is queued for the sync adapter, shown at once as the user's own row and prepended to the
     * cache, so the next cached load still shows it.
     */
    public void postMessage() {
        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.send_message_without_network);

            comment_editext.setText("");

            // The same random GUID goes into the queued publication and, under the key guid, into
            // the cached copy of the message.
            PendingPublication publication = new PendingPublication();
            String guid = UUID.randomUUID().toString();
            publication.setId(guid);
            // The queued content is emoji-encoded, as in the online send. The list row below keeps
            // the raw text.
            publication.setContent(EmojiTextUtils.encodeEmoji(postCommentText));
            publication.setType("GROUP_CHAT_MESSAGE_TYPE");
            publication.setCreatedTime(DateUtils.getCurrentFrDateTime());
            publication.setPublicationGroup(groupID + "");

            savePendingMessage(publication);

            // Built from the stored profile, so the adapter's owner-id check shows it as the
            // user's own message, with the delete button.
            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(publication.getCreatedTime());
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setOwnerFullName(PreferenceManager.getFirstName(getActivity()) + " " + PreferenceManager.getLastName(getActivity()));
            discussion.setOwnerUserTag(PreferenceManager.getUsertag(getActivity()));
            discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
            discussionList.add(discussion);

            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();

            // Read before the new entry is built. The array written below holds the new message
            // followed by every cached one, so an empty cache file gives a one-message array.
            String cachedJsonStr = loadCommonJsonFile(mCacheFileName);
            try {
                // Wraps the entry in a message object shaped like the send reply, holding content,
                // created, guid and an owner with id, usertag, fullname and profilepicture.
                JSONObject messageJsonObj = new JSONObject();
                JSONObject messageOjObj = new JSONObject();
                messageOjObj.put("content", discussion.getContent());
                messageOjObj.put("created", discussion.getCreated());
                messageOjObj.put("guid", guid);

                JSONObject memberObjJS = new JSONObject();
                memberObjJS.put("id", discussion.getOwnerId());
                memberObjJS.put("usertag", discussion.getOwnerUserTag());
                memberObjJS.put("fullname", discussion.getOwnerFullName());

                memberObjJS.put("profilepicture", discussion.getOwnerProfilePicture());

                messageOjObj.put("owner", memberObjJS);
                messageJsonObj.put("message", messageOjObj);

                if (messageJsonObj.has("message")) {
                    JSONObject messageJS = messageJsonObj.getJSONObject("message");

                    JSONObject jsonobject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();

                    jsonArray.put(messageJS);

                    if (!TextUtils.isEmpty(cachedJsonStr)) {
                        JSONObject commentJs = new JSONObject(cachedJsonStr);

                        if (commentJs.has("messages")) {
                            JSONArray commentsJAry = commentJs.getJSONArray("messages");
                            for (int i = 0; i < commentsJAry.length(); i++) {
                                jsonArray.put(commentsJAry.getJSONObject(i));
                            }
                        }
                    }

                    jsonobject.put("messages", jsonArray);
                    writeCommonJsonfile(mCacheFileName, jsonobject.toString());
                }

            } catch (Exception e) {
                // A cache error is only printed. By this point the pending publication has been
                // saved and the row is already shown.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes this fragment's listeners from the socket. A socket shared with the activity
        // then stops calling into this fragment once its views are gone.
        destroySocketIO();

    }

    /**
     * Finds the views and binds the adapter. The list must exist before any load or socket message
     * calls notifyDataSetChanged.
     */
    public void initialiseDiscussionView() {
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        envoyer_tv = (ImageButton) rootView.findViewById(R.id.envoyer_tv);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        ic_group_hangout = (ImageView) rootView.findViewById(R.id.ic_group_hangout);

        // The inner ListView that holds the adapter. All selection and scroll calls go to it, not
        // to the pull-to-refresh wrapper.
        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        // BOTH lets pull-down fetch older pages and pull-up fetch the newest page.
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);

        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Both branches start a first load. Offline, the task itself skips the server and shows only
     * the cache, and the toast tells the user why nothing newer appears.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }

    /*--------------------------- SOCKET.IO Code------------------------------ */

    public void initSocketIO() {
        // Reuses the activity's socket when it has one. Otherwise it builds one from the base chat
        // URL, connects it and marks it for release. A malformed URL leaves mSocket null, and all
        // socket work is then skipped.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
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

        // The same listener instances are passed to off in destroySocketIO, which needs them to
        // remove these exact registrations.
        mSocket.on("npevent-group:message", onNewMessage);
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);

        Logger.i("initSocketIO  ", "groupTag = " + groupTag);
        // Joining needs the tag. Without it, a background request fetches the group and joins when
        // the reply arrives.
        if (!TextUtils.isEmpty(groupTag)) {
            attemptLogin();
        } else {
            new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void destroySocketIO() {

        if (mSocket == null) {
            return;
        }

        // Only a socket created here is disconnected. A borrowed one only loses this fragment's
        // listeners.
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }

        mSocket.off("npevent-group:message", onNewMessage);
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Joins the group's room by emitting its tag. Callers check first that groupTag is not empty.
     */
    private void attemptLogin() {
        mSocket.emit("npevent-group:join", groupTag);
    }

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Socket events arrive off the main thread, so the payload is handled inside runOnUiThread
     * before the list is touched. Messages owned by the current user are dropped, because the send
     * path already added them. Other messages are appended, scrolled into view and prepended raw
     * to the cache.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Logger.i("onNewMessage ", data.toString());
                    Discussion discussion = DataParseUtils.parseLoungeMessage(data);
                    // The owner comparison ignores case. A payload the parser cannot turn into a
                    // Discussion is ignored.
                    if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();

                        String cachedJsonStr = loadCommonJsonFile(mCacheFileName);
                        try {
                            JSONObject jsonobject = new JSONObject();
                            JSONArray jsonArray = new JSONArray();
                            // The raw payload goes first, ahead of every existing cache entry. A
                            // failure here is swallowed, and the row stays in the list.
                            jsonArray.put(data);
                            if (!TextUtils.isEmpty(cachedJsonStr)) {
                                JSONObject commentJs = new JSONObject(cachedJsonStr);
                                if (commentJs.has("messages")) {
                                    JSONArray commentsJAry = commentJs.getJSONArray("messages");
                                    for (int i = 0; i < commentsJAry.length(); i++) {
                                        jsonArray.put(commentsJAry.getJSONObject(i));
                                    }
                                }
                            }
                            jsonobject.put("messages", jsonArray);
                            writeCommonJsonfile(mCacheFileName, jsonobject.toString());

                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    };

    /**
     * The payload must be a JSONObject with an integer id and the four allow flags. A missing or
     * non-integer key throws, and the event is dropped after its stack trace is printed.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Object data = args[0];
                System.out.println("npevent-group:change-allow " + data.toString());
                if (data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    int id = jsonObject.getInt("id");
                    final int allow_add_chat = jsonObject.getInt("allow_add_chat");
                    final int allow_show_chat = jsonObject.getInt("allow_show_chat");
                    int allow_add = jsonObject.getInt("allow_add");
                    int allow_show = jsonObject.getInt("allow_show");

                    // Only events for this group are handled, and admins skip them entirely. The
                    // new flags are stored on groupObject before the UI changes.
                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allow_add);
                        groupObject.setAllowAddChat(allow_add_chat);
                        groupObject.setAllowshow(allow_show);
                        groupObject.setAllowshowChat(allow_show_chat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // allow_add_chat 0 locks the box, with the limit hint and greyed
                                // icons. Any other value restores the normal hint and icons and
                                // unlocks it.
                                if (allow_add_chat == 0) {
                                    isLocked = true;

                                    comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                    comment_editext.setEnabled(false);
                                    envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                                    ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);

                                } else {
                                    isLocked = false;

                                    comment_editext.setHint(R.string.chat_edit_text_hint);
                                    comment_editext.setEnabled(true);
                                    envoyer_tv.setImageResource(R.drawable.group_ic_send_post);
                                    ic_group_hangout.setImageResource(R.drawable.group_ic_hangout);

                                }

                                // Once reading is no longer allowed, the screen leaves at once
                                // through onBackPress.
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

    /*--------------------------- API Call ------------------------------ */

    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches the group by id to learn its tag, for the case where the socket starts before
         * the tag is known.
         */
        private WebResponse response;
        private JSONObject jsonObj;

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
        protected void onPostExecute(Void result) {
            // Joins only if the fragment is still attached and the reply gave a tag. A failed
            // request leaves groupTag empty and the room unjoined.
            if (isAdded() && !TextUtils.isEmpty(groupTag)) {
                attemptLogin();
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // Only a 200 reply is used. Any other code, or a parse error, leaves groupTag as
                // it was.
                String url = getString(R.string.groupes_url) + "/" + groupID;
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        MesGroupItem groupItem = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));
                        if (groupItem != null) {
                            groupTag = groupItem.getGroupTag();
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response starts as 400 in onPreExecute. If the request throws before any reply,
         * runPostExecute matches no case, and only the progress dialog closes.
         */
        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        private Intent intent;
        private Discussion discussion;

        public SendMessageDoInBackround() {
        }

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
            // Views are left untouched once the fragment is detached, and so is the progress
            // dialog.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is v2/, the groups resource, the group id and the post-messages
                // segment. The body carries the emoji-encoded text and the current local creation
                // time.
                String url = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.messages_url_post);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                jsonObject.put("create_time", DateUtils.getCurrentFrDateTime());
                response = BaseWebService.getInstance().post(url, jsonObject.toString());
                switch (response.code) {
                    case 200:
                        JSONObject jsonObject1 = new JSONObject(response.content);
                        if (jsonObject1.has("message")) {
                            discussion = DataParseUtils.parseLoungeMessage(jsonObject1.getJSONObject("message"));
                        }
                        break;
                    // Server maintenance. The activity is finished and the maintenance screen
                    // starts as a new task, which clears the old one.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Session expired. Without saved credentials, the session is cleared and the
                    // user is logged out on the main thread. With saved credentials, a fresh login
                    // is tried, either through the stored social-login id or through the stored
                    // email and password.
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

                                String facebookLoginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginUrl);
                            } else {
                                String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) { // ok
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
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
                        }
                        break;
                    // Any other code shows the server's reply text as a toast.
                    default:
                        showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the main thread with the final response. On 200 it clears the box; if the reply
         * held a message with text, it appends that message and prepends the server's message
         * object to the cache. On 403 the server refused the post, so the chat is locked here and
         * in GroupDB.
         */
        public void runPostExecute() {
            switch (response.code) {
                case 200:
                    comment_editext.setText("");
                    if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();

                        String cachedJsonStr = loadCommonJsonFile(mCacheFileName);
                        try {
                            // The raw reply is parsed again, so the cache stores the server's own
                            // message object rather than one rebuilt from the Discussion.
                            JSONObject messageJsonObj = new JSONObject(response.content);
                            if (messageJsonObj.has("message")) {
                                JSONObject messageJS = messageJsonObj.getJSONObject("message");

                                JSONObject jsonobject = new JSONObject();
                                JSONArray jsonArray = new JSONArray();

                                jsonArray.put(messageJS);

                                if (!TextUtils.isEmpty(cachedJsonStr)) {
                                    JSONObject commentJs = new JSONObject(cachedJsonStr);
                                    if (commentJs.has("messages")) {
                                        JSONArray commentsJAry = commentJs.getJSONArray("messages");
                                        for (int i = 0; i < commentsJAry.length(); i++) {
                                            jsonArray.put(commentsJAry.getJSONObject(i));
                                        }
                                    }
                                }

                                jsonobject.put("messages", jsonArray);
                                writeCommonJsonfile(mCacheFileName, jsonobject.toString());
                            }

                        } catch (Exception e) {
                        }
                    }
                    break;
                case 403:
                    showToast(R.string.chasse_discussion_limit_chat);

                    isLocked = true;
                    comment_editext.setText("");
                    comment_editext.setHint(mActivity.getResources().getString(R.string.chasses_chat_hint_limit_chat));
                    comment_editext.setEnabled(false);

                    envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                    ic_group_hangout.setImageResource(R.drawable.ic_chasse_hangout_disabled);

                    // Records allowAddChat 0 in the stored group, if there is one, so the lock is
                    // saved there as well.
                    MesGroupItem groupItem = GroupDB.getInstance().get(groupID);
                    if (groupItem != null) {
                        groupItem.setAllowAddChat(0);
                        GroupDB.getInstance().update(groupItem);
                    }
                    break;
            }
        }
    }

    /**
     * Draws each Discussion either in the user's own layout or in another member's layout, chosen
     * for each row by owner id. Rows are recycled through ViewHolder.
     */
    public class DiscussionListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return discussionList.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself, not the Discussion.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // On first use of a view, both layouts' children are looked up once and given the
            // typeface. Recycled views reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_chat_list_item, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.my_user_name_tv = (TextView) convertView.findViewById(R.id.my_name_tv);
                holder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                holder.my_prof_image = (ImageView) convertView.findViewById(R.id.my_profile_image);
                holder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);
                holder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_message_layout);
                holder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_message_layout);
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

            final Discussion discussion = discussionList.get(position);
            // The owner's picture path is joined to the base image URL. It is only used in the
            // other-member branch.
            String image_url = BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture();

            // The owner id is compared with the stored user id, ignoring case. A match gets the
            // my_ layout with a delete control; anything else gets the layout with avatar, name
            // and time.
            if (discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);

                holder.my_desc_tv.setText(CommonMethods.unescapeText(discussion.getContent()));

                // created is parsed with DateUtils.sdf_input and shown with sdf_output. An empty
                // value, or the text null, leaves the time view as it was, and a parse error hides
                // it.
                try {
                    String created = discussion.getCreated();
                    if (!TextUtils.isEmpty(created) && !created.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(created);
                        String output = DateUtils.sdf_output.format(date);
                        holder.my_time_tv.setText(output);
                    }

                } catch (Exception e) {
                    holder.my_time_tv.setVisibility(View.GONE);
                }

                // Deleting asks for confirmation and then needs a connection. The task receives
                // this row's Discussion through the final local.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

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
                // Avatars load asynchronously with the rounded options; the placeholder is shown
                // until the image arrives.
                imageLoader.displayImage(image_url, holder.prof_image, options);

                // The name is only set when it is neither empty nor the literal string null.
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")) {
                    holder.user_name_tv.setText(discussion.getOwnerFullName());
                }

                try {
                    String created = discussion.getCreated();
                    if (!TextUtils.isEmpty(created) && !created.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(created);
                        String output = DateUtils.sdf_output.format(date);
                        holder.time_tv.setText(output);
                    }

                } catch (Exception e) {
                    holder.time_tv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView desc_tv, user_name_tv, time_tv, my_desc_tv, my_user_name_tv, my_time_tv;
            ImageView prof_image, my_prof_image;
            RelativeLayout friend_layout, my_layout, rl_delete;
        }
    }

    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * Loads messages in up to two passes: cached rows on a first load, then a page of 10 from
         * the server when online. Both passes deliver their rows through tempDiscussionList and
         * runPostExecute.
         */
        private WebResponse response, loginResponse;
        private Intent intent;
        private boolean isFirstLoad;
        private boolean isLoadFromServer = true;

        /**
         * Connectivity is checked only once, here. A task created offline never contacts the
         * server, even if the network returns before it runs.
         */
        public GetDiscussionDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;

            if (!InternetConnection.isConnected(mActivity)) {
                this.isLoadFromServer = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run starts from an empty staging list, so rows from an earlier run are never
            // merged again.
            tempDiscussionList.clear();

            if (isFirstLoad) {
                showProgressDialog(true);
            }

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
            // The dialog is closed even when detached; the list is only touched while the fragment
            // is attached.
            showProgressDialog(false);
            if (isAdded()) {
                runPostExecute();
            }
            super.onPostExecute(result);
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                // the cached rows: the server's may be put in tempDiscussionList while these are shown
                ArrayList<Discussion> cachedRows = tempDiscussionList;
                runPostExecute();
                cachedRows.clear();
            }
        }

        /**
         * First pass: on a first load, the cache file is parsed and shown through publishProgress.
         * Second pass: when online, one page is requested. On a 401 with saved credentials, the
         * method logs in again and calls itself to repeat both passes.
         */
        public void getWebserviceDetails() {
            try {
                // Show temp cache data for first loading
                if (isFirstLoad) {
                    // The cache text is placed in response.content so that parseData reads it the
                    // same way as a server reply. The code becomes 200 only when the file has
                    // text.
                    response.content = loadCommonJsonFile(mCacheFileName);

                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData(tempDiscussionList);
                        // onProgressUpdate then shows the cached rows on the main thread while the
                        // server request below is still running.
                        publishProgress();
                    }
                }
            } catch (Exception e) {

            }

            try {
                // An offline task stops after the cache pass. When the cached rows have already
                // been shown and cleared, onPostExecute finds nothing to add and only ends the
                // refresh.
                if (!isLoadFromServer) {
                    return;
                }

                String url = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.messages_url_get) + "/offset?";

                // A pull-down after the first load asks for the 10 messages beyond those already
                // listed; for example, with 25 rows listed it asks for limit=10&offset=25. Every
                // other load asks for the newest 10.
                if (!isFirstLoad && isPulldown) {
                    url = url + "limit=10&offset=" + discussionList.size();
                } else {
                    url = url + "limit=10&offset=0";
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

                            // Only a first load replaces the cache file with the raw reply, so the
                            // file holds the newest page. Older pages fetched by pull-down are not
                            // cached.
                            if (isLoadFromServer && isFirstLoad) {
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

                                String facebookLoginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(facebookLoginUrl);
                            } else {
                                String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) { // ok
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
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
                        }
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Reads the messages array of response.content into rows, skipping entries the parser
         * returns null for. A reply without a messages key throws JSONException to the caller.
         */
        private void parseData(ArrayList<Discussion> rows) throws JSONException {

            JSONObject jsonobj_main = new JSONObject(response.content);
            JSONArray jsonArray = jsonobj_main.getJSONArray("messages");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonobj = jsonArray.getJSONObject(i);
                Discussion discussion = DataParseUtils.parseLoungeMessage(jsonobj);
                if (discussion != null) {
                    rows.add(discussion);
                }
            }
        }

        /**
         * Does nothing to the list when no rows were staged. Either way it stops the refresh
         * spinner.
         */
        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                // A pull-down after the first load keeps the current rows and adds the older page.
                // Every other case replaces them. Rows are added without checking for ones already
                // in the list.
                if (!isPulldown || isFirstLoad) {
                    if (discussionList != null) {
                        discussionList.clear();
                    }
                }

                discussionList.addAll(tempDiscussionList);
                // Re-sorts the merged list oldest first, so an older page added at the end moves
                // to the top.
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();

                // After a pull-down the older rows are at the top, so the list jumps there. Other
                // loads scroll to the newest row at the bottom.
                if (isPulldown && !isFirstLoad) {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                } else {
                    scrollMyListViewToBottom();

                    // Set only once per fragment instance, from the earliest row after sorting.
                    if (TextUtils.isEmpty(lastDiscussionID)) {
                        lastDiscussionID = discussionList.get(0).getMessageId();
                    }
                }
            }
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * response stays null until the request returns; mDiscussion is the row to remove, both
         * from the list and from the cache.
         */
        private WebResponse response;
        private Discussion mDiscussion;

        public DeleteMyChatMessageInBackground(Discussion mDiscussion) {
            this.mDiscussion = mDiscussion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                // On success the row is removed from the list, and the cache is rewritten without
                // the entries whose id matches the message id, compared ignoring case.
                if (response.code == 200) {
                    discussionList.remove(mDiscussion);
                    discussionListAdapter.notifyDataSetChanged();

                    // Remove my message Item From Existing Cache
                    try {

                        String cachedJsonStr = loadCommonJsonFile(mCacheFileName);
                        if (!TextUtils.isEmpty(cachedJsonStr)) {
                            JSONObject oldCommentObj = new JSONObject(cachedJsonStr);
                            JSONArray commentJsonArr = oldCommentObj.getJSONArray("messages");
                            JSONArray newCommentJsonArr = new JSONArray();
                            if (commentJsonArr != null && commentJsonArr.length() > 0) {
                                for (int i = 0; i < commentJsonArr.length(); i++) {
                                    JSONObject commentListObject = commentJsonArr.getJSONObject(i);
                                    // getString throws for an entry with no id. That aborts the
                                    // rewrite, and the file is left as it was.
                                    String commentId = commentListObject.getString("id");
                                    if (!commentId.equalsIgnoreCase(mDiscussion.getMessageId())) {
                                        newCommentJsonArr.put(commentListObject);
                                    }
                                }
                                oldCommentObj.put("messages", newCommentJsonArr);
                                writeCommonJsonfile(mCacheFileName, oldCommentObj.toString());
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
                // The message id goes into the path; the request carries no body.
                String URL = "v2/groups/" + mDiscussion.getMessageId() + "/message";
                response = BaseWebService.getInstance().delete(URL);

                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Other codes show the server's text, or a generic request error when the body
                    // is empty.
                    default:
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
     * Orders messages by created time, oldest first. Each comparison makes a new formatter whose
     * pattern expects a timestamp with a T separator and a numeric zone offset. If either value
     * fails to parse, the result is -1, which puts lhs first whatever its real time.
     */
    public static class CategoryComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion lhs, Discussion rhs) {
            try {

                String firstDate = lhs.getCreated();
                String secondDate = rhs.getCreated();

                SimpleDateFormat sdf_utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                return sdf_utc.parse(firstDate).compareTo(sdf_utc.parse(secondDate));

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    @Override
    protected void showMurTab() {
        super.showMurTab();
        GroupMurFragment groupMurFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        // When the user came from a discussion screen, or no wall fragment is registered, a new
        // GroupMurFragment is pushed with this group's data. Otherwise a wall fragment already
        // exists, and onBackPress is used to return to it.
        if (isFromDiscussion() || groupMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment fragment = new GroupMurFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.content_frame, fragment, "GroupMurFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        // Builds the map screen's arguments with from set to GroupSettings.
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        GroupMapFragment groupMapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        // An older map fragment still in the manager has its map instance cleared before a new one
        // replaces the content.
        if (groupMapFragment != null) {
            groupMapFragment.clearMapInstance();
        }
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.content_frame, fragment, "GroupMapFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        // Opens the group settings, passing TotalMyGroup along with the group data.
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings fragment = new GroupSettings();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.content_frame, fragment, "GroupSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fragment = new GroupAgendaFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.content_frame, fragment, "GroupAgendaFragment");
        // Unlike the other tabs, this back-stack entry is named after the fragment.
        fragmentTransaction.addToBackStack("GroupAgendaFragment");
        fragmentTransaction.commit();
    }

    private void scrollMyListViewToBottom() {
        // Posted, so the selection runs after the list has applied the latest
        // notifyDataSetChanged. Selecting the last position brings the newest message into view.
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    private boolean isFromDiscussion() {
        // Only these two caller names count as coming from a discussion.
        if (from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts the publication as a row in the publication content provider, under the account's
     * email, and then asks the sync adapter to refresh that account. Failures are only printed, so
     * the caller still shows the message.
     */
    public void savePendingMessage(PendingPublication publication) {
        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver resolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("entry_id", publication.getId());
            values.put("content", publication.getContent());
            // Filled from the publication's chasse field, which postMessage does not set.
            values.put("chasses", publication.getPublicationChasse());
            values.put("publicationGroup", publication.getPublicationGroup());
            values.put("mediaType", publication.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", publication.getCreatedTime());
            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Sets conversion_updated when the first row still has the id recorded at the first load.
        // With an empty list, it sets the flag when an id had been recorded.
        if (discussionList.size() > 0) {
            if (discussionList.get(0).getMessageId().equalsIgnoreCase(lastDiscussionID)) {
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
            }
        } else {
            if (!TextUtils.isEmpty(lastDiscussionID)) {
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
            }
        }
    }
}
