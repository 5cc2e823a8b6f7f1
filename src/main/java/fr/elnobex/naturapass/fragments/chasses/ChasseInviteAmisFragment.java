/*
 * Lets the user choose friends to invite into a lounge (its id comes from the "chasseID"
 * argument), leaving out anyone who is already a subscriber. On creation, GetFriendsDoInBackround
 * reads the existing subscribers and then the friends, either from the membersJSONString argument
 * or from the friends web service, drops friends who are already members and sorts the rest by
 * name. Its runPostExecute then copies them into searchFriendsList, which FriendsListAdapter
 * displays. Tapping a row or its check box flips that friend's selected flag and enables the
 * continue button, which starts InviteFriendDoInBackground to post the selected ids. Both tasks
 * handle 401 by logging in again and retrying, or by disconnecting, and 503 by opening
 * MaintenanceActivity.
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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * loungeID, mActivity, helevita_bold and imageLoader are not declared here, so they come from
 * CreateChasseBaseFragment; loungeID is overwritten from the arguments in onCreateView.
 */
public class ChasseInviteAmisFragment extends CreateChasseBaseFragment {

    private TextView no_data_tv, suivant_tv, number_friends_tv;
	private ListView friendsListView;
	/**
	 * Both start as empty strings, and membersJSONString chooses the data source: when it is empty
	 * or null, friends are fetched from the server.
	 */
	private String from = "", membersJSONString = "";

	/**
	 * Filled on the background thread, filtered against membersList and sorted; the list view
	 * never reads it directly.
	 */
	private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
	/**
	 * The list the adapter reads, filled only in runPostExecute on the UI thread; the invite task
	 * receives this same list, so the selected flags it reads are the ones the user toggled.
	 */
	private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();
	private FriendsListAdapter listAdapter;

	private DisplayImageOptions avatarOptions;
	/**
	 * Current lounge subscribers, used only to exclude friends who have already joined.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
	private RelativeLayout list_layout, layout_continue;
	private TextView etape_title_tv,invite_tv;
    private final int SELECT_ALL = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_chasse_invite_friends_layout, container, false);
        etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        suivant_tv = (TextView) view.findViewById(R.id.continue_tv);
		number_friends_tv = (TextView) view.findViewById(R.id.number_friends_tv);
		TextView etapeDescTv = (TextView) view.findViewById(R.id.etape_desc_tv);
		friendsListView = (ListView) view.findViewById(R.id.friends_listview);

		list_layout = (RelativeLayout) view.findViewById(R.id.list_layout);
		layout_continue = (RelativeLayout) view.findViewById(R.id.btn_suivant);

		// Every load state falls back to the circle avatar; RGB_565 uses 2 bytes per pixel instead
		// of the 4 of ARGB_8888, which halves bitmap memory for these small rounded images.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle)
				.displayer(new RoundedBitmapDisplayer(90))
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The adapter is attached while searchFriendsList is still empty, so the list shows no
		// rows until runPostExecute adds data and calls notifyDataSetChanged.
		listAdapter = new FriendsListAdapter();
		friendsListView.setAdapter(listAdapter);

		// Bundle.getString returns null for a missing key; TextUtils.isEmpty treats null as empty,
		// so a missing membersJSONString also leads to the web service path, and a missing
		// "chasseID" leaves loungeID at 0.
		if (getArguments() != null) {
			from = getArguments().getString("from");
			loungeID = getArguments().getInt("chasseID", 0);
			membersJSONString = getArguments().getString("membersJSONString");
		}

		// Without a connection no task runs, so the list stays empty and only the network alert is
		// shown.
		if(InternetConnection.isConnected(mActivity)) {
			new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			CommonMethods.showAlertNoNetwork(getActivity(), true);
		}

		// The button starts unselected, so taps are ignored until the first toggle in the list
		// marks it selected.
		layout_continue.setSelected(false);
		layout_continue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(layout_continue.isSelected()) {
					if(InternetConnection.isConnected(getActivity())) {
						new InviteFriendDoInBackground(searchFriendsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						CommonMethods.showToastNoNetwork(mActivity);
					}
				}
			}
		});

        setupViews(view, true);
        handleHeaderBotton(view, (loungeID > 0 ? true : false));


        suivant_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
		return view;
	}

	/**
	 * Runs the lookup in a fixed order: it shows the progress dialog, parses members, then friends
	 * (checkIfAlreadyMember needs membersList to be filled first), then updates views on the UI
	 * thread.
	 */
	private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

		WebResponse response;
		WebResponse sessionResponse;
		JSONObject jsonObj;

		public GetFriendsDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			response=new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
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
			// The task can finish after the fragment has been detached; getString and the views
			// must not be touched then, so both the update and dismissing the dialog are skipped.
			if (ChasseInviteAmisFragment.this.isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		/**
		 * Rebuilds membersList from the "subscribers" array; entries that parse to null are
		 * skipped, and a JSON error stops the loop with only the items already added, which means
		 * fewer friends are excluded.
		 */
		private void getMembers() {
			membersList.clear();
			if (!TextUtils.isEmpty(membersJSONString)) {
				try {
					JSONArray membersArray = new JSONObject(membersJSONString).getJSONArray("subscribers");
					for (int i = 0; i < membersArray.length(); i++) {
						TousLesMembers newUser = DataParseUtils.parseTousLesGroupMember(membersArray.getJSONObject(i));
						if (newUser != null) {
							membersList.add(newUser);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Linear scan comparing id strings without regard to case; a match also marks the friend
		 * selected, but the caller then drops that friend, so it is never shown.
		 */
		private boolean checkIfAlreadyMember(FriendsList friendsObj) {
			for (int j = 0; j < membersList.size(); j++) {
				if (membersList.get(j).getUserId().equalsIgnoreCase(friendsObj.getId())) {
					friendsObj.setSelected(true);
					return true;
				}
			}
			return false;
		}

		public void getWebserviceDetails() {
			try {
				JSONObject jsonObject;
				JSONArray jsonArray;
				int i = 0;
				// With membersJSONString present, no request is made: friends come from its
				// "myfriends" value, and getString followed by new JSONArray accepts that value
				// whether it is stored as an array or as a string holding one.
				if (!TextUtils.isEmpty(membersJSONString)) {
					jsonObject = new JSONObject(membersJSONString);
					jsonArray = new JSONArray(jsonObject.getString("myfriends"));
					for (i = 0; i < jsonArray.length(); i++) {
						FriendsList newfriendsobj = DataParseUtils.parseFriendsList(jsonArray.getJSONObject(i));
						if (newfriendsobj != null) {
							if (!checkIfAlreadyMember(newfriendsobj))
								friendsList.add(newfriendsobj);
						}
					}
				} else {
					// Builds "v2/<users_url>/<userId>/<friends_url>" for the signed-in user; the
					// reply's "friends" array is parsed the same way as "myfriends".
					final String url = "v2/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.friends_url);
					response = BaseWebService.getInstance().get(url);
					switch (response.code) {
						case 200:
							jsonObject = new JSONObject(response.content);
							jsonArray = new JSONArray(jsonObject.getString("friends"));
							for (i = 0; i < jsonArray.length(); i++) {
								FriendsList newfriendsobj = DataParseUtils.parseFriendsList(jsonArray.getJSONObject(i));
								if (newfriendsobj != null) {
									if (!checkIfAlreadyMember(newfriendsobj))
										friendsList.add(newfriendsobj);
								}
							}

							break;
							// Session rejected: without a saved login the session is cleared and
							// deConnect runs on the UI thread, because this code is on a worker
							// thread. With a saved login it logs in again by Facebook id or by
							// email, and on a 200 with content it stores the profile and calls
							// this method again to retry the friends request.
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
								String loginurl;
								if (PreferenceManager.isFBLogin(mActivity))
									loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
											+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
											+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								else
									loginurl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
											+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
											+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
											+ PreferenceManager.getDeviceName(mActivity);

								sessionResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
								// Maintenance mode: the activity is finished, and NEW_TASK with
								// CLEAR_TASK makes MaintenanceActivity replace the whole back
								// stack.
								if (sessionResponse.code == 503) {
									mActivity.finish();
									Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
									mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(mIntent);
								} else if (sessionResponse.code == 200) {
									if (!TextUtils.isEmpty(sessionResponse.content)) {
										DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
										getWebserviceDetails();
									}
								} else if ((sessionResponse.code == 401) || (sessionResponse.code == 403) || (sessionResponse.code == 404)) {
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.deConnect();
										}
									});
								} else {
									showToast(sessionResponse.content);
								}
							}
							break;
						case 503:
							getActivity().finish();
							Intent mIntent = new Intent(getActivity(), MaintenanceActivity.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mIntent);
							break;
						case 1000:
							showToast(response.content);
							break;
						default:
							break;
					}
				}
				// Sorts by first name and last name joined with no separator, in upper case under
				// Locale.US. For example "Ann Ebert" gives ANNEBERT and "Anne Zola" gives
				// ANNEZOLA; they differ first at Z against B, so Ann Ebert comes first.
				if (friendsList.size() > 0) {
					Comparator<FriendsList> comparator = new Comparator<FriendsList>() {
						@Override
						public int compare(FriendsList lhs, FriendsList rhs) {
							return (lhs.getFirstName().toUpperCase(Locale.US) + lhs.getLastName().toUpperCase(Locale.US)).compareTo(rhs.getFirstName().toUpperCase(Locale.US) + rhs.getLastName().toUpperCase(Locale.US));
						}
					};
					Collections.sort(friendsList, comparator);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only the non-empty case fills the adapter; a count of 1 uses the singular string and
		 * more than 1 the plural one, while an empty result shows only no_data_tv.
		 */
		public void runPostExecute() {
			try {
				if (friendsList.size() > 0) {
					searchFriendsList.addAll(friendsList);
					int listSize = friendsList.size();
					if (listSize > 1)
						number_friends_tv.setText(listSize + " " + getString(R.string.abonne_plu));
					else
						number_friends_tv.setText(listSize + " " + getString(R.string.abonne_single));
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
	 * Backed by searchFriendsList; getItem returns the position, not the friend, so callers must
	 * index the list themselves.
	 */
	public class FriendsListAdapter extends BaseAdapter  {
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
		public View getView(int pos, View view, ViewGroup parent) {
			final ViewHolder viewHolder;

			// Standard holder pattern: a new row is inflated only when there is no recycled view,
			// and its child views are cached in the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.userImage = (ImageView) view.findViewById(R.id.user_profile_image);
				viewHolder.username_tv = (TextView) view.findViewById(R.id.username_tv);
				viewHolder.check_box = (ImageView) view.findViewById(R.id.check_box);
				viewHolder.username_tv.setTypeface(helevita_bold);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			final FriendsList friendDetail = searchFriendsList.get(pos);
			viewHolder.username_tv.setText(friendDetail.getFirstName() + " " + friendDetail.getLastName());
			// Selection state is set again on every bind because a recycled row still shows the
			// state of the friend it displayed before.
			viewHolder.check_box.setSelected(friendDetail.isSelected());

			// Listeners are recreated on each bind so that they capture this position's
			// friendDetail rather than the one a recycled row held before.
			viewHolder.check_box.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					friendDetail.setSelected(!friendDetail.isSelected());
					// Any toggle enables the continue button, even one that clears the last
					// selection; in that case the invite task sends nothing and goes back.
					layout_continue.setSelected(true);
					listAdapter.notifyDataSetChanged();
				}
			});

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					friendDetail.setSelected(!friendDetail.isSelected());
					layout_continue.setSelected(true);
					listAdapter.notifyDataSetChanged();
				}
			});
			// The image is loaded only when the picture name is non-empty and is not the literal
			// text "null".
			String imageName = BaseWebService.getBaseImageUrl() + friendDetail.getProfilepicture();
			if (!TextUtils.isEmpty(friendDetail.getProfilepicture())
					&& !friendDetail.getProfilepicture().equals("null"))
				imageLoader.displayImage(imageName, viewHolder.userImage, avatarOptions);

			return view;
		}

		class ViewHolder {
			ImageView userImage, check_box;
			TextView username_tv;
		}
	}

	/**
	 * Posts the ids of the selected friends in one request, then either reports how many were
	 * invited or leaves the screen when nothing was sent.
	 */
	public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {

		/**
		 * Response code kept when no member is selected and no request is sent
		 */
		private final int DO_NOTHING = -100;

		WebResponse response;
		WebResponse sessionResponse;
		JSONObject jsonObj;
		JSONObject jsonobj;
		ArrayList<FriendsList> members;
		int sentNum = 0;

		public InviteFriendDoInBackground(ArrayList<FriendsList> members) {
			this.members = members;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// Setting the code before the background work means that any early return (fragment
			// detached, nothing selected) is seen by showDetails as DO_NOTHING.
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
			if (ChasseInviteAmisFragment.this.isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			// Runs on the worker thread; getString below needs an attached fragment, so a detached
			// one sends nothing.
			if (!isAdded()) {
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject();
				JSONObject jsonChild = new JSONObject();
				JSONArray jsonarray = new JSONArray();
				String url = "";

					// Recount on every call, as this method runs again after a re-login
					sentNum = 0;
					// Each id goes through Integer.valueOf, so a non-numeric id throws; the catch
					// below then leaves the code as DO_NOTHING. With ids "12" and "40" selected,
					// the body becomes {"lounge":{"subscribers":[12,40]}} and sentNum is 2.
					for (int i = 0; i < members.size(); i++) {
						if (members.get(i).isSelected()) {
							sentNum += 1;
							jsonarray.put(Integer.valueOf(members.get(i).getId()));
						}
					}
					if(jsonarray.length() <= 0){
						return;
					}
					jsonChild.put("subscribers", jsonarray);
					jsonObj.put("lounge", jsonChild);
					// Target is "<lounges_url>/<loungeID>/<join_url>/multiples"; loungeID comes
					// from the "chasseID" argument and is 0 when it is absent.
					url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.join_url) + "/multiples";
				response = BaseWebService.getInstance().post(url, jsonObj.toString());

				// Unlike the friends task, every unlisted code shows the server's content as a
				// toast.
				switch (response.code) {
					case 200:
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
							String loginurl;
							if (PreferenceManager.isFBLogin(mActivity))
								loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							else
								loginurl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);

							sessionResponse = BaseWebService.getInstance().getWithoutSession(loginurl);
							if (sessionResponse.code == 503) {
								mActivity.finish();
								Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(mIntent);
							} else if (sessionResponse.code == 200) {
								if (!TextUtils.isEmpty(sessionResponse.content)) {
									DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
									// The retry rebuilds the request from the current selection
									// and resets sentNum, so the count is not doubled.
									getWebserviceDetails();
								}
							} else if ((sessionResponse.code == 401) || (sessionResponse.code == 403) || (sessionResponse.code == 404)) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								showToast(sessionResponse.content);
							}
						}
						break;
					case 503:
						mActivity.finish();
						Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mIntent);

						break;
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * On 200 it shows the count, using the dedicated singular string when exactly one invite
		 * went out, and stores "member_chasse_refresh" as true. On DO_NOTHING it goes back; any
		 * other code was already reported in the background step.
		 */
		public void showDetails() {
			try {
				if (response.code == 200) {
                    String sentInviteStr = getString(R.string.sent_invite, sentNum);

					if(sentNum == 1) {
						sentInviteStr = getString(R.string.sent_invite_1_person);
					}

					CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), sentInviteStr, true);

					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);

				} else if(response.code == DO_NOTHING) {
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
				switch (values[0]) {
					default:
						int position = values[0];
						friendsList.get(position).setSelected(true);
						listAdapter.notifyDataSetChanged();
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
