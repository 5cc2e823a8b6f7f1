/*
 * Shows the publication wall of one hunt lounge as a pull-to-refresh list. The list is filled
 * first from a per-lounge JSON cache file and then from the server, ten rows per page. Background
 * tasks parse rows into the staging list tmpPostList; UI-thread callbacks then move them into
 * postList, which PublicationAdapater renders. Each row's listeners start the like, report, delete
 * and blacklist tasks or open other screens. onResume reads one-shot preference flags left by
 * other screens and patches the list in place instead of reloading it. A socket.io listener,
 * registered in onViewCreated and removed in onDestroyView, applies live permission changes to the
 * lounge and to the publish button.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wall tab of a hunt lounge. It is also the click handler for its own floating buttons and bottom
 * buttons, and it overrides the BaseFragment tab hooks so each sibling tab opens with the same
 * argument bundle.
 */
public class ChasseMurFragment extends BaseFragment implements View.OnClickListener {

	private ListView publicationListView;
	/**
	 * postList is what the adapter renders. tmpPostList is a staging list: parseJsonPostContents
	 * appends to it from background threads, and UI-thread code copies it into postList and clears
	 * it. Neither field is reassigned, so the adapter always reads the same instance.
	 */
	private ArrayList<Publications> postList = new ArrayList<Publications>(), tmpPostList = new ArrayList<Publications>();
	private TextView no_data_tv;
	private PublicationAdapater publicationAdapter;
	private PullToRefreshListView pull_to_refresh_publication_lv;
	/**
	 * sdf_input parses the server's creation timestamps, which carry a 'T' separator and a zone.
	 * sdf_output formats them for the row date label. Both are used only from getView on the UI
	 * thread, which matters because SimpleDateFormat instances hold mutable parse state.
	 */
	private SimpleDateFormat  sdf_input, sdf_output;
	/**
	 * When true, startPostDetailScreen does nothing, so the description tap and the row tap open
	 * no detail screen.
	 */
	boolean isSearch = false;
	private final String TAG = ChasseMurFragment.class.getName();
	private DisplayImageOptions options, avatarOptions;
	/**
	 * Asked to display an address for a post's coordinates when the post carries no stored
	 * address.
	 */
	private AddressLoader addressloader = null;
	RelativeLayout whole_layout;
	private RelativeLayout btn_add_photo, btn_add_video, btn_add_geo, btn_favorite, btn_discussion, btn_my_location, btn_carte;
	private View rootView;
	private FloatingActionMenu fabMenuMain;
	private android.support.design.widget.FloatingActionButton fabActionPublication;
	private FloatingActionButton fabActionFavoritePlace, fabActionAmis,
									fabActionGroup, fabActionAgenda, fabActionDiscussion;
	/**
	 * Starts from the "isAdmin" argument and is then overwritten from the lounge's subscriber
	 * access. It controls whether the publish button shows, which screen showMembers opens and
	 * whether socket permission updates are applied.
	 */
	private boolean isAdmin = false;
	/**
	 * Set by the direction of the pull gesture. GetPostDoInBackground reads it to choose between
	 * replacing the list from offset 0 and appending the page at offset postList.size().
	 */
	private boolean isPulldown = false;
	/**
	 * Used only for the "last updated" label in the pull-to-refresh header.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Either the activity's shared socket or one created by initSocketIO; isNeedToReleaseSocket
	 * records which.
	 */
	private Socket mSocket;

	/**
	 * Stays empty until the lounge object is known in the parseArguments callback. After that it
	 * holds the lounge-specific name that every cache read and write here uses.
	 */
	private String mCacheFileName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chasse_mur_fragment, container, false);
		pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		addressloader = new AddressLoader(mActivity);
		whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
		publicationAdapter = new PublicationAdapater(mActivity);
		sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
		sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
		publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
		sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);

		// The adapter is attached while postList is still empty; later loads only need
		// notifyDataSetChanged.
		publicationListView.setAdapter(publicationAdapter);
		// Clears any stale "post added" flag, so the next onResume does not insert a publication
		// that was created before this view existed.
		PreferenceManager.setPostMessageAdded(false, mActivity);
		pull_to_refresh_publication_lv.setShowIndicator(false);
		no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
		btn_add_photo = (RelativeLayout) rootView.findViewById(R.id.btn_add_photo);
		btn_add_video = (RelativeLayout) rootView.findViewById(R.id.btn_add_video);
		btn_add_geo = (RelativeLayout) rootView.findViewById(R.id.btn_add_geo);
		btn_favorite = (RelativeLayout) rootView.findViewById(R.id.btn_favorite);
		fabActionAmis = (FloatingActionButton)rootView.findViewById(R.id.action_amis);
		fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
		fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
		fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
		fabActionPublication = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.add_pub);
		fabActionFavoritePlace = (FloatingActionButton)rootView.findViewById(R.id.action_favorite_1);
		btn_discussion = (RelativeLayout) rootView.findViewById(R.id.btn_discussion);
		btn_my_location = (RelativeLayout) rootView.findViewById(R.id.btn_my_location);
		btn_carte = (RelativeLayout) rootView.findViewById(R.id.btn_carte);
		fabActionAmis.setOnClickListener(this);
		fabActionAgenda.setOnClickListener(this);
		fabActionGroup.setOnClickListener(this);
		fabActionDiscussion.setOnClickListener(this);
		fabActionPublication.setOnClickListener(this);
		fabActionFavoritePlace.setOnClickListener(this);
		fabMenuMain = (FloatingActionMenu)rootView.findViewById(R.id.menu_float);
		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
		// While the menu is open, the screen behind it is dimmed. The "no data" text is hidden
		// only when the list is empty, because that is the only time it is visible behind the
		// menu.
		fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {

			@Override
			public void onMenuToggle(boolean isOpened) {
				fabMenuMain.setBackgroundColor((ContextCompat.getColor(mActivity, (isOpened ? R.color.alpha_black_bg : android.R.color.transparent))));
				if (postList != null && postList.size() == 0) {
					no_data_tv.setVisibility(isOpened ? View.GONE : View.VISIBLE);
				}			}
		});
		fabMenuMain.setClosedOnTouchOutside(true);
		fabMenuMain.setAnimated(true);
		btn_add_photo.setOnClickListener(this);
		btn_add_video.setOnClickListener(this);
		btn_add_geo.setOnClickListener(this);
		btn_favorite.setOnClickListener(this);
		btn_discussion.setOnClickListener(this);
		btn_my_location.setOnClickListener(this);
		btn_carte.setOnClickListener(this);
		// Post images show a transparent placeholder while loading, for an empty URI and on
		// failure. They are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead
		// of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn).showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The rounded displayer uses half the avatar dimension as its radius, so a square avatar
		// becomes a circle; for example, an 80px avatar gets a 40px radius.
		avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// BOTH enables two gestures: pulling down reloads the first page, and pulling up loads the
		// next page.
		pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
		pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isPulldown = true;
				refreshData(refreshView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isPulldown = false;
				refreshData(refreshView);
			}

			// Online, it fetches from the server with isFirstLoad false, so there is no cache read
			// and no progress dialog. Offline with an empty list, the task it starts skips both
			// the cache and the server, so its visible effect is showDetails ending the refresh
			// indicator. Offline with rows already shown, it only ends the indicator.
			public void refreshData(PullToRefreshBase<ListView> refreshView) {
				String label = sdf.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					Logger.i(TAG, "Refresh top data [group tab]");
					new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToastNoNetwork();
					if (postList.size() == 0) {
						new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						refreshView.onRefreshComplete();
					}
				}
			}
		});
		// Resets the map-deletion flag, so onResume reloads from the cache only when the map
		// screen sets it again after this view exists.
		PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
		setupViews(rootView, true);
		overrideBoldFonts(fabMenuMain);
		// The first load starts from this callback. Without arguments, no cache or server load
		// runs at creation.
		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			parseArguments(0, new GetObjectListener() {
				@Override
				public void onCompleted(String content) {
					if (content != null)
						parseObject(0, content);

					if (loungeObject != null) {
						loungeID = loungeObject.getLoungeId();
						// The cache file name is built from the lounge ID, so each lounge keeps
						// its own cached first page.
						mCacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);
						// A subscriber access value of 3 is treated as admin, and this replaces
						// the value read from the arguments.
						isAdmin = loungeObject.getSubscriberAccess() == 3;
						// The publish button is shown when the lounge allows members to add posts
						// (allowAdd equal to 1) or when the user is admin.
						if (loungeObject.getAllowAdd() == 1 || isAdmin) {
							fabActionPublication.setVisibility(View.VISIBLE);
						} else {
							fabActionPublication.setVisibility(View.GONE);
						}
					}
					// GetPostLocal runs even when loungeObject is null; mCacheFileName then stays
					// empty and loungeID keeps its inherited value.
					new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				@Override
				public void onFailed(String content) {

				}
			});
		}

		// The header bar gets the lounge object's ID when the object exists, otherwise the
		// inherited loungeID field.
		if(loungeObject != null) {
			handleInsideChasseHeaderBar(rootView, isAdmin,loungeObject.getLoungeId());
		} else {
			handleInsideChasseHeaderBar(rootView, isAdmin,loungeID);
		}
		// Highlights the wall tab's icon and label and greys out the other five tabs.
		ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_active);
		ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
		ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
		ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
		ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
		ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

		tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
		tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
		tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
		tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
		tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
		tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initSocketIO();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroySocketIO();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.i(TAG, "call onResume");
		setToolbarColorTitle(R.color.chasse_actionbar,R.string.salon);
		if (PreferenceManager.isPostMessageAdded(mActivity)) {
			PreferenceManager.setPostMessageAdded(false, mActivity);
			// A post created elsewhere is inserted at the top without a network reload.
			updatePublicationLocally();
		} else if (PreferenceManager.isCommentUpdated(mActivity)) {
			PreferenceManager.setCommentUpdated(false, mActivity);
			// Comment and edit flags only redraw the rows from the Publications objects already in
			// postList.
			updateDataAfterCommentUpdated();
		} else if(PreferenceManager.isPostMessageEdited(mActivity)){
			PreferenceManager.setPostMessageEdited(false, mActivity);
			updateDataAfterCommentUpdated();
		} else if(!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))){
			String deleteID = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
			// Removes the first post whose ID matches the deleted one. The loop breaks right after
			// the removal, so the for-each iterator is never advanced over the modified list,
			// which would throw ConcurrentModificationException.
			for (Publications post : postList) {
				if(post.getPostId().equals(deleteID)){
					postList.remove(post);
					publicationAdapter.notifyDataSetChanged();
					break;
				}
			}
			PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
		} else if(PreferenceUtils.getBoolean("delete_publication_on_map",false,mActivity)){
			PreferenceUtils.saveBoolean("delete_publication_on_map",false,mActivity);
			// A deletion made on the map gives no post ID here, so the wall reloads from the cache
			// and then from the server.
			new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// After a blacklist change, the first page is reloaded with a cache read so that the
		// hidden owners' posts drop out. The flag is removed even when offline, and in that case
		// no reload happens.
		if(PreferenceUtils.getBoolean("blacklist_update", false, mActivity)){
			PreferenceUtils.remove("blacklist_update", mActivity);
			if(InternetConnection.isConnected(mActivity)){
				new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Loads publications from the cache and/or the server. With isFirstLoad true, it shows cached
	 * rows first, shows the progress dialog, requests offset 0, saves the response to the cache
	 * and may show the empty state. With isLoadFromServer false, only the cache step can run.
	 */
	private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
		private boolean isLoadFromServer = true;
		private WebResponse response, loginResponse;
		private Intent intent;
		private boolean isFirstLoad = true;
		/**
		 * Created only when cached rows were published. The background thread waits on it before
		 * parsing server rows, so onProgressUpdate has already shown and cleared the cached rows
		 * in tmpPostList; otherwise cached and server rows would mix in the staging list.
		 */
		private CountDownLatch progressShown;
		public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
			this.isLoadFromServer = isLoadFromServer;
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			// Removes rows left over from an earlier task, since parseJsonPostContents only
			// appends.
			if (tmpPostList.size() != 0) {
				tmpPostList.clear();
			}
			if(isFirstLoad) {
				showProgressDialog(true,true);
				no_data_tv.setVisibility(View.GONE);
			}
			// A preset failure code means that, if the work throws before any response arrives,
			// showDetails does not treat the result as a successful empty load.
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the request ran; views and resources must
			// not be touched then.
			if(isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				showDetails();
				if (postList.size() > 0) {
					showProgressDialog(false);
				}
				if (tmpPostList.size() != 0) {
					tmpPostList.clear();
				}
			}
			progressShown.countDown();
		}

		/**
		 * Runs on the background thread. The order is: the cache (first load only), then the
		 * server page, then handling of the status code. A 401 with saved credentials logs in
		 * again and, on success, reruns this whole method.
		 */
		public void getWebserviceDetails() {
			try {
				if(isFirstLoad) {
					// Load data from cache file.
					response = new WebResponse();
					// An empty or missing cache skips cached display and creates no latch, so the
					// server step does not wait.
					response.content = loadCommonJsonFile(mCacheFileName);
					if (!TextUtils.isEmpty(response.content)) {
						parseJsonPostContents(response.content);
						// Marks the cached content as a success, so a cache-only run
						// (isLoadFromServer false) is shown as loaded data.
						response.code = 200;
						progressShown = new CountDownLatch(1);
						publishProgress();
					}
				}
				// Request to server
				if(!isLoadFromServer) {
					return;
				}
				// If loading data from server
				// Build the first url
				String url = "v2/hunts/" + loungeID + "/publications?";
				String requestURL;
				// The first load and pull-down request the first page; pull-up continues after the
				// rows already shown. For example, with 30 rows listed the URL ends in
				// "limit=10&offset=30".
				if(isPulldown || isFirstLoad) {
					requestURL = url + "limit=10&offset=0";
				}else{
					requestURL = url + "limit=10&offset="+ postList.size();
				}
				response = BaseWebService.getInstance().get(requestURL);
				switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {
							// wait until the cached rows have been shown and cleared
							if (progressShown != null) {
								progressShown.await();
							}
							parseJsonPostContents(response.content);
							// Only first-page responses are written, so the cache always holds the
							// newest page and never the pages appended by pull-up.
							if(isFirstLoad) {
								// Save into cache file.
								Logger.i(TAG, "Save data from query");
								writeCommonJsonfile(mCacheFileName, response.content);
							}
						}
						break;
					// The session was rejected. Without saved login, the session ID is cleared and
					// the activity disconnects on the UI thread. With saved login, one of two
					// stored-credential login URLs is called, chosen by isFBLogin.
					case 401:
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
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}

							// A 503 from the login call replaces the whole task with the
							// maintenance screen.
							if (loginResponse.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After a successful login the profile is saved and the
									// publication request is retried from the start, including the
									// cache step on a first load.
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
							}
						}
						break;

					// A 503 from the publications request leaves for the maintenance screen, and
					// the CLEAR_TASK flag removes this activity's task.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 1000:
						showToast(response.content);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Merges the staged rows into the visible list. Rows from a first load or a pull-down
		 * replace postList; rows from a pull-up are appended. The refresh indicator is ended on
		 * every call.
		 */
		public void showDetails() {
			if (tmpPostList != null && tmpPostList.size() > 0) {
				if(isPulldown || isFirstLoad) {
					if(postList != null) {
						postList.clear();
					}
				}
				no_data_tv.setVisibility(View.GONE);
				pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
				postList.addAll(tmpPostList);
				publicationAdapter.notifyDataSetChanged();
				if(isFirstLoad) {
					// A first load scrolls back to the top row, below any header.
					publicationListView.setSelectionAfterHeaderView();
				}
			} else {
				// The empty state is shown on a first load when the server answered 200 with no
				// rows, even if cached rows are in postList, or when the request failed and
				// nothing is listed.
				if(isFirstLoad && (response.code == 200 || postList.size() == 0)) {
					// Show no data.
					no_data_tv.setVisibility(View.VISIBLE);
					pull_to_refresh_publication_lv.setVisibility(View.GONE);
				}
			}
			Logger.i(TAG, "Show detail: onRefreshcomplete");
			pull_to_refresh_publication_lv.onRefreshComplete();
		}
	}

	/**
	 * Loads the cached first page for a quick display, then, if online, starts
	 * GetPostDoInBackground(true, true) for fresh data. The progress dialog shown here stays until
	 * that task hides it.
	 */
	private class GetPostLocal extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			if (tmpPostList.size() != 0) {
				tmpPostList.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String content = loadCommonJsonFile(mCacheFileName);
				if(!TextUtils.isEmpty(content)) {
					parseJsonPostContents(content);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (tmpPostList != null && tmpPostList.size() > 0) {
					// The list is replaced only when the cache produced rows; an empty cache
					// leaves the current rows in place.
					postList.clear();
					postList.addAll(tmpPostList);
					publicationAdapter.notifyDataSetChanged();
					publicationListView.setSelectionAfterHeaderView();
				}
				if(ConnectivityUtils.isConnected(mActivity)){
					new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToastNoNetwork();
					showProgressDialog(false);
					// Offline with nothing cached, the list is swapped for the "no data" text.
					if(postList.size() == 0){
						no_data_tv.setVisibility(View.VISIBLE);
						pull_to_refresh_publication_lv.setVisibility(View.GONE);
					}
				}
			}
		}
	}



	/**
	 * Expects an object with a "publications" array and appends each parsed entry to tmpPostList,
	 * skipping entries that parse to null. Callers must clear tmpPostList first. JSONException,
	 * such as malformed text or a missing key, is rethrown so the caller's catch ends the load.
	 * Other exceptions are only logged, keeping the rows appended so far.
	 */
	private void parseJsonPostContents(String response) throws JSONException {
		try {
			JSONObject obj = new JSONObject(response);

			JSONArray array = obj.getJSONArray("publications");

			for (int i = 0; i < array.length(); i++) {
				Publications pubtemp = DataParseUtils.parsePublication(array.getJSONObject(i));
				if (pubtemp != null)
					tmpPostList.add(pubtemp);
			}

		} catch (JSONException je) {
			Logger.e(TAG, "", je);
			throw je;
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}

	}

	@Override
	public void onClick(View v) {
		PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(this.loungeID), mActivity);
		PublierFragment publierFragment = null;
		PublicationFragment publicationFragment = null;

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

		switch (v.getId()) {
			case R.id.btn_add_photo:
				// The photo and video buttons open the same publishing fragment with type codes
				// 100 and 101. Each is pushed on the back stack so that back returns to the wall,
				// and the action bar is shown again.
				publierFragment = PublierFragment.getInstance(null, NPConstants.FROM_CHASSE, 100/*imageType*/);
				ft.replace(R.id.content_frame, publierFragment, "PublierFragment");
				ft.addToBackStack(null);
				ft.commit();
				mActivity.getSupportActionBar().show();
				break;
			case R.id.btn_add_video:
				publierFragment = PublierFragment.getInstance(null, NPConstants.FROM_CHASSE, 101/*imageType*/);
				ft.replace(R.id.content_frame, publierFragment, "PublierFragment");
				ft.addToBackStack(null);
				ft.commit();
				mActivity.getSupportActionBar().show();
				break;

			// Adding a location requires GPS to be on and both location permissions. If either
			// permission is missing, both are requested together under BaseDialog's location
			// request code.
			case R.id.btn_add_geo:
				if (GPSUtility.isGPSOn(mActivity)) {
					if(checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						if(checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
							addLocation();
						} else {
							ActivityCompat.requestPermissions(mActivity,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},BaseDialog.PERMISSION_LOCATION_REQUEST_CODE);
						}
					} else {
						ActivityCompat.requestPermissions(mActivity,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},BaseDialog.PERMISSION_LOCATION_REQUEST_CODE);
					}
				} else {
					CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
				}
				break;
			case R.id.btn_discussion:
				showMur();
				break;
			case R.id.btn_carte:
				showMap();
				break;
			case R.id.btn_my_location:
				showLive();
				break;
			case R.id.btn_favorite:
				break;
			// Unlike the other screens, this one is pushed under the name "PublicationFragment",
			// so it can be popped by that name.
			case R.id.add_pub:
				publicationFragment = PublicationFragment.getInstance(null, NPConstants.FROM_CHASSE, 0/*imageType*/);
				ft.replace(R.id.content_frame, publicationFragment, "PublicationFragment");
				ft.addToBackStack("PublicationFragment");
				ft.commit();
				PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
				break;

			// The floating-menu actions delegate to the BaseFragment helpers; most of them receive
			// the menu.
			case R.id.action_amis:
				addAmis(fabMenuMain);
				break;

			case R.id.action_groupe:
				addGroup(fabMenuMain);
				break;
			case R.id.action_favorite_1:
				addFavoritePlace(fabMenuMain);
				break;

			case R.id.action_discussion:
				addDiscussion();
				break;

			case R.id.action_agenda:
				addAgenda(fabMenuMain);
				break;

			default:
				break;
		}
	}

	/**
	 * The detail screen is added on top, not swapped in, so this fragment keeps its views and
	 * loaded list underneath. The final false differs from the comment-area tap, which passes
	 * true.
	 */
	private void startPostDetailScreen(Publications post) {

		if (!isSearch) {
			PostDetaiFragment relaodFragment = PostDetaiFragment.getInstance(post, null, loungeObject,NPConstants.FROM_CHASSE, false);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, relaodFragment, "DetailFragment").commit();
		}
	}

	/**
	 * Only redraws the rows; the null check covers calls made before onCreateView has created the
	 * adapter.
	 */
	public void updateDataAfterCommentUpdated() {
		if (publicationAdapter != null) {
			publicationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the publication that the publishing flow saved under "added_publications" and puts it
	 * at the top, but only if its hunt IDs include this lounge. For example, hunt IDs ["12","40"]
	 * with loungeID 40 inserts the post, while loungeID 41 ignores it. The saved value is cleared
	 * afterwards whether or not parsing succeeded.
	 */
	public void updatePublicationLocally() {
		String addedPublication = PreferenceUtils.getString("added_publications", null, mActivity);
		if (addedPublication != null) {
			try {
				tmpPostList.clear();
				JSONObject obj = new JSONObject(addedPublication);
				Publications pub = DataParseUtils.parsePublication(obj.getJSONObject("publication"));
				if (pub != null) {
					// Only show the new publication if it was shared with this hunt
					String[] huntIDs = pub.getHuntIDs();
					if (huntIDs != null && huntIDs.length > 0 && new ArrayList<String>(Arrays.asList(huntIDs)).contains(String.valueOf(loungeID))) {
						postList.add(0, pub);
						publicationAdapter.notifyDataSetChanged();
						publicationListView.setSelectionAfterHeaderView();
						publicationListView.setSelection(0);
						no_data_tv.setVisibility(View.GONE);
						pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
						// A geolocated post also updates the map cache: from the "sqlite" array
						// when the saved JSON has one, otherwise from the parsed publication.
						if (pub.getGeoLoc().equalsIgnoreCase("true")) {
							if (obj.has("sqlite")) {
								CommonCacheDB.getInstance().updateAllPublicationsOnMap(obj.getJSONArray("sqlite"), false);
							} else {
								addPublicationToDB(pub);
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			PreferenceUtils.saveString("added_publications", null, mActivity);
		}
	}

	/**
	 * Renders postList directly, so every change to that list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	public class PublicationAdapater extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public PublicationAdapater(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return postList.size();
		}

		/**
		 * Returns the position, not the publication; code that needs the row's data indexes
		 * postList.
		 */
		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Holds a row's child views in its tag, so a recycled row skips the findViewById calls.
		 */
		class ViewHolder {
			TextView user_name_tv, desc_tv, date_tv, address_tv, latLon_tv, total_likes_tv, total_comments_tv, like_bottom_tv, comment_bottom_tv,tv_groups,tv_hunts, tv_groups_value,tv_hunts_value,txtShareTitle;
			TextView	tv_federation_value,tv_federation, tv_share, tv_obs,tv_person,tv_person_value;
			LinearLayout ll_obs_content,ll_obs_attachments;
			RelativeLayout like_layout, publication_comment_layout, post_layout;
			ImageView profile_image, like_image,  post_image, play_btn, setting_button;
			ProgressBar progressBar2;
			RelativeLayout rl_hunts, rl_group, rl_person, rl_federation;
			LinearLayout rl_setting_button;
			LinearLayout geo_layout;
			LinearLayout geo_layout_lat_lon;
			LinearLayout ll_obs;
			LinearLayout llMainContent;
			ImageView iconShare;
			LinearLayout btn_aller;
			TextView txtAller;

		}

		/**
		 * Shows the per-post options popup under the row's settings icon. Own posts get edit and
		 * delete; other users' posts get report and blacklist. The anchor icon and the parent
		 * background switch to an active look while the popup is open, and onDismiss restores
		 * them.
		 */
		public void displayPopupWindow(View view_parent, ImageView view_anchor, final Publications pubs) {
			// Initialize a new instance of popup window

			final PopupWindow popupWindow = new PopupWindow(mActivity);

			// Inflate the custom layout/view
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customView = inflater.inflate(R.layout.mur_popup_window, null);

			customView.setBackgroundResource(R.drawable.chasse_bg_popup);

			final RelativeLayout rlEdit = (RelativeLayout) customView.findViewById(R.id.rl_editer);
			final RelativeLayout rlDelete = (RelativeLayout) customView.findViewById(R.id.rl_supprimer);
			final RelativeLayout rlSigaler = (RelativeLayout) customView.findViewById(R.id.rl_sigaler);
			final RelativeLayout rlBlacklist = (RelativeLayout) customView.findViewById(R.id.rl_blacklist);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first restores the anchor's look before any dialog or screen
					// opens.
					popupWindow.dismiss();
					switch (v.getId()) {
						case R.id.rl_editer:
							FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
							EditListFragment editFragment = EditListFragment.getInstance(pubs, null, loungeObject, NPConstants.FROM_CHASSE);
							ft.addToBackStack("EditListFragment");
							ft.replace(R.id.content_frame, editFragment, "EditListFragment").commit();
							break;
						// Deletion asks for confirmation in a dialog that cannot be cancelled by
						// tapping outside. "Yes" starts DeletePublication with execute(), that is,
						// on the serial executor rather than the thread pool.
						case R.id.rl_supprimer:
							AlertDialog.Builder alertdialog = new AlertDialog.Builder(mActivity);
							alertdialog.setTitle(getResources().getString(R.string.app_name));
							alertdialog.setMessage(getString(R.string.delete_publication));
							alertdialog.setCancelable(false);
							alertdialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							alertdialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									new DeletePublication(pubs).execute();
								}
							});
							AlertDialog alert11 = alertdialog.create();
							alert11.show();
							break;

						case R.id.rl_sigaler:
							SignalezDialog dialog = new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {
								@Override
								public void postData(String content) {
									// The explanation typed in the report dialog becomes the body
									// of the report request.
									new SignalPostDoInBackround(pubs, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								}
							}, NPConstants.FROM_CHASSE);
							dialog.show();
							break;
						case R.id.rl_blacklist:
							// The confirmation names the owner in upper case. After a successful
							// blacklist while online, the first page is reloaded so that owner's
							// posts disappear.
							String message = getString(R.string.add_blacklist_msg, pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
							CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title),message,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new AddBlacklistInBackround(pubs.getOwnerId(),mActivity, new AddBlacklistInBackround.AddBlacklistListener() {
												@Override
												public void finish(boolean result) {
													if(result && ConnectivityUtils.isConnected(mActivity)) {
														new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
													}
												}
											}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									});
							break;
						default:
							break;
					}
				}
			};
			// Ownership is decided by a case-insensitive match between the post owner's ID and the
			// logged-in user's ID.
			if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
				// signaler
				rlEdit.setVisibility(View.GONE);
				rlDelete.setVisibility(View.GONE);

			} else {
				rlSigaler.setVisibility(View.GONE);
				rlBlacklist.setVisibility(View.GONE);
			}
			rlEdit.setOnClickListener(clickListener);
			rlDelete.setOnClickListener(clickListener);
			rlSigaler.setOnClickListener(clickListener);
			rlBlacklist.setOnClickListener(clickListener);
			setupViews(customView, true);

			// Finally, show the popup window on app
			popupWindow.setContentView(customView);
			// Makes the popup's default background invisible, so only the custom view's own
			// background is drawn.
			popupWindow.getBackground().setAlpha(0);

			int popupWidth = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
			int popupMargin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
			popupWindow.setWidth(popupWidth);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			// Outside touches dismiss the popup, which runs onDismiss and resets the anchor.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);

			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					view_parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
					view_anchor.setImageResource(R.drawable.chasse_ic_setting);
				}
			});
			// Shifts the popup left from the anchor's left edge. For example, with width 200 and
			// margin 20, xo is -180, so the popup spans from 180px left of the anchor to 20px
			// right of its left edge.
			int xo = -popupWidth + popupMargin;

			popupWindow.showAsDropDown(view_anchor, xo, 0);
			view_anchor.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			view_parent.setBackgroundResource(R.drawable.chasse_bg_setting);
		}

		/**
		 * Inflates and caches the holder only for new rows; recycled rows come back with the
		 * previous post's state. Each visibility, text and listener below is therefore set for
		 * every post.
		 */
		@Override
		public View getView(int position, View vi, ViewGroup parent) {
			final ViewHolder vHolder;
			if (vi == null) {
				vi = inflater.inflate(R.layout.publication_listitem, null);
				vHolder = new ViewHolder();
				vHolder.like_layout = (RelativeLayout) vi.findViewById(R.id.like_layout);
				vHolder.publication_comment_layout = (RelativeLayout) vi.findViewById(R.id.publication_comment_layout);
				vHolder.user_name_tv = (TextView) vi.findViewById(R.id.user_name_tv);
				vHolder.desc_tv = (TextView) vi.findViewById(R.id.desc_tv);
				vHolder.date_tv = (TextView) vi.findViewById(R.id.date_tv);
				vHolder.address_tv = (TextView) vi.findViewById(R.id.address_tv);
				vHolder.latLon_tv= (TextView) vi.findViewById(R.id.txt_lat_lon);
				vHolder.geo_layout = (LinearLayout) vi.findViewById(R.id.geo_layout);
				vHolder.geo_layout_lat_lon = (LinearLayout) vi.findViewById(R.id.geo_layout_lat_lon);
				vHolder.total_likes_tv = (TextView) vi.findViewById(R.id.total_likes_tv);
				vHolder.total_comments_tv = (TextView) vi.findViewById(R.id.total_comments_tv);
				vHolder.like_bottom_tv = (TextView) vi.findViewById(R.id.like_bottom_tv);
				vHolder.comment_bottom_tv = (TextView) vi.findViewById(R.id.comment_bottom_tv);
				vHolder.profile_image = (ImageView) vi.findViewById(R.id.profile_image);

				vHolder.like_image = (ImageView) vi.findViewById(R.id.like_image);
				vHolder.post_image = (ImageView) vi.findViewById(R.id.post_image);
				vHolder.play_btn = (ImageView) vi.findViewById(R.id.play_btn);
				vHolder.progressBar2 = (ProgressBar) vi.findViewById(R.id.progressBar2);
				vHolder.post_layout = (RelativeLayout) vi.findViewById(R.id.post_layout);

				vHolder.rl_setting_button = (LinearLayout) vi.findViewById(R.id.rl_setting_button);
				vHolder.setting_button = (ImageView) vi.findViewById(R.id.setting_button);

				vHolder.llMainContent = (LinearLayout) vi.findViewById(R.id.second);

				vHolder.ll_obs = (LinearLayout) vi.findViewById(R.id.ll_obs);
				vHolder.tv_obs = (TextView)vi.findViewById(R.id.tv_obs);
                vHolder.tv_share = (TextView)vi.findViewById(R.id.tv_share);

				vHolder.tv_groups_value = (TextView)vi.findViewById(R.id.tv_groups_value);
				vHolder.tv_hunts_value = (TextView)vi.findViewById(R.id.tv_hunts_value);

				vHolder.rl_group = (RelativeLayout)vi.findViewById(R.id.rl_group);
				vHolder.rl_hunts = (RelativeLayout)vi.findViewById(R.id.rl_hunts);
				vHolder.tv_groups = (TextView)vi.findViewById(R.id.tv_groups);
				vHolder.tv_hunts = (TextView)vi.findViewById(R.id.tv_hunts);

				vHolder.ll_obs_attachments = (LinearLayout) vi.findViewById(R.id.ll_obs_attachments);
				vHolder.ll_obs_content = (LinearLayout) vi.findViewById(R.id.ll_obs_content);

				vHolder.rl_federation = (RelativeLayout) vi.findViewById(R.id.rl_federation);
				vHolder.tv_federation_value = (TextView) vi.findViewById(R.id.tv_federation_value);
				vHolder.tv_federation = (TextView) vi.findViewById(R.id.tv_federation);

				vHolder.iconShare = (ImageView) vi.findViewById(R.id.iconShare);
				vHolder.txtShareTitle = (TextView)vi.findViewById(R.id.txt_share_title);

				vHolder.rl_person = (RelativeLayout) vi.findViewById(R.id.rl_person);
				vHolder.tv_person = (TextView) vi.findViewById(R.id.tv_person);
				vHolder.tv_person_value = (TextView) vi.findViewById(R.id.tv_person_value);

				// These colours are the same for every row, so they are applied once when the row
				// is created.
				vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
				vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
				vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
				vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));


				vHolder.btn_aller = (LinearLayout) vi.findViewById(R.id.btn_aller);
				vHolder.txtAller = (TextView)vi.findViewById(R.id.aller_tv);
				vHolder.btn_aller.setBackgroundResource(R.drawable.aller_agenda_bg);
				overrideFonts(vi);

				vHolder.tv_person.setTypeface(helevita_bold);
				vHolder.tv_hunts.setTypeface(helevita_bold);
				vHolder.tv_groups.setTypeface(helevita_bold);
				vHolder.tv_federation.setTypeface(helevita_bold);
				vHolder.txtAller.setTypeface(helevita_bold);
				vi.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) vi.getTag();
			}

			final Publications post = postList.get(position);
			String fName = post.getOwnerFirstName();
			String lName = post.getOwnerLastName();
			String address = post.getAddress();

			String iconUrl = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();
			vHolder.user_name_tv.setTypeface(helevita_bold);
			vHolder.like_bottom_tv.setTypeface(helevita_bold);
			vHolder.comment_bottom_tv.setTypeface(helevita_bold);
			// Setting Button
			vHolder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
			// The comment label is pluralised for counts above one: 0 or 1 keeps the singular, and
			// 2 adds "s".
			String commentsStr = getString(R.string.comment_ln);
			if (post.getTotalcomments() > 1) {
				commentsStr += "s";
			}
			vHolder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));

			// The likers list opens only when the post has at least one like.
			vHolder.total_likes_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (post.getLikesCount() > 0) {
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						LikesAmisFragment likesAmisFragment = LikesAmisFragment.getInstance(post.getPostId(), null, loungeObject, NPConstants.FROM_CHASSE);
						ft.addToBackStack(null);
						ft.replace(R.id.content_frame, likesAmisFragment, "LikesAmisFragment").commit();
					}
				}
			});

			vHolder.total_comments_tv.setText(post.getTotalcomments() + " " + commentsStr);
			// A null first name becomes empty, and a non-null last name is appended after a space;
			// for example, a null first name with last name "Martin" gives " Martin".
			if (fName == null)
				fName = "";
			if (lName != null)
				fName = fName + " " + lName;
			if (fName != null && !(fName.length() <= 0))
				vHolder.user_name_tv.setText(fName);
			else
				vHolder.user_name_tv.setText("");

			// Opens the owner's wall, passing the owner's ID, names, photo and tag together with
			// fixed zero counters.
			vHolder.user_name_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                    bundle.putString("userFirstName", post.getOwnerFirstName());
                    bundle.putString("userPhoto", post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment relaodFragment = FriendMurFragment.getInstance(bundle, null, loungeObject, NPConstants.FROM_CHASSE);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, relaodFragment, "FriendMurFragment").commit();

                }
            });

			if (post.getContent() != null) {
				// Newlines become <br/> because Html.fromHtml collapses plain line breaks.
				// LinkMovementMethod then makes the links in the text tappable.
				String replacedText = post.getContent().replaceAll("\n", "<br/>");
				vHolder.desc_tv.setText(Html.fromHtml(CommonMethods.unescapeText(replacedText)));
				vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				vHolder.desc_tv.setText("");
			}
			vHolder.desc_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startPostDetailScreen(post);
				}
			});
			if(post.getGeoLoc()!=null && !post.getGeoLoc().equals("false")){
				post.getGeoLoc();
			}
			if (iconUrl.length() != 0 && iconUrl != null && !iconUrl.equals("null")) {
				imageLoader.displayImage(iconUrl, vHolder.profile_image, avatarOptions);
			}

			vHolder.profile_image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", post.getOwnerId());
                    bundle.putString("userName", post.getOwnerFirstName() + " "
                            + post.getOwnerLastName());
                    bundle.putString("userFirstName",
                            post.getOwnerFirstName());
                    bundle.putString("userPhoto",
                            post.getOwnerProfilePicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", post.getOwnerUserTag());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment relaodFragment = FriendMurFragment
                            .getInstance(bundle, null, loungeObject,NPConstants.FROM_CHASSE);
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, relaodFragment,"FriendMurFragment").commit();

                }
            });

			vHolder.like_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (InternetConnection.isConnected(mActivity)){
						new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else{
						showToastNoNetwork();
					}

				}
			});


			vHolder.rl_setting_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					displayPopupWindow(vHolder.rl_setting_button, vHolder.setting_button, post);
				}
			});
			//user like
			if (post.isUserLike()) {
				vHolder.like_image.setImageResource(R.drawable.chasse_ic_like);
				vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.chasse_actionbar));

			} else {
				vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
				vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
			}

			if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
				String imgURL = "";

				// Photos load from the media path. Any other media type is treated as video and
				// shows a thumbnail built from the same path.
				if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {

					imgURL = BaseWebService.getBaseImageUrl() + post.getMediaPath();
					vHolder.post_layout.setVisibility(View.VISIBLE);
					// The spinner shows while the image loads and is hidden on success, failure or
					// cancellation.
					imageLoader.displayImage(imgURL, vHolder.post_image, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							vHolder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							vHolder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							vHolder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

							vHolder.progressBar2.setVisibility(View.GONE);
						}
					});
					// Photos never show the play overlay.
					vHolder.play_btn.setVisibility(View.GONE);
				} else {

					// The thumbnail path swaps the extension for ".jpeg"; for example,
					// "pub/clip.mp4" becomes "pub/clip.jpeg". A path without a dot just gets
					// ".jpeg" appended.
					String path = post.getMediaPath();
					int k = path.lastIndexOf('.');
					if (k >= 0) {
						path = path.substring(0, k);
					}
					path = path + ".jpeg";

					imgURL = BaseWebService.getBaseImageUrl() + path;
					vHolder.post_layout.setVisibility(View.VISIBLE);
					imageLoader.displayImage(imgURL, vHolder.post_image, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							vHolder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							vHolder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							vHolder.progressBar2.setVisibility(View.GONE);
							// The play overlay appears only after the video thumbnail has loaded.
							vHolder.play_btn.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

							vHolder.progressBar2.setVisibility(View.GONE);
						}
					});
				}

			} else {

				vHolder.post_layout.setVisibility(View.GONE);
			}

			try {
				String dateStr = post.getCreated();
				// The timestamp is parsed with the input format and redisplayed in the output
				// format. Date parsing and the location block share one try, so a parse error also
				// skips the location binding for that row.
				if (dateStr.length() != 0 && dateStr != null && !dateStr.equals("null")) {

					Date date = sdf_input.parse(dateStr);
					dateStr = sdf_output.format(date);
					vHolder.date_tv.setText(dateStr);
				}

				// Both location views are hidden first, so a recycled row never keeps the previous
				// post's location.
				vHolder.geo_layout.setVisibility(View.GONE);
				vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
				// Location is shown only for posts flagged "true" that have both a latitude and a
				// longitude.
				if (post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0 && post.getLongi() != null && post.getLongi().length() > 0) {
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
							ViewMapFragment mapFragment = ViewMapFragment.createInstance(post,NPConstants.FROM_CHASSE);
							ft.addToBackStack(null);
							ft.replace(R.id.content_frame, mapFragment, "ViewMapFragment").commit();
						}
					};
					String latLon="";
					String lat = "";
					//check if altitude is there
					if(!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")){
						lat="Alt. ";
						String alt = post.getAltitude();
						if((alt.length())>6){
							alt = alt.substring(0,6);
						}
						lat+=alt+"m ";
						latLon+=lat;
					}
					//check if Latitude is there
					if(!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")){
						lat="Lat. ";
						// Latitude is cut to 8 characters; for example, "48.8566140" becomes "Lat.
						// 48.85661".
						lat+=post.getLati().length() > 8 ? post.getLati().substring(0,8) : post.getLati();
						latLon+=lat;
					}
					//check if Longitude is there
					if(!TextUtils.isEmpty(post.getLongi()) && !post.getLati().equals("0.0")){
						// Longitude is also cut to 8 characters after two spaces, which gives a
						// line such as "Alt. 123.45m Lat. 48.85661  Lng. 2.352221".
						lat="  Lng. ";
						lat+=post.getLongi().length() > 8 ? post.getLongi().substring(0,8) : post.getLongi();
						latLon+=lat;
					}
					if(!TextUtils.isEmpty(latLon)){
						vHolder.latLon_tv.setText(latLon);
						vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
						vHolder.geo_layout_lat_lon.setOnClickListener(listener);

					}else{
						vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
					}

					//Address
					String postAddress = post.getAddress();
					// A stored address is shown directly and made tappable. Otherwise
					// AddressLoader fills address_tv from the coordinates, and the address row
					// appears only when that load completes.
					if(postAddress!=null && postAddress.length()>0){
						vHolder.address_tv.setText(postAddress);
						vHolder.geo_layout.setOnClickListener(listener);
						vHolder.geo_layout.setVisibility(View.VISIBLE);
					}else{
						vHolder.geo_layout.setVisibility(View.GONE);
						addressloader.DisplayAddress(post.getLati(), post.getLongi(), vHolder.address_tv, new AddressLoader.AddressLoadingListener() {
							@Override
							public void onLoadFailed() {
								vHolder.geo_layout.setVisibility(View.GONE);
							}

							@Override
							public void onLoadCompleted() {
								vHolder.geo_layout.setVisibility(View.VISIBLE);
							}
						});
					}

				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

			// Counts the receivers of the first observation; they count as share targets in the
			// test below.
			int iRecevier = 0;
			ArrayList<Observation> listObs = post.getObservation();
			if (listObs != null && listObs.size() > 0)
				iRecevier =  post.getObservation().get(0).listReceiver.size();
			ArrayList<MesGroupItem> groupes = post.getGroupes();
			ArrayList<MesLounges> hunts= post.getHunts();
			ArrayList<ShareUser> users = post.getUsers();

			// The "not shared" state applies only when the share value is "0" and there are no
			// groups, hunts, users or receivers.
			if(post.getShare().equals("0") && (groupes == null || groupes.size() == 0) && (hunts == null || hunts.size() == 0) && (users == null || users  .size() == 0) && iRecevier == 0){
				vHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
				vHolder.txtShareTitle.setVisibility(View.VISIBLE);
				vHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
				vHolder.txtShareTitle.setTypeface(helevita_bold);
				vHolder.tv_share.setVisibility(View.GONE);
				vHolder.rl_group.setVisibility(View.GONE);
				vHolder.rl_hunts.setVisibility(View.GONE);
				vHolder.rl_person.setVisibility(View.GONE);
				vHolder.rl_federation.setVisibility(View.GONE);
			}else{
				vHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
				vHolder.txtShareTitle.setVisibility(View.GONE);
				vHolder.tv_share.setVisibility(View.VISIBLE);
				Resources res = mActivity.getResources();
				// Share value "1" shows entry 1 of the label array, and "3" shows entry 2.
				String[] shareList = res.getStringArray(R.array.publication_share_display);
				if(post.getShare().equals("1")){
					vHolder.tv_share.setText(shareList[1]);
				}else {
					if(post.getShare().equals("3"))
						vHolder.tv_share.setText(shareList[2]);
				}

				// "(s)" is passed into the person, group and hunt headings as their plural suffix.
				StringBuilder sb = new StringBuilder("(s)");
				String strUser = "";
				if(users != null){
					int shareUserSize = users.size();
					// User names are joined with ", " and no trailing separator; for example, A,
					// B, C gives "A, B, C".
					for (int i = 0; i < shareUserSize; i++) {
						if(i == shareUserSize - 1){
							strUser += users.get(i).name;
						}else{
							strUser += users.get(i).name+", ";
						}
					}
				}
				if(!TextUtils.isEmpty(strUser)) {
					vHolder.tv_person_value.setText(strUser);
					vHolder.rl_person.setVisibility(View.VISIBLE);
					vHolder.tv_person.setText(mActivity.getString(R.string.txt_person,sb));
				}else{
					vHolder.rl_person.setVisibility(View.GONE);
				}


				// Group names are joined the same way; an empty result hides the group row.
				String groupValue = "";

				int groupSize = groupes.size();
				for(int i=0; i<groupSize; i++){
					if(i == groupSize-1){
						groupValue += groupes.get(i).getGroupName();
					}else{
						groupValue += groupes.get(i).getGroupName()+", ";
					}
				}
				if(!TextUtils.isEmpty(groupValue)) {
					vHolder.tv_groups_value.setText(groupValue);
					vHolder.rl_group.setVisibility(View.VISIBLE);
					vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe,sb));
				}else{
					vHolder.rl_group.setVisibility(View.GONE);
				}


				// Lounge names are joined the same way; an empty result hides the hunts row.
				String huntValue = "";

				int size = hunts.size();
				for(int i=0; i<size; i++){
					if(i == size-1){
						huntValue += hunts.get(i).getLoungeName();
					}else{
						huntValue += hunts.get(i).getLoungeName()+", ";
					}
				}
				if(!TextUtils.isEmpty(huntValue)) {
					vHolder.tv_hunts_value.setText(huntValue);
					vHolder.rl_hunts.setVisibility(View.VISIBLE);
					vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse,sb));
				}else{
					vHolder.rl_hunts.setVisibility(View.GONE);
				}
			}



			// Holds the first observation's receiver names, joined with ", " and shown in the
			// federation row.
			String federationValue = "";
			if(post.getObservation()!=null && post.getObservation().size()>0){
				vHolder.ll_obs.setVisibility(View.VISIBLE);
				vHolder.ll_obs_content.setVisibility(View.VISIBLE);
				Observation obsValue = post.getObservation().get(0);
				//Display receiver name
				ArrayList<Receiver> valueList = obsValue.listReceiver;
				int receiversSize = valueList.size();
				for(int i=0; i<receiversSize; i++){
					if(i == receiversSize-1){
						federationValue += valueList.get(i).name;
					}else{
						federationValue += valueList.get(i).name+", ";
					}
				}

				//We create list tree username
				String treesName = "";
				// Tree entries are joined with " / "; for example, ["A","B"] gives "A / B". An
				// empty result hides both observation views.
				int treeSize = obsValue.trees.size();

				for(int i=0; i<treeSize; i++){
					if(i == treeSize-1){
						treesName += obsValue.trees.get(i);
					}else{
						treesName += obsValue.trees.get(i)+" / ";
					}
				}
				if(!TextUtils.isEmpty(treesName)) {
					vHolder.tv_obs.setText(treesName);
					if(obsValue.attachments.size() > 0){
						// Old attachment lines are removed before adding new ones, because the
						// holder may come from a recycled row. Each attachment entry becomes one
						// HTML-formatted text line built from its key and value.
						vHolder.ll_obs_content.removeAllViews();
						vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
						Set<Map.Entry<String,String>> entries = obsValue.attachments.entrySet();
						for (Map.Entry<String,String> entry : entries) {
							String key = entry.getKey();
							String value = entry.getValue();
							TextView textView = new TextView(mActivity);
							textView.setText(Html.fromHtml(mActivity.getString(R.string.obs_chasse,key,value)));
							vHolder.ll_obs_content.addView(textView);
						}
					}else{
						vHolder.ll_obs_attachments.setVisibility(View.GONE);
					}
				}else{
					vHolder.ll_obs.setVisibility(View.GONE);
					vHolder.ll_obs_content.setVisibility(View.GONE);
				}


			} else{
				vHolder.ll_obs.setVisibility(View.GONE);
				vHolder.ll_obs_content.setVisibility(View.GONE);
			}

			if(!TextUtils.isEmpty(federationValue)) {
				vHolder.tv_federation_value.setText(federationValue);
				vHolder.rl_federation.setVisibility(View.VISIBLE);
			}else {
				vHolder.rl_federation.setVisibility(View.GONE);
			}


			// The row itself, the comment count and the main content all open the detail screen.
			// The comment area opens it with the final flag set to true.
			OnClickListener detailClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					startPostDetailScreen(post);
				}
			};
			vi.setOnClickListener(detailClickListener);
			vHolder.total_comments_tv.setOnClickListener(detailClickListener);
			vHolder.llMainContent.setOnClickListener(detailClickListener);
			vHolder.publication_comment_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PostDetaiFragment relaodFragment = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_CHASSE, true);
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, relaodFragment, "DetailFragment").commit();
				}
			});

			vHolder.post_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A photo opens the full-screen viewer with absolute URLs and the owner's
					// name. The last name is added only when it is non-empty here, which differs
					// from the row label.
					if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
						String fName = post.getOwnerFirstName();
						String lName = post.getOwnerLastName();
						if (fName == null)
							fName = "";
						if (!TextUtils.isEmpty(lName))
							fName = fName + " " + lName;
						Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
						intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
						intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());

						intent.putExtra("fullName", fName);
						intent.putExtra("createdDate", post.getCreated());
						startActivity(intent);

					} else {

						// The video URL is derived from the thumbnail path: "resize" becomes "mp4"
						// and the extension becomes ".mp4". For example, "media/resize/abc.jpeg"
						// becomes "media/mp4/abc.mp4".
						String vPath = post.getMediaPath().replace("resize", "mp4");
						int k = vPath.lastIndexOf('.');
						if (k >= 0) {
							vPath = vPath.substring(0, k);
						}
						vPath = vPath + ".mp4";
						String url = BaseWebService.getBaseImageUrl() + vPath;
						Logger.i("VIDEO_URL", url);
						Intent in = new Intent(mActivity, VideoActivity.class);
						in.putExtra("url", url);
						startActivity(in);
					}
				}
			});

			// Posts marked as reported, including those marked locally after a successful report,
			// hide the options button.
			if (post.isReported()) {
				vHolder.rl_setting_button.setVisibility(View.GONE);
			} else {
				vHolder.rl_setting_button.setVisibility(View.VISIBLE);
			}

			// The "Aller" button appears only for geolocated posts.
			if(post.getGeoLoc().equalsIgnoreCase("true")){
				vHolder.btn_aller.setVisibility(View.VISIBLE);
				vHolder.btn_aller.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showAllerDialog(post,NPConstants.FROM_CHASSE);
					}
				});

			}else {
				vHolder.btn_aller.setVisibility(View.GONE);
			}

			return vi;
		}
	}

	/**
	 * Toggles the user's like on one post. An unliked post is liked with a POST to the v2 likes
	 * URL; a liked post is unliked with a DELETE. The local count and state change only when the
	 * server's count moves in the expected direction.
	 */
	private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
		private Publications post;
		private JSONObject jsonobj;

		private WebResponse response, loginResponse;
		private Intent intent;

		public LikeDoInBackround(Publications post) {
			this.post = post;
		}

		@Override
		protected void onPreExecute() {

			// A preset failure code means that, if the request throws, runPostExecute changes
			// nothing.
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();

			} catch (Exception e) {
				Logger.e(TAG, "", e);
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
				if (!post.isUserLike()) {
					String url = "v2/"+getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
					response = BaseWebService.getInstance().post(url, null);
				} else {
					String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
					response = BaseWebService.getInstance().delete(url);
				}
				// Same 401 retry flow as the wall load. Here, though, any other login result and
				// any unexpected status show the response body as a toast.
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
							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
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
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Reads "likes" from the reply. For example, liking with a local count of 4 and a server
		 * count of 5 sets 5 and liked, while a server count of 4 changes nothing. The same object
		 * is removed and reinserted at its index, so the row keeps its position.
		 */
		public void runPostExecute() {
			if (!isAdded())
				return;
			try {
				if (response.code == 200) {
					jsonobj = new JSONObject(response.content);
					if (!post.isUserLike()) {
						if (jsonobj.has("likes")) {
							int count = jsonobj.getInt("likes");
							if (post.getLikesCount() < count) {
								Publications pub = post;
								int index = postList.indexOf(post);
								postList.remove(post);
								pub.setLikesCount(count);
								pub.setIsUserlike(true);
								postList.add(index, pub);
								publicationAdapter.notifyDataSetChanged();

							}
						}
					} else {
						if (jsonobj.has("likes")) {
							int count = jsonobj.getInt("likes");
							if (post.getLikesCount() > count) {
								Publications pub = post;
								int index = postList.indexOf(post);
								postList.remove(post);
								pub.setLikesCount(count);
								pub.setIsUserlike(false);
								postList.add(index, pub);
								publicationAdapter.notifyDataSetChanged();

							}
						}

					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	/**
	 * Reports a post with the body {"publication":{"signal":1,"explanation":...}}. On 200 the post
	 * is marked reported locally, which hides its options button on the next redraw.
	 */
	private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
		private Publications post;

		private JSONObject jsonObj;
		private WebResponse response, loginResponse;
		private String content;

		public SignalPostDoInBackround(Publications post, String content) {
			this.post = post;
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}

			super.onPostExecute(result);
		}

		public void getWebserviceDetails() {

			try {
				// The URL is the publication path plus the post ID and the report suffix from
				// resources.
				String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);

				jsonObj = new JSONObject();
				JSONObject publication = new JSONObject();
				publication.put("signal", 1);
				publication.put("explanation", content);
				jsonObj.put("publication", publication);
				response = BaseWebService.getInstance().post(url, jsonObj.toString());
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

							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After a successful login the report is sent again with the
									// same explanation.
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

					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void runPostExecute() {
			if (response.code == 200) {
				post.setReported(true);
				publicationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Deletes one of the user's own publications on the server. On success it removes the post
	 * from the list, from PublicationDB and from the cache file.
	 */
	class DeletePublication extends AsyncTask<Void, Void, Void> {

		private Publications publications;
		private WebResponse response;

		public DeletePublication(Publications post) {
			this.publications = post;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			getWebserviceDetails();
			return null;
		}

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
				response = BaseWebService.getInstance().delete(url);
				switch (response.code) {
					case 200:
						break;

					case 401:
						if (!PreferenceManager.isSaveLogin(getActivity())) {
							PreferenceManager.setSessionID(null, getActivity());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							WebResponse loginResponse;
							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}
							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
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
					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {
				showProgressDialog(false);
				if (response.code == 200) {
					// A successful delete drops the row at once; PublicationDB is keyed by the
					// numeric post ID.
					postList.remove(publications);
					publicationAdapter.notifyDataSetChanged();
					PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
					// When the last row is gone, the empty state is shown and the cache is
					// overwritten with an empty string, so the next cache load shows nothing.
					if (postList.size() == 0) {
						no_data_tv.setVisibility(View.VISIBLE);
						pull_to_refresh_publication_lv.setVisibility(View.GONE);
						writeCommonJsonfile(mCacheFileName, "");
					}else{
						// Remove item in json file
						removePubFromCommonJsonCacheFile(mCacheFileName,publications.getPostId());
					}
				}
			}
		}
	}


	/**
	 * Every tab hook builds the same bundle: lounge ID, source "GroupMur", lounge object, admin
	 * flag and lounge count. It then swaps in the target screen on the back stack.
	 */
	@Override
	protected void showDiscussion(){
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalMyChasse",TotalMyChasse);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseDiscussionFragment fragment = new ChasseDiscussionFragment();
		fragment.setArguments(bundle);
		ft.replace(R.id.content_frame, fragment, "ChasseDiscussionFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showCarteTab(){
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalMyChasse", TotalMyChasse);

		// Any existing map fragment has its map cleared before a new map fragment replaces the
		// content.
		ChasseMapFragment fragment_mapview = (ChasseMapFragment)mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
		if(fragment_mapview!=null){
			fragment_mapview.clearMapInstance();
		}
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseMapFragment fragment = new ChasseMapFragment();
		fragment.setArguments(bundle);
		ft.replace(R.id.content_frame, fragment, "ChasseMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showInsideChasseSetting() {
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalMyChasse",TotalMyChasse);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseSettings chasseSettings = new ChasseSettings();
		chasseSettings.setArguments(bundle);
		ft.replace(R.id.content_frame, chasseSettings, "GroupSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showMembers(){
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalMyChasse",TotalMyChasse);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		// Admins get the member-management screen; everyone else gets the non-admin info screen.
		if(isAdmin) {
			ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
			chasseMembersManagement.setArguments(bundle);
			ft.replace(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
			ft.addToBackStack(null);
			ft.commit();
		}else{
			ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
			chasseNonAdminInfoFragment.setArguments(bundle);
			ft.replace(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Reuses the activity's socket when it has one; otherwise creates one from the chat URL and
	 * marks it as owned here. The listener is registered on either socket, but only an owned
	 * socket is connected by this fragment.
	 */
	public void initSocketIO(){
		mSocket = mActivity.getSocketIO();
		if(mSocket == null){
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		if(mSocket == null) {
			return;
		}
		mSocket.on("npevent-lounge:change-allow",onHuntChangedEvent);
		if(isNeedToReleaseSocket) {
			mSocket.connect();
		}
	}

	/**
	 * True only when initSocketIO created the socket itself; it decides whether destroySocketIO
	 * disconnects it.
	 */
	private boolean isNeedToReleaseSocket = false;
	/**
	 * An owned socket is disconnected. The listener is removed in every case, so events arriving
	 * after onDestroyView do not touch released views.
	 */
	public void destroySocketIO(){
		if(mSocket == null) {
			return;
		}
		if(isNeedToReleaseSocket) {
			mSocket.disconnect();
		}
		mSocket.off("npevent-lounge:change-allow",onHuntChangedEvent);
	}


	/**
	 * Runs on the socket's thread and expects a JSONObject with five integer fields; a missing
	 * field throws and is caught. Events for this lounge are applied only for non-admins: the
	 * permission flags are copied into loungeObject, and the view changes are posted to the UI
	 * thread. For example, allow_add 0 hides the publish button.
	 */
	private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			try {
				Object response = args[0];
				Log.i("npevent-lounge:change ", response.toString());
				if (response instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) response;
					final int allow_add = jsonObject.getInt("allow_add");
					int allowShowChat = jsonObject.getInt("allow_show_chat");
					int id = jsonObject.getInt("id");
					int allowShow = jsonObject.getInt("allow_show");
					int allowAddChat = jsonObject.getInt("allow_add_chat");

					if (id == loungeID && !isAdmin) {
						loungeObject.setAllowAdd(allow_add);
						loungeObject.setAllowAddChat(allowAddChat);
						loungeObject.setAllowshow(allowShow);
						loungeObject.setAllowshowChat(allowShowChat);

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(allow_add == 0){
									fabActionPublication.setVisibility(View.GONE);
								}else {
									fabActionPublication.setVisibility(View.VISIBLE);
								}
								// The header bar is rebuilt, so its tabs reflect the updated chat
								// and display permissions.
								handleInsideChasseHeaderBar(rootView,isAdmin,loungeID);
							}
						});

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
