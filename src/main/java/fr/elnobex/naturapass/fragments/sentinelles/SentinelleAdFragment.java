/*
 * Shows a promotional screen for a companion app together with a list of entity groups loaded from
 * the server. onCreateView binds the twelve store tiles, the contact and menu buttons, hides the
 * whole ad layout and starts GetEntityGroups. The task downloads and parses the groups on a worker
 * thread into its own list. Back on the UI thread, and only if the fragment is still attached, it
 * copies them into the list that EntityAdapter reads and reveals the layout. A 401 triggers a
 * silent re-login with stored credentials, followed by a retry. Tapping a row pushes
 * SentinelleGroupsFragment with that group, and the contact block pushes
 * SentinelleContactFragment.
 */
package fr.elnobex.naturapass.fragments.sentinelles;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EntityGroups;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.NoScrollEntityListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentinelleAdFragment extends BaseFragment implements View.OnClickListener {

	private final String TAG = SentinelleAdFragment.class.getName();
	private RelativeLayout rl_contact;
	private LinearLayout ll_1, ll_2, ll_3, ll_4, ll_5, ll_6, ll_7, ll_8, ll_9, ll_10, ll_11, ll_12;
	private EntityAdapter entityAdapter;
	private NoScrollEntityListView lv_np_fede;
	/**
	 * Backing list read directly by EntityAdapter. It is only changed on the UI thread: cleared in
	 * onPreExecute and filled in showDetails.
	 */
	private ArrayList<EntityGroups> entityGroupsArrayList;
	private RelativeLayout rl_menu;
	private DisplayImageOptions options;
	private RelativeLayout whole_layout;

	public SentinelleAdFragment() {
	}

	/**
	 * Both parameters are ignored; the fragment is returned with no arguments.
	 */
	public static SentinelleAdFragment newInstance(String param1, String param2) {
		SentinelleAdFragment fragment =  new SentinelleAdFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sentinelle_ad, container, false);

		rl_contact = (RelativeLayout)view.findViewById(R.id.contact_sent);
		rl_contact.setOnClickListener(this);

		lv_np_fede = (NoScrollEntityListView)view.findViewById(R.id.lv_np_fede);
		// Must exist before setAdapter, because the adapter's getCount reads its size straight
		// away.
		entityGroupsArrayList = new ArrayList<EntityGroups>();
		entityAdapter = new EntityAdapter(mActivity);
		lv_np_fede.setAdapter(entityAdapter);

		ll_1 = (LinearLayout)view.findViewById(R.id.ll_1);
		ll_2 = (LinearLayout)view.findViewById(R.id.ll_2);
		ll_3 = (LinearLayout)view.findViewById(R.id.ll_3);
		ll_4 = (LinearLayout)view.findViewById(R.id.ll_4);
		ll_5 = (LinearLayout)view.findViewById(R.id.ll_5);
		ll_6 = (LinearLayout)view.findViewById(R.id.ll_6);
		ll_7 = (LinearLayout)view.findViewById(R.id.ll_7);
		ll_8 = (LinearLayout)view.findViewById(R.id.ll_8);
		ll_9 = (LinearLayout)view.findViewById(R.id.ll_9);
		ll_10 = (LinearLayout)view.findViewById(R.id.ll_10);
		ll_11 = (LinearLayout)view.findViewById(R.id.ll_11);
		ll_12 = (LinearLayout)view.findViewById(R.id.ll_12);

		rl_menu = (RelativeLayout)view.findViewById(R.id.rl_menu);

		whole_layout = (RelativeLayout)view.findViewById(R.id.ad_layout);
		// Stays hidden until showDetails runs, so nothing is shown while loading. If the fragment
		// is detached before the task ends, it stays hidden.
		whole_layout.setVisibility(View.GONE);


		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);
		ll_3.setOnClickListener(this);
		ll_4.setOnClickListener(this);
		ll_5.setOnClickListener(this);
		ll_6.setOnClickListener(this);
		ll_7.setOnClickListener(this);
		ll_8.setOnClickListener(this);
		ll_9.setOnClickListener(this);
		ll_10.setOnClickListener(this);
		ll_11.setOnClickListener(this);
		ll_12.setOnClickListener(this);

		rl_menu.setOnClickListener(this);

		// The loading, empty-URI and failure cases all show empty_photo. Corners are rounded by
		// dimen_five converted to pixels and rounded to an int. Images are cached in memory and on
		// disk, and are decoded as RGB_565, which uses 2 bytes per pixel instead of 4 for
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.displayer(new RoundedBitmapDisplayer(Math.round(mActivity.getResources().getDimension(R.dimen.dimen_five))))
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		setupViews(view, false);

        // Timed event, closed under the same name in onDestroyView.
        FlurryAgent.logEvent(SentinelleAdFragment.class.getName(), true);
        // The thread pool executor lets this task run beside other AsyncTasks instead of waiting
        // in the default serial queue.
        new GetEntityGroups().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The action bar is hidden because this screen carries its own header with the rl_menu
		// button.
		mActivity.getSupportActionBar().hide();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FlurryAgent.endTimedEvent(SentinelleAdFragment.class.getName());
	}

	@Override
	public void onClick(View view) {

		// A transaction is begun on every click, but only the contact branch commits it.
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

		fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		
		switch(view.getId()){
		case R.id.contact_sent:
            // Added to the back stack, so Back removes the contact screen. It uses add rather than
            // replace, so this fragment stays underneath.
            fragmentTransaction.addToBackStack("SentinelleContactFragment");
            SentinelleContactFragment sentinelleContactFragment = new SentinelleContactFragment();
            fragmentTransaction.add(R.id.content_frame, sentinelleContactFragment, "SentinelleContactFragment").commit();
			break;

		case R.id.rl_menu:
			mActivity.openDrawer();
			break;

		case R.id.ll_1:
		case R.id.ll_2:
		case R.id.ll_3:
		case R.id.ll_4:
		case R.id.ll_5:
		case R.id.ll_6:
		case R.id.ll_7:
		case R.id.ll_8:
		case R.id.ll_9:
		case R.id.ll_10:
		case R.id.ll_11:
		case R.id.ll_12:
			// Tries the store app's market scheme first. If no activity handles it,
			// ActivityNotFoundException is thrown and the same listing opens over https instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fr.jaldalia.vigifaune")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fr.jaldalia.vigifaune")));
			}
			break;
		}

	}

	/**
	 * Item count follows entityGroupsArrayList, so notifyDataSetChanged after changing that list
	 * is enough to refresh the rows.
	 */
	public class EntityAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		class ViewHolder {
			TextView tv_name;
			ImageView iv_logo;
			LinearLayout root;
		}

		public EntityAdapter(Context context) {
			this.context   = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return entityGroupsArrayList.size();
		}

		/**
		 * Returns the position itself, not the group; the group is taken from
		 * entityGroupsArrayList by index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			Log.d("getview",Integer.toString(position));

			View view = convertView;
			ViewHolder holder;

			// Inflation and view lookups happen only for new rows. Recycled rows reuse the
			// ViewHolder stored in the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.entity_item_layout, null);
				holder = new ViewHolder();
				holder.tv_name 		= (TextView)view.findViewById(R.id.tv_entity_name);
				holder.iv_logo 		= (ImageView)view.findViewById(R.id.iv_entity_logo);
                holder.root = (LinearLayout)view.findViewById(R.id.rootlayout);
				view.setTag(holder);
			}

			holder = (ViewHolder)view.getTag();
            final EntityGroups entityGroups = entityGroupsArrayList.get(position);
            final String media = entityGroups.getMedia();
            // Skips the load when media is empty or is the literal text "null", which is how a
            // JSON null can arrive as a string.
            if (!TextUtils.isEmpty(media) && !media.equals("null")) {
                // The relative media path is appended to the base image URL; for example, a base
                // ending in "/" plus "a.jpg" gives one full URL.
                String imageUrl = BaseWebService.getBaseImageUrl() + media;
                imageLoader.displayImage(imageUrl, holder.iv_logo, options);
            }
			holder.tv_name.setText(entityGroups.getName());

			// The listener is set again on every bind, so a recycled row always opens the group it
			// currently shows; entityGroups is captured as final.
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

					fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
					fragmentTransaction.addToBackStack("SentinelleGroupsFragment");
					SentinelleGroupsFragment sentinelleGroupsFragment = new SentinelleGroupsFragment();
					Bundle bundle = new Bundle();
					// The chosen group goes to the next fragment as a Parcelable under the key
					// "entitygroups".
					bundle.putParcelable("entitygroups", entityGroups);
					sentinelleGroupsFragment.setArguments(bundle);
					fragmentTransaction.add(R.id.content_frame, sentinelleGroupsFragment, "SentinelleGroupsFragment").commit();
				}
			});

			return view;
		}
	}

	public class GetEntityGroups extends AsyncTask<Void, Void, Void> {

		private WebResponse response;
		private JSONObject jsonobj,jsonObj;
		private boolean isFirstLoad,isLoadFromServer;
		private WebResponse loginResponse;
		private Intent intent;
		/**
		 * Filled on the worker thread and only copied into the adapter's list in showDetails, so
		 * the list behind the ListView never changes off the UI thread.
		 */
		private final ArrayList<EntityGroups> loadedGroups = new ArrayList<EntityGroups>();
		@Override
		protected void onPreExecute() {				
			super.onPreExecute();
			showProgressDialog(true, true);
			// The old rows are cleared on the UI thread before reloading, so a repeated run does
			// not duplicate groups.
			if(entityGroupsArrayList.size()!=0){
				entityGroupsArrayList.clear();
			}
			response = new WebResponse();
			// Preset to 400, so the field never holds a success code unless the request assigns
			// one.
			response.code = HttpURLConnection.HTTP_BAD_REQUEST;//400
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
            // If the fragment was detached during the request, the UI updates are skipped.
            if(isAdded()){
                showProgressDialog(false);
                showDetails();
            }
			super.onPostExecute(result);
		}
		
		/**
		 * Runs on the worker thread and fills loadedGroups. Any network, JSON or encoding
		 * exception ends in the catch and is only logged; groups parsed before the failure are
		 * kept.
		 */
		public void getWebserviceDetails() {
			 
			try{
				
				String url = getString(R.string.entity_url);
				response = BaseWebService.getInstance().get(url);
				
				switch(response.code){
				
				case 200: 
					// An empty body, or a body without "entities", leaves loadedGroups empty. An
					// entities array of three objects adds three parsed groups in array order.
					if(!TextUtils.isEmpty(response.content)){
						JSONObject jsonObject = new JSONObject(response.content);
						if(jsonObject.has("entities")){
						JSONArray jsonArray = jsonObject.getJSONArray("entities");
						
						for (int i = 0; i < jsonArray.length(); i++) {
							EntityGroups entityGroups = DataParseUtils.parserEntityGroups(jsonArray.getJSONObject(i));
							loadedGroups.add(entityGroups);
						}
						}
					}
					break;
				
				case 401: 
					// Session expirée : reconnexion silencieuse si les identifiants sont enregistrés
					if (!PreferenceManager.isSaveLogin(mActivity)){
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
						
					} else {
						// Re-login uses the Facebook id when the user signed in that way, and
						// otherwise the stored email and password.
						if (PreferenceManager.isFBLogin(mActivity)){

							String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + 
									"facebookid=" + PreferenceManager.getFBUserId(mActivity) + 
									"&device=" + getString(R.string.android) + 
									"&identifier=" +  PreferenceManager.getDeviceToken(mActivity) + 
									"&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							// Sent without the session, since the current session has just been
							// refused.
							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
						} else {
							String loginUrl = getString(R.string.login_url) + 
									"email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + 
									"&password=" + PreferenceManager.getLoginPassword(mActivity) + 
									"&device=" + getString(R.string.android) + 
									"&identifier=" + PreferenceManager.getDeviceToken(mActivity) + 
									"&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
						}
						
						switch (loginResponse.code) {

						case 200:
							
							if(!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// saveUserProfileData stores the new profile and session, then the
								// whole fetch is run again. A relogin that returns 200 with an
								// empty body does not retry.
								getWebserviceDetails();
							}
							
							break;
							
						case 503:
							// Maintenance: the host activity is closed and MaintenanceActivity
							// starts in a new task that replaces the back stack.
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							break;
							
						// Credentials refused, so the user is logged out just as when no
						// credentials are saved.
						case 401: 
						case 403:
						case 404:
							
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
							break;
							
						default:
							// Any other re-login code shows the server's body as a toast.
							showToast(loginResponse.content);
							break;
						}
					}
					
					break;
					
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					 startActivity(intent);
					break;
					
				case 1000:					
					// Code 1000 shows the response content as a toast; any other code not listed
					// here is ignored.
					showToast(response.content);
					break;
				}
				
			} catch (Exception e) {
				Logger.e(TAG,"",e);
			}
		}
		
		/**
		 * Called only from onPostExecute, so it runs on the UI thread; it reveals the layout
		 * before adding the rows.
		 */
		public void showDetails() {
            whole_layout.setVisibility(View.VISIBLE);
			entityGroupsArrayList.addAll(loadedGroups);
			entityAdapter.notifyDataSetChanged();
		}
	}
}
