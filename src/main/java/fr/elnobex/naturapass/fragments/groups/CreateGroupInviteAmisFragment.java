/*
 * Lets the user pick friends to invite into a group and sends the chosen ids to the server in one
 * request. When the view is created, a background task builds friendsList, either from the
 * caller's JSON ("myfriends" and "subscribers") or from the server's friends endpoint. It drops
 * friends who are already subscribers and sorts the rest by name. On the UI thread the list is
 * copied into searchFriendsList, which the adapter shows. Tapping a row flips the selected flag on
 * that shared FriendsList object and arms the continue button. Continue runs the invite task,
 * which posts every selected id, logs in again and retries on 401, and then reports how many
 * invitations were sent.
 */
package fr.elnobex.naturapass.fragments.groups;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupInviteAmisFragment extends CreateGroupBaseFragment {

	private TextView etape_title_tv, no_data_tv;
	private TextView number_friends_tv;
	private TextView invite_tv;
	private RelativeLayout layout_publier, layout_continue;

	private ListView friendsListView;
	private RelativeLayout list_layout;
	private FriendsListAdapter listAdapter;
	/**
	 * friendsList is filled on the background thread. searchFriendsList is filled from it only in
	 * runPostExecute, on the UI thread, and it is what the adapter and the invite task read. Both
	 * lists hold the same objects, so a toggle in the list is seen by the invite task.
	 */
	private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
	private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();

	private final int SELECT_ALL = -1;
	private String from = "";

	private DisplayImageOptions avatarOptions;

	/**
	 * When the caller passes a non-empty value under "membersJSONString", it supplies both the
	 * subscriber list and the friend list, and no friends request is sent.
	 */
	private String membersJSONString = "";
	/**
	 * Current group subscribers, used only to leave out friends who are already in the group.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_invite_friends_layout, container, false);
		etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
		no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
		invite_tv = (TextView) view.findViewById(R.id.invite_tv);
		number_friends_tv = (TextView) view.findViewById(R.id.number_friends_tv);
		TextView etape_desc_tv = (TextView) view.findViewById(R.id.etape_desc_tv);
		friendsListView = (ListView) view.findViewById(R.id.friends_listview);
		list_layout = (RelativeLayout) view.findViewById(R.id.list_layout);

		layout_publier = (RelativeLayout) view.findViewById(R.id.layout_publier);
		layout_continue = (RelativeLayout) view.findViewById(R.id.layout_continue);

		// The circle avatar is used while loading, for an empty URI and on failure, so a row
		// always shows an image slot. RoundedBitmapDisplayer rounds corners with radius 90.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90));
		avatarOptions = builder.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		listAdapter = new FriendsListAdapter();
		friendsListView.setAdapter(listAdapter);

		if (getArguments() != null) {
			from = getArguments().getString("from");
			// groupID defaults to 0 when "objectID" is absent, and handleHeaderBotton below then
			// receives false.
			groupID = getArguments().getInt("objectID", 0);
			membersJSONString = getArguments().getString("membersJSONString");
		}
		if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment")) {
			etape_desc_tv.setText(R.string.salon_invite_amis_etape2_desc);
		}

		// Without a connection only an alert is shown, and the list stays empty.
		if (InternetConnection.isConnected(mActivity)) {
			new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			CommonMethods.showAlertNoNetwork(getActivity(), true);
		}

		// The unselected state acts as "disabled": the click handler below does nothing until a
		// row toggle selects it, and nothing in this class sets it back to false.
		layout_continue.setSelected(false);

		layout_continue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layout_continue.isSelected()) {
					if (InternetConnection.isConnected(getActivity())) {
						// Passes searchFriendsList, whose elements carry the selections made in
						// the list.
						new InviteFriendDoInBackground(searchFriendsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						CommonMethods.showToastNoNetwork(mActivity);
					}
				}
			}
		});

		setupViews(view, true);
		handleHeaderBotton(view, groupID > 0 ? true : false, false);
		invite_tv.setTypeface(helevita_bold);
		etape_title_tv.setTypeface(helevita_bold);

		return view;
	}

	/**
	 * getMembers must run before getWebserviceDetails, because the already-member filter reads
	 * membersList. onPostExecute touches views only while the fragment is still added.
	 */
	private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonObj;

		public GetFriendsDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				getMembers();
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (CreateGroupInviteAmisFragment.this.isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		/**
		 * Rebuilds membersList from the "subscribers" array. Entries the parser returns as null
		 * are skipped, and a JSON error stops the loop, leaving whatever was parsed up to that
		 * point.
		 */
		private void getMembers() {
			membersList.clear();
			if (!TextUtils.isEmpty(membersJSONString)) {
				try {
					JSONObject jsonObj = new JSONObject(membersJSONString);
					JSONArray jArray = jsonObj.getJSONArray("subscribers");
					int arrLength = jArray.length();
					for (int i = 0; i < arrLength; i++) {
						JSONObject obj = jArray.getJSONObject(i);
						TousLesMembers member = DataParseUtils.parseTousLesGroupMember(obj);
						if (member != null)
							membersList.add(member);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Linear scan comparing subscriber user id to friend id, ignoring case. As a side effect,
		 * a matching friend is marked selected, but the caller then leaves that friend out.
		 */
		private boolean checkIfAlreadyMember(FriendsList friend) {
			boolean flag = false;
			for (int i = 0; i < membersList.size(); i++) {
				if (membersList.get(i).getUserId().equalsIgnoreCase(friend.getId())) {
					friend.setSelected(true);
					flag = true;
					break;
				}
			}
			return flag;
		}

		/**
		 * Example: if membersJSONString holds myfriends [A, B, C] and subscribers [B], friendsList
		 * becomes [A, C]. The server branch reads the "friends" array instead. Both arrays are
		 * read as strings and then reparsed as JSONArray.
		 */
		public void getWebserviceDetails() {
			try {
				
				
				if (!TextUtils.isEmpty(membersJSONString)) {
					String content = membersJSONString;
					JSONObject jsonObj = new JSONObject(content);
					JSONArray jArray = new JSONArray(jsonObj.getString("myfriends"));
					for (int f = 0; f < jArray.length(); f++) {
						JSONObject obj = jArray.getJSONObject(f);
						FriendsList friend = DataParseUtils.parseFriendsList(obj);
						if (friend != null) {
							boolean flag = checkIfAlreadyMember(friend);
							if (!flag) {
								friendsList.add(friend);
							}
						}
					}
				} else {

					// Builds v2/<users>/<current user id>/<friends>, with the path parts taken
					// from string resources.
					String url = "v2/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
							+ getString(R.string.friends_url);
					response = BaseWebService.getInstance().get(url);
					switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						String content = response.content;
						JSONObject jsonObj = new JSONObject(content);
						JSONArray jArray = new JSONArray(jsonObj.getString("friends"));
						for (int f = 0; f < jArray.length(); f++) {
							JSONObject obj = jArray.getJSONObject(f);
							FriendsList friend = DataParseUtils.parseFriendsList(obj);
							if (friend != null) {
								boolean flag = checkIfAlreadyMember(friend);
								if (!flag) {
									friendsList.add(friend);
								}
							}
						}
						break;
					// On 401 it logs in again without a session, through Facebook or through the
					// stored email and password. On login 200 it saves the profile and calls this
					// method again, so the friends request is retried with the new session.
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// if user is not login with username then go with fb
						if (PreferenceManager.isFBLogin(mActivity)) {
							String urlSession = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(urlSession);
						} else {
							String urlSession = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(urlSession);
						}
						// 503 on the login call means maintenance: the activity is closed and
						// MaintenanceActivity is started on a cleared task.
						if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
							mActivity.finish();
							Intent i = new Intent(mActivity, MaintenanceActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
								|| loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
							// The session is cleared here on the worker thread, but deConnect is
							// posted to the UI thread.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						getActivity().finish();
						Intent i = new Intent(getActivity(), MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						break;
					}
				}

				// Sort key is first name plus last name, uppercased with Locale.US so the order
				// does not change with the device language. Example: "Anne Roy" gives ANNEROY and
				// "anne Martin" gives ANNEMARTIN, so Martin sorts first. There is no separator
				// between the two names.
				if (friendsList.size() > 0) {
					Comparator<FriendsList> comp = new Comparator<FriendsList>() {
						@Override
						public int compare(FriendsList lhs, FriendsList rhs) {
							String lhsName = lhs.getFirstName().toUpperCase(Locale.US) + lhs.getLastName().toUpperCase(Locale.US);
							String rhsName = rhs.getFirstName().toUpperCase(Locale.US) + rhs.getLastName().toUpperCase(Locale.US);
							return lhsName.compareTo(rhsName);
						}
					};
					Collections.sort(friendsList, comp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread. The label uses the plural string for more than one friend, so 1
		 * gives "1 " plus the singular string. An empty result shows no_data_tv instead of the
		 * list.
		 */
		public void runPostExecute() {
			try {
				if (friendsList.size() > 0) {
					searchFriendsList.addAll(friendsList);
					int count = friendsList.size();
					if (count > 1) {
						number_friends_tv.setText(count + " " + getString(R.string.abonne_plu));
					} else {
						number_friends_tv.setText(count + " " + getString(R.string.abonne_single));
					}
					list_layout.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
				} else {
					no_data_tv.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Rows come from searchFriendsList. getItem returns the position itself, not the friend.
	 */
	public class FriendsListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public FriendsListAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return searchFriendsList.size();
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
		public View getView(final int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// View holder pattern: a recycled row reuses the holder stored in its tag instead of
			// looking up its views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_members_list_item, parent, false);
				// setting fonts for views
				viewHolder = new ViewHolder();

				viewHolder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
				viewHolder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
				viewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);

				viewHolder.username_tv.setTypeface(helevita_bold);

				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			// set list data to list items
			final FriendsList friend = searchFriendsList.get(index);
			viewHolder.username_tv.setText(friend.getFullname());

			// The check state is set from the model on every bind, because a recycled row may
			// still show the previous friend's state.
			viewHolder.check_box.setSelected(friend.isSelected());

			// A new listener is set on every bind, so it always captures the friend currently
			// shown. The checkbox and the whole row both toggle, and both arm the continue button.
			viewHolder.check_box.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					friend.setSelected(!friend.isSelected());
					layout_continue.setSelected(true);
					listAdapter.notifyDataSetChanged();
				}
			});

			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					friend.setSelected(!friend.isSelected());
					layout_continue.setSelected(true);
					listAdapter.notifyDataSetChanged();
				}
			});

			// The text "null" is treated the same as an empty picture path, and no load is
			// requested for it.
			String avatarUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();
			if (!TextUtils.isEmpty(friend.getProfilepicture()) && !friend.getProfilepicture().equals("null"))
				imageLoader.displayImage(avatarUrl, viewHolder.userImage, avatarOptions);

			return convertView;
		}

		class ViewHolder {
			ImageView userImage;
			TextView username_tv;
			ImageView check_box;
		}

	}

	/**
	 * Posts the selected ids in one request. response.code is preset to DO_NOTHING so showDetails
	 * can tell "no request was made" apart from a real HTTP status.
	 */
	public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
		WebResponse loginResponse, response;
		JSONObject jsonobj;
		JSONObject jsonObj;
		int sentNum = 0;
		ArrayList<FriendsList> members;
		/**
		 * -100 cannot be an HTTP status, so it never collides with response.code values from the
		 * server.
		 */
		private final int DO_NOTHING = -100;

		public InviteFriendDoInBackground(ArrayList<FriendsList> members) {
			this.members = members;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response = new WebResponse();
			response.code = DO_NOTHING;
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
			if (CreateGroupInviteAmisFragment.this.isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			// getString and the activity calls below need the fragment to be attached, so a
			// detached fragment sends nothing.
			if (!CreateGroupInviteAmisFragment.this.isAdded()) {
				return;
			}
			try {
				JSONObject obj = new JSONObject();
				JSONObject group = new JSONObject();
				JSONArray users = new JSONArray();
				// recount on every attempt, this method is re-run after a re-login
				sentNum = 0;
				for (int i = 0; i < members.size(); i++) {
					if (members.get(i).isSelected()) {
						// Ids are parsed to Integer, so a non-numeric id throws and is caught
						// below before any request is made. Example: selected ids "12" and "40"
						// give body {"group":{"subscribers":[12,40]}} and sentNum 2.
						users.put(Integer.valueOf(members.get(i).getId()));
						sentNum++;
					}
				}

				// With nothing selected, response.code stays DO_NOTHING and showDetails navigates
				// back.
				if (users.length() <= 0) {
					return;
				}

				group.put("subscribers", users);
				obj.put("group", group);
				// Path is <groups>/<groupID>/<join>/multiples, with the named parts taken from
				// string resources.
				String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";
				response = BaseWebService.getInstance().post(url, obj.toString());

				switch (response.code) {
				// Nothing is done here on 200: showDetails reports success on the UI thread.
				case HttpURLConnection.HTTP_OK:

					break;

				case HttpURLConnection.HTTP_UNAVAILABLE:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;

				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Without a saved login it does not try to log in again: it clears the session
					// and disconnects on the UI thread.
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String urlSession = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(urlSession);
						} else {
							String urlSession = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(urlSession);
						}

						if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
							mActivity.finish();
							Intent i = new Intent(mActivity, MaintenanceActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// Retries the whole method after a successful login, and sentNum
								// is recounted on that run.
								getWebserviceDetails();
							}
						}
					}
					break;
				default:
					// Any other status shows the server's response body as the message.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * On 200 it shows the count of invitations sent, using a separate string when exactly one
		 * was sent. For DO_NOTHING it goes back. For other codes nothing is shown here, since the
		 * toast was already raised.
		 */
		public void showDetails() {
			try {
				if (response.code == HttpURLConnection.HTTP_OK) {
					String msg = getString(R.string.sent_invite, sentNum);
					if (sentNum == 1) {
						msg = getString(R.string.sent_invite_1_person);
					}
					CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), msg, true);
				} else if (response.code == DO_NOTHING) {
					mActivity.onBackPressed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			try {
				// Marks friendsList at the given index as selected and redraws. An index out of
				// range is caught and printed.
				int index = values[0];
				friendsList.get(index).setSelected(true);
				listAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
