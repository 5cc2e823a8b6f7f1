/*
 * Shows the pending join requests of one lounge and lets the user accept them one at a time or all
 * at once. onCreateView reads loungeId and the MesLounges parcel from the arguments, then runs
 * GetFriendsDoInBackround, which fetches the subscribers and fills the shared membersList that
 * FriendsListAdapter renders. Each accept runs InviteFriendDoInBackground, which sends one PUT per
 * member off the UI thread; through publishProgress it then marks that member as friend, lowers
 * the lounge's pending count and flags lounge info for refresh. Both tasks handle 503 by opening
 * MaintenanceActivity, and 401 by logging in again with stored credentials and retrying, or by
 * disconnecting.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoungeRequestFragment extends BaseFragment {

	private ExpandableHeightListView	friendsListView;
	private FriendsListAdapter			listAdapter;

	private String						loungeId;

	private TextView					no_data_tv;

	private MesLounges					lounge;
	private LinearLayout				layout_tout_accepter;
	private RelativeLayout				list_layout, layout_continue;
	/**
	 * Shared by the adapter and both tasks. Its contents are replaced only on the UI thread in
	 * runPostExecute. The accept task gets this same reference, so the isFriend flags it sets
	 * change the displayed rows directly.
	 */
	private ArrayList<TousLesMembers>	membersList	= new ArrayList<TousLesMembers>();

	private DisplayImageOptions			avatarOptions;

	private TextView					accept_all_tv, suivant_tv;
	/**
	 * Sentinel passed as the index to InviteFriendDoInBackground, meaning every member not yet
	 * accepted. List positions are never negative, so -1 cannot clash with a real row.
	 */
	final int							SELECT_ALL	= -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lounge_request_layout, container, false);

		no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

		suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);
		accept_all_tv = (TextView) rootView.findViewById(R.id.accept_all_tv);
		TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		friendsListView = (ExpandableHeightListView) rootView.findViewById(R.id.friends_listview);
		list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
		layout_tout_accepter = (LinearLayout) rootView.findViewById(R.id.layout_tout_accepter);
		layout_continue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);

		// profile_noimg is shown while an avatar loads, when the URI is empty and when loading
		// fails. RGB_565 uses 2 bytes per pixel instead of 4. The options must be built before any
		// getView call, which uses them.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg).showImageForEmptyUri(R.drawable.profile_noimg).showImageOnFail(R.drawable.profile_noimg).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		listAdapter = new FriendsListAdapter();
		friendsListView.setAdapter(listAdapter);
		friendsListView.setExpanded(true);

		// Without arguments, loungeId and lounge stay null. The accept-all click checks for an
		// empty loungeId before sending anything.
		if (getArguments() != null) {
			loungeId = getArguments().getString("loungeId");
			lounge = getArguments().getParcelable("meslounges");
		}

		// The subscriber list is requested only when a connection is available; otherwise only the
		// alert is shown and the list stays empty.
		if (InternetConnection.isConnected(mActivity)) {
			new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showAlert(R.string.network_error, true);
		}

		layout_continue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Continuing sends no request and just leaves the screen; accepts already sent
				// have taken effect.
				onBackPress();

			}
		});

		layout_tout_accepter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every join URL embeds loungeId, so accept-all is refused when it is missing.
				if (TextUtils.isEmpty(loungeId)) {
					showAlert(R.string.invite_friend_error_text, true);
				} else {
					if (InternetConnection.isConnected(mActivity)) {
						// Passes membersList itself, not a copy, so the task marks the very items
						// the adapter shows.
						new InviteFriendDoInBackground(membersList, SELECT_ALL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showAlert(R.string.network_error, false);
					}
				}
			}
		});

		setupViews(rootView, true);

		suivant_tv.setTypeface(helevita_bold);
		accept_all_tv.setTypeface(helevita_bold);
		etape_title_tv.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * The row count follows membersList.size(), so every change to membersList must be followed by
	 * notifyDataSetChanged.
	 */
	public class FriendsListAdapter extends BaseAdapter {
		private LayoutInflater	inflater;

		public FriendsListAdapter() {
			this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return membersList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the member; callers that need the member must index
			// membersList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are inflated once and their child views cached in the tag. Because a recycled
			// view keeps the previous row's state, every bind below resets text, visibility and
			// listener.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.friend_request_list_item, parent, false);
				holder = new ViewHolder();
				holder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
				holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
				holder.profile_layout = (RelativeLayout) convertView.findViewById(R.id.profile_layout);

				holder.valider_tv = (TextView) convertView.findViewById(R.id.valider_tv);
				holder.accepter_tv = (TextView) convertView.findViewById(R.id.accepter_tv);
				holder.valider_layout = (LinearLayout) convertView.findViewById(R.id.valider_layout);
				holder.accepter_layout = (LinearLayout) convertView.findViewById(R.id.accepter_layout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.valider_tv.setTypeface(helevita_bold);
			holder.accepter_tv.setTypeface(helevita_bold);
			holder.user_name_tv.setTypeface(helevita_regular);
			TousLesMembers members = membersList.get(position);
			holder.user_name_tv.setText(members.getUserFullName());
			holder.accepter_tv.setTypeface(helevita_bold);

			// The avatar URL is the base image URL followed by the member's photo path.
			// imageLoader loads it asynchronously with avatarOptions.
			String url = BaseWebService.getBaseImageUrl() + members.getUserPhoto();
			if (!(TextUtils.isEmpty(url)) && !(url.equals("null"))) {
				imageLoader.displayImage(url, holder.prof_image, avatarOptions);
			}

			// Loaded members all start with isFriend false, so they show accepter_layout. After a
			// successful accept the row switches to valider_layout.
			if (members.isFriend()) {
				holder.valider_layout.setVisibility(View.VISIBLE);
				holder.accepter_layout.setVisibility(View.GONE);
			} else {
				holder.valider_layout.setVisibility(View.GONE);
				holder.accepter_layout.setVisibility(View.VISIBLE);
			}

			// The listener is attached again on every bind so it captures the current position
			// rather than one left over from a recycled row.
			holder.accepter_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (InternetConnection.isConnected(mActivity)) {
						// The position indexes membersList; the task publishes it back so the same
						// item gets marked.
						new InviteFriendDoInBackground(membersList, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showAlert(R.string.no_internet, false);
					}

				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView	user_name_tv, valider_tv, accepter_tv;
			ImageView	prof_image;
			LinearLayout valider_layout, accepter_layout;
			RelativeLayout profile_layout;
		}
	}

	/**
	 * 
	 * Task to load the pending join requests of the lounge
	 * 
	 */
	private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
		/**
		 * onPreExecute presets response to code 400. If getWebserviceDetails throws before
		 * assigning it, runPostExecute sees a code other than 200 and leaves the list untouched.
		 */
		private WebResponse	response, loginResponse;
		/**
		 * Filled on the worker thread and copied into membersList only on the UI thread, so the
		 * adapter never sees a half-built list.
		 */
		private ArrayList<TousLesMembers>	loadedMembers	= new ArrayList<TousLesMembers>();
		private JSONObject	 jsonObj;
		private Intent			intent;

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

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may be detached when the task ends; in that case views and dialog are
			// not touched.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {

			try {
				// Request path: lounges_url/loungeId/ask_url.
				String url = getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.ask_url);
				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case 200:
						// The body is a JSON object holding a "subscribers" array. Entries the
						// parser returns as null are skipped, and each kept member starts with
						// isFriend false so its row offers the accept button.
						JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
						for (int i = 0; i < subscribers.length(); i++) {
							JSONObject obj = subscribers.getJSONObject(i);
							TousLesMembers members = DataParseUtils.parseTousLesMember(obj);
							if (members != null) {
								members.setFriend(false);
								loadedMembers.add(members);
							}
						}
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						// The two flags are distinct bits, so adding them equals OR-ing them.
						// Clearing the task leaves MaintenanceActivity as the only activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Session expired. Without a saved login, the session id is cleared and
					// deConnect runs on the UI thread, because this method runs on the worker
					// thread.
					case 401:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}
						else {
							// With a saved login, it logs in again without a session, either
							// through the FB action or with email and password. Email and password
							// are UTF-8 URL-encoded so characters such as & or = cannot break the
							// query.
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}
							else {
								url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
							else if (loginResponse.code == 200) {
								// An empty body does nothing more: response stays 401 and
								// runPostExecute leaves the list as it was.
								if (TextUtils.isEmpty(loginResponse.content)) {
								} else {
									// Stores the new profile and session data, then repeats the
									// whole request. The repeated call overwrites response and
									// fills loadedMembers, so runPostExecute sees the retry's
									// outcome.
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									getWebserviceDetails();
								}
							}
							else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
								// The login itself was rejected, so the stored session is dropped
								// and the user is disconnected.
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							}
							else {
								showToast(loginResponse.content);
							}
						}
						break;
					// 1000 is not an HTTP status; its response content is shown as a toast.
					case 1000:
						showToast(response.content);
						break;

					default:
						break;
				}

			} catch (Exception ex) {
				// Any failure, whether network, JSON or encoding, ends here. response keeps
				// whatever value it last had.
				Logger.e(getClass().getName(), "", ex);
			}
		}

		public void runPostExecute() {
			try {
				// Only a 200 result touches the views; other codes keep the previous list.
				if (response.code == 200) {
					membersList.clear();
					membersList.addAll(loadedMembers);
					listAdapter.notifyDataSetChanged();
					// An empty result shows no_data_tv and hides both the accept-all button and
					// the list.
					if (membersList.size() == 0) {
						no_data_tv.setVisibility(View.VISIBLE);
						layout_tout_accepter.setVisibility(View.GONE);
						list_layout.setVisibility(View.GONE);
					} else {
						no_data_tv.setVisibility(View.GONE);
						layout_tout_accepter.setVisibility(View.VISIBLE);
						list_layout.setVisibility(View.VISIBLE);
						listAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception ex) {
				Logger.e(getClass().getName(), "", ex);
			}
		}
	}

	/**
	 * 
	 * Task to accept pending users into the lounge
	 * 
	 */
	public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
		private WebResponse	response, loginResponse;
		private JSONObject	jsonObj;
		private Intent			intent;
		private ArrayList<TousLesMembers> members;
		/**
		 * Either a position in members or SELECT_ALL.
		 */
		private int SELECTED_INDEX = -1;

		public InviteFriendDoInBackground(ArrayList<TousLesMembers> members, int SELECTED_INDEX) {
			this.members = members;
			this.SELECTED_INDEX = SELECTED_INDEX;
		}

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

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				// Runs on the UI thread once per published index, so changing the item and
				// notifying the adapter is allowed here. The pending count drops by one per
				// accepted member: with 3 pending and all 3 PUTs returning 200, it reaches 0.
				// Exceptions are caught, so one bad update does not stop later ones.
				members.get(values[0]).setFriend(true);
				listAdapter.notifyDataSetChanged();

				lounge.setNbPending(lounge.getNbPending() - 1);
				PreferenceManager.setUpdateLoungeInfo(true, mActivity);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				// Only the dialog is hidden; list changes already happened in onProgressUpdate.
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {

			try {
				// Accept-all skips members already marked friend and sends one independent PUT
				// each. response is overwritten on every PUT, so after the loop it holds the last
				// request's result.
				if (SELECTED_INDEX == SELECT_ALL) {
					for (int index = 0; index < members.size(); index++) {
						if (!members.get(index).isFriend()) {
							// PUT with no body to lounges_url/loungeId/users_url/userId/join_url1.
							String url = getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.users_url) + "/" + members.get(index).getUserId() + "/" + getString(R.string.join_url1);
							response = BaseWebService.getInstance().put(url, null);

							if (response.code == 200) {
								publishProgress(index);
							}
						}
					}
				}
				else {
					String url = getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.users_url) + "/" + members.get(SELECTED_INDEX).getUserId() + "/" + getString(R.string.join_url1);
					response = BaseWebService.getInstance().put(url, null);

					if (response.code == 200) {
						publishProgress(SELECTED_INDEX);
					}
				}

				// In accept-all mode this switch sees only the code of the last PUT sent.
				switch (response.code) {
					case 200:
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
						}
						else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String urlLogin = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
							}
							else {
								String urlLogin = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
							else if (loginResponse.code == 200) {
								if (TextUtils.isEmpty(loginResponse.content)) {
								} else {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// Repeats the accept with the new session. In accept-all mode
									// the loop runs again and skips members whose isFriend is
									// already true.
									getWebserviceDetails();
								}
							}
							else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							}
							else {
								showToast(loginResponse.content);
							}
						}
						break;
					default:
						// Unlike the loading task, every other code, including 400, shows the
						// response content as a toast.
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

	}
}
