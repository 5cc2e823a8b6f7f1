/*
 * Shows one chat conversation as a pull-to-refresh message list and lets the user send, delete and
 * mute messages. onCreate reads either an existing conversation or a JSON string of pending
 * participants from the arguments. onCreateView starts GetDiscussionInLocal to fill the list from
 * the ChatDB cache, and its result starts GetDiscussionDoInBackround to reload from the server,
 * rewrite the cache and join the socket room for live messages. Sending goes through
 * SendMessageDoInBackround when online; offline, the message is queued as a pending publication
 * and shown at once. The conversation, the message list, the notify flag and the cached JSON are
 * shared by every task and by the socket listener, and each task checks isAdded before touching
 * views.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.app.AlertDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ChatItem;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance packs the two arguments that onCreate reads. Without arguments, both stay null and
 * the screen loads nothing. Views, dialogs, toasts, imageLoader, the typeface and mActivity come
 * from BaseDiscussionFragment.
 */
public class ChatFragment extends BaseDiscussionFragment {
	private View rootView;
	private PullToRefreshListView mPullToRefreshDiscussionListView;
	private SimpleDateFormat sdf;
	private ListView conversionListView;
	private ImageButton envoyer_tv;
	private EditText comment_editext;
	/**
	 * pendingParticipants is the raw JSON array string of recipients for a chat that does not
	 * exist yet. postCommentText is captured on the send click and later read by
	 * SendMessageDoInBackround and by the offline path, so it must be set before postMessage runs.
	 */
	private String pendingParticipants, postCommentText = "";
	/**
	 * conversion is the current conversation and stays null until one is passed in or parsed from
	 * the first message. oldConversion is a snapshot taken when the view is created; onDetach
	 * compares against it to tell whether a newer last message appeared.
	 */
	private Conversation conversion, oldConversion;
	private DisplayImageOptions options;
	private DiscussionListAdapter conversionListAdapter;
	/**
	 * Messages in display order. Each Conversation entry stands for one message (lastMessage,
	 * lastOwnerId, createdTime, lastMessageId), not for a whole conversation.
	 */
	private ArrayList<Conversation> conversionList = new ArrayList<Conversation>();
	/**
	 * True when the screen opened on an existing conversation. SendMessageDoInBackround sets it
	 * after the first message creates one, which switches later sends to the conversationId
	 * request form.
	 */
	private boolean hasConversation = false;
	/**
	 * Set from the pull direction. Pull-up sets it true, which reloads from offset 0 and replaces
	 * the list. Pull-down sets it false, which pages older messages using the current list size as
	 * offset.
	 */
	private boolean isRefreshList = false;
	private String currentUserID = "";
	/**
	 * True only when this fragment created its own socket. In that case the fragment also connects
	 * it here and disconnects it later; a socket borrowed from the activity is never connected or
	 * disconnected here.
	 */
	private boolean isNeedToReleaseSocket = false;
	/**
	 * memberId is the id of the first pending participant, used to find a cached chat with that
	 * member. conversionId is the cached conversation id, -1 while none is known. notify is 1
	 * while notifications are on and 0 while muted.
	 */
	private int memberId, conversionId = -1, notify = 1;
	private ChatDB db;
	private RelativeLayout rlMute;
	private ImageView ivMute;

    /**
     * Stores the participants JSON as a string and the conversation as a Serializable. Pass a null
     * conversation to open a new chat addressed to pendingParticipants.
     */
    public static ChatFragment getInstance(String pendingParticipants, Conversation conv) {
		Bundle bundle = new Bundle();
		bundle.putString("pendingParticipants", pendingParticipants);
		bundle.putSerializable("conversation", conv);
		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setArguments(bundle);
		return chatFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values may be null. hasConversation decides which cache lookup onCreateView starts.
		pendingParticipants = getArguments() != null ? getArguments().getString("pendingParticipants") : null;
		conversion = getArguments() != null ? (Conversation) getArguments().getSerializable("conversation") : null;
		hasConversation = conversion != null;
        db = ChatDB.getInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_CHAT);
		setToolbarColorTitle(R.color.discussion_actionbar, R.string.discussion);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.discussion_chat_layout, container, false);
		// get screen size
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// SerializationUtils.clone makes a deep copy, so later changes to conversion
		// (parseConversion may replace or fill it) leave the snapshot that onDetach compares
		// against untouched.
		if (hasConversation) {
			oldConversion = (Conversation) SerializationUtils.clone(conversion);
			new GetDiscussionInLocal(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Without a conversation, the cache is searched by the first pending participant. For
			// example, [{"id":42}] sets memberId to 42 before the lookup. An empty array, a first
			// entry without "id", or malformed JSON loads nothing; the exception is only printed.
			if (!TextUtils.isEmpty(pendingParticipants)) {
				try {
					// FRIENDS
					JSONArray json = new JSONArray(pendingParticipants);
					if (json.length() > 0) {
						// get first friend
						JSONObject firstFriend = json.getJSONObject(0);
						if (firstFriend.has("id")) {
                            memberId = firstFriend.getInt("id");
							new GetDiscussionInLocal(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// sdf only formats the pull-to-refresh "last updated" label. Message times in the rows use
		// the formats from DateUtils instead.
		sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
		// Avatar options: the same circle placeholder shows while loading, for an empty URL and on
		// failure. Images are cached in memory and on disk and decoded as RGB_565 with exif
		// rotation applied.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
				.displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Must run before the listeners below are attached, because it looks up the list, the send
		// button and the edit box they use.
		initialiseDiscussionView();


        rlMute = (RelativeLayout) rootView.findViewById(R.id.rl_mute);
        ivMute = (ImageView) rootView.findViewById(R.id.ic_mute);
        // Tapping the mute row either asks to mute or unmutes at once; see showAlertMute.
        rlMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertMute();
            }
        });


		// BOTH allows pulling from either end. The listener turns the direction into isRefreshList
		// before loading.
		mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefreshList = false;
				refreshView(refreshView);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefreshList = true;
				refreshView(refreshView);
			}
			
			// Stamps the label with the current time, then loads from the server with isFirstLoad
			// false, so only isRefreshList decides between a full reload and paging. Offline, only
			// a toast is shown and the pull indicator is left as it is.
			public void refreshView(PullToRefreshBase<ListView> refreshView) {
				String label = sdf.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					new GetDiscussionDoInBackround(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					CommonMethods.showToastNoNetwork(mActivity);
				}
			}
		});
		// poster message
		envoyer_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				postCommentText = comment_editext.getText().toString();
				if (!TextUtils.isEmpty(postCommentText)) {
					postMessage();
				}
			}
		});
		comment_editext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				comment_editext.setCursorVisible(true);
				comment_editext.requestFocus();
			}
		});
		setupMenuBar(rootView, 1);
		setupViews(rootView, true);
		return rootView;
	}

    /**
     * Muting (notify 1 to 0) asks for confirmation first; unmuting sends 1 without a dialog.
     * notify and the icon change only after the server confirms, in PutSettingDoInBackround.
     */
    public void showAlertMute(){
        if(notify==1){
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(mActivity.getString(R.string.mute_discussion));
            builder.setCancelable(false);
            builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new PutSettingDoInBackround(0).execute();
                        }
                    });
            builder.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }else{
            new PutSettingDoInBackround(1).execute();
        }



    }

    /**
     * Sends the requested notification setting for this chat. When the server answers with success
     * true, it stores the value in notify and in the cached JSON, so GetDiscussionInLocal can
     * restore the mute state without a network.
     */
    private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {

        WebResponse response;
        JSONObject jsonObj;
        /**
         * The requested value. It is copied into notify only on success, so a failed request
         * leaves notify and the icon as they were.
         */
        int tmpNotify=1;

        public PutSettingDoInBackround(int settingValue){
            tmpNotify = settingValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                result = getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            if (isAdded()) {
                showProgressDialog(false);
                if (results) {
                    notify = tmpNotify;
                    updateMuteView();
                    try {
                        // The cache keeps the whole messages response as one JSON string per
                        // conversation. The notify key is written into that string so a later
                        // local load picks it up. This step needs conversion to be set and a
                        // cached entry to exist.
                        ChatItem item = db.get(conversion.id);
                        if (item != null) {
                            conversionId = item.conversationId;
                            String data = item.messages;
                            if (!TextUtils.isEmpty(data)) {
                                jsonObj = new JSONObject(data);
                                jsonObj.put("notify", notify);
                            }
                            db.update(conversionId, jsonObj.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs on the worker thread. It uses conversion.id and falls back to the cached
         * conversionId. The setting is part of the path: value 0 for chat 15 gives
         * users/chat.new_message/notifications/0/wanteds/15/object. It returns true only for HTTP
         * 200 with a body whose success field is true.
         */
        public boolean getWebserviceDetails() {
            boolean result = false;
            try {
                int chatId = conversion != null ? conversion.id : conversionId;
                String user_url = "users/chat.new_message/notifications/"+tmpNotify+"/wanteds/"+chatId+"/object";
                response = BaseWebService.getInstance().put(user_url, null);
                if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    jsonObj = new JSONObject(response.content);
                    if(jsonObj.has("success")){
                        result = jsonObj.getBoolean("success");
                    }
                }else{
                    // Any non-200 code or empty body shows the response text and leaves the result
                    // false.
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return result;
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The user id is read before initSocketIO registers the listener, because onNewMessage
		// compares it with each incoming message's owner.
		currentUserID = PreferenceManager.getUserId(mActivity);
		initSocketIO();
	}
	
	/**
	 * post message when user click Envoyer button. Check offline and online
	 * mode
	 */
	public void postMessage() {
		// Online, the send task posts the message. Offline, the message is built like the send
		// task's request body, with a random guid, the owner's profile and, for an existing chat,
		// a conversation block added. It is then queued through the content provider for the sync
		// adapter and shown right away.
		if (InternetConnection.isConnected(mActivity)) {
			new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// show popup message no network
			showToast(R.string.send_message_without_network);
			try {
				// save to local database
				JSONObject jsonMain = new JSONObject();
				JSONObject messageObject = new JSONObject();
				JSONArray pendingParticipants = null;
				// The same random id is the message guid and the pending row's entry_id, which
				// ties the queued row to the message it carries.
				String id = UUID.randomUUID().toString();
				// Create post json object
				if (hasConversation) {
					// Current chat view screen
					JSONArray jsonArray = new JSONArray();
					// encode conversation participants parameter
					JSONObject user;
					// Every participant is copied with id, names, usertag and picture, the same
					// field set the online send uses.
					for (FriendsList friend : conversion.participants) {
						user = new JSONObject();
						user.put("id", friend.getId());
						user.put("firstname", friend.getFirstName());
						user.put("lastname", friend.getLastName());
						user.put("fullname", friend.getFullname());
						user.put("usertag", friend.getUserTag());
						user.put("profilepicture", friend.getProfilepicture());
						jsonArray.put(user);
					}
					messageObject.put("conversationId", conversion.id);
					messageObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					messageObject.put("created", DateUtils.getCurrentFrDateTime());
					messageObject.put("guid", id);
					messageObject.put("participants", jsonArray);
					messageObject.put("pendingParticipants", new JSONArray());
					JSONObject conversationObj = new JSONObject();
					conversationObj.put("id", conversion.id);
					conversationObj.put("updated", DateUtils.getCurrentFrDateTime());
					conversationObj.put("participants", jsonArray);
					messageObject.put("conversation", conversationObj);
				} else {
					// No thing in local
					pendingParticipants = new JSONArray(this.pendingParticipants);
					messageObject.put("conversationId", null);
					messageObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					messageObject.put("created", DateUtils.getCurrentFrDateTime());
					messageObject.put("guid", id);
					messageObject.put("participants", null);
					messageObject.put("pendingParticipants", pendingParticipants);
				}
				// The current user's name, tag, id and picture come from stored preferences and
				// are attached as the message owner.
				JSONObject ownerObject = new JSONObject();
				ownerObject.put("profilepicture", PreferenceManager.getProfilePhoto(mActivity));
				ownerObject.put("ownerId", PreferenceManager.getUserId(mActivity));
				ownerObject.put("fullname", PreferenceManager.getFirstName(mActivity) + " "
						+ PreferenceManager.getLastName(mActivity));
				ownerObject.put("firstname", PreferenceManager.getFirstName(mActivity));
				ownerObject.put("lastname", PreferenceManager.getLastName(mActivity));
				ownerObject.put("usertag", PreferenceManager.getUsertag(mActivity));
				messageObject.put("owner", ownerObject);
				
				jsonMain.put("message", messageObject);
				// clear text
				comment_editext.setText("");
				// save to local db
				PendingPublication pendingtask = new PendingPublication();
				pendingtask.setId(id);
				pendingtask.setContent(jsonMain.toString());
                // The type string is stored in the mediaType column by savePendingMessage,
                // alongside the serialized message.
                pendingtask.setType("DISCUSSION_MESSAGE_TYPE");
				pendingtask.setCreatedTime(DateUtils.getCurrentFrDateTime());
				savePendingMessage(pendingtask);
				// parse content to show on view
				
				Conversation newMessage = null;
				// Parsing the serialized text again gives a separate JSONObject. That copy goes to
				// parseConversion and is appended to the cache, apart from the object that was
				// queued.
				JSONObject resultJson = new JSONObject(jsonMain.toString());
				if (resultJson.has("message")) {
					newMessage = parseConversion(resultJson.getJSONObject("message"));
				}
				// If a cache entry exists for the parsed id, the message is appended to its
				// messages array, and the array is created when missing. The list shows the
				// message only for an existing chat; for a new one, parseConversion has just made
				// it the current conversation.
				if (newMessage != null && !TextUtils.isEmpty(newMessage.lastMessage)) {
					ChatItem item = db.get(newMessage.id);
					if (item != null) {
						String data = item.messages;
						try {
							JSONObject jsonObj = new JSONObject(data);
							JSONObject result = null;
							if (resultJson.has("message")) {
								result = resultJson.getJSONObject("message");
							}
							if (result != null) {
								if (jsonObj.has("messages")) {
									JSONArray jsonArray = jsonObj.getJSONArray("messages");
									jsonArray.put(result);
									jsonObj.put("messages", jsonArray);
								} else {
									JSONArray jsonArray = new JSONArray();
									jsonArray.put(result);
									jsonObj.put("messages", jsonArray);
								}
								db.update(newMessage.id, jsonObj.toString());
							}
						} catch (Exception ignored) {
						}
					}
					if (hasConversation) {
						conversionList.add(newMessage);
						conversionListAdapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The selection is posted to the list's message queue, so it runs after the adapter change has
	 * been laid out and lands on the real last row.
	 */
	private void scrollMyListViewToBottom() {
		conversionListView.post(new Runnable() {
			@Override
			public void run() {
				conversionListView.setSelection(conversionListAdapter.getCount() - 1);
			}
		});
	}

    /**
     * The active silence icon shows for any notify value other than 1, so both 0 and an unexpected
     * value display as muted.
     */
    public void updateMuteView(){
        ivMute.setImageResource(notify==1 ? R.drawable.icon_silence_inactive:R.drawable.icon_silence_active);
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with initSocketIO in onViewCreated, so each view lifetime registers the
		// incoming-message listener once and removes it once.
		destroySocketIO();
	}
	
	/**
	 * Binds the list, the send button and the edit box, and attaches the adapter, which reads
	 * conversionList directly, so every later change needs only notifyDataSetChanged.
	 */
	public void initialiseDiscussionView() {
		mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
		envoyer_tv = (ImageButton) rootView.findViewById(R.id.envoyer_tv);
		comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
		conversionListView = mPullToRefreshDiscussionListView.getRefreshableView();
		mPullToRefreshDiscussionListView.setShowIndicator(false);
		mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
		conversionListAdapter = new DiscussionListAdapter();
		conversionListView.setAdapter(conversionListAdapter);
	}
	
	/*----------------------- REALTIME -----------------------*/
	private Socket mSocket;
	
	/**
	 * Uses the activity's socket when it has one and only connects a socket created here. If
	 * creating the socket fails, the fragment keeps working without live messages. Joining the
	 * conversation room happens later, in runPostExecute, after a server load has finished.
	 */
	public void initSocketIO() {
		mSocket = mActivity.getSocketIO();
		if (mSocket == null) {
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		if (mSocket == null)
			return;
		mSocket.on("npevent-chat-message:incoming", onNewMessage);
		if (isNeedToReleaseSocket) {
			mSocket.connect();
		}
	}
	
	public void destroySocketIO() {
		if (mSocket == null)
			return;
		if (isNeedToReleaseSocket) {
			mSocket.disconnect();
		}
		// The listener is removed even from a shared socket, so that socket stops calling into
		// this fragment after its view is gone.
		mSocket.off("npevent-chat-message:incoming", onNewMessage);
	}
	
	/**
	 * The room name is "conversation" followed by the id, e.g. conversation15. Nothing is emitted
	 * until a conversation is known.
	 */
	private void attemptJoinSocketIO() {
		if (conversion == null)
			return;
		mSocket.emit("npevent-chat-message:join", "conversation" + conversion.id);
	}
	
	/**
	 * Logs the first argument of a connection error, or a bare message when no argument came with
	 * it.
	 */
	private Emitter.Listener onConnectError = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			if (args != null && args.length > 0) {
				Log.e(ChatFragment.class.getSimpleName(), "onConnectError " + args[0].toString());
			} else {
				Log.e(ChatFragment.class.getSimpleName(), "onConnectError");
			}
		}
	};


	/**
	 * Socket callbacks arrive off the UI thread, so all list and cache work is moved onto it.
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A payload for another conversation, or any payload that names a conversation
					// while none is known here, is dropped. A payload without a conversation id
					// passes through and is treated as belonging to this chat.
					JSONObject data = (JSONObject) args[0];
					Logger.i("onNewMessage ", "" + data.toString());
					if (data.has("conversation")) {
						try {
							JSONObject conversationJson = data.getJSONObject("conversation");
							if (conversationJson != null) {
								if (conversationJson.has("id")) {
									int conversationId = conversationJson.getInt("id");
									if (conversion == null || conversationId != conversion.id) {
										return;
									}
								}
							}
						} catch (Exception e) {
                            Logger.d(getClass().getName(), "", e);
                        }
					}
					Conversation newMessage = parseConversion(data);
					// only append messages written by another user
					if (newMessage != null && !currentUserID.equalsIgnoreCase("" + newMessage.lastOwnerId)) {
						// Like the send path, an incoming message is appended to the cached
						// messages array, so a later local load shows it without a network.
						ChatItem item = db.get(newMessage.id);
						if (item != null) {
							String messages = item.messages;
							try {
								JSONObject jsonObj = new JSONObject(messages);
								JSONArray jsonArray;
								if (jsonObj.has("messages")) {
									jsonArray = jsonObj.getJSONArray("messages");
								} else {
									jsonArray = new JSONArray();
								}
								jsonArray.put(data);
								jsonObj.put("messages", jsonArray);
								db.update(newMessage.id, jsonObj.toString());
							} catch (Exception ignored) {
							}
						}
						conversionList.add(newMessage);
						conversionListAdapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
				}
			});
		}
	};
	
	/*----------------------- HELPER -----------------------*/
	
	public Conversation parseConversion(JSONObject data) {
		// There are two cases. With no current conversation, or when the payload carries a
		// conversation while the current one has no participants, the parsed message also becomes
		// the new current conversation as a serialized copy. Otherwise, the message's participants
		// and id are overwritten with the current conversation's, so every list item carries the
		// screen's id. Exceptions are logged, and whatever was parsed so far is returned, possibly
		// null.
		Conversation newMessage = null;
		try {
			if (conversion == null || (data.has("conversation") && conversion.participants.size() == 0)) {
				newMessage = DataParseUtils.parserDiscussion(data);
				conversion = (Conversation) SerializationUtils.clone(newMessage);
			} else {
				newMessage = DataParseUtils.parserDiscussion(data);
                if(newMessage!=null){
                    newMessage.participants.clear();
                    newMessage.participants.addAll(conversion.participants);
                    newMessage.id = conversion.id;
                }
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
		return newMessage;
	}
	
	/**
	 * Inserts the queued message into the publication content provider, with the user's email as
	 * account and the type as mediaType, then asks SyncUtils to sync that account. Any failure is
	 * only printed.
	 */
	public void savePendingMessage(PendingPublication pending) {
		try {
			Logger.d(" savePendingMessage ", "save Pending message start");
			ContentResolver pResolver = mActivity.getContentResolver();
			ContentValues mNewValues = new ContentValues();
			mNewValues.put("entry_id", pending.getId());
			mNewValues.put("content", pending.getContent());
            mNewValues.put("mediaType", pending.getType());
			mNewValues.put("accountName", PreferenceManager.getEmail(mActivity));
			mNewValues.put("createdTime", pending.getCreatedTime());
			pResolver.insert(PublishcationEntry.Entry.CONTENT_URI, mNewValues);
			SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDetach() {
		// If the last shown message differs from the one seen when the view opened, this sets the
		// conversion_updated preference; for example, lastMessageId 120 at open and 125 now sets
		// it. When online, it also marks the conversation read and, on success, passes the
		// returned id to mActivity.updateNotificationsConversion. An empty list on a screen that
		// opened with a conversation also sets the flag.
		super.onDetach();
		try {
			int size = conversionList.size();
			if (size > 0) {
				Conversation last = conversionList.get(size - 1);
				// -1 when the screen opened without a conversation, so any message shown then
				// counts as a change.
				int oldLastMessageId = oldConversion != null ? oldConversion.lastMessageId : -1;
				if (last.lastMessageId != oldLastMessageId) {
					PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
				}
				if(ConnectivityUtils.isConnected(mActivity)){
					new PutReadMessageDoInBackground(conversion, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
						
						@Override
						public void finish(int wantedId, boolean isSucces) {
							if(isSucces){
								mActivity.updateNotificationsConversion(wantedId);
							}						
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else if (oldConversion != null) {
				PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}
	
	/** DISCUSSIONS **/
	
	private class GetDiscussionInLocal extends AsyncTask<Void, Void, ArrayList<Conversation>> {
		/**
		 * True looks up the cache by conversation id. False looks it up by memberId together with
		 * the current user's id, for a chat opened from pending participants.
		 */
		private boolean byConversationId;
		JSONObject jsonObj;
		
		public GetDiscussionInLocal(boolean byConversationId){
			this.byConversationId = byConversationId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true, false);
		}
		
		@Override
		protected ArrayList<Conversation> doInBackground(Void... params) {
			// Runs off the UI thread and writes conversionId and notify directly. A parse error
			// ends the loop, and the messages read so far are returned.
			ArrayList<Conversation> results = new ArrayList<>();
			try {
				// get data
				ChatItem item;
				if (byConversationId) {
					item = db.get(conversion.id);
				} else {
					item = db.getByMemberId(memberId, PreferenceManager.getIntegerUserId(mActivity));
				}
				if (item != null) {
					conversionId = item.conversationId;
					String data = item.messages;
					if (!TextUtils.isEmpty(data)) {
						jsonObj = new JSONObject(data);
						// The cache holds the raw server messages response, so the messages array
						// and the optional notify key are read the same way as in the live
						// response.
						JSONArray jsonArray = jsonObj.getJSONArray("messages");
						Conversation conv;
						for (int i = 0; i < jsonArray.length(); i++) {
							conv = DataParseUtils.parserDiscussion(jsonArray.getJSONObject(i));
							if (conv != null) {
								results.add(conv);
							}
						}
						if (jsonObj.has("notify")) {
							notify = jsonObj.getInt("notify");
						}
					}
				}
			} catch (Exception ignored) {
			}
			return results;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Conversation> result) {
			// isReLoadAgain stays true only when the cache gave no messages. It is passed on as
			// isShowLoading, so the server load shows its own dialog only when nothing cached is
			// on screen.
			boolean isReLoadAgain = true;
			if (isAdded()) {
				// read notify
				updateMuteView();
				if (result != null && result.size() > 0) {
					isReLoadAgain = false;
					conversionList.addAll(result);
					Collections.sort(conversionList, new CategoryComparator());
					conversionListAdapter.notifyDataSetChanged();
					scrollMyListViewToBottom();
					showProgressDialog(false);
				}
				// Only a known conversation is refreshed from the server. A chat found by member
				// id keeps the cached view, because conversion is still null then.
				if (conversion != null) {
					if (ConnectivityUtils.isConnected(mActivity)) {
						new GetDiscussionDoInBackround(true, isReLoadAgain).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showProgressDialog(false);
						showToastNoNetwork();
					}
				} else {
					showProgressDialog(false);
				}
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Loads one page of messages from the server. A first load or a pull-up starts at offset 0 and
	 * replaces both the list and the cache; a pull-down fetches older messages from the offset
	 * equal to the current list size.
	 */
	private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response, loginResponse;
		private Intent intent;
		private boolean isFirstLoad = true, isShowLoading = false;
		private ArrayList<Conversation> tempConversionList;
		
		public GetDiscussionDoInBackround(boolean isFirstLoad, boolean isShowLoading) {
			this.isFirstLoad = isFirstLoad;
			this.isShowLoading = isShowLoading;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isShowLoading) {
				showProgressDialog(true, true);
			}
			tempConversionList = new ArrayList<Conversation>();
			response = new WebResponse();
			// Starts at 400, so runPostExecute treats a load that threw before any response as a
			// failure and keeps the messages already shown.
			response.code = 400;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void results) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
			super.onPostExecute(results);
		}
		
		public void getWebserviceDetails() {
			try {
                // Example: conversation 15 with 20 messages shown and a pull-down gives
                // v1/conversation/messages?conversationId=15&reverse=1&offset=20.
                int chatId = conversion != null ? conversion.id : conversionId;
				String user_url = "v1/conversation/messages?conversationId="
						+ chatId + "&reverse=1";
				if (isRefreshList || isFirstLoad) {
					user_url += "&offset=0";
				} else {
					int offset = conversionList.size();
					user_url = user_url + "&offset=" + offset;
				}
				response = BaseWebService.getInstance().get(user_url);
				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						JSONObject jsonResult = new JSONObject(response.content);
						JSONArray jsonObjects = jsonResult.getJSONArray("messages");
						for (int i = 0; i < jsonObjects.length(); i++) {
							Conversation user = DataParseUtils.parserDiscussion(jsonObjects.getJSONObject(i));
							if (user != null) {
								tempConversionList.add(user);
							}
						}
						if(jsonResult.has("notify")) {
                            notify = jsonResult.getInt("notify");
                        }
						// Only a full reload is cached, so a page of older messages never
						// overwrites the stored first page. For a one-participant chat, db.add
						// gets that participant's id as the member key, otherwise -1. A chat known
						// only by conversionId updates its existing entry.
						if (isFirstLoad || isRefreshList) {
							if (conversion != null) {
								db.add(conversion.id,
									conversion.participants.size() == 1 ? Integer.parseInt(conversion.participants.get(0).getId()) : -1,
									PreferenceManager.getIntegerUserId(mActivity),
									response.content);
							} else if (conversionId != -1) {
								db.update(conversionId, response.content);
							}
						}
					}
					break;
				case 1000:
					showToast(response.content);
					break;
				case 400:
					showToast(response.content);
					break;
				// On 401 with saved credentials, the task logs in again, using the FB id or the
				// stored email and password. On success it saves the profile and repeats this
				// whole request by calling itself. A 503 login result opens the maintenance
				// screen; 401, 403 or 404 clears the session and disconnects on the UI thread;
				// anything else shows the login response. Without a saved login, the session is
				// cleared at once.
				case 401:
					if (PreferenceManager.isSaveLogin(mActivity)) {
						String login_url = null;
						int get_status = 0;
						if (PreferenceManager.isFBLogin(mActivity)) {
							login_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
						} else {
							login_url = getString(R.string.login_url) + "email="
									+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
						}
						if (loginResponse.code == 503) {
							get_status = 1;
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							get_status = 2;
						} else {
							get_status = 3;
						}
						switch (get_status) {
						case 1:
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							break;
						case 2:
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						case 3:
							showToast(loginResponse.content);
							break;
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
				// Maintenance: finishes the activity and opens MaintenanceActivity as the only
				// task.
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
				Logger.e(getClass().getName(), "", e);
			}
		}
		
		/**
		 * Runs on the UI thread. Merged messages are sorted by createdTime, so the order holds
		 * whichever way the server orders the page. A full reload scrolls to the bottom; an older
		 * page jumps to the top, where the new items now sit.
		 */
		public void runPostExecute() {
            updateMuteView();
			if (tempConversionList != null && tempConversionList.size() > 0) {
				if (isFirstLoad || isRefreshList) {
					if (conversionList != null) {
						conversionList.clear();
					}
				}
				conversionList.addAll(tempConversionList);
				Collections.sort(conversionList,new CategoryComparator());
				conversionListAdapter.notifyDataSetChanged();
				if(isFirstLoad || isRefreshList){
					scrollMyListViewToBottom();
				}else{
					conversionListView.setSelectionAfterHeaderView();
					conversionListView.setSelection(0);
				}
			} else {
				// a failed load (a timeout, a server error) keeps the messages shown
				if ((isFirstLoad || isRefreshList) && response.code == 200) {
					if (conversionList != null) {
						conversionList.clear();
					}
					conversionListAdapter.notifyDataSetChanged();
				}
			}
			// Ends the pull animation after success and after failure alike, so the indicator
			// never stays spinning.
			mPullToRefreshDiscussionListView.onRefreshComplete();
			// join socketIO
			attemptJoinSocketIO();
		}
	}
	
	/**
	 * Posts postCommentText to v1/messages. On success it stores the returned message in the cache
	 * and the list; the first message of a new chat instead starts a full reload.
	 */
	private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response, loginResponse;
		private Intent intent;
		private Conversation newMessage;
		private JSONObject jsonObj;
		
		public SendMessageDoInBackround() {
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response = new WebResponse();
			// Starts at 400, so runPostExecute does nothing when the request threw before any
			// response arrived.
			response.code = 400;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void results) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}
		
		public void getWebserviceDetails() {
			try {
				// send message
				String user_url = "v1/messages";
				// Post discussion param
				JSONObject jsonMain = new JSONObject();
				JSONObject messageObject = new JSONObject();
				JSONArray pendingParticipants = null;
				// An existing chat sends its id and full participant list. A new chat sends null
				// ids and the pendingParticipants string parsed back into a JSON array.
				if (hasConversation) {
					// Current chat view screen
					JSONArray jsonArray = new JSONArray();
					// encode conversation participants parameter
					JSONObject user;
					for (FriendsList friend : conversion.participants) {
						user = new JSONObject();
						user.put("id", friend.getId());
						user.put("firstname", friend.getFirstName());
						user.put("lastname", friend.getLastName());
						user.put("fullname", friend.getFullname());
						user.put("usertag", friend.getUserTag());
						user.put("profilepicture", friend.getProfilepicture());
						jsonArray.put(user);
					}
					messageObject.put("conversationId", conversion.id);
					messageObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					messageObject.put("created", DateUtils.getCurrentFrDateTime());
					messageObject.put("participants", jsonArray);
					messageObject.put("pendingParticipants", new JSONArray());
				} else {
					// No thing in local
					pendingParticipants = new JSONArray(ChatFragment.this.pendingParticipants);
					messageObject.put("conversationId", null);
					messageObject.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
					messageObject.put("created", DateUtils.getCurrentFrDateTime());
					messageObject.put("participants", null);
					messageObject.put("pendingParticipants", pendingParticipants);
				}
				jsonMain.put("message", messageObject);
				response = BaseWebService.getInstance().post(user_url, jsonMain.toString());
				switch (response.code) {
				case 200:
					JSONObject jsonResult = new JSONObject(response.content);
					if (jsonResult.has("message")) {
						JSONObject jsonObject = jsonResult.getJSONObject("message");
						// When the screen had no conversation, parseConversion sets conversion
						// here, on the worker thread, from the returned message.
						newMessage = parseConversion(jsonObject);
					}
					break;
				// The re-login flow matches GetDiscussionDoInBackround. After a successful login,
				// this method runs again and posts the message a second time.
				case 401:
					if (PreferenceManager.isSaveLogin(mActivity)) {
						String login_url = null;
						int get_status = 0;
						if (PreferenceManager.isFBLogin(mActivity)) {
							login_url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
						} else {
							login_url = getString(R.string.login_url) + "email="
									+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(login_url);
						}
						if (loginResponse.code == 503) {
							get_status = 1;
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							get_status = 2;
						} else {
							get_status = 3;
						}
						switch (get_status) {
						case 1:
							mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
						case 2:
							PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
						case 3:
							showToast(loginResponse.content);
							break;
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
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
		
		/**
		 * Only HTTP 200 clears the box, so after any failure the typed text stays in place.
		 */
		public void runPostExecute() {
			if (response.code == 200) {
				comment_editext.setText("");
				if (newMessage != null && !TextUtils.isEmpty(newMessage.lastMessage)) {

					// The server's returned message, not the local parse, is appended to the
					// cached messages array, so the cache holds the same JSON a reload would give.
					ChatItem item = db.get(newMessage.id);
					if (item != null) {
						String data = item.messages;
						try {
							JSONObject resultJson = new JSONObject(response.content);
							JSONObject jsonObj = new JSONObject(data);
							JSONObject result = null;
							if (resultJson.has("message")) {
								result = resultJson.getJSONObject("message");
							}
							if (result != null) {
								if (jsonObj.has("messages")) {
									JSONArray jsonArray = jsonObj.getJSONArray("messages");
									jsonArray.put(result);
									jsonObj.put("messages", jsonArray);
								} else {
									JSONArray jsonArray = new JSONArray();
									jsonArray.put(result);
									jsonObj.put("messages", jsonArray);
								}
								db.update(newMessage.id, jsonObj.toString());
							}
						} catch (Exception ignored) {
						}
					}
					// For the first message of a new chat, hasConversation is set so later sends
					// use the conversation id. A full reload then replaces the list, because
					// conversion now comes from this message.
					if (!hasConversation) {
						hasConversation = true;
						if (ConnectivityUtils.isConnected(mActivity)) {
							new GetDiscussionDoInBackround(true,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					} else {
						conversionList.add(newMessage);
						conversionListAdapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
				}
			}
		}
	}
	
	/**
	 * Orders messages by createdTime, parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZZZZ. When
	 * either time fails to parse, it returns -1, which places lhs first.
	 */
	public static class CategoryComparator implements Comparator<Conversation> {
		@Override
		public int compare(Conversation lhs, Conversation rhs) {
			try {
				String created = lhs.createdTime;
				String created1 = rhs.createdTime;
				SimpleDateFormat dateFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
				Date date = dateFormatInput.parse(created);
				Date date1 = dateFormatInput.parse(created1);
				return date.compareTo(date1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}
	
	/**
	 * Draws each message either in the own-message layout, when its owner id equals the stored
	 * user id, or in the friend layout with avatar, name and time. The unused layout is hidden on
	 * each bind because rows are recycled.
	 */
	public class DiscussionListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DiscussionListAdapter() {}

        @Override
		public int getCount() {
			return conversionList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the message; the adapter's own code reads
			// conversionList directly.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = convertView;
			// Finds every view of both layouts once per inflated row and keeps them in the tag for
			// later binds.
			if (v == null) {
				v = inflater.inflate(R.layout.discussion_chat_listitem, parent, false);
				holder = new ViewHolder();
				holder.user_name_tv = (TextView) v.findViewById(R.id.name_tv);
				holder.desc_tv = (TextView) v.findViewById(R.id.desc_tv);
				holder.prof_image = (ImageView) v.findViewById(R.id.profile_image);
				holder.time_tv = (TextView) v.findViewById(R.id.time_tv);
				holder.my_user_name_tv = (TextView) v.findViewById(R.id.my_name_tv);
				holder.my_desc_tv = (TextView) v.findViewById(R.id.my_desc_tv);
				holder.my_prof_image = (ImageView) v.findViewById(R.id.my_profile_image);
				holder.my_time_tv = (TextView) v.findViewById(R.id.my_time_tv);
				holder.friend_layout = (RelativeLayout) v.findViewById(R.id.friend_layout);
				holder.my_layout = (RelativeLayout) v.findViewById(R.id.my_layout);
                holder.rl_delete = (RelativeLayout) v.findViewById(R.id.delete);
				
				// Font Line
				holder.user_name_tv.setTypeface(helevita_regular);
				holder.desc_tv.setTypeface(helevita_regular);
				holder.time_tv.setTypeface(helevita_regular);
				// Font Line
				holder.my_user_name_tv.setTypeface(helevita_regular);
				holder.my_desc_tv.setTypeface(helevita_regular);
				holder.my_time_tv.setTypeface(helevita_regular);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			final Conversation conversation = conversionList.get(position);
			// The avatar URL is the image base URL followed by the stored relative path.
			String full_url_edit = BaseWebService.getBaseImageUrl() + conversation.lastUserImage;
			if (String.valueOf(conversation.lastOwnerId).equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
				holder.my_layout.setVisibility(View.VISIBLE);
				holder.friend_layout.setVisibility(View.GONE);
				// Set Text;
				holder.my_desc_tv.setText(CommonMethods.unescapeText(conversation.lastMessage));
				// set date;
				String date = conversation.createdTime;
				// The literal text null counts as missing, the same as an empty value, and hides
				// the time instead of failing the parse.
				if (TextUtils.isEmpty(date) || date.equals("null")) {
					holder.my_time_tv.setVisibility(View.GONE);
				} else {
					try {
						Date entryDate = DateUtils.sdf_input.parse(date);
						String curTime = DateUtils.sdf_output.format(entryDate);
						holder.my_time_tv.setText(curTime);
						holder.my_time_tv.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Logger.e(getClass().getName(), "", e);
						holder.my_time_tv.setVisibility(View.GONE);
					}
				}

                // Only the user's own messages get the delete action. The listener is set again on
                // each bind, so a recycled row always deletes the message it currently shows.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(ConnectivityUtils.isConnected(mActivity)){
                                    new DeleteMyChatMessageInBackground(conversation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }else{
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });

			} else {
				holder.my_layout.setVisibility(View.GONE);
				holder.friend_layout.setVisibility(View.VISIBLE);
				// Set Text;
				holder.desc_tv.setText(CommonMethods.unescapeText(conversation.lastMessage));
				imageLoader.displayImage(full_url_edit, holder.prof_image, options);
				// Opens the sender's profile, filled from the message's owner fields with zero
				// friend counts. It is added to the back stack, so going back returns to the chat.
				holder.prof_image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("userId", String.valueOf(conversation.lastOwnerId));
						bundle.putString("userName", conversation.lastOwnerFirstName + " "
								+ conversation.lastOwnerLastName);
						bundle.putString("userFirstName", conversation.lastOwnerFirstName);
						bundle.putString("userPhoto", conversation.lastUserImage);
						bundle.putInt("mutualFriend", 0);
						bundle.putInt("totalFriend", 0);
						bundle.putString("state", "0");
						bundle.putBoolean("isNeedUpdate", true);
						bundle.putString("userTag", conversation.lastOwnerUserTag);

						FriendMurFragment murFragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
						ft.addToBackStack(null);
						ft.replace(R.id.content_frame, murFragment, "FriendMurFragment").commit();
					}
				});
				// set name
				String user_name = conversation.lastOwnerFullName;
				// The literal text null counts as a missing name, and the name row is hidden.
				if (TextUtils.isEmpty(user_name) || user_name.equals("null")) {
					holder.user_name_tv.setVisibility(View.GONE);
				} else {
					holder.user_name_tv.setText(user_name);
					holder.user_name_tv.setVisibility(View.VISIBLE);
				}
				// set Date
				String date = conversation.createdTime;
				if (TextUtils.isEmpty(date) || date.equals("null")) {
					holder.time_tv.setVisibility(View.GONE);
				} else {
					try {
						Date entryDate = DateUtils.sdf_input.parse(date);
						String curTime = DateUtils.sdf_output.format(entryDate);
						holder.time_tv.setText(curTime);
						holder.time_tv.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Logger.e(getClass().getName(), "", e);
						holder.time_tv.setVisibility(View.GONE);
					}
				}
			}
			
			return v;
		}
		
		/**
		 * Holds the views of both layouts, so a recycled row can switch between an own and a
		 * friend message without new lookups.
		 */
		class ViewHolder {
			TextView user_name_tv, desc_tv, time_tv, my_user_name_tv, my_desc_tv, my_time_tv;
			RelativeLayout friend_layout, my_layout;
			ImageView prof_image, my_prof_image;
            RelativeLayout rl_delete;
		}
	}

    /**
     * Deletes one of the user's messages on the server by its lastMessageId. On HTTP 200 it
     * removes the message from the list and from the cached messages array.
     */
    private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {
        private Conversation conversation;
        private WebResponse response;

        public DeleteMyChatMessageInBackground(Conversation conversation) {
            this.conversation = conversation;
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
        protected void onPostExecute(Void results) {
            if (isAdded()) {

                showProgressDialog(false);

                // response is set only in doInBackground, so a request that threw before assigning
                // it leaves it null here.
                if (response.code == 200) {
                    conversionList.remove(conversation);
                    conversionListAdapter.notifyDataSetChanged();

                    try{

                        ChatItem item = db.get(conversion.id);
                        if (item != null) {
                            String data = item.messages;

                            if(!TextUtils.isEmpty(data)){
                                JSONObject jsonObject = new JSONObject(data);
                                // The cached array is rebuilt without any entry whose messageId
                                // equals the deleted id; deleting 125, for example, keeps every
                                // other message. An entry without messageId throws, and the cache
                                // stays unchanged.
                                int lastMessageId = conversation.lastMessageId;

                                JSONArray messages = jsonObject.getJSONArray("messages");
                                JSONArray data_messages = new JSONArray();

                                if(messages!=null && messages.length()>0){

                                    for(int i=0; i<messages.length(); i++){
                                        JSONObject message = messages.getJSONObject(i);
                                        if(message.getInt("messageId") != lastMessageId){
                                            data_messages.put(message);
                                        }


                                    }

                                    jsonObject.put("messages", data_messages);

                                    db.update(conversion.id, jsonObject.toString());
                                }
                            }
                        }
                    }catch(Exception ex){
                        Logger.e(getClass().getName(), "Exception", ex);
                    }




                }

            }
        }

        public void getWebserviceDetails() {
            try {
                int lastMessageId = conversation.lastMessageId;
                // Example: message 125 gives a DELETE to chats/125/message.
                String user_url = "chats/"+lastMessageId+"/message";

                response = BaseWebService.getInstance().delete(user_url);
                switch (response.code) {

                    // Success needs no work here. The list and the cache are updated in
                    // onPostExecute on the UI thread.
                    case 200:

                        break;


                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's text, or a generic error message when
                        // the body is empty.
                        if(!TextUtils.isEmpty(response.content)){

                            showToast(response.content);
                        }else{
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }
}
