/*
 * Lists the groups where the current user has admin access, so that one can be picked in the
 * CreateChasse flow, and opens CreateChasseChoiceGroupStep2 for the tapped group. onCreateView
 * builds the list and starts GetMyGroupsDoInBackround. That task fetches the groups from the
 * server, or from a cached JSON file when offline, keeps only the admin ones, sorts them by name
 * and fills groupList off the UI thread. Its onPostExecute then copies groupList into
 * searchGroupList, which GroupListAdapter renders, and shows either the count label or the
 * empty-state text. A 401 triggers a re-login and a repeat of the fetch, and a 503 opens the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChasseChoiceGroupStep1 extends CreateChasseBaseFragment {

	private TextView etape_title_tv,no_data_tv,number_friends_tv;
	private ListView friendsListView;
	/**
	 * Filled only by the background task; it holds the admin groups, already sorted by name.
	 */
	private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
	private DisplayImageOptions avatarOptions;
	private RelativeLayout list_layout;
	/**
	 * Backing list of the adapter. It is refilled from groupList on the UI thread, so it has the
	 * same items in the same order.
	 */
	private ArrayList<MesGroupItem> searchGroupList = new ArrayList<MesGroupItem>();
	private GroupListAdapter listAdapter;
	private int objectId = 0;
	private final int SELECT_ALL = -1;
	private String fromWhere = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.create_chasse_import_group_step1, container, false);
		etape_title_tv = (TextView) v.findViewById(R.id.etape_title_tv);
		no_data_tv = (TextView) v.findViewById(R.id.no_data_tv);
		number_friends_tv = (TextView) v.findViewById(R.id.number_friends_tv);
		friendsListView = (ListView) v.findViewById(R.id.friends_listview);
		list_layout = (RelativeLayout) v.findViewById(R.id.list_layout);

		// Every avatar shows the empty circle while loading, on an empty URI and on failure.
		// Images are drawn with rounded corners (radius 90) and cached in memory and on disk.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		listAdapter = new GroupListAdapter();
		friendsListView.setAdapter(listAdapter);

		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Indexes groupList rather than the adapter's searchGroupList. This works because
				// both hold the same items in the same order after runPostExecute.
				showChoiceGroupStep2(groupList.get(position).getGroupID());

			}
		});

		// chasseID defaults to 0 when absent, and a value above 0 later switches the header mode
		// in handleHeaderBotton.
		if (getArguments() != null) {
			loungeID = getArguments().getInt("chasseID", 0);
			fromWhere = getArguments().getString("from");
		}

		// When offline, only the no-network alert is shown and the task never starts, so the list
		// stays empty.
		if (InternetConnection.isConnected(mActivity)) {
			new GetMyGroupsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else
			CommonMethods.showAlertNoNetwork(getActivity(), true);

		setupViews(v, true);
		handleHeaderBotton(v, loungeID > 0 ? true : false);

		etape_title_tv.setTypeface(helevita_bold);
		return v;
	}

	/**
	 * The step is added to the back stack, so Back returns to this group list.
	 */
	private void showChoiceGroupStep2(int groupID) {
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, CreateChasseChoiceGroupStep2.getInstance(loungeID, groupID,fromWhere), "CreateChasseChoiceGroupStep2");
		ft.addToBackStack(null);
		ft.commit();
	}

	public class GroupListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GroupListAdapter() {
			this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts searchGroupList, so rows appear only after runPostExecute has copied the data
			// and called notifyDataSetChanged.
			return searchGroupList.size();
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
			// Uses the view-holder pattern: views are looked up once per inflated row and reused
			// through the row's tag when the ListView recycles it.
			final ViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.chasse_group_list_item2, parent, false);

				holder = new ViewHolder();

				holder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.username_tv = (TextView) convertView.findViewById(R.id.group_name_tv);
				holder.group_member_tv = (TextView) convertView.findViewById(R.id.group_member_tv);

				holder.username_tv.setTypeface(helevita_bold);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The member count label is built as the subscriber number, a space and the plural
			// members string, e.g. "12 " plus members_plur.
			MesGroupItem groupItem = searchGroupList.get(position);

			holder.username_tv.setText(groupItem.getGroupName());
			holder.group_member_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
			holder.progressBar.setVisibility(View.GONE);

			// Image loading
			if (!TextUtils.isEmpty(groupItem.getPhoto())) {
				// The stored photo value is a path relative to the base image URL of
				// BaseWebService.
				String photoPath = BaseWebService.getBaseImageUrl() + groupItem.getPhoto();

				imageLoader.displayImage(photoPath, holder.userImage, avatarOptions);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView userImage;
			ProgressBar progressBar;
			TextView username_tv, group_member_tv;
		}
	}

	/**
	 * Fetching and parsing run in doInBackground. Only runPostExecute touches the views, and only
	 * if the fragment is still added.
	 */
	private class GetMyGroupsDoInBackround extends AsyncTask<Void, Void, Void> {

		WebResponse response, loginResponse;
		JSONObject jsonObj;
		boolean isLoadFromServer = true;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// Cleared before each run, so the results of a previous load are never duplicated.
			groupList.clear();
			if (InternetConnection.isConnected(mActivity))
				isLoadFromServer = true;
			else
				isLoadFromServer = false;

			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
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

				// Online, the admin groups endpoint is queried. Offline, the last cached response
				// is read instead and treated as a 200 only if the file had content.
				if (isLoadFromServer)
					response = BaseWebService.getInstance().get("v2/users/groups/admin");
				else {
					response.content = loadJsonFile("mes_admin_group_cache_file.json");
					if (!TextUtils.isEmpty(response.content))
						response.code = 200;
				}
				// Any other status code falls through with nothing added, so the empty-state text
				// is shown.
				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						jsonObj = new JSONObject(response.content);
						JSONArray groupsJsonArray = jsonObj.getJSONArray("groups");

						for (int i = 0; i < groupsJsonArray.length(); i++) {
							JSONObject groupsobj = groupsJsonArray.getJSONObject(i);

							MesGroupItem mesgitem = DataParseUtils.parseGroupItem(groupsobj);

							// Keeps only groups that parsed to a non-null item and whose
							// subscriber access equals ADMIN_ACCESS. Everything else is dropped.
							if (mesgitem != null && mesgitem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS)
								groupList.add(mesgitem);
						}
						// The cache is rewritten only with fresh server data, never with content
						// that was itself read from the cache.
						if (isLoadFromServer)
							writeJsonfile("mes_admin_group_cache_file.json", response.content);
					}
					break;

				case 401:
					// On 401 the session is renewed by logging in again, through Facebook or
					// through the stored email and password, depending on how the user signed in.
					if (PreferenceManager.isFBLogin(mActivity)) {
						String urlFacebook = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
								+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(urlFacebook);
					} else {
						String urlNormallogin = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
								+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(urlNormallogin);
					}

					// A 503 from the login request is handled like a 503 from the fetch: the
					// activity closes and MaintenanceActivity starts with clear-top and new-task
					// flags.
					if (loginResponse.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// Once the login response has been saved, the whole fetch runs
								// again from the top within the same background call.
								getWebserviceDetails();
							}

						} else {
							// A 401, 403 or 404 from the login clears the session ID and
							// disconnects the user on the UI thread. Any other code just shows its
							// content as a toast.
							if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();

									}
								});
							} else
								showToast(loginResponse.content);
						}
					}
					break;

				case 503:
					getActivity().finish();
					Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;

				case 1000:
					showToast(response.content);
					break;
				}
				if (groupList.size() > 0) {
					Comparator<MesGroupItem> alphaComparator = new Comparator<MesGroupItem>() {
						@Override
						public int compare(MesGroupItem lhs, MesGroupItem rhs) {
							// Compares the upper-cased names, so case is ignored. For example,
							// "alpha" and "Beta" compare as "ALPHA" and "BETA", putting alpha
							// first, whereas a raw comparison would put "Beta" first, since 'B'
							// sorts before 'a'.
							return lhs.getGroupName().toUpperCase(Locale.US).compareTo(rhs.getGroupName().toUpperCase(Locale.US));
						}
					};
					Collections.sort(groupList, alphaComparator);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void runPostExecute() {
			try {
				// Runs on the UI thread after the fetch, so the adapter's list only changes here.
				searchGroupList.clear();
				if (groupList.size() > 0) {

					searchGroupList.addAll(groupList);

					int tempTotalFriends = groupList.size();
					// Two or more groups use the plural label and exactly one uses the singular.
					// Zero never reaches this point, because the empty-state text is shown
					// instead.
					if (tempTotalFriends > 1)
						number_friends_tv.setText(tempTotalFriends + " " + getString(R.string.abonne_plu));
					else
						number_friends_tv.setText(tempTotalFriends + " " + getString(R.string.abonne_single));

					list_layout.setVisibility(View.VISIBLE);
					listAdapter.notifyDataSetChanged();
				} else
					no_data_tv.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
