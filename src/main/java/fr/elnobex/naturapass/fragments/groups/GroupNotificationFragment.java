/*
 * Shows and edits the user's notification settings for one group: which email option is active,
 * and which mobile choice applies to new publications. onCreateView builds the email options from
 * a cached JSON array or a bundled string array, then starts a background task that applies cached
 * settings, fetches fresh ones and caches them. Choosing a value in either dialog starts a PUT
 * task, which on success updates the chosen index, the label and the cached JSON. The indices
 * emailValue and mobileValue, into arrayEmailValue and arrayMobileValue, are the state every task
 * reads and writes.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EmailItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNotificationFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Tappable rows that open the single-choice dialogs in onClick.
	 */
	private RelativeLayout select_email_value,select_mobile_value;
	private TextView email_value, mobile_value,tv_notification_email_detail,tv_notification_mobile_detail,tv_notification_email,tv_notification_mobile;
	/**
	 * Dialog labels; arrayEmailValue is rebuilt from JSON or resources, while arrayMobileValue
	 * always comes from R.array.group_mobile_value.
	 */
	private CharSequence[] arrayEmailValue,arrayMobileValue;
	private boolean isAdmin = false;
	/**
	 * Built in step with arrayEmailValue, so a dialog index also picks the matching EmailItem and
	 * its server value.
	 */
	private ArrayList<EmailItem>listEmailValue;
	/**
	 * Selected positions in the two label arrays, used as the dialogs' checked item and to set the
	 * displayed texts.
	 */
	private int emailValue=0,mobileValue=0;
	/**
	 * Notification key placed in the mobile PUT path by PutSettingDoInBackround.
	 */
	private final String GROUP_MOBILE_NOTIFICATION_ID = "group.publication.new";
	/**
	 * File key for the last settings JSON from the server; it is patched locally after each
	 * successful PUT.
	 */
	public final String GROUP_SETTING_CACHE="group_setting_cache";
	/**
	 * File key for just the server's "email" array, read on the next onCreateView to build the
	 * options before the network answers.
	 */
	public final String GROUP_EMAIL_VALUE="group_email_value";

	public GroupNotificationFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.group_notification_fragment,
				container, false);
		select_email_value=(RelativeLayout)view.findViewById(R.id.select_email_value);
		select_mobile_value=(RelativeLayout)view.findViewById(R.id.select_mobile_value);

		email_value=(TextView)view.findViewById(R.id.email_value);
		mobile_value=(TextView)view.findViewById(R.id.mobile_value);

		tv_notification_email_detail=(TextView)view.findViewById(R.id.tv_notification_email_detail);
		tv_notification_mobile_detail=(TextView)view.findViewById(R.id.tv_notification_mobile_detail);
		tv_notification_email=(TextView)view.findViewById(R.id.tv_notification_email);
		tv_notification_mobile=(TextView)view.findViewById(R.id.tv_notification_mobile);

        // The inherited agenda header is removed from the layout, so it is never shown on this
        // screen.
        View header = view.findViewById(R.id.agenda_header);
		((ViewGroup)header.getParent()).removeView(header);

		if (getArguments() != null) {
			// This first value is provisional: the callback below replaces it once the group
			// object is available.
			isAdmin = getArguments().getBoolean("isAdmin");
			parseArguments(1,  new GetObjectListener() {
				
				@Override
				public void onFailed(String errormessage) {
				}
				
				@Override
				public void onCompleted(String jsonBeanStr) {
					if (jsonBeanStr != null) parseObject(1,  jsonBeanStr);
					// groupID and isAdmin are taken from the parsed group; isAdmin is true only
					// when subscriber access equals MesGroupItem.ADMIN_ACCESS.
					if(groupObject!=null){
						groupID = groupObject.getGroupID();
						isAdmin = groupObject.getSubscriberAccess() != MesGroupItem.ADMIN_ACCESS ? false : true;				
					}
					
				}
			});
		}
		// Set to true when the email options come from bundled resources; it then makes the fetch
		// task show a progress dialog.
		boolean isLocalData=false;
		String json = loadJsonFile(GROUP_EMAIL_VALUE);
		if(!TextUtils.isEmpty(json)){
			try {
				JSONArray jsonArray=new JSONArray(json);
				listEmailValue=new ArrayList<>();
				// Sized from the JSON so that index i of the labels matches entry i of
				// listEmailValue.
				arrayEmailValue = new CharSequence[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					if(jsonObject!=null){
						EmailItem emailItem=new EmailItem();
						emailItem.val=jsonObject.getInt("val");
						emailItem.label=jsonObject.getString("label");
						arrayEmailValue[i] = emailItem.label;
						// An entry without "active" is kept but is never preselected; if none is
						// active, emailValue stays 0.
						if(jsonObject.has("active")){
							emailItem.active=jsonObject.getBoolean("active");
							if(emailItem.active){
								email_value.setText(emailItem.label);
								emailValue=i;
							}
						}
						listEmailValue.add(emailItem);
					}

				}
			} catch (Exception e){
				initEmailValue();
				isLocalData=true;
			}
		} else {
			initEmailValue();
			isLocalData=true;
		}
		setupViews(view,false);
		handleInsideGroupHeaderBar(view);
		setActiveInsideGroupBar(5);
		// Loaded before the fetch task starts, because that task indexes this array with
		// mobileValue.
		arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);

		tv_notification_email_detail.setText(mActivity.getResources().getString(R.string.group_setting_email_detail,mActivity.getResources().getString(R.string.txt_noti_group)));
		tv_notification_mobile_detail.setText(mActivity.getResources().getString(R.string.group_setting_mobile_detail,mActivity.getResources().getString(R.string.txt_noti_agenda)));

		email_value.setTextColor(ContextCompat.getColor(mActivity,R.color.group_actionbar));
		mobile_value.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
		select_mobile_value.setOnClickListener(this);
		select_email_value.setOnClickListener(this);
		tv_notification_email.setTypeface(helevita_bold);
		tv_notification_mobile.setTypeface(helevita_bold);
		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind other AsyncTasks.
		new GettSettingDoInBackround(isLocalData).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}
	/**
	 * Builds the fallback email options from resources, with the first one active and server
	 * values counting from 1.
	 */
	public void initEmailValue(){
		arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
		listEmailValue=new ArrayList<>();
		for (int i=0;i<arrayEmailValue.length;i++){
			EmailItem emailItem=new EmailItem();
			emailItem.label= arrayEmailValue[i].toString();
			emailItem.active=i==0?true:false;
			int val = 0;
			// i never reaches the array length inside the loop, so val is always i + 1; with three
			// labels the values are 1, 2 and 3.
			val=i==arrayEmailValue.length?val:i + 1;
			emailItem.val=val;
			listEmailValue.add(emailItem);
		}

	}

	@Override
	public void onClick(View v) {
		// One builder serves both rows; each dialog item starts a PUT task and dismisses the
		// dialog at once, without waiting for the result.
		AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
		switch (v.getId()){
			case R.id.select_email_value:
				   builder.setTitle(mActivity.getString(R.string.group_setting_value_title))
						.setSingleChoiceItems(arrayEmailValue, emailValue,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the list position, and the task turns it into
										// the EmailItem's server value.
										new PutSettingEmailDoInBackround(which).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										dialog.dismiss();
									}
								});
						builder.create().show();
				break;
			case R.id.select_mobile_value:
				builder.setTitle(mActivity.getString(R.string.group_setting_value_title))
						.setSingleChoiceItems(arrayMobileValue,
								mobileValue,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// which is sent as the setting number in the URL and
										// becomes mobileValue once the PUT succeeds.
										new PutSettingDoInBackround(GROUP_MOBILE_NOTIFICATION_ID, which).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										dialog.dismiss();
									}
								});
				builder.create().show();
				break;
		}
	}

	@Override
	protected void showMurTab() {

		// An existing GroupMurFragment is reached by popping back to it; otherwise a new one is
		// pushed with the group arguments.
		GroupMurFragment groupMurFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
		if (groupMurFragment != null) {
			returnToParent();
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("groupID", groupID);
			bundle.putString("from","GroupChatFragment");
			bundle.putBoolean("isAdmin", isAdmin);
			bundle.putParcelable("groupObject", groupObject);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			groupMurFragment = new GroupMurFragment();
			groupMurFragment.setArguments(bundle);
			fragmentTransaction.replace(R.id.content_frame,
					groupMurFragment, "GroupMurFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		}
	}

	/**
	 * Passes one less than the back-stack depth to the activity; with three entries it asks for
	 * level 2.
	 */
	public void returnToParent() {
		int backStackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();
		mActivity.returnToLevel(backStackCount - 1);
	}

	@Override
	protected void showCarteTab() {
		// Pops back first, so the new map fragment replaces the parent screen instead of stacking
		// on this one.
		returnToParent();
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupInfoFragment");
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putParcelable("groupObject", groupObject);
		GroupMapFragment groupMapFragment = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
		// An earlier map fragment found by tag has its map instance cleared before the new one
		// takes its place.
		if (groupMapFragment != null) {
			groupMapFragment.clearMapInstance();
		}
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		groupMapFragment = new GroupMapFragment();
		groupMapFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.content_frame, groupMapFragment, "GroupMapFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	protected void showAgendaTab() {
		super.showAgendaTab();
		returnToParent();
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject",groupObject);
		bundle.putBoolean("isAdmin",isAdmin);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment groupAgendaFragment = new GroupAgendaFragment();
		groupAgendaFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.content_frame, groupAgendaFragment, "GroupAgendaFragment");
		// This is the only tab that names its back-stack entry; the others add it unnamed.
		fragmentTransaction.addToBackStack("GroupAgendaFragment");
		fragmentTransaction.commit();

	}

	@Override
	protected void showGroupChat() {
		super.showGroupChat();
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject",groupObject);
		bundle.putBoolean("isAdmin",isAdmin);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupChatFragment groupChatFragment = new GroupChatFragment();
		groupChatFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.content_frame, groupChatFragment, "GroupChatFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Loads the settings: it applies the cached JSON at once through publishProgress, then
	 * refreshes from the server when connected. showLoading is the isLocalData flag from
	 * onCreateView.
	 */
	private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObj;
		WebResponse response;
		WebResponse loginResponse;
		boolean showLoading;
		public GettSettingDoInBackround(boolean showLoading) {

			this.showLoading=showLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showLoading)
			showProgressDialog(true,true);
			response = new WebResponse();

		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The task may finish after the fragment is detached, and then its views and resources
			// must not be touched.
			if(!isAdded()) return;
			// An index outside either label array throws here; it is only printed, and the texts
			// stay as they were.
			try {
					showProgressDialog(false);
					email_value.setText(arrayEmailValue[emailValue]);
					mobile_value.setText(arrayMobileValue[mobileValue]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread after publishProgress, showing the cached values before the
			// network call returns.
			email_value.setText(arrayEmailValue[emailValue]);
			mobile_value.setText(arrayMobileValue[mobileValue]);
		}


		public void getWebserviceDetails() {
			try {
				// The cache is applied first, so the screen is filled even when offline or when
				// the request fails.
				String json=loadJsonFile(GROUP_SETTING_CACHE);
				if(!TextUtils.isEmpty(json)){
					jsonObj = new JSONObject(json);
					parseGroupSetting();
					publishProgress();
				}
				if(ConnectivityUtils.isConnected(mActivity)){
					// For group 42 the relative path is "v2/groups/42/parameters/user".
					String url = "v2/groups/"+groupID +"/parameters/user";
					response = BaseWebService.getInstance(10).get(url);
					switch (response.code) {
						case HttpURLConnection.HTTP_OK:
							jsonObj = new JSONObject(response.content);
							if(jsonObj.has("email")){
								JSONArray jsonArray=jsonObj.getJSONArray("email");
								if(jsonArray!=null&&jsonArray.length()>0){
									// Only a non-empty email array is saved, so an empty answer
									// keeps the previous options for the next visit.
									writeJsonfile(GROUP_EMAIL_VALUE,jsonArray.toString());
								}
							}
								// The whole response is cached only when parseGroupSetting found a
								// mobile value or an active email entry.
								if(parseGroupSetting()){
									writeJsonfile(GROUP_SETTING_CACHE,jsonObj.toString());
								}
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:
							if (mActivity == null || mActivity.isFinishing()) {
								return;
							}
							// Without saved credentials the session is cleared and deConnect runs
							// on the UI thread; nothing is retried.
							if (!PreferenceManager.isSaveLogin(mActivity)) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
								return;
							}
							if (PreferenceManager.isFBLogin(mActivity)) {
								String fbLogin = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid="
										+ PreferenceManager.getFBUserId(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name="
										+ PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(fbLogin);
							} else {
								String login = getString(R.string.login_url)
										+ "email="
										+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
										+ "&password="
										+ PreferenceManager.getLoginPassword(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name="
										+ PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(login);
							}
							// After a successful re-login with a non-empty body, the profile is
							// saved and the whole method runs again, including the cache read.
							switch (loginResponse.code) {
								case HttpURLConnection.HTTP_OK:
									// Session renewed, retry the request
									if (!TextUtils.isEmpty(loginResponse.content)) {
										DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
										getWebserviceDetails();
									}							
									break;
								case HttpURLConnection.HTTP_UNAVAILABLE:
									// A 503 closes the activity and opens MaintenanceActivity as a
									// new task that clears the old one.
									mActivity.finish();
									Intent intent = new Intent(mActivity, MaintenanceActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									break;

								case HttpURLConnection.HTTP_UNAUTHORIZED:
								case HttpURLConnection.HTTP_FORBIDDEN:
								case HttpURLConnection.HTTP_NOT_FOUND:
								default:
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.deConnect();
										}
									});
									break;
							}
							break;
						case HttpURLConnection.HTTP_UNAVAILABLE:
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							break;

						default:
							showToast(response.content);
							break;
					}
				}else if(TextUtils.isEmpty(json)){
					emailValue=0;
					mobileValue=1;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
				e.printStackTrace();
			}
		}

		/**
		 * Copies the settings in jsonObj into the shared fields: "wanted" of the first mobile
		 * entry becomes mobileValue, and the email array replaces both email lists. Returns true
		 * when either part set a value.
		 */
		private boolean parseGroupSetting() throws JSONException {
			boolean isSuccess=false;
			if(jsonObj.has("mobile")){
				JSONArray jsonArray=jsonObj.getJSONArray("mobile");
				if(jsonArray!=null&&jsonArray.length()>0){
					JSONObject jsonObject=jsonArray.getJSONObject(0);
					    if(jsonObject!=null){
							// The server number is used directly as an index into
							// arrayMobileValue; a wanted of 1 selects the second label.
							mobileValue=jsonObject.getInt("wanted");
							isSuccess=true;
						}
				}
			}
			if(jsonObj.has("email")){
				JSONArray jsonArray=jsonObj.getJSONArray("email");
				// The list is cleared as soon as an "email" key exists, and it is refilled in the
				// same order as the new label array.
				listEmailValue.clear();
				if(jsonArray!=null&&jsonObj.length()>0){
					arrayEmailValue = new CharSequence[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						if(jsonObject!=null){
							EmailItem emailItem=new EmailItem();
							emailItem.val=jsonObject.getInt("val");
							emailItem.label=jsonObject.getString("label");
							arrayEmailValue[i] = emailItem.label;
							if(jsonObject.has("active")){
								emailItem.active=jsonObject.getBoolean("active");
								if(emailItem.active){
									emailValue=i;
									isSuccess=true;
								}
							}
							listEmailValue.add(emailItem);
						}

					}
				}
			}
			return isSuccess;
		}

	}
	/**
	 * Sends the chosen email option to the server. The EmailItem is captured on the UI thread in
	 * the constructor, so a later rebuild of the list does not change what is sent.
	 */
	private class PutSettingEmailDoInBackround extends AsyncTask<Void, Void, Boolean> {
		JSONObject jsonObj;
		WebResponse response,loginResponse;		
		private EmailItem itemSelected;
		private int selected=0;
		
		public PutSettingEmailDoInBackround(int selected) {
			super();
			this.selected = selected;
			itemSelected=listEmailValue.get(selected);
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Starts at 400 so that a failure before any response still reads as an error.
			response.code = HttpURLConnection.HTTP_BAD_REQUEST;
			showProgressDialog(true);
			
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				return getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Local state changes only on a confirmed "success": true, and only while the fragment
			// is still attached.
			if(!isAdded()) return;
			showProgressDialog(false);
			if (result) {
				emailValue=selected;
				email_value.setText(itemSelected.label);
				String json=loadJsonFile(GROUP_SETTING_CACHE);
				if(!TextUtils.isEmpty(json)){
						try {
							JSONObject jsonObject=new JSONObject(json);
							if(jsonObject.has("email")){
								JSONArray jsonArray=jsonObject.getJSONArray("email");
								if(jsonArray!=null&&jsonArray.length()>0){
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object=jsonArray.getJSONObject(i);
										if(object!=null){
											// Marks exactly the entry whose "val" equals the
											// chosen server value as active, and every other entry
											// inactive, so the cache matches the server.
											object.put("active",object.getInt("val") == itemSelected.val?true:false);
											writeJsonfile(GROUP_SETTING_CACHE,jsonObject.toString());
										}
									}
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}

				}
			}
		}

		
		
		public boolean getWebserviceDetails() {
			// getString below needs an attached fragment; when detached the call reports failure
			// without any request.
			if(!isAdded()) return false;
			boolean isSucess = false;
			try {
				// The path is built from groupes_url, the group id, subscribers_url, the
				// EmailItem's val and "mailable", and is sent as a PUT with no body.
				String urlPreferences = getString(R.string.groupes_url) + "/" + groupObject.getGroupID() + "/"+ getString(R.string.subscribers_url) 				+ "/" 
				+ itemSelected.val
				+ "/mailable";
				response = BaseWebService.getInstance().put(urlPreferences, null);
				switch (response.code) {
				case HttpURLConnection.HTTP_OK:
					jsonObj = new JSONObject(response.content);
					if(jsonObj.has("success")){
						// A 200 without a "success" field counts as failure.
						isSucess=jsonObj.getBoolean("success");
					}
					
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						return isSucess;
					}
					if (PreferenceManager.isFBLogin(mActivity)) {
						String fbLogin = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ PreferenceManager.getFBUserId(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1"
								+ "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(fbLogin);
					} else {
						String login = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
								+ "&password="
								+ PreferenceManager.getLoginPassword(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1"
								+ "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(login);
					}
					switch (loginResponse.code) {
					case HttpURLConnection.HTTP_OK:
						// Session renewed, retry the request
						if (!TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);							
							// The retry's result becomes this call's result, so a request that
							// succeeds after re-login still reports success.
							isSucess = getWebserviceDetails();
						}							
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
					case HttpURLConnection.HTTP_NOT_FOUND:
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						break;

					default:
						showToast(loginResponse.content);
						break;
					}

					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:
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
				Logger.e(getClass().getName(), "", e);
			}	
			return isSucess;
		}

	}
	/**
	 * Sends the chosen mobile setting for notification key id. mSetting is both the number in the
	 * URL and the new index into arrayMobileValue.
	 */
	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
		JSONObject jsonObj;
		WebResponse response,loginResponse;
		String id;
		int mSetting;

		public PutSettingDoInBackround(String id, int mSetting) {
			this.id = id;
			this.mSetting = mSetting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true,true);
			response = new WebResponse();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!isAdded()) return;
			showProgressDialog(false);
			if(result){
				    mobileValue=mSetting;
				    // The index is both the label position and the value stored as "wanted", so
				    // the cache stays in line with parseGroupSetting.
				    mobile_value.setText(arrayMobileValue[mSetting]);
					String json=loadJsonFile(GROUP_SETTING_CACHE);
					if(!TextUtils.isEmpty(json)){
						try {
							JSONObject jsonObject=new JSONObject(json);
							if(jsonObject.has("mobile")){
								JSONArray jsonArray=jsonObject.getJSONArray("mobile");
								if(jsonArray!=null&&jsonArray.length()>0){
										JSONObject object=jsonArray.getJSONObject(0);
										if(object!=null){
											// Only the first mobile entry is changed, the same one
											// parseGroupSetting reads.
											object.put("wanted",mobileValue);
											writeJsonfile(GROUP_SETTING_CACHE,jsonObject.toString());
										}
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}

					}
			}
		}

		public boolean getWebserviceDetails() {
			boolean isSucess = false;
			try {
				// With key "group.publication.new", setting 1 and group 42 the path is
				// "v1/users/group.publication.new/notifications/1/wanteds/42/object".
				String urlPreferences ="v1/users" + "/" + id + "/" + "notifications" + "/" + mSetting + "/"+ "wanteds" 				+ "/" 
					+ groupID
					+ "/"
					+ "object";
				response = BaseWebService.getInstance().put(urlPreferences, null);
				switch (response.code) {
				case HttpURLConnection.HTTP_OK:
					jsonObj = new JSONObject(response.content);
					if(jsonObj.has("success")){
						isSucess=jsonObj.getBoolean("success");
					}

					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						return isSucess;
					}
					if (PreferenceManager.isFBLogin(mActivity)) {
						String fbLogin = getString(R.string.getUserFacebookLoginAction_url)
								+ "facebookid="
								+ PreferenceManager.getFBUserId(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1"
								+ "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(fbLogin);
					} else {
						String login = getString(R.string.login_url)
								+ "email="
								+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
								+ "&password="
								+ PreferenceManager.getLoginPassword(mActivity)
								+ "&device="
								+ getString(R.string.android)
								+ "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1"
								+ "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(login);
					}
					switch (loginResponse.code) {
					case HttpURLConnection.HTTP_OK:
						// Session renewed, retry the request
						if (!TextUtils.isEmpty(loginResponse.content)) {
							DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
							// Re-login replays the same PUT, and its outcome decides whether
							// onPostExecute applies the change.
							isSucess = getWebserviceDetails();
						}							
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
					case HttpURLConnection.HTTP_NOT_FOUND:
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						break;

					default:
						showToast(loginResponse.content);
						break;
					}

					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:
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
				Logger.e(getClass().getName(), "Exception", e);
			}
			return isSucess;
		}
	}

}
