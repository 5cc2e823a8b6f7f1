/*
 * Shows the signed-in user's pending friend requests and lets the user accept them one at a time
 * or all at once. onCreateView builds the views and, when online, starts GetFriendsDoInBackround,
 * which fills the shared friendRequestList from the server. The adapter renders that list. The two
 * accept tasks send confirmation PUTs and set each accepted entry's added flag, so its row
 * switches from the accept button to the confirmed marker. All three tasks handle a 401 the same
 * way: they either disconnect, or log in again with stored credentials and repeat the request.
 * Results reach the views only in onPostExecute, and only while the fragment is still attached.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestFragment extends BaseFragment {

	private LinearLayout layout_publier;
	private LinearLayout layout_tout_accepter;
	private ExpandableHeightListView friendsListView;
	private FriendsListAdapter friendListAdapter;
	/**
	 * Shared by the adapter and all three tasks. The tasks append or replace entries from worker
	 * threads, and the adapter is told about changes only from onPostExecute, on the main thread.
	 */
	private ArrayList<FriendRequest> friendRequestList = new ArrayList<FriendRequest>();
	/**
	 * Built in onCreateView before the adapter is attached, because every row's avatar load uses
	 * these options.
	 */
	private DisplayImageOptions avatarOptions;
	private RelativeLayout whole_layout;
	private TextView no_data_tv;
	private TextView tout_accepter_tv;
	private TextView valider_tv;
	private TextView title_tv;
	private TextView desc_tv;

	public FriendRequestFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are not resolved against
		// container.
		View rootView = inflater.inflate(R.layout.friend_request_layout, null);

		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
		tout_accepter_tv = (TextView) rootView.findViewById(R.id.tout_accepter_tv);
		valider_tv = (TextView) rootView.findViewById(R.id.valider_tv);

		friendsListView = (ExpandableHeightListView) rootView.findViewById(R.id.friends_listview);
		friendsListView.setExpanded(true);

		layout_publier = (LinearLayout) rootView.findViewById(R.id.layout_publier);
		layout_tout_accepter = (LinearLayout) rootView.findViewById(R.id.layout_tout_accepter);

		whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
		no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

		// The placeholder profile_noimg shows while loading, for an empty URI and on failure.
		// Images are cached in memory and on disk, scaled exactly to the view, rotated by EXIF,
		// and decoded as RGB_565, which takes 2 bytes per pixel instead of 4.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg).showImageForEmptyUri(R.drawable.profile_noimg).showImageOnFail(R.drawable.profile_noimg).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		title_tv.setText(getString(R.string.en_person_en_attente).toUpperCase());
		friendListAdapter = new FriendsListAdapter();
		friendsListView.setAdapter(friendListAdapter);
		friendsListView.setExpanded(true);

		if (InternetConnection.isConnected(mActivity)) {
			// The list field lives as long as the fragment instance, not its view, so it is
			// cleared first; otherwise a recreated view would append the fetched requests a second
			// time.
			friendRequestList.clear();
			new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Without a connection no fetch runs, so the list and the visibility of whole_layout
			// and no_data_tv stay as they were.
			CommonMethods.showAlertNoNetwork(mActivity, true);
		}

		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});

		layout_tout_accepter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a confirmation for every entry currently in friendRequestList, including
				// entries already marked added.
				new AddAllFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		setupViews(rootView, true);

		title_tv.setTypeface(helevita_bold);
		valider_tv.setTypeface(helevita_bold);
		tout_accepter_tv.setTypeface(helevita_bold);
		no_data_tv.setTypeface(helevita_bold);
		return rootView;
	}

	/**
	 * Reads straight from the fragment's friendRequestList, so any change to that list must be
	 * followed by notifyDataSetChanged on the main thread before the rows reflect it.
	 */
	public class FriendsListAdapter extends BaseAdapter {

		public FriendsListAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return friendRequestList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the FriendRequest; a caller that needs the
			// item must index friendRequestList itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View customView, ViewGroup parent) {
			// A new row is inflated on every call and customView is ignored, so each call rebuilds
			// the listeners and restarts the avatar load for that row.
			View rootView = inflater.inflate(R.layout.friend_request_list_item, parent, false);
			TextView user_name_tv = (TextView) rootView.findViewById(R.id.user_name_tv);
			ImageView profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
			RelativeLayout profile_layout = (RelativeLayout) rootView.findViewById(R.id.profile_layout);

			final TextView valider_tv = (TextView) rootView.findViewById(R.id.valider_tv);
			TextView accepter_tv = (TextView) rootView.findViewById(R.id.accepter_tv);
			final LinearLayout valider_layout = (LinearLayout) rootView.findViewById(R.id.valider_layout);
			final LinearLayout accepter_layout = (LinearLayout) rootView.findViewById(R.id.accepter_layout);

			valider_tv.setTypeface(helevita_bold);
			accepter_tv.setTypeface(helevita_bold);
			user_name_tv.setTypeface(helevita_regular);

			final FriendRequest friends = friendRequestList.get(position);

			String userName = friends.getUserFullName();
			// A name that is null, empty or the literal text "null" is treated as absent, and the
			// layout's default text stays.
			if (userName != null && !userName.equals("null") && userName.length() > 0) {
				user_name_tv.setText(userName);
			}

			String imageUrl = friends.getUserProfilePicture();

			// The stored picture is a path relative to the base image URL. profile_layout is made
			// visible only when a usable path exists, using the same "null"-text rule as the name.
			if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equals("null")) {

				imageUrl = BaseWebService.getBaseImageUrl() + imageUrl;
				profile_layout.setVisibility(View.VISIBLE);
				imageLoader.displayImage(imageUrl, profile_image, avatarOptions);
			}

			// Opens FriendMurFragment for this user in content_frame and adds it to the back
			// stack, so Back returns to this list. The friend counts are passed as 0 and the state
			// as "0".
			user_name_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
					FriendMurFragment friendMurFragment = new FriendMurFragment();
					Bundle bundle = new Bundle();
					bundle.putString("userId", friends.getUserId());
					bundle.putString("userName", friends.getUserFirstName() + " " + friends.getUserLastName());
					bundle.putString("userPhoto", friends.getUserProfilePicture());
					bundle.putInt("mutualFriend", 0);
					bundle.putInt("totalFriend", 0);
					bundle.putString("state", "0");
					bundle.putBoolean("isNeedUpdate", true);
					bundle.putString("userTag", friends.getUserTag());
					friendMurFragment.setArguments(bundle);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.replace(R.id.content_frame, friendMurFragment, "FriendMurFragment");
					fragmentTransaction.commit();
				}
			});

			// Same navigation as tapping the name, but it also passes userFirstName.
			profile_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
					FriendMurFragment friendMurFragment = new FriendMurFragment();
					Bundle bundle = new Bundle();
					bundle.putString("userId", friends.getUserId());
					bundle.putString("userName", friends.getUserFirstName() + " " + friends.getUserLastName());
					bundle.putString("userFirstName", friends.getUserFirstName());
					bundle.putString("userPhoto", friends.getUserProfilePicture());
					bundle.putInt("mutualFriend", 0);
					bundle.putInt("totalFriend", 0);
					bundle.putString("state", "0");
					bundle.putBoolean("isNeedUpdate", true);
					bundle.putString("userTag", friends.getUserTag());
					friendMurFragment.setArguments(bundle);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.replace(R.id.content_frame, friendMurFragment, "FriendMurFragment");
					fragmentTransaction.commit();
				}

			});

			// The row state comes only from the added flag. Because rows are rebuilt on every
			// getView, this check is what keeps an accepted request showing valider_layout after a
			// notifyDataSetChanged.
			if (friends.isAdded()) {
				valider_layout.setVisibility(View.VISIBLE);
				accepter_layout.setVisibility(View.GONE);
			} else {
				valider_layout.setVisibility(View.GONE);
				accepter_layout.setVisibility(View.VISIBLE);
			}

			accepter_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (InternetConnection.isConnected(mActivity)) {
						// The row's two layouts go to the task so it can switch this row as soon
						// as the confirmation succeeds.
						new AddFriendDoInBackground(friends.getUserId(), friends, valider_layout, accepter_layout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						CommonMethods.showAlertNoNetwork(mActivity, false);
					}
				}
			});

			return rootView;
		}

	}

	/**
	 * Loads the pending requests on a worker thread into friendRequestList, then shows either the
	 * list or the empty message on the main thread.
	 */
	private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private JSONObject jsonObj;
		private Intent intent;

		public GetFriendsDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that, if the request throws before response is reassigned,
			// runPostExecute sees a non-200 code and leaves the views alone.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The request can finish after the fragment is detached; the check keeps
			// runPostExecute and the dialog call from running against a fragment that is no longer
			// attached.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		/**
		 * Runs on the worker thread and routes on the HTTP code. On 200 it parses the "users"
		 * array, on 401 it re-authenticates, on 503 it switches to maintenance, and on 1000 it
		 * shows the content as a toast; any other code changes nothing.
		 */
		public void getWebserviceDetails() {

			try {
				String url = getString(R.string.users_url) + "/" + getString(R.string.waiting_url);

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {

				case 200:
					JSONObject obj = new JSONObject(response.content);
					JSONArray usersJsonObj = obj.getJSONArray("users");

					for (int i = 0; i < usersJsonObj.length(); i++) {
						// Entries that parseFriendRequest returns as null are skipped, so the list
						// can end up shorter than the array.
						FriendRequest friendRequest = DataParseUtils.parseFriendRequest(usersJsonObj.getJSONObject(i));
						if (friendRequest != null) {
							friendRequestList.add(friendRequest);
						}
					}
					break;

				case 401: // Unauthorized
					// Without a saved login, the session id is cleared and deConnect runs through
					// runOnUiThread, because this code is on a worker thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// With a saved login, the user logs in again without a session, using
						// either the stored Facebook id or the stored email and password. Only the
						// email is URL-encoded.
						String loginUrl = null;
						if (PreferenceManager.isFBLogin(mActivity)) {
							loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
						} else {
							loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
						}

						// Re-login results: 503 opens maintenance; 200 with a body saves the
						// profile and repeats this request; 401, 403 or 404 clears the session and
						// disconnects; anything else shows the login response content as a toast.
						if (loginResponse.code == 503) {// Service Unavailable
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// The repeated request overwrites response, so runPostExecute acts
								// on the retried code rather than the original 401.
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

				// Finishes the current activity and starts MaintenanceActivity as a new task,
				// clearing the existing task so Back does not return here.
				case 503: // Service Unavailable
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				case 1000:
					showToast(response.content);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Acts only on a 200. After notifying the adapter, it shows whole_layout when at least one
		 * request was loaded, and otherwise shows no_data_tv.
		 */
		public void runPostExecute() {
			try {
				if (response != null) {
					if (response.code == 200) {
						friendListAdapter.notifyDataSetChanged();
						if (friendRequestList.size() > 0) {
							whole_layout.setVisibility(View.VISIBLE);
							no_data_tv.setVisibility(View.GONE);
						} else {
							no_data_tv.setVisibility(View.VISIBLE);
							whole_layout.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Confirms every listed request one after another on a worker thread. response keeps only the
	 * last request's result, so showDetails refreshes the views only when the final PUT returned
	 * 200, even though earlier successes have already changed the list.
	 */
	public class AddAllFriendDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private JSONObject jsonObj;
		private Intent intent;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that an empty list, with no PUT sent, or an exception before the
			// first response leaves showDetails doing nothing.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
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
				for (int i = 0; i < friendRequestList.size(); i++) {
					// The confirmation URL is users_url, then the user's id, then the confirm
					// action. For example, with id 42 the path ends in "/42/" followed by the
					// action.
					String url = getString(R.string.users_url) + "/" + friendRequestList.get(i).getUserId() + "/" + getString(R.string.putUserFriendshipConfirmAction_url);
					response = BaseWebService.getInstance().put(url, null);

					switch (response.code) {

					case 200:
						// The entry is taken out and put back at the same index with added set, so
						// the list's size and order do not change while the loop walks it by
						// index.
						FriendRequest friendRequest = friendRequestList.get(i);
						int position = friendRequestList.indexOf(friendRequest);
						friendRequestList.remove(position);
						friendRequest.setAdded(true);
						friendRequestList.add(position, friendRequest);
						break;

					case 401: // Unauthorized
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							String loginUrl = null;
							if (PreferenceManager.isFBLogin(mActivity)) {
								loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}

							if (loginResponse.code == 503) {// Service Unavailable
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After a successful re-login this call starts the loop again
									// from index 0, confirming every entry. When it returns, the
									// outer loop carries on from the entry after the one that got
									// the 401.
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

					case 503: // Service Unavailable
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					// Any other code, including 1000, shows the response content as a toast, and
					// the loop moves on to the next request.
					default:
						showToast(response.content);
						break;
					}
				}

			} catch (Exception e) {
				Logger.e(FriendRequestFragment.class.getName(), "", e);
			}

		}

		/**
		 * Same refresh as the fetch task, but it depends only on the code of the last PUT sent.
		 */
		public void showDetails() {
			try {

				if (response.code == 200) {

					friendListAdapter.notifyDataSetChanged();
					if (friendRequestList.size() > 0) {
						whole_layout.setVisibility(View.VISIBLE);
						no_data_tv.setVisibility(View.GONE);
					} else {
						no_data_tv.setVisibility(View.VISIBLE);
						whole_layout.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Logger.e(FriendRequestFragment.class.getName(), "", e);
			}
		}

	}

	/**
	 * Confirms a single request. The row's layouts and the FriendRequest object are captured when
	 * the accept button is tapped, so showDetails can update both the list entry and that row.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private JSONObject jsonObj;
		private Intent intent;
		private String userID;
		private FriendRequest friendRequest;
		private LinearLayout acceptor_layout;
		private LinearLayout valider_layout;

		/**
		 * The constructor takes valider_layout before acceptor_layout, matching the order used by
		 * the row's click handler.
		 */
		public AddFriendDoInBackground(String userID, FriendRequest friendRequest, LinearLayout valider_layout, LinearLayout acceptor_layout) {
			this.userID = userID;
			this.acceptor_layout = acceptor_layout;
			this.valider_layout = valider_layout;
			this.friendRequest = friendRequest;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that an exception before the PUT completes keeps showDetails from
			// marking the request as added.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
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
				String url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.putUserFriendshipConfirmAction_url);

				response = BaseWebService.getInstance().put(url, null);

				switch (response.code) {

				// Nothing is changed here on success; the list and views are updated in
				// showDetails, on the main thread.
				case 200:
					break;

				case 401: // Unauthorized
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						String loginUrl = null;
						if (PreferenceManager.isFBLogin(mActivity)) {
							loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
						} else {
							loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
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
								// After a successful re-login the same PUT is sent again with the
								// new session, and its code replaces the 401 in response.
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

				case 503: // Service Unavailable
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				// Any code without its own case, including 1000, shows the response content as a
				// toast, and the row stays unchanged.
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void showDetails() {
			try {

				if (response.code == 200) {
					FriendRequest request = friendRequest;
					// indexOf relies on the captured object still being in the list. If it is
					// gone, indexOf gives -1, remove throws, and the catch below absorbs it, so
					// the views stay unchanged.
					int position = friendRequestList.indexOf(friendRequest);
					friendRequestList.remove(position);
					request.setAdded(true);
					friendRequestList.add(position, request);
					friendListAdapter.notifyDataSetChanged();
					if (friendRequestList.size() > 0) {
						whole_layout.setVisibility(View.VISIBLE);
						no_data_tv.setVisibility(View.GONE);
					} else {
						no_data_tv.setVisibility(View.VISIBLE);
						whole_layout.setVisibility(View.GONE);
					}
					// Switches the row captured at tap time right away. Rows rebuilt after
					// notifyDataSetChanged show the same state because the entry's added flag is
					// now set.
					valider_layout.setVisibility(View.VISIBLE);
					acceptor_layout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
