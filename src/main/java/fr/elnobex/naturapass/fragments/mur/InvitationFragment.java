/*
 * Shows the user's unread invitation notifications in a pull-to-refresh list, filled first from a
 * local InvitationDB cache and then from the server in pages of 20. Each onResume runs
 * GetNotificationInDbDoInBackround with isFirstLoad true; once the cached rows are shown, it
 * starts GetNotificationCountDoInBackround when online, and that task merges the server page,
 * stores it in the database and updates the unread badge. The isFromTop field is shared by every
 * load: it picks offset 0 and a replacing merge, or the current list size and an appending merge.
 * Tapping a row sends a read PUT before navigating; the mark-all button sends one readall PUT.
 * Each network task answers 401 by logging in again and retrying, and 503 by opening the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.InvitationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Depends on mActivity, imageLoader, the typefaces and the progress and toast helpers inherited
 * from BaseFragment; every UI update from the background tasks goes through these.
 */
public class InvitationFragment extends BaseFragment {

	private PullToRefreshListView notificationListView;
	private NotificationListAdapter notificationListAdapter;
	/**
	 * Backing list shared by the adapter and all the load tasks. The adapter reads it directly, so
	 * each change must be followed by notifyDataSetChanged on the main thread.
	 */
	private ArrayList<Notifications> notificationList = new ArrayList<Notifications>();
	/**
	 * Target id for navigation, written by the row-tap handler and read later by
	 * PutUserNotificationDoInBackround.onPostExecute. For friendship notifications it is swapped
	 * for the sender id.
	 */
	private String postId;
	/**
	 * Unread count taken from the server's nbUnreadNotifications. A successful single read lowers
	 * it by one, a successful readall sets it to zero, and each new value is passed to
	 * mActivity.refreshNotificationCount for the badge.
	 */
	private int notificationCount = 0;
	private DisplayImageOptions avatarOptions;
	private Button mark_all_read;
	/**
	 * Holds the server's nbTotalNotifications value from the last successful page fetch.
	 */
	private int allNotificationCount = 0;
	/**
	 * Set to true on the background thread when readall returns 200. onPostExecute then reads it
	 * and resets it, so the local list and cache are marked read only after a real success.
	 */
	private boolean isNotified = false;
	private RelativeLayout rl_menu;
	private String type;
	private RelativeLayout btn_discussion;
	private RelativeLayout btn_my_location;
	private TextView top_tilte;
	private RelativeLayout btn_carte;
	/**
	 * True for pull-down and for the initial load, false for pull-up. The tasks read it when they
	 * run: true means offset 0 and a cleared list, false means offset equal to the current list
	 * size and appended rows.
	 */
	private boolean isFromTop = true;
	private InvitationDB db;
	private LinearLayout list_layout;
	private TextView title_tv;
	/**
	 * Only the most recently started server fetch is kept here, so onDestroyView can cancel it.
	 */
	private GetNotificationCountDoInBackround getNotificationCountDoInBackround = null;
	private SimpleDateFormat sdf_input, sdf_output;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_layout, null);
		rl_menu = (RelativeLayout) view.findViewById(R.id.rl_menu);
		top_tilte = (TextView) view.findViewById(R.id.top_tilte);
		btn_discussion = (RelativeLayout) view.findViewById(R.id.btn_discussion);
		btn_my_location = (RelativeLayout) view
				.findViewById(R.id.btn_my_location);
		btn_carte = (RelativeLayout)view
				.findViewById(R.id.btn_carte);
		title_tv = (TextView) view.findViewById(R.id.title_tv);
		notificationListView = (PullToRefreshListView) view
				.findViewById(R.id.notification_listview);
		list_layout = (LinearLayout) view
				.findViewById(R.id.list_layout);
		list_layout.setVisibility(View.GONE);
		// Parses the notifications' updated timestamps, which use a 'T' between date and time and
		// end with a numeric zone offset such as +0100.
		sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
		sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mark_all_read = (Button) view.findViewById(R.id.mark_all_read);
		mark_all_read.setVisibility(View.GONE);
		db = InvitationDB.getInstance();
		// The corner radius is half the avatar dimension, which turns the square image into a
		// circle. The cast applies before the division, so a dimension of 81.5px gives 81 and then
		// a radius of 40. RGB_565 uses two bytes per pixel to keep memory use low.
		avatarOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer((int) mActivity
								.getResources().getDimension(
										R.dimen.choix_image_width_height) / 2))
								.showImageOnLoading(R.drawable.avatar_circle)
								.showImageForEmptyUri(R.drawable.avatar_circle)
								.showImageOnFail(R.drawable.avatar_circle)
								.cacheInMemory(true)
								.imageScaleType(ImageScaleType.EXACTLY)
								.cacheOnDisk(true).considerExifParams(true)
								.bitmapConfig(Bitmap.Config.RGB_565).build();
		notificationListAdapter = new NotificationListAdapter();
		notificationListView.setAdapter(notificationListAdapter);
		// BOTH enables pull-down, which reloads from the top, and pull-up, which loads the next
		// page.
		notificationListView.setMode(PullToRefreshBase.Mode.BOTH);
		notificationListView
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

			// The caller sets isFromTop first, because the task started here reads it to choose
			// its offset and its merge mode. When online the server is queried directly; the cache
			// is used only when offline.
			public void refreshData(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.sdf_output_short_time
						.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						label);
				if (InternetConnection.isConnected(mActivity)) {
					// Kept in the field so a fetch still running when the view is destroyed can be
					// cancelled.
					getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(
							false);
					getNotificationCountDoInBackround.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});

				} else {
					// offline: fall back to the locally stored invitations
					(new GetNotificationInDbDoInBackround(
							false)).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[] {});
				}
			}
		});
		notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is shifted by one because of the pull-to-refresh header
				final Notifications notification = notificationList.get(position - 1);
				// postId and type are stored in fields rather than locals because the asynchronous
				// read task uses them for navigation once its PUT finishes.
				postId = notification.getPostId();
				type = notification.getType();
				// When online, the row is marked read on the server and navigation follows in the
				// task's onPostExecute (redirect true). When offline, navigation happens at once
				// and the row stays unread.
				if (InternetConnection.isConnected(mActivity)) {
					(new PutUserNotificationDoInBackround(notification, true))
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					// Removes any system-tray notification posted under the same id as this row,
					// so it does not linger after being opened here.
					NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(Integer.valueOf(notification
							.getId()));
					// Friendship requests and confirmations lead to the sender's profile, so the
					// sender id replaces the post id as the target.
					if (notification
							.getType()
							.equalsIgnoreCase(
									"user.friendship.confirmed")
									|| notification
									.getType()
									.equalsIgnoreCase(
											"user.friendship.asked")) {
						postId = notification.getSenderId();
					}
					mActivity.navigateView(type, postId,null,notification);
					InvitationFragment.this.showToastNoNetwork();
				}
			}
		});
		mark_all_read.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no connection nothing is sent and the list is left unchanged.
				if (ConnectivityUtils.isConnected(mActivity)) {

					(new PutAllNotificationReadedDoInBackround())
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});

				} else {
					InvitationFragment.this.showToastNoNetwork();

				}

			}
		});

		// Each header button hands control to the activity or to a navigation helper inherited
		// from BaseFragment.
		rl_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.returnToDashboard();
			}
		});

		btn_carte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMap();
			}
		});

		btn_my_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLive();
			}
		});

		btn_discussion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMur();
			}
		});
		// Runs the shared header and menu-bar setup from the base fragment before the fonts and
		// title are applied.
		setupViews(view, true);
		setupMenuBar(view, -1);
		title_tv.setTypeface(helevita_bold);
		top_tilte.setTypeface(helevita_bold);
		top_tilte.setText("INVITATIONS");
		// Starts a timed analytics event. onDestroyView ends it under the same key, so the two
		// calls must stay paired.
		FlurryAgent.logEvent(NotificationFragment.class.getName(), true);
		return view;
	}

	/**
	 * Every resume reloads the cached page using the current isFromTop value. The true flag chains
	 * a server fetch after the cached rows are shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		(new GetNotificationInDbDoInBackround(
				true)).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
	}

	/**
	 * Only the server page fetch is cancelled here. The other tasks finish on their own, and their
	 * onPostExecute returns early through isAdded() once the fragment is detached.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getNotificationCountDoInBackround != null) {
			getNotificationCountDoInBackround.cancel(true);
		}
		FlurryAgent.endTimedEvent(NotificationFragment.class.getName());
	}

	/**
	 * Binds rows straight from notificationList. getItem returns the position instead of the item,
	 * so click handlers look rows up in the list themselves.
	 */
	public class NotificationListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public NotificationListAdapter() {
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return notificationList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row and caches its child views in a ViewHolder tag the first time;
			// recycled rows reuse the holder and skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.notification_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.content_tv = (TextView) convertView
						.findViewById(R.id.content_tv);
				holder.prof_image = (ImageView) convertView
						.findViewById(R.id.profile_image);
				holder.date_tv = (TextView) convertView
						.findViewById(R.id.date_tv);
				holder.rl_close = (RelativeLayout) convertView
						.findViewById(R.id.close);
				holder.icon_unread = (ImageView) convertView
						.findViewById(R.id.icon_unread);
				holder.date_tv.setTypeface(helevita_italic);
				holder.content_tv.setTypeface(helevita_regular);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Notifications notification = notificationList.get(position);

			// Read rows get a transparent background and no unread dot. Unread rows get the
			// highlight colour and the dot.
			if (notification.getReaded()) {
				holder.icon_unread.setVisibility(View.INVISIBLE);
				holder.rl_close.setVisibility(View.GONE);
				convertView.setBackgroundColor((ContextCompat.getColor(mActivity,
						android.R.color.transparent)));
			} else {
				holder.rl_close.setVisibility(View.GONE);
				holder.icon_unread.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(ContextCompat.getColor(mActivity,
						R.color.noti_list_bg));
				// The close area is hidden in both branches. Its listener, attached to unread rows
				// only, marks the row read without navigating (redirect false).
				holder.rl_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ConnectivityUtils.isConnected(mActivity)) {
							(new PutUserNotificationDoInBackround(notification, false))
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[] {});

						} else {
							InvitationFragment.this.showToastNoNetwork();

						}
					}
				});
			}
			try {
				String content = notification.getContent();

				// Content is shown only when it is non-null, non-empty and not the literal text
				// "null". It is unescaped first and then rendered as HTML.
				if ((content != null) && !content.equals("null")
						&& (content.length() > 0)) {
					holder.content_tv.setText(Html.fromHtml(CommonMethods
							.unescapeText(content)));
				}

				// The timestamp is parsed with sdf_input and shown as a relative date with a
				// trailing period. A parse failure is caught below, so the rest of the row still
				// binds.
				String created = notification.getUpdated();
				if ((created.length() != 0) && (created != null)
						&& !created.equals("null")) {

					String yourDate = DateUtils.prettyDate(sdf_input.parse(created), mActivity);
					holder.date_tv.setText(yourDate + ".");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The avatar URL is the base image URL with the stored path appended. An empty path,
			// or the literal "null", leaves the image as it is.
			String profileImagePth = notification.getSenderProfilePicture();
			if (!TextUtils.isEmpty(profileImagePth)
					&& !profileImagePth.equals("null")) {
				String imageUrl = BaseWebService.getBaseImageUrl()
						+ profileImagePth;
				imageLoader.displayImage(imageUrl, holder.prof_image,
						avatarOptions);
			}
			return convertView;
		}

		class ViewHolder {
			TextView content_tv, date_tv;
			ImageView prof_image;
			RelativeLayout rl_close;
			ImageView icon_unread;
		}
	}

	/**
	 * Marks one notification read on the server. With redirect true it then opens the
	 * notification's target; with redirect false it only updates the row, the badge and the cache.
	 */
	private class PutUserNotificationDoInBackround extends
	AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse loginResponse;
		private int notificationID;
		private boolean redirect;
		private Intent intent;
		private Notifications notification;

		public PutUserNotificationDoInBackround(Notifications notification, boolean redirect) {
			this.notification = notification;
			this.notificationID = notification.getId();
			this.redirect = redirect;
		}

		@Override
		protected void onPreExecute() {
			// Presetting the code to 400 means onPostExecute sees a non-200 result whenever the
			// PUT is skipped or throws, and so changes nothing locally.
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// An already-read row sends no request; onPostExecute then only performs the
				// redirect.
				if (!notification.getReaded()) {
					getWebserviceDetails();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A detached fragment has no views or activity to update, so the task ends without
			// navigating.
			if (!isAdded()){
				return;
			}
			showProgressDialog(false);
			// This runs only after a 200 for a row that was unread: the badge is refreshed with
			// the count lowered in the background, the mark-all button is hidden once nothing is
			// unread, and the read flag is flipped in memory and saved to the database.
			if (response.code == 200 && !notification.getReaded()) {
				mActivity.refreshNotificationCount(notificationCount);
				if(notificationCount <= 0){
					mark_all_read.setVisibility(View.GONE);
				}
				notification.setReaded(1);
				notificationListAdapter.notifyDataSetChanged();
				db.update(notification);
			}
			// Navigation happens whatever the PUT returned, so an open request is honoured even
			// when marking it read failed.
			if(redirect){
				NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(Integer.valueOf(notification
						.getId()));
				if (notification
						.getType()
						.equalsIgnoreCase(
								"user.friendship.confirmed")
								|| notification
								.getType()
								.equalsIgnoreCase(
										"user.friendship.asked")) {
					postId = notification.getSenderId();
				}
				mActivity.navigateView(type, postId,null,notification);
			}

		}

		/**
		 * Runs on the background thread and builds users_url, then the id, then
		 * read_notification_url. Work that touches views, such as deConnect, is posted with
		 * runOnUiThread. A retried request that again returns 401 goes through the login step
		 * again.
		 */
		public void getWebserviceDetails() {
			try {
				String baseUrl = getString(R.string.users_url) + "/"
						+ notificationID + "/"
						+ getString(R.string.read_notification_url);
				response = BaseWebService.getInstance().put(baseUrl, null);
				switch (response.code) {
				case 200:
					// The count never goes below zero: 3 becomes 2, while 0 stays 0.
					if(notificationCount > 0){
						notificationCount --;
					}
					break;
				case 400:
					break;
				case 404:
					break;
				case 401:
					// Without a saved login the session cannot be renewed, so it is cleared and
					// the user is disconnected.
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
					// Logs in again by the method used originally, either Facebook id or email and
					// password, without sending the expired session.
					if (PreferenceManager.isFBLogin(mActivity)) {
						String url = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ PreferenceManager.getFBUserId(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(url);
					} else {
						// The email and password are URL-encoded as UTF-8 so that characters such
						// as & or + do not break the query string.
						String url = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(PreferenceManager
								.getLoginUserName(mActivity), "UTF-8")
								+ "&password="
								+ URLEncoder.encode(PreferenceManager
								.getLoginPassword(mActivity), "UTF-8")
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);

						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(url);
					}
					if (loginResponse.code == 503) {
						// show maintenance page;
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else if (loginResponse.code == 200) {
						// A successful login with a body saves the new profile and session data,
						// then repeats the same PUT by calling this method again.
						if ((loginResponse.content != null)
								&& !TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(
									loginResponse.content, mActivity);
							getWebserviceDetails();

						}
					} else {
						// A login that is rejected with 401, 403 or 404 means the stored
						// credentials no longer work, so the session is dropped and the user is
						// disconnected. Any other code shows the server's message.
						if ((loginResponse.code == 401)
								|| (loginResponse.code == 403)
								|| (loginResponse.code == 404)) {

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
				case 503:
					// NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the
					// maintenance screen cannot return here.
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 1000:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Marks every notification read with one PUT to v2/notifications/readall. The background step
	 * records success, and onPostExecute applies it to the list, the badge and the cache.
	 */
	private class PutAllNotificationReadedDoInBackround extends
	AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse loginResponse;
		private Intent intent;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()){
				return;
			}
			showProgressDialog(false);
			// Both checks must pass. isNotified is reset here so a later attempt starts from
			// false.
			if (response.code == 200 && isNotified) {
				isNotified = false;
				mark_all_read.setVisibility(View.GONE);
				for(Notifications notification : notificationList){

					if(!notification.getReaded()){
						notification.setReaded(1);
					}
				}
				notificationListAdapter.notifyDataSetChanged();
				mActivity.refreshNotificationCount(notificationCount);
				// Also marks unread rows that are cached but not loaded into the list, so a later
				// offline load does not show them as unread.
				ArrayList<Notifications> notLoadedNOtifications = db.getNotReadedNotification();
				if (notLoadedNOtifications!= null && notLoadedNOtifications.size() > 0){
					for (Notifications notification : notLoadedNOtifications){
						notification.setReaded(1);
						db.update(notification);
					}
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				String baseUrl = "v2/notifications/readall";
				response = BaseWebService.getInstance().put(baseUrl, null);
				switch (response.code) {
				case 200:
					isNotified = true;
					notificationCount = 0;
					break;
				case 400:
					break;
				case 404:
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
						String url = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ PreferenceManager.getFBUserId(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(url);
					} else {
						String url = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(PreferenceManager
								.getLoginUserName(mActivity), "UTF-8")
								+ "&password="
								+ PreferenceManager
								.getLoginPassword(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);

						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(url);
					}
					if (loginResponse.code == 503) {
						// show maintenance page;
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else if (loginResponse.code == 200) {
						if ((loginResponse.content != null)
								&& !TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(
									loginResponse.content, mActivity);
							getWebserviceDetails();

						}
					} else {
						if ((loginResponse.code == 401)
								|| (loginResponse.code == 403)
								|| (loginResponse.code == 404)) {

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
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 1000:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Fetches one page of up to 20 unread invitation notifications together with the unread and
	 * total counts. The page is merged into the list, saved to the cache, and used to refresh the
	 * badge when the count changed.
	 */
	private class GetNotificationCountDoInBackround extends
	AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private ArrayList<Notifications> tmp;
		private Intent intent;
		private boolean isShowLoading;

		public GetNotificationCountDoInBackround(boolean isShowLoading) {
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			// A fresh list for each run, so rows fetched by an earlier run are never merged twice.
			tmp = new ArrayList<Notifications>();
			if (isShowLoading) {
				showProgressDialog(true, true);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()){
				return;
			}
			showProgressDialog(false);

			try {

				// Stops the pull indicator whatever the outcome, including a failed request that
				// produced no rows.
				notificationListView.onRefreshComplete();

				// Pull-down with 20 rows clears the list and adds those 20. Pull-up with 20 rows
				// already shown and 20 more fetched leaves 40. An empty result hides the list only
				// when loading from the top; on pull-up the rows already shown stay.
				if (tmp != null && tmp.size() > 0) {
					if (isFromTop) {
						notificationList.clear();
					}
					notificationList.addAll(tmp);
					notificationListAdapter.notifyDataSetChanged();
					list_layout.setVisibility(View.VISIBLE);
				} else {
					if (isFromTop) {
						list_layout.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
			// Steps past this point need a successful response, because the counts and rows come
			// from that response.
			if (response.code != 200) {
				return;
			}
			// When the server reports no unread notifications, every cached row still marked
			// unread is marked read so the cache agrees.
			if(notificationCount == 0){
				ArrayList<Notifications> notLoadedNOtifications = db.getNotReadedNotification();
				if (notLoadedNOtifications!= null && notLoadedNOtifications.size() > 0){
					for (Notifications notification : notLoadedNOtifications){
						notification.setReaded(1);
						db.update(notification);
					}
				}
			}
			// The badge is refreshed only when the count differs from the notification_count value
			// stored in preferences.
			if (PreferenceUtils.getInt("notification_count", 0,
					mActivity) != notificationCount) {
				mActivity.refreshNotificationCount(notificationCount);
			}
			// Every fetched row is passed to db.add so it can be shown offline later.
			for (Notifications notification : tmp) {
				db.add(notification);
			}
		}

		/**
		 * Runs on the background thread. It fills tmp and the count fields, and onPostExecute
		 * applies them on the main thread.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "";
				// From the top the offset is 0. Otherwise it is the number of rows already shown:
				// with 35 loaded, the request is limit=20&offset=35.
				if (isFromTop) {
					url = "v2/notification/unread/invitation?";
					url += "limit=20" + "&offset=" + 0;
				} else {
					url = "v2/notification/unread/invitation?limit=20&offset=" + notificationList.size();
				}
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case 200:
					JSONObject jsonObj = new JSONObject(response.content);

					if (jsonObj.has("notifications")) {
						tmp.addAll(DataParseUtils.parserNotification(jsonObj));
					}
					// The counts are updated only when their keys are present; otherwise the
					// earlier values stay.
					if (jsonObj.has("nbUnreadNotifications")) {
						notificationCount = jsonObj
								.getInt("nbUnreadNotifications");
					}
					if (jsonObj.has("nbTotalNotifications")) {
						allNotificationCount = jsonObj
								.getInt("nbTotalNotifications");
					}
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
						String loginUrl = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ PreferenceManager.getFBUserId(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(loginUrl);
					} else {
						String loginUrl = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(PreferenceManager
								.getLoginUserName(mActivity), "UTF-8")
								+ "&password="
								+ PreferenceManager
								.getLoginPassword(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name="
								+ PreferenceManager.getDeviceName(mActivity);

						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(loginUrl);
					}
					if (loginResponse.code == 503) {
						// show maintenance page;
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else if (loginResponse.code == 200) {
						if ((loginResponse.content != null)
								&& !TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(
									loginResponse.content, mActivity);
							getWebserviceDetails();

						}
					} else {
						if ((loginResponse.code == 401)
								|| (loginResponse.code == 403)
								|| (loginResponse.code == 404)) {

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
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Unlike the read tasks, any other code, 400 and 404 included, shows the response
				// content as a toast.
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}
	}

	@Override
	public void callSettingFragment() {
		super.callSettingFragment();
		// Each navigation override first runs onBackPress and then puts the new fragment in
		// content_frame. addToBackStack lets Back return to the previous screen.
		onBackPress();
		mActivity.getSupportActionBar().show();
		setToolbarColorTitle(R.color.actionbar_background,R.string.mur);
		// The settings screen shows the action bar and sets its colour and title before the
		// fragment is replaced.
		SettingFragment settingFragment= new SettingFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, settingFragment, "SettingFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		onBackPress();
		FilterFragment filterFragment= new FilterFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, filterFragment, "FilterFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		onBackPress();
		MurFragment murFragment= new MurFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, murFragment, "MurFragment");
		// This entry is pushed under the name MurFragment rather than null, so it can be found on
		// the back stack by that name.
		fragmentTransaction.addToBackStack("MurFragment");
		fragmentTransaction.commit();
	}


	/**
	 * Loads a page of invitations from InvitationDB, using the same offset rule as the server
	 * fetch. The flag is true on resume, which chains a server fetch, and false for offline
	 * pull-to-refresh.
	 */
	private class GetNotificationInDbDoInBackround extends
	AsyncTask<Void, Void, ArrayList<Notifications>> {

		boolean isFirstLoad = false;

		public GetNotificationInDbDoInBackround(boolean isFirstLoad) {
			super();
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			// The spinner appears only when online, since only then does a server fetch follow. If
			// the cache has rows it is hidden once they show; if not, the server task hides it
			// when it finishes.
			if (InternetConnection.isConnected(mActivity)) {
				showProgressDialog(true, true);
			}
		}

		@Override
		protected ArrayList<Notifications> doInBackground(Void... arg0) {

			// Offset 0 when loading from the top, otherwise the current list size, so a pull-up
			// continues after the rows already shown.
			return db.getByOffset(isFromTop ? 0 : notificationList.size());
		}

		@Override
		protected void onPostExecute(ArrayList<Notifications> result) {
			if (!isAdded()){
				return;
			}
			try {

				notificationListView.onRefreshComplete();

				// Cached rows replace the list when loading from the top and are appended
				// otherwise; an empty result hides the list only from the top.
				if (result != null && result.size() > 0) {
					if (isFromTop) {
						notificationList.clear();
					}
					notificationList.addAll(result);
					notificationListAdapter.notifyDataSetChanged();
					list_layout.setVisibility(View.VISIBLE);
					showProgressDialog(false);
				} else if (isFromTop) {
					list_layout.setVisibility(View.GONE);
				}
				// Only the load started by onResume goes on to the network.
				if (isFirstLoad) {
					if (InternetConnection.isConnected(mActivity)) {
						getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(
								false);
						getNotificationCountDoInBackround.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[] {});
					} else {
						// Offline with rows already shown, a short toast is enough. With nothing
						// to show, a no-network alert is raised instead.
						showProgressDialog(false);
						if(notificationList.size() > 0){
							InvitationFragment.this
							.showToastNoNetwork();
						}else{
							CommonMethods.showAlertNoNetwork(mActivity, true);
						}
					}
				}

			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}

		}

	}
	/**
	 * Downloads up to limit notifications of every status from offset 0 and adds each one to the
	 * invitation database. It updates neither the list nor the badge.
	 */
	private class GetNotificationCountToDbDoInBackround extends
	AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private ArrayList<Notifications> tmp;
		private int limit;
		public GetNotificationCountToDbDoInBackround(int limit) {
			super();
			this.limit = limit;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			tmp = new ArrayList<Notifications>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The offset is fixed at 0, so each run asks for the newest limit notifications.
				String url = "v2/notification/all/status?limit=" + limit
						+ "&offset=" + 0;
				response = BaseWebService.getInstance().get(url);
				if (response.code == 200) {

					JSONObject jsonObj = new JSONObject(response.content);
					// A missing notifications key, a non-200 code or a parse error leaves the
					// database untouched; exceptions are printed and the task returns null.
					if (jsonObj.has("notifications")) {
						tmp.addAll(DataParseUtils.parserNotification(jsonObj));
						if (tmp != null && tmp.size() > 0) {
							for (Notifications notification : tmp) {

								db.add(notification);

							}

						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

}
