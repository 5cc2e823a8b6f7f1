/*
 * Shows one of three conversation lists (private, group or hunt, picked by the "type" argument) in
 * a pull-to-refresh list, and opens the matching chat screen when a row is tapped. On view
 * creation, a cached JSON file for that type is parsed and shown first; its post-execute step then
 * starts a server fetch that replaces the list. Pull-down reloads the first page, and pull-up
 * appends the next page of 10, using the current list size as the offset. The two loader tasks and
 * onResume all change the shared items list that the adapter displays. A 401 reply triggers a
 * silent re-login and retry, and a 503 reply opens the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailFragment extends BaseDiscussionFragment {
	private PullToRefreshListView lsDiscussion;
	private TextView tvTitle;
	private View line;
	private EntryAdapter adapter;

	private DisplayImageOptions options;

	/**
	 * True means the next server fetch asks for offset 0, replaces the whole list and rewrites the
	 * cache file. False means it appends the page after the items already shown. The pull handlers
	 * and the cache loader set it right before they start a fetch.
	 */
	private boolean isFromTop;


	/**
	 * Selects the endpoint, the title, the cache file name and the screen a tap opens; it is
	 * TYPE_DISCUSSIONS, TYPE_DISCUSSIONS_GROUP or TYPE_DISCUSSIONS_HUNT.
	 */
	private int type;

	/**
	 * The adapter, both loader tasks and onResume all share this list. It is reassigned in
	 * onCreateView before the adapter is built, so the adapter wraps the same instance that the
	 * loaders later fill.
	 */
	private ArrayList<Conversation> items = new ArrayList<Conversation>();
	

	/**
	 * The type is stored in the arguments bundle rather than a field, so it survives when the
	 * system recreates the fragment; onCreate reads it back.
	 */
	public static DiscussionDetailFragment getInstance(int i) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", i);

		DiscussionDetailFragment f = new DiscussionDetailFragment();
		f.setArguments(bundle);

		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When there are no arguments, the fragment falls back to the private conversation list.
		type = getArguments() != null ? getArguments().getInt("type") : TYPE_DISCUSSIONS;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discussion_chat_fragment,
				container, false);

		tvTitle = (TextView) view.findViewById(R.id.text);
		line = view.findViewById(R.id.line1);
		btn_discussion = (RelativeLayout) view.findViewById(R.id.btn_discussion);
		btn_my_location = (RelativeLayout) view.findViewById(R.id.btn_my_location);
		btn_carte = (RelativeLayout) view.findViewById(R.id.btn_carte);
		btn_discussion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMur();
			}
		});
		btn_my_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLive();
			}
		});
		btn_carte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap();
			}
		});

		FloatingActionButton btn = (FloatingActionButton) view
				.findViewById(R.id.btn_add_new_chat);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the contact picker in the main content frame; adding it to the back stack
				// lets Back return to this list.
				FragmentManager fm = mActivity.getSupportFragmentManager();
				AmisChatFragment fragment = new AmisChatFragment();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.content_frame, fragment, AmisChatFragment.class.getSimpleName());
				transaction.addToBackStack(null);
				transaction.commit();

			}
		});

		// Starting a new chat is offered only on the private conversation list.
		btn.setVisibility(type == TYPE_DISCUSSIONS ? View.VISIBLE : View.GONE);

		// Avatars are drawn as circles whose corner radius is half the configured image size. The
		// same placeholder appears while loading, for an empty URI and on failure, and RGB_565
		// stores two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.displayer(
				new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		lsDiscussion = (PullToRefreshListView) view
				.findViewById(R.id.discussion);
		// The list stays hidden until a loader has put at least one conversation into it.
		lsDiscussion.setVisibility(View.GONE);
		// BOTH enables pull-down to reload the first page and pull-up to load more.
		lsDiscussion.setMode(PullToRefreshBase.Mode.BOTH);

		lsDiscussion
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isFromTop = true;
				refreshData(refreshView);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isFromTop = false;
				refreshData(refreshView);
			}

			public void refreshData(
					PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.sdf_output_short_time
						.format(new Date());
				refreshView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);

				// When offline, the refresh spinner is stopped here because no task will run to
				// stop it.
				if (InternetConnection
						.isConnected(mActivity)) {
					// The thread-pool executor lets this fetch run alongside other AsyncTasks
					// instead of queuing behind them.
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					lsDiscussion.onRefreshComplete();
					showToastNoNetwork();
				}


			}
		});

		lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has a header row, so positions are shifted by one
				Conversation con = items.get(position - 1);
				if (con != null) {
					FragmentTransaction transaction = mActivity
							.getSupportFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					switch (type) {
					case TYPE_DISCUSSIONS:
						// An unread private conversation is marked read on the server only when
						// online, and the local flag flips only after the server confirms. The
						// chat screen opens at once either way, without waiting for that call.
						if (!con.isRead) {
							if (ConnectivityUtils.isConnected(mActivity)) {
								new PutReadMessageDoInBackground(con,
										mActivity,
										new PutReadMessageDoInBackground.PutReadMessageListener() {
									@Override
									public void finish(int id,
											boolean isSucess) {
										if (isSucess) {
											mActivity
											.updateNotificationsConversion(id);
											con.isRead = true;
										}
									}
								})
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}

						transaction.replace(R.id.content_frame,
								ChatFragment.getInstance(null, con),
								ChatFragment.class.getSimpleName());
						transaction.addToBackStack(null);
						transaction.commit();
						break;
					case TYPE_DISCUSSIONS_GROUP:
						args.putInt("groupID", con.groupItem.getGroupID());
						args.putString("from",
								DiscussionDetailFragment.class.getSimpleName());
						args.putParcelable("groupObject", con.groupItem);
						// The current user counts as admin when their stored id string equals the
						// group owner's id.
						if (PreferenceManager.getUserId(mActivity).equals(
								String.valueOf(con.groupItem.getOwnerId())))
							args.putBoolean("isAdmin", true);
						else
							args.putBoolean("isAdmin", false);
						GroupChatFragment c = new GroupChatFragment();
						c.setArguments(args);
						transaction.replace(R.id.content_frame, c,
								GroupChatFragment.class.getSimpleName());
						transaction.addToBackStack(null);
						transaction.commit();
						setToolbarColorTitle(R.color.group_actionbar, R.string.group);
						break;
					case TYPE_DISCUSSIONS_HUNT:
						args.putInt("chasseID", con.mesLounges.getLoungeId());
						args.putString("from",
								DiscussionDetailFragment.class.getSimpleName());
						args.putParcelable("chasseObject", con.mesLounges);
						// The admin check works as in the group case, this time against the hunt's
						// owner.
						if (PreferenceManager.getUserId(mActivity).equals(
								String.valueOf(con.mesLounges.getOwnerId())))
							args.putBoolean("isAdmin", true);
						else
							args.putBoolean("isAdmin", false);
						args.putInt("TotalMyChasse", BaseDiscussionFragment.TotalMyChasse);
						ChasseDiscussionFragment chasse = new ChasseDiscussionFragment();
						chasse.setArguments(args);
						transaction.replace(R.id.content_frame, chasse,
								ChasseDiscussionFragment.class.getSimpleName());
						transaction.addToBackStack(null);
						transaction.commit();
						setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
						break;
					}

				}
			}
		});

		// A fresh list is made on every view creation, so rows from an earlier view are dropped
		// before the cache loader refills it.
		items = new ArrayList<Conversation>();

		adapter = new EntryAdapter(mActivity, items);
		lsDiscussion.setAdapter(adapter);

		setupMenuBar(view,1);
		switch (type) {
		case TYPE_DISCUSSIONS_GROUP:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_groups));
			break;
		case TYPE_DISCUSSIONS_HUNT:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_chasses));
			break;
		default:
			tvTitle.setText(mActivity.getString(R.string.chat_title_discussions));
			break;
		}
		setupViews(view,true);

		tvTitle.setTypeface(helevita_bold);
		tvTitle.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);

		// Only the cache load starts here; its runPostExecute starts the server fetch, so the two
		// always run in that order.
		new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// "conversion_new" holds the JSON of a conversation updated elsewhere, and only the
		// private list applies it. In every other case, a set "conversion_refresh" flag just
		// redraws the rows and is removed so it acts once.
		String newMessage = PreferenceUtils.getString("conversion_new", null,
				mActivity);
		if (TextUtils.isEmpty(newMessage) || type != TYPE_DISCUSSIONS) {
			boolean isRefresh = PreferenceUtils.getBoolean("conversion_refresh",
					false, mActivity);
			if (isRefresh) {
				PreferenceUtils.remove("conversion_refresh", mActivity);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
		try {
			JSONObject object = new JSONObject(newMessage);
			Conversation con = DataParseUtils.parserDiscussion(object);
			// The pushed conversation is shown as read, because it replaces the row the user is
			// viewing.
			con.isRead = true;
			boolean isRefresh = false;
			boolean isMatched = false;
			// Move an updated conversation to the top, or insert a new one there
			for (int i = 0, size = items.size(); i < size; i++) {
				Conversation item = items.get(i);
				// Example: if the same id is found at index 3 with a different lastMessageId, that
				// row is removed and the new one is put at index 0, shifting rows 0 to 2 down by
				// one. With the same lastMessageId nothing moves. The loop breaks right after the
				// removal, so the cached size is never used on the shortened list.
				if (con.id == item.id) {
					if (con.lastMessageId != item.lastMessageId) {
						items.remove(i);
						items.add(0, con);
						isRefresh = true;
					}
					isMatched = true;
					break;
				}
			}

			if (!isMatched) {
				items.add(0, con);
				isRefresh = true;
			}

			if (isRefresh) {
				adapter.notifyDataSetChanged();
				// Scrolls back to the first conversation row, below the pull-to-refresh header.
				lsDiscussion.getRefreshableView().setSelection(0);
				lsDiscussion.getRefreshableView().setSelectionAfterHeaderView();
			}
		} catch (Exception e) {
			Logger.d(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Holds the same list reference as the fragment, so clear and addAll on the fragment's list
	 * are seen here once notifyDataSetChanged is called.
	 */
	public class EntryAdapter extends ArrayAdapter<Conversation> {
		private ArrayList<Conversation> items;
		private LayoutInflater vi;

		public EntryAdapter(Context context,
				ArrayList<Conversation> items) {
			super(context, 0, items);
			this.items = items;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Conversation item = items.get(position);
			if (item != null) {
				ItemViewHolder holder = null;
				// Row views are recycled: a new row is inflated only when none is offered, and its
				// child views are cached in a holder kept in the tag.
				if (convertView == null) {
					convertView = vi.inflate(R.layout.discussion_list_item,
							parent, false);
					holder = new ItemViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.subtitle = (TextView) convertView
							.findViewById(R.id.sub_content);
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.icon);
					convertView.setTag(holder);
				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}

				// Both branches set a background, because a recycled row would otherwise keep the
				// unread highlight of the conversation it showed before.
				if (!item.isRead) {
					convertView
					.setBackgroundResource(R.drawable.discussion_bg_selected);
				} else {
					convertView.setBackgroundColor(mActivity.getResources()
							.getColor(R.color.white));
				}

				holder.title.setTypeface(helevita_regular);
				holder.subtitle.setTypeface(helevita_regular);
				holder.time.setTypeface(helevita_regular);

				holder.subtitle.setText(CommonMethods.unescapeText(item.lastMessage));
				String date = item.updatedTime;
				// The server may send the literal text "null" for a missing time. A valid time is
				// parsed with sdf_input and shown in sdf_output form; a parse failure hides the
				// time.
				if (!TextUtils.isEmpty(date) && !date.equals("null")) {
					try {
						Date d = DateUtils.sdf_input.parse(date);
						String dt = DateUtils.sdf_output.format(d);
						holder.time.setText(dt);
						holder.time.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Logger.e(this.getClass().getName(), "", e);
						holder.time.setVisibility(View.GONE);
					}
				} else {
					holder.time.setVisibility(View.GONE);
				}
				// A named conversation shows its name and the last sender's image. An unnamed one
				// shows its participant list, with the avatar from getUserProfile(-1) when the
				// current user sent the last message or there is only one participant. Otherwise
				// the title sums up the last sender: 4 participants give count 3 and the "some
				// members" text with the first name and "3", while 2 participants give count 1 and
				// the "one member" text.
				String imageUrl = item.lastUserImage;
				String t;
				if (!TextUtils.isEmpty(item.name)) {
					t = item.name;
				} else {
					t = item.getAllParticipants();
					if (PreferenceManager.getUserId(mActivity).equals(
							String.valueOf(item.lastOwnerId))
							|| item.participants.size() == 1) {
						imageUrl = item.getUserProfile(-1);
					} else {
						int count = item.participants.size() - 1;
						t = count > 1 ? mActivity.getString(
								R.string.chat_some_members,
								item.lastOwnerFirstName, count + "")
								: mActivity.getString(R.string.chat_one_member,
										item.lastOwnerFirstName);
					}

				}
				holder.title.setText(t);

				// Image paths from the server are relative and get the base image URL prefixed.
				imageLoader.displayImage(BaseWebService.getBaseImageUrl()
						+ imageUrl, holder.avatar, options);
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView title, subtitle, time;
			ImageView avatar;
		}

	}

	/**
	 * Fetches one page from the server on a background thread into tmp, and runPostExecute then
	 * merges it into the shown list on the UI thread.
	 */
	private class GetConversationsDoInBackround extends
	AsyncTask<Void, Void, Void> {

		WebResponse response, loginResponse;
		Intent intent;

		ArrayList<Conversation> tmp;

		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			response = new WebResponse();
			// Code 400 is preset so that, if the request throws before a reply is assigned,
			// runPostExecute treats the load as failed and keeps the current rows visible.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Once the fragment is detached, its views and activity can no longer be used, so the
			// result is dropped.
			if (!isAdded())
				return;

			runPostExecute();
			// This closes the progress dialog that the cache loader leaves open when it starts
			// this fetch.
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {

				String url;
				switch (type) {
				case TYPE_DISCUSSIONS_GROUP:
					url = "v2/user/" + "groupconversations";
					break;
				case TYPE_DISCUSSIONS_HUNT:
					url = "v2/user/" + "huntconversations";
					break;
				default:
					url = "v2/user/" + "conversations";
					break;
				}

				// Example: with 20 rows shown, pull-up requests limit=10&offset=20, while
				// pull-down always requests offset=0.
				if (isFromTop) {
					url += "?limit=" + 10 + "&offset=" + "0";
				} else {
					url += "?limit=" + 10 + "&offset=" + items.size();
				}
				response = BaseWebService.getInstance().get(url);


				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						// Only a first page is cached. The file name is prefixed with the type
						// value so the three lists keep separate caches, and it must match the
						// name read in GetConversationsInLocal.
						if (isFromTop)
							writeJsonfile(type
									+ "conversation_list_cache_file.json",
									response.content);
						parseData();
					}
					break;
				case 401:
					// Without a saved login there is nothing to re-authenticate with, so the
					// session is cleared and the user is logged out. deConnect is posted to the UI
					// thread because this code runs on a worker thread.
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

					// Session expired: log in again with the saved credentials, then retry
					if (PreferenceManager.isFBLogin(mActivity)) {
						String loginWSURL = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getFBUserId(mActivity)), "UTF-8")
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceToken(mActivity)), "UTF-8")
								+ "&authorized=1&name="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceName(mActivity)), "UTF-8");
						loginResponse = BaseWebService.getInstance().getWithoutSession(loginWSURL);

					} else {
						String loginWSURL = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getLoginUserName(mActivity)), "UTF-8")
								+ "&password="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getLoginPassword(mActivity)), "UTF-8")
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceToken(mActivity)), "UTF-8")
								+ "&authorized=1&name="
								+ URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceName(mActivity)), "UTF-8");
						loginResponse = BaseWebService.getInstance().getWithoutSession(loginWSURL);

					}
					// A 503 during re-login opens the maintenance screen as a new task that clears
					// the old one.
					if (loginResponse.code == 503) {

						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					} else if (loginResponse.code == 200) {
						if (!TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(
									loginResponse.content, mActivity);
							// The retry reruns on the same worker thread with the same isFromTop
							// and tmp, so its results reach runPostExecute as usual.
							getWebserviceDetails();

						}
					} else if (loginResponse.code == 401
							|| loginResponse.code == 403
							|| loginResponse.code == 404) {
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
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					break;

				// For code 1000, the reply content is shown directly as a toast message.
				case 1000:

					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}

		/**
		 * Only the first of the three array keys found is read, then the parsed conversations are
		 * sorted newest first. A missing key leaves tmp empty.
		 */
		private void parseData() throws JSONException {
			JSONObject object = new JSONObject(response.content);
			if (object.has("messages")) {
				JSONArray array = object.getJSONArray("messages");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			} else if (object.has("messagesGroup")) {
				JSONArray array = object.getJSONArray("messagesGroup");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			} else if (object.has("messagesHunt")) {
				JSONArray array = object.getJSONArray("messagesHunt");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			}

		}

		public void runPostExecute() {

			try {
				// The spinner is stopped first, whatever the outcome, so a pull never stays stuck.
				lsDiscussion.onRefreshComplete();
				if (tmp != null && tmp.size() > 0) {

					// A first-page load replaces the list, and a later page is appended after the
					// current rows.
					if (isFromTop) {
						items.clear();
					}

					items.addAll(tmp);
					adapter.notifyDataSetChanged();
					lsDiscussion.setVisibility(View.VISIBLE);

					// Each new conversation is recorded in ChatDB with its single participant's
					// numeric id, or -1 when it has zero or several participants. A participant id
					// that fails to parse skips only that conversation.
					ChatDB db = ChatDB.getInstance();
					for (Conversation conversation : tmp) {
						ArrayList<FriendsList> friendsLists = conversation.participants;
						if (friendsLists != null && friendsLists.size() == 1) {
							try {
								db.add(conversation.id,
										Integer.parseInt(conversation.participants
												.get(0).getId()),
												PreferenceManager
												.getIntegerUserId(mActivity), "");

							} catch (Exception e) {
							}
						} else {
							db.add(conversation.id, -1,
									PreferenceManager.getIntegerUserId(mActivity),
									"");
						}
					}

				} else {
					// a failed load (a timeout, a server error) keeps the conversations shown
					if (isFromTop && response.code == 200)
						lsDiscussion.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Parses updatedTime with an ISO-style pattern and returns second.compareTo(first), so later
	 * times sort earlier. If either time fails to parse, it returns -1.
	 */
	public static class ConversationComparator implements Comparator<Conversation> {

		@Override
		public int compare(Conversation first, Conversation second) {
			try {
				String firstTime = first.updatedTime;
				String secondTime = second.updatedTime;
				// A new formatter is made on each call, so the two loaders' threads never share
				// one instance.
				SimpleDateFormat dateFormate = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZZZZ");

				Date firstDate = dateFormate.parse(firstTime);
				Date secondDate = dateFormate.parse(secondTime);

				return secondDate.compareTo(firstDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}


	/**
	 * Reads the cached first page for this type from a local file, shows it at once, and then
	 * starts the server fetch.
	 */
	private class GetConversationsInLocal extends AsyncTask<Void, Void, Void> {

		ArrayList<Conversation> tmp;

		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			// The progress dialog opened here is closed in runPostExecute when the cache had rows
			// or the device is offline; otherwise the server task closes it.
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				String jsonString = loadJsonFile(type+ "conversation_list_cache_file.json");
				if (!TextUtils.isEmpty(jsonString)) {
					parseData(jsonString);
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;

			runPostExecute();
		}

		/**
		 * Uses the same key order and newest-first sort as the server parser, because the cache
		 * file holds a raw server reply.
		 */
		private void parseData(String jsonString) throws JSONException {
			JSONObject object = new JSONObject(jsonString);
			if (object.has("messages")) {
				JSONArray array = object.getJSONArray("messages");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			} else if (object.has("messagesGroup")) {
				JSONArray array = object.getJSONArray("messagesGroup");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			} else if (object.has("messagesHunt")) {
				JSONArray array = object.getJSONArray("messagesHunt");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objectMessage = array.getJSONObject(i);
					Conversation detail = DataParseUtils
							.parserDiscussion(objectMessage);
					tmp.add(detail);

				}

				Collections.sort(tmp, new ConversationComparator());
			}

		}

		public void runPostExecute() {

			try {
				if (tmp != null && tmp.size() > 0) {

					// Cached rows fully replace the list, since this runs only once per view
					// creation.
					items.clear();
					items.addAll(tmp);
					adapter.notifyDataSetChanged();
					lsDiscussion.setVisibility(View.VISIBLE);
					showProgressDialog(false);
				}

				// After showing the cached list, refresh it from the server
				if(ConnectivityUtils.isConnected(mActivity)){
					// Setting the flag makes the fetch request offset 0, so the server's first
					// page replaces the cached rows and refreshes the cache file.
					isFromTop = true;
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}else{
					showToastNoNetwork();
					showProgressDialog(false);

				}

			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}
	}

}
