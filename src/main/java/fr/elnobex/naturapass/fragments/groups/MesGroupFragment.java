/*
 * Shows the signed-in user's own groups in a pull-to-refresh list, with a search box, a floating
 * action menu and per-row actions to enter, administer, leave or close a group. loadData,
 * pull-to-refresh and the search controls each start a GetGroupsDoInBackground task. On a first
 * unfiltered load, that task first publishes the rows from a cached JSON file and then asks the
 * server for a page of 10 groups. Parsed rows land in tempGroupsList, and showDetails merges them
 * into groupList, which GroupeAdapter reads directly. Leaving or closing a group runs
 * ExecuteDeleteActionGroupDoInBackround, which removes the row and prunes the group from a cache
 * file. Both tasks answer a 401 by logging in again or disconnecting, and a 503 by opening the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter and the popup inflate layouts with a null parent, which is what this lint
 * suppression covers.
 */
@SuppressLint("InflateParams")
public class MesGroupFragment extends BaseFragment implements OnClickListener {

	/**
	 * Unlike the other buttons, which belong to the floating menu widget, this is a design-library
	 * button; onClick routes it to createGroup.
	 */
	private android.support.design.widget.FloatingActionButton fabActionGroup;

	private TextView mes_group_tv, no_data;
	private View rootView;
	private GroupeAdapter groupesAdapter;
	/**
	 * Rows the adapter shows. A first load replaces them, while a pull-to-refresh appends to them.
	 * Its size is the offset of the next page request.
	 */
	private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
	/**
	 * Rows from the latest parse, from either the cache file or the server. showDetails copies
	 * them into groupList, and after a server parse the field points to a fresh list.
	 */
	private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();
	private ListView lounges_listView;
	private DisplayImageOptions options;
	private EditText search_editext;
	private PullToRefreshListView pull_to_refresh_lounges_lv;
	private ImageView close_icon;
	private TextView cancel_tv;
	/**
	 * URL-encoded search text, or null when no search is active. When it is non-empty, the cache
	 * file is neither read nor written, and a filter parameter is added to the request.
	 */
	private String query;
	private InputMethodManager imm;
	/**
	 * Group id received in the arguments. Zero means none. It is set back to 0 once the matching
	 * group has been acted on, so later loads do not repeat the action.
	 */
	private int pushGroupID = 0;
	/**
	 * Selects the action taken on the matching group: entering it, or opening its member
	 * management screen.
	 */
	private String pushType = null;

	private FloatingActionButton fabActionAmis, fabActionAgenda, fabActionPublication, fabActionDiscussion, fabActionFavoritePlace;

	private FloatingActionMenu fabMenuMain;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mes_group_layout, container, false);
		mes_group_tv = (TextView) rootView.findViewById(R.id.mes_group_tv);
		no_data = (TextView) rootView.findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		no_data.setText(mActivity.getString(R.string.empty_mes_groupes));

		pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
		// Only a pull at the bottom of the list triggers a refresh, and that loads the next page
		// after the rows already shown.
		pull_to_refresh_lounges_lv.setMode(Mode.PULL_FROM_END);
		cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
		close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
		search_editext = (EditText) rootView.findViewById(R.id.search_editext);

		btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
		btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
		btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);

		btn_discussion.setOnClickListener(view -> showMur());

		btn_my_location.setOnClickListener(view -> showLive());

		btn_carte.setOnClickListener(view -> showMap());

		fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
		fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
		fabActionGroup = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.add_group);
		fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
		fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
		fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);


		fabActionAmis.setOnClickListener(this);
		fabActionAgenda.setOnClickListener(this);
		fabActionGroup.setOnClickListener(this);
		fabActionDiscussion.setOnClickListener(this);
		fabActionPublication.setOnClickListener(this);
		fabActionFavoritePlace.setOnClickListener(this);



		fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity,R.color.group_actionbar));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity,R.color.group_actionbar));
		// The background is dimmed while the menu is open. When the list is empty, the empty-list
		// text is hidden while the menu is open and shown again when it closes.
		fabMenuMain.setOnMenuToggleListener(onmenutoggle -> {
			fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity,onmenutoggle ? R.color.alpha_black_bg : android.R.color.transparent));
			if (groupList!=null && groupList.size() == 0 ){
				no_data.setVisibility(onmenutoggle ? View.GONE : View.VISIBLE);
			}

		});

		fabMenuMain.setClosedOnTouchOutside(true);
		fabMenuMain.setAnimated(true);

		handleGroupHeaderBar(rootView);
		groupesAdapter = new GroupeAdapter(mActivity);
		lounges_listView.setAdapter(groupesAdapter);
		// Keeps the fragment instance, and with it groupList, across configuration changes.
		setRetainInstance(true);
		// A placeholder covers the loading, empty-URL and failure cases. Images are shown rounded
		// with a radius of 90, cached in memory and on disk, and decoded as RGB_565, which uses 2
		// bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		boolean isAddNew = false;
		boolean isFromDb = false;
		// The arguments can carry a group id and type to act on once loaded, and can ask for the
		// create-group screen to open at once.
		if (getArguments() != null) {
			pushGroupID = getArguments().getInt("groupID");
			pushType = getArguments().getString("PushType");
			isAddNew = getArguments().getBoolean("Add_New", false);
			isFromDb = getArguments().getBoolean("From_DB", false);
		}

		// The create screen replaces this fragment in the content frame, but the list below is
		// still loaded.
		if (isAddNew) {
			createGroup(isFromDb);
		}
		// The flag passed here only controls the loading indicator. It is therefore hidden when
		// the create screen was opened and shown otherwise.
		loadData(isAddNew ? false : true);

		pull_to_refresh_lounges_lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Passing false for isFirstLoad requests offset groupList.size() and appends the
				// result without reading the cache. For example, with 10 rows shown, the request
				// asks for offset=10.
				if (InternetConnection.isConnected(mActivity)) {
					new GetGroupsDoInBackground(false, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// When offline, the pull animation is stopped at once, because no task will
					// end it.
					pull_to_refresh_lounges_lv.onRefreshComplete();
					CommonMethods.showToastNoNetwork(mActivity);
				}
			}
		});

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		close_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing query before the task starts makes it a first unfiltered load, so the
				// cached rows show first and then the server's first page.
				search_editext.getText().clear();
				query = null;
				groupList.clear();
				groupesAdapter.notifyDataSetChanged();
				new GetGroupsDoInBackground(true, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		cancel_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the search UI and hides the keyboard. The visible rows are not cleared
				// here, because showDetails clears groupList on a first load once new rows arrive.
				cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
				search_editext.setCursorVisible(false);
				search_editext.getText().clear();
				imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
				query = null;
				loadData(true);
			}
		});

		search_editext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search_editext.setCursorVisible(true);
				search_editext.requestFocus();
				cancel_tv.setTextColor(Color.parseColor("#646464"));
			}
		});

		search_editext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Trimmed text shorter than 4 characters is rejected. For example, "abc "
					// trims to 3 characters and shows the toast. Returning false leaves the action
					// unhandled.
					if (search_editext.getText().toString().trim().length() < 4) {
						Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
						return false;
					}
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
					try {
						// Encodes the text for the query string. For example, "le bois" becomes
						// "le+bois".
						query = URLEncoder.encode(search_editext.getText().toString(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						query = null;
					}
					// Old rows are dropped before the filtered fetch. Because query is now
					// non-empty, the task skips the cache and asks for offset 0 with the filter.
					groupList.clear();
					groupesAdapter.notifyDataSetChanged();
					new GetGroupsDoInBackground(true, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					handled = true;
				}
				return handled;
			}
		});

		search_editext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters inserted by this change, so the clear icon
				// appears after typing and disappears after a deletion.
				if (count > 0) {
					close_icon.setVisibility(View.VISIBLE);
				} else {
					close_icon.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		setupViews(rootView, true);
		overrideBoldFonts(fabMenuMain);
		mes_group_tv.setTypeface(helevita_bold);
		setActiveGroupBar(1);
		// Starts a timed analytics event, which onDestroyView ends.
		FlurryAgent.logEvent(MesGroupFragment.class.getName(), true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_GROUP);
		setToolbarColorTitle(R.color.group_actionbar, R.string.group);
		Logger.i(getClass().getName(), "call onResume");

		// Each flag is cleared before the refresh it triggers, so it causes a single reload.
		if (PreferenceUtils.getBoolean(NPConstants.REFRESH_GROUP_DATA, false, mActivity)) {
			PreferenceUtils.remove(NPConstants.REFRESH_GROUP_DATA, mActivity);
			refreshView();
		}
		// When both update flags are set, only this branch runs. The saved group id is read into
		// groupID and then reset to 0.
		if (PreferenceManager.isUpdateGroupes(mActivity)) {
			PreferenceManager.setUpdateGroupes(false, mActivity);
			groupID = PreferenceManager.getUpdatedGroupChasseID(mActivity);
			refreshView();
			PreferenceManager.setUpdatedGroupChasseID(0, mActivity);
		} else if (PreferenceManager.isUpdateGroupInfo(mActivity)) {
			PreferenceManager.setUpdateGroupInfo(false, mActivity);
			updateInfo();
		}

		// Shows the stored group request count on the group bar, defaulting to 0.
		showGroupRequestCount(PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);

	}

	/**
	 * Fetches one page of groups. isFirstLoad means the cache may be read, offset 0 is used and
	 * the list is replaced. isLoadFromServer decides whether the server is called at all.
	 * isShowLoading shows the progress dialog and hides the empty text before the fetch starts.
	 */
	private class GetGroupsDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private boolean isFirstLoad;
		private Intent intent;
		private boolean isLoadFromServer;
		private boolean isShowLoading;
		private MesGroupItem pushItem = null;

		public GetGroupsDoInBackground(boolean isFirstLoad, boolean isLoadFromServer, boolean isShowLoading) {
			this.isFirstLoad = isFirstLoad;
			this.isLoadFromServer = isLoadFromServer;
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isShowLoading) {
				no_data.setVisibility(View.GONE);
				mes_group_tv.setVisibility(View.VISIBLE);
				showProgressDialog(true, true);
			}

			// Clears rows left over from an earlier task, so they are not added again.
			if (tempGroupsList.size() != 0) {
				tempGroupsList.clear();
			}

			// Starts at 400 so that a load with no server call, or one that throws before a reply,
			// counts as not OK in showDetails. For example, offline with no cache, a first load
			// shows the timeout message.
			response = new WebResponse();
			response.code = HttpURLConnection.HTTP_BAD_REQUEST;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips all UI work once the fragment is detached, because its views can no longer be
			// used.
			if (isAdded()) {
				showProgressDialog(false);
				showDetails();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				// the cached rows: the server's may be put in tempGroupsList while these are shown
				ArrayList<MesGroupItem> cachedRows = tempGroupsList;
				showDetails();
				// The progress dialog is hidden early only when cached rows are actually shown;
				// otherwise it stays up until onPostExecute.
				if (groupList.size() > 0) {
					showProgressDialog(false);
				}

				// Clearing these rows stops onPostExecute from appending them a second time when
				// no server rows replaced the list, for example when offline or on an error.
				if (cachedRows.size() != 0) {
					cachedRows.clear();
				}
			}
		}

		public void getWebserviceDetails() {
			try {

				// The cache is read only for a first load without a search. Parsing goes through
				// response.content, which is why the content is loaded into response here.
				if (isFirstLoad && TextUtils.isEmpty(query)) {
					response.content = loadJsonFile("mes_groupe_cache_file.json");
					if (!TextUtils.isEmpty(response.content)) {
						parseData(tempGroupsList);
						publishProgress();
					}
				}

				// Offline loads stop here, after the cache rows.
				if (!isLoadFromServer)
					return;
				String urlStr = getString(R.string.groupes_url) + "/" + getString(R.string.owning_url);
				String urlParams;
				// Pages hold 10 rows. For example, with 20 rows shown, the next request uses
				// offset=20.
				if (isFirstLoad) {
					urlParams = urlStr + "?limit=10" + "&offset=0";
				} else {
					urlParams = urlStr + "?limit=10" + "&offset=" + groupList.size();
				}

				// query is already URL-encoded when the editor action stores it.
				if (!TextUtils.isEmpty(query)) {
					urlParams += "&filter=" + query;
				}
				// This replaces the default response, and its code later picks the empty-list
				// message in showDetails.
				response = BaseWebService.getInstance().get(urlParams);
				int responseCode = response.code;
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					if (!TextUtils.isEmpty(response.content)) {
						// read into a list of their own, then put in place: the cached rows may still be being shown
						// (onProgressUpdate), and that clears the list it shows
						ArrayList<MesGroupItem> serverRows = new ArrayList<MesGroupItem>();
						parseData(serverRows);
						tempGroupsList = serverRows;
						// Only the first unfiltered page is written, so the cache holds at most
						// the first 10 groups.
						if (isLoadFromServer && isFirstLoad && TextUtils.isEmpty(query)) {
							writeJsonfile("mes_groupe_cache_file.json", response.content);
						}
					}
					break;

				// With no saved login, the session is cleared and the user disconnected. Otherwise
				// the app logs in again by Facebook id or by email and password. A 200 with
				// content saves the profile and repeats this whole request.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// bad credentials
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						// invalidate local session id
						PreferenceManager.setSessionID(null, mActivity);
						// deConnect touches the UI, so it is posted to the main thread from this
						// worker thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String LOGIN_URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
						} else {
							// login with local email/pass to get new session id
							String LOGIN_URL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
						}

						// The maintenance screen starts in a new, cleared task after this activity
						// finishes.
						if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							if (loginResponse.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// call again
									getWebserviceDetails();
								}
							} else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
									|| loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
								// invalidate local session id
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								// show message
								showToast(loginResponse.content);
							}
						}
					}
					break;
				// The server is unavailable, so the maintenance screen replaces the current
				// activity stack.
				case HttpURLConnection.HTTP_UNAVAILABLE:/* 503 */
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Codes not listed here add no rows. For code 1000, the response content is also
				// shown as a toast.
				case 1000:
					showToast(response.content);
					break;
				}

			} catch (Exception e) {
				// JSON or network errors are logged and swallowed. tempGroupsList then holds no
				// server rows, and showDetails reports by response.code.
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Reads the "groups" array from response.content into rows, skipping entries the parser
		 * returns as null. It also remembers the row matching pushGroupID. A missing "groups" key
		 * throws, and getWebserviceDetails catches that.
		 */
		private void parseData(ArrayList<MesGroupItem> rows) throws JSONException {
			JSONObject jsonOj = new JSONObject(response.content);
			JSONArray groupeJsonArray = jsonOj.getJSONArray("groups");
			for (int index = 0; index < groupeJsonArray.length(); index++) {
				JSONObject c = groupeJsonArray.getJSONObject(index);
				MesGroupItem item = DataParseUtils.parseGroupItem(c);
				if (item != null) {
					rows.add(item);
					if (pushGroupID > 0 && item.getGroupID() == pushGroupID) {
						pushItem = item;
					}
				}
			}
		}

		/**
		 * Merges the parsed rows into the list, or on an empty result chooses the empty-list
		 * message. It is called once for cached rows and once after the server reply.
		 */
		public void showDetails() {

			if (tempGroupsList != null && tempGroupsList.size() > 0) {
				no_data.setVisibility(View.GONE);
				mes_group_tv.setVisibility(View.VISIBLE);
				// A first load replaces the rows instead of appending to them, and scrolls back to
				// the top.
				if (isFirstLoad) {
					groupList.clear();
				}
				groupList.addAll(tempGroupsList);
				groupesAdapter.notifyDataSetChanged();
				if (isFirstLoad) {
					lounges_listView.setSelectionAfterHeaderView();
					// The matching group is acted on once. "group.join.accepted" enters it, and
					// either join-request type opens member management.
					if (pushItem != null && pushGroupID > 0) {
						if (pushType != null) {
							if (pushType.equalsIgnoreCase("group.join.accepted")) {
								enterGroup(pushItem, pushItem.getGroupID());
							} else if (pushType.equalsIgnoreCase("group.join.valid-asked") || pushType.equalsIgnoreCase("group.join.asked")) {
								showValidatePendingRequest(pushItem);
							}
						}
						// Reset only when the group was found, so a later load can still find it.
						pushGroupID = 0;
					}
				}

			} else {
				// The empty view is shown only for a first load with nothing displayed. An empty
				// next page leaves the list as it is.
				if (isFirstLoad && groupList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
					mes_group_tv.setVisibility(View.GONE);
					// A 200 with no rows means the server has none, which shows the
					// no-search-results or no-groups text. Any other code, including the default
					// 400, shows the timeout text.
					if (response.code == HttpURLConnection.HTTP_OK) {
						if (!TextUtils.isEmpty(query)) {
							no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.mes_search_group_empty
									: R.string.no_data_when_no_network));
						} else {
							no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.empty_mes_groupes
									: R.string.no_data_when_no_network));
						}
					} else {
						no_data.setText(mActivity.getString(R.string.no_data_when_network_timeout));
					}
				}
			}
			// Stores the row count for later use; createGroup also sends the count to the next
			// screen.
			TotalMyGroup = groupList.size();
			// Ends the pull animation on every path, including the empty one.
			pull_to_refresh_lounges_lv.onRefreshComplete();

		}
	}

	/**
	 * Reloads the first page, showing the loading indicator.
	 */
	public void refreshView() {
		loadData(true);
	}

	/**
	 * Redraws rows from the current items without fetching anything.
	 */
	public void updateInfo() {
		if (groupesAdapter != null)
			groupesAdapter.notifyDataSetChanged();
	}

	/**
	 * Routes the add-group button and each floating menu action; most actions receive the menu.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_group:
				createGroup(false);
				break;
			case R.id.action_agenda:
				addAgenda(fabMenuMain);
				break;
			case R.id.action_amis:
				addAmis(fabMenuMain);
				break;
			case R.id.action_discussion:
				addDiscussion();
				break;
			case R.id.action_publication:
				addPublication(fabMenuMain);
				break;
			case R.id.action_favorite_1:
				addFavoritePlace(fabMenuMain);
				break;
		}
	}

	/**
	 * Reads groupList directly, so notifyDataSetChanged must follow every change to it. getItem
	 * returns the position, not the group.
	 */
	public class GroupeAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;

		public GroupeAdapter(Context con) {
			context = con;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return groupList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows the edit and delete options for an admin row; report and blacklist are hidden. The
		 * row background and the setting icon show an active state until the popup is dismissed.
		 */
		public void displayPopupWindow(final View parent, final ImageView anchorView, final MesGroupItem group) {

			final PopupWindow popupWindow = new PopupWindow(mActivity);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = layoutInflater.inflate(R.layout.mur_popup_window, null);
			layout.setBackgroundResource(R.drawable.group_ic_bg_popup);

			RelativeLayout rl_editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
			RelativeLayout rl_supprimer = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
			RelativeLayout rl_sigaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);
			RelativeLayout rl_blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);

			rl_sigaler.setVisibility(View.GONE);
			rl_blacklist.setVisibility(View.GONE);

			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissing first restores the row's look before the chosen screen or dialog
					// opens.
					popupWindow.dismiss();
					switch (v.getId()) {
					case R.id.rl_editer:
						enterAdminGroup(group);
						break;

					case R.id.rl_supprimer:
						closeGroup(group);
						break;
					}

				}
			};

			rl_editer.setOnClickListener(onClickListener);
			rl_supprimer.setOnClickListener(onClickListener);
			MesGroupFragment.this.setupViews(layout, true);
			popupWindow.setContentView(layout);
			// Makes the window's own background invisible, so only the layout's background is
			// drawn.
			popupWindow.getBackground().setAlpha(0);

			int width = (int) mActivity.getResources().getDimension(R.dimen.group_popup_with);
			int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
			popupWindow.setWidth(width);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			// Being focusable and outside-touchable lets a tap outside or the back key dismiss the
			// popup.
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
					anchorView.setImageResource(R.drawable.group_ic_setting);

				}
			});
			// The x offset moves the popup left so its right side lines up near the anchor. For
			// example, with width 200 and margin 20, it opens 180 px left of the anchor's left
			// edge.
			popupWindow.showAsDropDown(anchorView, -width + margin, 0);
			anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			parent.setBackgroundResource(R.drawable.group_ic_bg_setting);
		}

		/**
		 * Recycles rows through a ViewHolder kept in the view's tag, so every visible part must be
		 * set on each bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mes_group_listitem, null);
				holder = new ViewHolder();
				holder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
				holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
				holder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
				holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
				holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar);

				holder.admin_top_layout = (RelativeLayout) convertView.findViewById(R.id.admin_top_layout);
				holder.access_admin_layout = (RelativeLayout) convertView.findViewById(R.id.access_admin_layout);
				holder.access1_layout = (LinearLayout) convertView.findViewById(R.id.access1_layout);
				holder.enter_group_layout = (LinearLayout) convertView.findViewById(R.id.enter_group_layout);
				holder.enter_group_layout_2 = (LinearLayout) convertView.findViewById(R.id.enter_group_layout_2);
				holder.admin_group_layout = (LinearLayout) convertView.findViewById(R.id.admin_group_layout);
				holder.close_group_layout = (LinearLayout) convertView.findViewById(R.id.close_group_layout);
				holder.leave_group_layout = (LinearLayout) convertView.findViewById(R.id.leave_group_layout);
				holder.waiting_layout = (LinearLayout) convertView.findViewById(R.id.waiting_layout);

				holder.waiting_tv = (TextView) convertView.findViewById(R.id.waiting_tv);
				holder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);

				holder.admin_title_tv = (TextView) convertView.findViewById(R.id.admin_title_tv);

				holder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
				holder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MesGroupItem groupItem = groupList.get(position);
			String groupName = groupItem.getGroupName();
			String desc = groupItem.getDesc();
			String profile_image_urls = groupItem.getPhoto();

			holder.user_name_tv.setTypeface(helevita_bold);
			holder.share_tv.setTypeface(helevita_regular);
			holder.desc_tv.setTypeface(helevita_regular);
			holder.waiting_tv.setTypeface(helevita_regular);
			holder.members_tv.setTypeface(helevita_regular);
			holder.admin_title_tv.setTypeface(helevita_regular);

			// A recycled row may still show the active setting icon from a popup, so the icon is
			// reset here.
			holder.setting_button.setImageResource(R.drawable.group_ic_setting);

			// The text "null" is treated like an empty name.
			if (!TextUtils.isEmpty(groupName) && !groupName.equals("null")) {
				holder.user_name_tv.setText(groupName);
			} else {
				holder.user_name_tv.setText("");
			}

			if (desc != null) {
				holder.desc_tv.setText(desc);
			} else {
				holder.desc_tv.setText("");
			}

			if (groupItem.getAccess() == 0) {
				holder.share_tv.setText(getString(R.string.mes_private));
			} else if (groupItem.getAccess() == 1) {
				holder.share_tv.setText(getString(R.string.mes_semi_private));
			} else if (groupItem.getAccess() == 2) {
				holder.share_tv.setText(getString(R.string.mes_public));
			}

			holder.progressBar1.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(profile_image_urls) && !profile_image_urls.equals("null")) {
				imageLoader.displayImage(profile_image_urls, holder.profile_image, options, null);
			} else {
				holder.progressBar1.setVisibility(View.GONE);
			}

			convertView.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

			// For example, 3 subscribers shows "3 " plus the plural label, 1 shows the single
			// label, and 0 hides the count.
			if (groupItem.getNbSubscribers() > 1) {
				holder.members_tv.setVisibility(View.VISIBLE);
				holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
			} else if (groupItem.getNbSubscribers() == 1) {
				holder.members_tv.setVisibility(View.VISIBLE);
				holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.member_single));
			} else {
				holder.members_tv.setVisibility(View.GONE);
			}

			// Admin rows show the owner line and the settings button. A pending-request count
			// appears only for access 1 with at least one pending request.
			if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
				holder.access_admin_layout.setVisibility(View.VISIBLE);
				holder.rl_setting_button.setVisibility(View.VISIBLE);
				holder.access1_layout.setVisibility(View.GONE);
				holder.admin_top_layout.setVisibility(View.VISIBLE);
				holder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + groupItem.getOwnerFirstName() + " "
						+ groupItem.getOwnerLastName() + "</b>"));
				if (groupItem.getAccess() == 1 && groupItem.getNbPending() > 0) {
					holder.waiting_layout.setVisibility(View.VISIBLE);
					if (groupItem.getNbPending() > 1) {
						holder.waiting_tv.setText(groupItem.getNbPending() + " " + getString(R.string.person_en_attente));
					} else {
						holder.waiting_tv.setText(groupItem.getNbPending() + " " + getString(R.string.person_en_attente_single));
					}
				} else {
					holder.waiting_layout.setVisibility(View.GONE);

				}

			} else {
				holder.access1_layout.setVisibility(View.VISIBLE);
				holder.access_admin_layout.setVisibility(View.GONE);
				holder.rl_setting_button.setVisibility(View.GONE);
				holder.waiting_layout.setVisibility(View.GONE);
				holder.admin_top_layout.setVisibility(View.GONE);
			}

			// Listeners are set again on each bind so they use this position's group, not the one
			// the recycled row showed before.
			holder.waiting_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					showValidatePendingRequest(groupItem);
				}
			});

			holder.enter_group_layout_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					enterGroup(groupItem, groupItem.getGroupID());
				}
			});

			holder.enter_group_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					enterGroup(groupItem, groupItem.getGroupID());
				}
			});

			holder.user_name_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					enterGroup(groupItem, groupItem.getGroupID());
				}
			});

			holder.admin_group_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					enterAdminGroup(groupItem);
				}
			});

			// A final copy for the listener, since holder is reassigned in this method.
			final ViewHolder viewHolder = holder;
			holder.rl_setting_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					displayPopupWindow(viewHolder.rl_setting_button, viewHolder.setting_button, groupItem);
				}
			});

			holder.leave_group_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					leaveGroup(groupItem);

				}
			});

			return convertView;
		}

		/**
		 * Caches a row's child views so findViewById runs once per inflated row.
		 */
		class ViewHolder {

			TextView user_name_tv, desc_tv, share_tv, members_tv, admin_title_tv, waiting_tv;
			ImageView profile_image;
			ProgressBar progressBar1;

			RelativeLayout access_admin_layout, admin_top_layout;
			LinearLayout access1_layout, close_group_layout, waiting_layout;
			LinearLayout leave_group_layout, enter_group_layout, enter_group_layout_2, admin_group_layout, rl_setting_button;
			ImageView setting_button;
		}
	}

	/**
	 * Converts using the screen density. For example, 8 at density 2.0 gives 16.
	 */
	private int dpToPx(int dp) {
		float density = mActivity.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the analytics event started in onCreateView.
		FlurryAgent.endTimedEvent(MesGroupFragment.class.getName());
	}

	/**
	 * Opens the group edit screen in the content frame; back returns here.
	 */
	private void enterAdminGroup(MesGroupItem groupItem) {
		if (groupItem == null)
			return;

		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, EditGroupListFragment.getInstance(groupItem), "EditGroupListFragment");
		ft.addToBackStack("EditGroupListFragment");
		ft.commit();
	}

	/**
	 * Asks for confirmation, then runs the delete task in leave mode.
	 */
	private void leaveGroup(final MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		String summaryMsg = getString(R.string.leave_group_content, groupItem.getGroupName());
		CommonMethods.showConfirmMessage(mActivity, getString(R.string.leave_group), summaryMsg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface confimation, int which) {
				new ExecuteDeleteActionGroupDoInBackround(groupItem, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Asks for confirmation, then runs the delete task in close mode.
	 */
	private void closeGroup(final MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		String summaryMsg = getString(R.string.delete_group_content, groupItem.getGroupName());
		CommonMethods.showConfirmMessage(mActivity, getString(R.string.delete_group_title), summaryMsg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface confimation, int which) {
				new ExecuteDeleteActionGroupDoInBackround(groupItem, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Passes the current group count and the From_DB flag to the first create step.
	 */
	private void createGroup(boolean isFromDb) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putInt("TotalGroup", groupList.size());
		bundle.putBoolean("From_DB", isFromDb);
		CreateGroupFragmentStep1 someFragment = new CreateGroupFragmentStep1();
		someFragment.setArguments(bundle);
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, someFragment, "CreateGroupFragmentStep1");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens member management for the group and marks whether the user is its admin.
	 */
	private void showValidatePendingRequest(MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		FragmentManager fm = mActivity.getSupportFragmentManager();

		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupItem.getGroupID());
		bundle.putString("from", "MesGroup");
		bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		bundle.putParcelable("groupObject", groupItem);

		FragmentTransaction ft = fm.beginTransaction();
		GroupMembersManagement itemDetailFragment = new GroupMembersManagement();
		itemDetailFragment.setArguments(bundle);
		ft.replace(R.id.content_frame, itemDetailFragment, "GroupMembersManagement");
		ft.addToBackStack(null);

		ft.commit();
	}

	/**
	 * The parameter only controls the loading indicator; both branches run a first load. Offline,
	 * only the cache is read, and the no-network toast is shown.
	 */
	private void loadData(boolean isFirstLoad) {
		if (ConnectivityUtils.isConnected(mActivity)) {
			// Clears the update flag, because this load already fetches fresh data.
			PreferenceManager.setUpdateGroupes(false, mActivity);
			new GetGroupsDoInBackground(true, true, isFirstLoad).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetGroupsDoInBackground(true, false, isFirstLoad).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			CommonMethods.showToastNoNetwork(mActivity);
		}
	}

	/**
	 * Leaves a group or, in close mode, deletes it. On success it removes the row, the local
	 * database entry and the group's cached JSON entry.
	 */
	private class ExecuteDeleteActionGroupDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse loginResponse;
		private Intent intent;
		private MesGroupItem groupItem = null;
		private boolean isCloseGroup = false;

		public ExecuteDeleteActionGroupDoInBackround(MesGroupItem groupItem, boolean isCloseGroup) {
			this.groupItem = groupItem;
			this.isCloseGroup = isCloseGroup;
		}

		@Override
		protected void onPreExecute() {
			// Starts at 400, so a request that throws leaves the list unchanged in onPostExecute.
			response = new WebResponse();
			response.code = HttpURLConnection.HTTP_BAD_REQUEST;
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
			if (!isAdded())
				return;
			showProgressDialog(false);
			// The row is removed by list equality with the item captured in getView.
			if (response.code == HttpURLConnection.HTTP_OK) {
				groupList.remove(groupItem);
				groupesAdapter.notifyDataSetChanged();
				if (groupList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
					mes_group_tv.setVisibility(View.GONE);
					no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.empty_mes_groupes
							: R.string.no_data_when_no_network));
					// An empty cache makes the next first load skip the cached rows, so the
					// removed group does not reappear from it.
					writeJsonfile("mes_groupe_cache_file.json", "");
				}
				try {
					// If the "group_hunt_data" cache has content, it is pruned; otherwise the list
					// cache is pruned. For example, when removing group 42, each entry whose "id"
					// reads "42" is dropped.
					String response = loadJsonFile("group_hunt_data");
					if (!TextUtils.isEmpty(response)) {
						JSONObject jsonOjCache = new JSONObject(response);
						if (jsonOjCache.has("groups")) {
							JSONArray groupJsonArray = jsonOjCache.getJSONArray("groups");
							int totalGroup = groupJsonArray.length();
							if (totalGroup > 0) {
								JSONArray filter = new JSONArray();
								for (int index = 0; index < totalGroup; index++) {
									JSONObject jsonObject = groupJsonArray.getJSONObject(index);
									if (!jsonObject.getString("id").equalsIgnoreCase(String.valueOf(groupItem.getGroupID()))) {
										filter.put(jsonObject);
									}
								}
								jsonOjCache.put("groups", filter);
								writeJsonfile("group_hunt_data", jsonOjCache.toString());
							}
						}
					} else {
						String response1 = loadJsonFile("mes_groupe_cache_file.json");
						if (!TextUtils.isEmpty(response1)) {
							JSONObject jsonOjCache = new JSONObject(response1);
							if (jsonOjCache.has("groups")) {
								JSONArray groupJsonArray = jsonOjCache.getJSONArray("groups");
								int totalGroup = groupJsonArray.length();
								if (totalGroup > 0) {
									JSONArray filter = new JSONArray();
									for (int index = 0; index < totalGroup; index++) {
										JSONObject jsonObject = groupJsonArray.getJSONObject(index);
										if (!jsonObject.getString("id").equalsIgnoreCase(String.valueOf(groupItem.getGroupID()))) {
											filter.put(jsonObject);
										}
									}
									jsonOjCache.put("groups", filter);
									writeJsonfile("mes_groupe_cache_file.json", jsonOjCache.toString());
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}

		/**
		 * The request is a DELETE. For example, leave mode targets
		 * groupes_url/<userId>/joinnews/42, and close mode targets groupes_url/42.
		 */
		public void getWebserviceDetails() {
			// Stops if the fragment is detached, since getString and the activity are needed.
			if (!isAdded())
				return;
			try {
				String urlStr = getString(R.string.groupes_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
						+ "joinnews" + "/" + groupItem.getGroupID();
				if (isCloseGroup) {
					urlStr = getString(R.string.groupes_url) + "/" + groupItem.getGroupID();
				}

				response = BaseWebService.getInstance().delete(urlStr);
				int responseCode = response.code;
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					// The local database entry is removed here, on the worker thread, before
					// onPostExecute updates the list.
					GroupDB.getInstance().delete(groupItem.getGroupID());
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// bad credentials
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						// invalidate local session id
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String LOGIN_URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
						} else {
							// login with local email/pass to get new session id
							String LOGIN_URL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
						}

						if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							if (loginResponse.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// call again
									getWebserviceDetails();
								}
							} else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
									|| loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
								// invalidate local session id
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {
								// show message
								showToast(loginResponse.content);
							}
						}
					}
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:/* 503 */
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Any other code shows the response content as a toast and keeps the row.
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Opens the list of all groups in the content frame, with back returning here.
	 */
	@Override
	protected void showAllGroup() {
		Bundle bundle = new Bundle();
		TousLesGroupFragment fragment = new TousLesGroupFragment();
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.content_frame, fragment, "TousLesGroupFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Opens the group settings screen.
	 */
	@Override
	protected void showGroupCommonSettings() {
		GroupCommonSettings fragment = new GroupCommonSettings();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment, "ChasseCommonSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens the screen for accepting group invitations.
	 */
	@Override
	protected void showInviteScreen() {
		GroupAcceptInviteFragment fragment = new GroupAcceptInviteFragment();
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment, "GroupAcceptInviteFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showMyGroup() {
		// already current view
	}
}
