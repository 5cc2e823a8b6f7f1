/*
 * Shows a searchable list of groups passed in through the fragment arguments, and lets the user
 * join a group, accept an invitation, open a group or leave it. onCreateView builds the list, the
 * search box and the adapter with empty lists. onViewCreated then swaps in the groups from the
 * "entitygroups" parcelable and keeps a second, full copy that the search filter restores from.
 * The adapter draws each row from the group's access level and the user's subscriber access, and
 * its click handlers start one of two background tasks. Both tasks call the web service off the UI
 * thread and repeat the request after a silent re-login when the server answers 401 and a login is
 * saved; on success they update the item's subscriber access and refresh the list.
 */
package fr.elnobex.naturapass.fragments.sentinelles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EntityGroups;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentinelleGroupsFragment extends BaseFragment {
	/**
	 * Log tag taken from the runtime class name; the join task uses it when it logs a failure.
	 */
	private final String TAG = getClass().getName();
	private ListView tousGroupes_listView;
	/**
	 * Rows the adapter currently shows. onViewCreated points this at the argument's list, and
	 * filter may replace it with a filtered list, so getCount and getView must always read this
	 * field rather than a saved reference.
	 */
	private ArrayList<MesGroupItem> groupItemArrayList;
	/**
	 * Full, unfiltered copy of the groups. filter refills the shown list from it, so it must be
	 * refilled whenever the shown list gets fresh data.
	 */
	private ArrayList<MesGroupItem> allGroupItemArrayList;
	private TousGroupesAdapter tousGroupeAdapter;
	/**
	 * Image options built once in onCreateView and shared by every row's avatar request.
	 */
	private DisplayImageOptions options;
	/**
	 * Parcelable read from the "entitygroups" argument; its group list becomes the shown list.
	 */
	private EntityGroups entityGroups;
	private RelativeLayout rl_left;
	private EditText search;

	public static SentinelleGroupsFragment newInstance(String param1, String param2) {
		SentinelleGroupsFragment fragment = new SentinelleGroupsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public SentinelleGroupsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Runs after onCreateView, so the adapter and the empty lists already exist and are only
	 * replaced here. With no arguments, or a null or empty group list, the empty lists stay and
	 * nothing is shown. The full copy is made with addAll into a new list, so filtering, which
	 * clears the shown list, still has a master list to restore from.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The screen has its own back control (rl_left), so the activity's action bar is hidden
		// while it shows.
		mActivity.getSupportActionBar().hide();
		Bundle bundle = getArguments();
		if (bundle != null) {
			entityGroups = bundle.getParcelable("entitygroups");
			if (entityGroups.getGroups() != null) {
				if (entityGroups.getGroups().size() > 0) {
					groupItemArrayList = entityGroups.getGroups();
					allGroupItemArrayList = new ArrayList<MesGroupItem>();
					allGroupItemArrayList.addAll(groupItemArrayList);
					loadData();
				}
			}
		}
	}

	/**
	 * Refresh data for sentinelle groups screen.
	 */
	private void loadData() {
		// The adapter reads groupItemArrayList on every call, so notifying it is enough to show
		// the list just assigned in onViewCreated. This needs the adapter that onCreateView
		// creates.
		tousGroupeAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and wires the back control, the search box and the adapter. The
		// lists start empty here and are filled in onViewCreated.
		View view = inflator.inflate(R.layout.fragment_sentinelle_groups, container, false);
		tousGroupes_listView = (ListView) view.findViewById(R.id.tousListView);
		search = (EditText) view.findViewById(R.id.search_editext);
		rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
		rl_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});

		/**
		 * Called to notify that any text in box has changed.
		 */
		search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence c, int start, int before,
									  int count) {

				Log.d("text", "on");

				// The listener is registered before the adapter is created further down, so the
				// null check covers a text change that arrives in between. Each keystroke filters
				// again from the full list.
				if (tousGroupeAdapter != null) {
					tousGroupeAdapter.filter(c.toString());
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

				Log.d("text", "before");

			}

			public void afterTextChanged(Editable s) {

				Log.d("text", "after");
			}

		});

		groupItemArrayList = new ArrayList<MesGroupItem>();
		allGroupItemArrayList = new ArrayList<MesGroupItem>();
		// Created after both lists exist, so getCount never sees a null list.
		tousGroupeAdapter = new TousGroupesAdapter(mActivity);
		tousGroupes_listView.setAdapter(tousGroupeAdapter);
		// Every avatar shows empty_photo while loading, for an empty URL and on failure. Corners
		// are rounded with the dimen_five radius, bitmaps are cached in memory and on disk, and
		// they are decoded as RGB_565, which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
				.displayer(new RoundedBitmapDisplayer(Math.round(mActivity.getResources().getDimension(R.dimen.dimen_five))))
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		setupViews(view, false);
		return view;
	}

	/**
	 * Converts dp to pixels with the screen density and rounds to the nearest int; at density 2.0,
	 * 8 dp gives 16 px.
	 */
	private int dpToPx(int dp) {
		return Math.round(dp * mActivity.getResources().getDisplayMetrics().density);
	}


	/**
	 * Binds the shown group list to rows and turns each row's controls into join, accept, open or
	 * leave actions. All list state lives in the enclosing fragment's fields.
	 */
	public class TousGroupesAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public TousGroupesAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rows are recycled: the ViewHolder built on first inflation is stored as the view's tag,
		 * so later binds skip findViewById. Each bind sets text, visibility and listeners again,
		 * because a recycled row still carries the previous group's state.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_listitem_sent, null);
				viewHolder = new ViewHolder();

				viewHolder.loungename_tv = (TextView) convertView.findViewById(R.id.loungename_tv);
				viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
				viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
				viewHolder.membres_tv = (TextView) convertView.findViewById(R.id.membres_tv);
				viewHolder.membres_grey_tv = (TextView) convertView.findViewById(R.id.membres_grey_tv);
				viewHolder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);
				viewHolder.join_icon = (ImageView) convertView.findViewById(R.id.join_icon);
				viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
				viewHolder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar);
				viewHolder.join_group_layout = (RelativeLayout) convertView.findViewById(R.id.join_group_layout);
				viewHolder.access_group_layout = (LinearLayout) convertView.findViewById(R.id.access_group_layout);
				viewHolder.view12 = (RelativeLayout) convertView.findViewById(R.id.view6);
				viewHolder.quit_group = (RelativeLayout) convertView.findViewById(R.id.quit_group);
				viewHolder.open_group = (RelativeLayout) convertView.findViewById(R.id.open_group);
				viewHolder.loungename_tv.setTypeface(helevita_bold);
				viewHolder.share_tv.setTypeface(helevita_regular);
				viewHolder.desc_tv.setTypeface(helevita_regular);
				viewHolder.membres_tv.setTypeface(helevita_regular);
				viewHolder.rejoin_tv.setTypeface(helevita_bold);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The item comes from the current shown list, which may be filtered, so position
			// counts in the filtered order.
			final MesGroupItem groupItem = groupItemArrayList.get(position);
			String groupName = groupItem.getGroupName();
			String decrp = groupItem.getDesc();
			String imageUrl = groupItem.getPhoto();
			// Built from an int, so it is never empty and the member count is always written.
			String subscribersCount = Integer.toString(groupItem.getNbSubscribers());
			// Chooses which confirmation the join task shows. It is copied into a final variable
			// below for the click listeners.
			boolean isPublicAccess = false;



			if (!TextUtils.isEmpty(subscribersCount)) {
				viewHolder.membres_tv.setText(subscribersCount + " membre(s)");
			}
			if (!TextUtils.isEmpty(groupName)) {
				// The literal text "null" is treated like a missing name, as it is for the image
				// path below.
				if (!groupName.equals("null")) {
					viewHolder.loungename_tv.setText(groupName);
				} else {
					viewHolder.loungename_tv.setText("");
				}
			} else {
				viewHolder.loungename_tv.setText("");
			}
			if (decrp != null) {
				viewHolder.desc_tv.setText(decrp);
			} else {
				viewHolder.desc_tv.setText("");
			}
			// access: 0 private, 1 semi-private, 2 public
			if (groupItem.getAccess() == 0) {
				viewHolder.share_tv.setText(getString(R.string.mes_private));

				// For private and semi-private groups the flag turns true only when the user is
				// already a member or admin, or when the stored user id equals the owner id
				// compared as text, ignoring case (owner 42 becomes "42"). A user with no link who
				// is not the owner keeps false, so joining shows the generic request confirmation.
				if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS)  {
					isPublicAccess = true;
				} else if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
					isPublicAccess = true;
				} else if (PreferenceManager.getUserId(mActivity).equalsIgnoreCase(groupItem.getOwnerId() + "")) {
					isPublicAccess = true;
				} 

			} else if (groupItem.getAccess() == 1) {
				viewHolder.share_tv.setText(getString(R.string.mes_semi_private));

				if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
					isPublicAccess = true;
				} else if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
					isPublicAccess = true;
				}  else if (PreferenceManager.getUserId(mActivity).equalsIgnoreCase(groupItem.getOwnerId() + "")) {
					isPublicAccess = true;
				}

			} else if (groupItem.getAccess() == 2) {
				viewHolder.share_tv.setText(getString(R.string.mes_public));
				// Public groups always set the flag, so a join here shows the confirmation that
				// names the group.
				isPublicAccess = true;
			}

			// subscriber access: 3/2 member, 1 requested, 0 invited, otherwise not a member
			if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
					|| groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
				// Members see the open and leave controls. Every other state shows the single join
				// button, whose background and label show a pending request, an invitation, or no
				// link.
				viewHolder.join_group_layout.setVisibility(View.GONE);
				viewHolder.access_group_layout.setVisibility(View.VISIBLE);
			} else if (groupItem.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
				viewHolder.join_group_layout.setVisibility(View.VISIBLE);
				viewHolder.access_group_layout.setVisibility(View.GONE);
				// The grey background marks a request already sent; the join listener below
				// ignores taps in this state.
				viewHolder.join_group_layout
						.setBackgroundResource(R.drawable.round_grey_button_bg);
				viewHolder.rejoin_tv.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.rejoin_tv.setText(R.string.requested_group);
			} else if (groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
				viewHolder.join_group_layout.setVisibility(View.VISIBLE);
				viewHolder.access_group_layout.setVisibility(View.GONE);
				viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
				viewHolder.join_group_layout
						.setBackgroundResource(R.drawable.sentinelle_round_button);
				viewHolder.rejoin_tv.setText(R.string.accepter);
			} else {
				viewHolder.join_group_layout.setVisibility(View.VISIBLE);
				viewHolder.access_group_layout.setVisibility(View.GONE);
				viewHolder.join_group_layout
						.setBackgroundResource(R.drawable.sentinelle_round_button);
				viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
				viewHolder.rejoin_tv.setText(R.string.join_group2);
			}

			viewHolder.progressBar1.setVisibility(View.GONE);
			// Only a non-empty path other than "null" is loaded, appended to the base image URL.
			if (!TextUtils.isEmpty(imageUrl)) {
				if (!imageUrl.equals("null")) {
					imageUrl = BaseWebService.getBaseImageUrl() + imageUrl;
					imageLoader.displayImage(imageUrl, viewHolder.profile_image, options);
				}
			}

			convertView.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

			// Anonymous listeners can only capture effectively final locals, so the flag is copied
			// here.
			final boolean finalIsPublicAccess = isPublicAccess;
			// Members are sent into the group. For NOT_CONNECTED or INVITED_TO_JOIN the join task
			// starts on the thread pool when the device is online. Any other state, such as
			// ASKED_TO_JOIN, ignores the tap.
			viewHolder.join_group_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
							|| groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
						enterGroup(groupItem,groupItem.getGroupID());
					} else if (groupItem.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED
							|| groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
						if (InternetConnection.isConnected(mActivity)) {
							new JoinGroupeAsyncTask(finalIsPublicAccess,groupItem)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					}
				}
			});

			// Opening works only for members and admins.
			viewHolder.open_group.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
							|| groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
						enterGroup(groupItem,groupItem.getGroupID());
					} 
				}
			});

			// Leaving runs the delete task with isCloseGroup false, so it calls the user-specific
			// joinnews URL instead of the group URL.
			viewHolder.quit_group.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
							|| groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
						if (InternetConnection.isConnected(mActivity)) {
							new ExecuteDeleteActionGroupDoInBackround(groupItem, false)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					}
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			// Counts the shown list, filtered or not.
			return groupItemArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebuilds the shown list from the full copy on every call, so deleting characters widens
		 * the result again. Names and query are lowercased with the default locale and matched by
		 * substring: the query "CHA" becomes "cha", which keeps "Chasse Nord" and drops "Pêche".
		 * An empty query leaves the full list.
		 */
		public void filter(String strSearch) {

			strSearch = strSearch.toLowerCase(Locale.getDefault());
			// Cleared and refilled in place, so at this point the shown list holds every group.
			groupItemArrayList.clear();
			groupItemArrayList.addAll(allGroupItemArrayList);

			if (!TextUtils.isEmpty(strSearch)) {
				ArrayList<MesGroupItem> filterList = new ArrayList<MesGroupItem>();
				// Non-matching items are removed from a copy, because removing from the list being
				// indexed would shift the later positions and skip items.
				filterList.addAll(groupItemArrayList);

				for (int j = 0; j < groupItemArrayList.size(); j++) {

					String groupName = groupItemArrayList.get(j).getGroupName();
					groupName = groupName.toLowerCase(Locale.getDefault());

					if (groupName.contains(strSearch) == false) {
						filterList.remove(groupItemArrayList.get(j));
					}

				}
				// The field now points to the new list, which getCount and getView read; the next
				// call clears this list and refills it from the full copy.
				groupItemArrayList = filterList;
			}

			notifyDataSetChanged();
		}

		/**
		 * Holds a row's child views so a recycled row can be rebound without searching the view
		 * tree again.
		 */
		class ViewHolder {
			TextView loungename_tv;
			TextView desc_tv;
			TextView share_tv;
			TextView membres_tv;
			TextView membres_grey_tv;
			TextView rejoin_tv;
			ImageView join_icon;
			ImageView profile_image;
			ProgressBar progressBar1;
			RelativeLayout join_group_layout;
			LinearLayout access_group_layout;
			RelativeLayout view12;
			RelativeLayout quit_group;
			RelativeLayout open_group;
		}
	}

	/**
	 * Sends either a join request or an invitation acceptance for one group. On success it updates
	 * the group's subscriber access and shows a confirmation; isPublic only chooses between the
	 * two confirmation messages.
	 */
	@SuppressWarnings("deprecation")
	public class JoinGroupeAsyncTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jsonObj;
		private WebResponse response;
		private WebResponse loginResponse;
		private Intent intent;
		private TextView join_tv;
		private MesGroupItem groupes;
		boolean isPublic = false;


		public JoinGroupeAsyncTask(boolean isPublic, MesGroupItem groupes) {
			this.isPublic = isPublic;
			this.groupes = groupes;
		}

		@Override
		protected void onPreExecute() {

			showProgressDialog(true);
			response = new WebResponse();
			// 400 is a placeholder code: if the request throws before any response arrives,
			// runPostExecute takes its default branch and changes nothing.
			response.code = 400;
			
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Result handling and hiding the progress dialog run only while the fragment is
			// attached, since both use getString and the activity.
			if (isAdded()) {
				runPostExecute();
			showProgressDialog(false);
			
			}
		}

		/**
		 * Runs on the background thread. The subscriber access at start picks the request: a POST
		 * to the user's join URL when there is no link, or a PUT to the group's user URL to accept
		 * an invitation. The last response code is then handled: 200 is left for runPostExecute,
		 * 401 triggers re-login, 503 opens the maintenance screen, and anything else shows the
		 * server's text.
		 */
		public void getWebserviceDetails() {
			try {
				String url;
				if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
					url = getString(R.string.groupes_url) + "/"
							+ PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url)
							+ "/" + groupes.getGroupID();
					response = BaseWebService.getInstance().post(url, null);
				} else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
					url = getString(R.string.groupes_url) + "/"
							+ groupes.getGroupID() + "/" + getString(R.string.users_url) + "/"
							+ PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url1);
					response = BaseWebService.getInstance().put(url, null);
				}

				switch (response.code) {
					case 200:
						break;
					case 401:
						// Without a saved login the session id is cleared and deConnect runs on
						// the UI thread.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);

							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						} else {
							// With a saved login the app signs in again without a session. It uses
							// the Facebook id, or the URL-encoded email and the stored password,
							// and always sends the device token and name.
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid="
										+ PreferenceManager.getFBUserId(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email="
										+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
										+ "&password="
										+ PreferenceManager.getLoginPassword(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}

							// A 503 opens the maintenance screen. A 200 with content saves the
							// returned profile and calls this method again, so the original
							// request is repeated and its response replaces the field that
							// runPostExecute reads. A 401, 403 or 404 clears the session and
							// disconnects. Any other code shows the login response text.
							if (loginResponse.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									getWebserviceDetails();
								}
							} else if (loginResponse.code == 401
									|| loginResponse.code == 403 || loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);

								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								showToast(loginResponse.content);
								break;
							}
						}
						break;

					// The current activity is finished and MaintenanceActivity starts with
					// NEW_TASK and CLEAR_TASK, so it replaces the existing task.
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
				
				// Exceptions are only logged, and response keeps whatever value it last held.
				Logger.e(TAG, "", e);
				
			}
		}

		/**
		 * Runs on the UI thread and acts only on a 200 response.
		 */
		public void runPostExecute() {
			try {

				switch (response.code) {
					case 200:
						JSONObject jsonObject;

						if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {

							// For a join, the "access" value in the reply, when present, replaces
							// the item's subscriber access. If it is ASKED_TO_JOIN, for example,
							// the row shows the grey requested button after the refresh below.
							jsonObject = new JSONObject(response.content);

							if (jsonObject.has("access")) {
								int accessID = jsonObject.getInt("access");
								groupes.setSubscriberAccess(accessID);
							}

							// Public or already-permitted joins show a message with the group name
							// and set the flag telling other screens to reload groups. Other joins
							// show the fixed request confirmation.
							if (isPublic) {

								String message = getString(R.string.join_public_group_confirm_msg,
										groupes.getGroupName());
								CommonMethods.showAlertMessage(mActivity,
										getString(R.string.join_group_confirm_title),
										message, false);
								PreferenceManager.setUpdateGroupes(true, mActivity);
							} else {
								CommonMethods.showAlertMessage(mActivity,
										R.string.join_group_confirm_title,
										R.string.join_group_confirm_msg, false);
							}

						} else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {


							// An accepted invitation becomes NORMAL_ACCESS locally, so the row
							// switches to member controls without reloading.
							groupes.setSubscriberAccess(MesGroupItem.NORMAL_ACCESS);
						}

						tousGroupeAdapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

	}


	/**
	 * Leaves a group, or with isCloseGroup deletes the group through its own URL. On success it
	 * marks the item as unlinked and drops the group from a local cache file.
	 */
	private class ExecuteDeleteActionGroupDoInBackround extends AsyncTask<Void, Void, Void> {
		private Intent intent;
		private MesGroupItem group;
		private WebResponse response;
		private WebResponse loginResponse;
		private boolean isCloseGroup;

		public ExecuteDeleteActionGroupDoInBackround( MesGroupItem group,
				boolean isCloseGroup) {
			this.group = group;
			this.isCloseGroup = isCloseGroup;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Placeholder code, so onPostExecute changes nothing unless a request returns 200.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				getWebserviceDetails();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Returns early when detached, because the steps below use the activity and the
			// adapter.
			if (!isAdded()) {
				return;
			}

			showProgressDialog(false);
			if (response.code == 200) {
				group.setSubscriberAccess(MesGroupItem.NOT_CONNECTED);
				tousGroupeAdapter.notifyDataSetChanged();
				// This local string shadows the response field, which is no longer needed after
				// the code check.
				String response = null;
				JSONObject json = null;
				JSONArray groupsArray;
				try {
					// The group is removed from "group_hunt_data" when that file yields text. Only
					// when it yields empty text is "mes_groupe_cache_file.json" edited instead, so
					// at most one file changes. Ids are compared as strings, ignoring case: with
					// ids "5", "9" and "12", leaving group 9 writes back "5" and "12". An empty
					// groups array writes nothing, and any exception is ignored, so the list state
					// set above stays.
					response = loadJsonFile("group_hunt_data");
					if (!TextUtils.isEmpty(response)) {
						json = new JSONObject(response);
						if (json != null && json.has("groups")) {
							groupsArray = json.getJSONArray("groups");
							int subGroupLength = groupsArray.length();
							if (subGroupLength > 0) {
								JSONObject groupObject;
								JSONArray subGroupArray = new JSONArray();
								for (int i = 0; i < subGroupLength; i++) {
									groupObject = groupsArray.getJSONObject(i);
									if (!groupObject.getString("id").equalsIgnoreCase(
											String.valueOf(group.getGroupID()))) {

										subGroupArray.put(groupObject);
									}
								}
								json.put("groups", subGroupArray);
								writeJsonfile("group_hunt_data", json.toString());
							}
						}

					} else {
						response = loadJsonFile("mes_groupe_cache_file.json");
						if (!TextUtils.isEmpty(response)) {
							json = new JSONObject(response);
							if (json != null && json.has("groups")) {
								groupsArray = json.getJSONArray("groups");
								int subGroupLength = groupsArray.length();
								if (subGroupLength > 0) {
									JSONObject groupObject;
									JSONArray subGroupArray = new JSONArray();
									for (int i = 0; i < subGroupLength; i++) {
										groupObject = groupsArray.getJSONObject(i);
										if (!groupObject.getString("id").equalsIgnoreCase(
												String.valueOf(group.getGroupID()))) {

											subGroupArray.put(groupObject);
										}
									}
									json.put("groups", subGroupArray);
									writeJsonfile("mes_groupe_cache_file.json", json.toString());
								}
							}

						}
					}

				} catch (Exception ex) {
				}
			}

		}

		/**
		 * Returns at once when detached, because getString and mActivity need an attached
		 * fragment; response then keeps its 400 placeholder. Both URLs are sent with DELETE: by
		 * default the user's joinnews path for the group, or the group path itself when
		 * isCloseGroup is set.
		 */
		public void getWebserviceDetails() {
			if (!isAdded()) {
				return;
			}
			try {
				String url = getString(R.string.groupes_url) + "/"
						+ PreferenceManager.getUserId(mActivity) + "/"
						+ "joinnews/" + group.getGroupID();

				if (isCloseGroup) {
					url = getString(R.string.groupes_url) + "/"
							+ group.getGroupID();
				}
				response = BaseWebService.getInstance().delete(url);

				switch (response.code) {
					case 200:
						// On success the group is also removed from the local GroupDB here on the
						// background thread, and the method returns without the later handling.
						GroupDB groupDB = GroupDB.getInstance();
						groupDB.delete(group.getGroupID());
						return;
					case 401:
						// A 401 is handled as in the join task: the session is cleared without a
						// saved login, otherwise a silent re-login runs.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);

							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
						} else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid="
										+ PreferenceManager.getFBUserId(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email="
										+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
										+ "&password="
										+ PreferenceManager.getLoginPassword(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(
											loginResponse.content, mActivity);
									// After a successful re-login the same DELETE is sent again
									// with the same isCloseGroup choice, and its response replaces
									// the field that onPostExecute checks.
									getWebserviceDetails();
								}
							} else if (loginResponse.code == 401
									|| loginResponse.code == 403
									|| loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								showToast(loginResponse.content);
								break;
							}
						}
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

						break;
					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				// Failures are only logged; onPostExecute then sees the last response code, or the
				// placeholder.
				Logger.e(getClass().getName(), "", e);
			}

		}

	}
}
