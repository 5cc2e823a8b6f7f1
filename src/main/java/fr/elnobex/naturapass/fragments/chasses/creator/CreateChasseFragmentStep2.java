/*
 * Second step of creating or editing a hunt lounge, where the user picks its access level by
 * tapping one of three rows. For a new lounge, the values received from the previous step are
 * forwarded, with the chosen access, to step 3 in a Bundle. When an existing lounge object was
 * passed in, a background task sends a PUT to the lounges endpoint instead. The task copies the
 * returned lounge into that object and refreshes the local hunt cache. It also handles maintenance
 * (503) and expired sessions (401), then goes back on success.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChasseFragmentStep2 extends CreateChasseBaseFragment {

	private final String TAG = CreateChasseFragmentStep2.class.getName();

//------------------------------------------------views-----------------------------------------------------
	private TextView etape_one_tv;

//---------------------------------------------Variables---------------------------------------------------

	private int access = 2;
	/**
	 * These defaults only hold when no arguments are given; with arguments, a missing string key
	 * sets the field to null and a missing int key sets it to 0, as Bundle getters return those
	 * for absent keys.
	 */
	private String name = "";
	private String description = "";
	private String photo = "";
	private String meetDate = "";
	private String endDate = "";
	private int allow_add_pub = 1;
	private int allow_show_pub = 1;
	private int allow_add_discussion = 1;
	private int allow_show_discussion = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.create_chasse_step2_layout, container, false);

		if (getArguments() != null) {
			name = getArguments().getString("name");
			description = getArguments().getString("description");
			photo = getArguments().getString("photo");
			meetDate = getArguments().getString("meetingDate");
			endDate = getArguments().getString("endDate");
			allow_add_pub = getArguments().getInt("allow_add_pub");
			allow_show_pub = getArguments().getInt("allow_show_pub");
			allow_add_discussion = getArguments().getInt("allow_add_discussion");
			allow_show_discussion = getArguments().getInt("allow_show_discussion");

			// A non-null lounge object under "chasseObject" switches the screen to edit mode, so
			// tapping an access row sends a PUT instead of moving on to step 3.
			loungeObject = getArguments().getParcelable("chasseObject");
			if (loungeObject != null) {
				loungeID = loungeObject.getLoungeId();
			}
		}

		etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

		TextView public_tv = (TextView) rootView.findViewById(R.id.public_tv);
		TextView semi_private_tv = (TextView) rootView.findViewById(R.id.semi_private_tv);
		TextView private_tv = (TextView) rootView.findViewById(R.id.private_tv);
		RelativeLayout layout_public = (RelativeLayout) rootView.findViewById(R.id.public_layout);
		RelativeLayout layout_semi_private = (RelativeLayout) rootView.findViewById(R.id.semi_private_layout);
		RelativeLayout layout_private = (RelativeLayout) rootView.findViewById(R.id.private_layout);

		setupViews(rootView, true);

		private_tv.setTypeface(helevita_bold);
		public_tv.setTypeface(helevita_bold);
		semi_private_tv.setTypeface(helevita_bold);
		etape_one_tv.setTypeface(helevita_bold);

		// access levels: 2 = public, 1 = semi-private, 0 = private
		layout_public.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitGroup(2);
			}
		});

		layout_semi_private.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitGroup(1);
			}
		});

		layout_private.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitGroup(0);
			}
		});

		// The header is told whether this is an edit, judged only by a positive lounge id.
		handleHeaderBotton(rootView, (loungeID > 0 ? true : false));

		return rootView;
	}

	/**
	 * Records the tapped access level (2, 1 or 0) so that the next step or the PUT can read it
	 * from the field.
	 */
	private void submitGroup(int haccess) {
		access = haccess;

		if (loungeObject != null) {
			new PutLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			showStep3();
		}

	}

	/**
	 * This method is used to show create chasse third step.
	 */
	private void showStep3() {
		// Copies every value received from step 1 unchanged, adding only the newly chosen access,
		// so step 3 can build the full create request.
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("description", description);
		bundle.putString("photo", photo);
		bundle.putInt("access", access);
		bundle.putString("meetingDate", meetDate);
		bundle.putString("endDate", endDate);
		bundle.putInt("allow_add_pub", allow_add_pub);
		bundle.putInt("allow_show_pub", allow_show_pub);
		bundle.putInt("allow_add_discussion", allow_add_discussion);
		bundle.putInt("allow_show_discussion", allow_show_discussion);
		// No lounge object is passed on, because this path only runs when none was received.
		bundle.putParcelable("chasseObject", null);
		bundle.putString("from", "CreateChasseFragmentStep2");

		FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		CreateChasseFragmentStep3 mCreateChasseFragmentStep3 = new CreateChasseFragmentStep3();
		mCreateChasseFragmentStep3.setArguments(bundle);
		mFragmentTransaction.replace(R.id.content_frame, mCreateChasseFragmentStep3, "CreateChasseFragmentStep3");
		// Putting the transaction on the back stack lets the back button return to this access
		// choice.
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding; spaces become "+"
	 * and reserved characters are percent-escaped, so "a b&c" becomes "a+b%26c".
	 */
	private static String enc(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	//------------------------------------------Async Part----------------------------------
	private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {

		WebResponse response;
		WebResponse loginResponse;
		JSONObject json;
		JSONObject loungeJson;

		public PutLoungeDoInBackround() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// A fresh response is created before the background work, so runPostExecute still has
			// an object to read when no request is sent or the request fails.
			response = new WebResponse();
			showProgressDialog(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			}
			catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is applied only while the fragment is still attached, because going back
			// and hiding the dialog need its activity.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length > 0) {
				showToast(values[0]);
			}
		}

		/**
		 * Runs on the background thread; the request is sent only when the lounge id is positive,
		 * otherwise the code checks below see the empty response from onPreExecute.
		 */
		public void getWebserviceDetails() {

			try {
				if (loungeID > 0) {
					isUpdateChasse = true;
					String webURL = getString(R.string.lounges_url) + "/" + loungeID;

					JSONObject jsonObject = new JSONObject();
					JSONObject jsonObject2 = new JSONObject();
					JSONObject jsonObject3 = new JSONObject();

					// Every field except access is resent from the stored lounge, so only the
					// access level changes on the server.
					jsonObject2.put("name", loungeObject.getLoungeName());
					jsonObject2.put("description", loungeObject.getDescription());
					jsonObject2.put("geolocation", "1");
					jsonObject2.put("access", access);
					// Dates are reparsed with the input format, reformatted with the output format
					// and converted to France time; a parse failure jumps to the catch below and
					// no request is sent.
					Date date = DateUtils.sdf_input.parse(loungeObject.getMeetingDate());
					String strdate = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(date));
					Date date2 = DateUtils.sdf_input.parse(loungeObject.getEndDate());
					String strdate2 = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(date2));
					jsonObject2.put("meetingDate", strdate);
					jsonObject2.put("endDate", strdate2);
					jsonObject3.put("address", loungeObject.getMeetingAddress());
					jsonObject3.put("latitude", loungeObject.getMeetingLat());
					jsonObject3.put("longitude", loungeObject.getMeetingLon());
					jsonObject2.put("meetingAddress", jsonObject3);
					// The allow flags are sent as strings, built by concatenating them onto an
					// empty string.
					jsonObject2.put("allow_add", "" + loungeObject.getAllowAdd());
					jsonObject2.put("allow_show", "" + loungeObject.getAllowshow());
					jsonObject2.put("allow_add_chat", "" + loungeObject.getAllowAddChat());
					jsonObject2.put("allow_show_chat", "" + loungeObject.getAllowshowChat());
					jsonObject.put("lounge", jsonObject2);

					response = BaseWebService.getInstance().put(webURL, jsonObject.toString());
				}

				if (response.code == 200) {
					json = new JSONObject(response.content);
					if (isUpdateChasse) {
						if (json.has("lounge")) {
							loungeJson = json.getJSONObject("lounge");
							MesLounges parseObj = DataParseUtils.parseLounges(loungeJson);

							// The parsed lounge is copied into the existing object rather than
							// replacing it, so every holder of that reference sees the new values.
							loungeObject.copy(parseObj);
							PreferenceManager.setLoungeUpdated(true, mActivity);

						}
					}
					else {
						PreferenceManager.setLoungeCreated(true, mActivity);
						if (json.has("lounge_id")) {
							loungeID = json.getInt("lounge_id");
						}
						// When this task is not updating, the lounge object is replaced with one
						// parsed from the whole response, and the id is taken from "lounge_id" if
						// present.
						loungeObject = DataParseUtils.parseLounges(json);
					}

					CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();

					// Hunt cache rows from both "sqlite" and "sqlite_agenda" go through the same
					// update call, and only when the array has entries.
					if (json.has("sqlite")) {
						JSONArray events = json.getJSONArray("sqlite");
						if (events != null && events.length() > 0) {
							commonCacheDB.updateAllHunt(events);
						}
					}

					if (json.has("sqlite_agenda") && json.has("sqlite_agenda")) {
						JSONArray events = json.getJSONArray("sqlite_agenda");
						if (events != null && events.length() > 0) {
							commonCacheDB.updateAllHunt(events);
						}
					}

				}
				else if (response.code == 503) {
					// Finishing this activity and starting the maintenance screen with NEW_TASK
					// and CLEAR_TASK leaves only that screen in the task.
					mActivity.finish();
					Intent i = new Intent(mActivity, MaintenanceActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
				else if (response.code == 401) {
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						// deConnect is posted to the UI thread because this code runs on the
						// background thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					}
					else {
						// session expired: log in again with the stored credentials and retry
						String webURL = "";
						// Logs in again with the saved credentials, either the Facebook id or the
						// email and password, all URL-encoded with enc and sent without the
						// expired session.
						if (PreferenceManager.isFBLogin(mActivity)) {
							webURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + enc(PreferenceManager.getFBUserId(mActivity))
									+ "&device=" + getString(R.string.android) + "&identifier=" + enc(PreferenceManager.getDeviceToken(mActivity))
									+ "&authorized=1" + "&name=" + enc(PreferenceManager.getDeviceName(mActivity));
							loginResponse = BaseWebService.getInstance().getWithoutSession(webURL);
						}
						else {
							webURL = getString(R.string.login_url) + "email=" + enc(PreferenceManager.getLoginUserName(mActivity)) + "&password="
									+ enc(PreferenceManager.getLoginPassword(mActivity)) + "&device=" + getString(R.string.android) + "&identifier="
									+ enc(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1" + "&name=" + enc(PreferenceManager.getDeviceName(mActivity));
							loginResponse = BaseWebService.getInstance().getWithoutSession(webURL);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent i = new Intent(mActivity, MaintenanceActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
						}
						else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// After the new profile data is saved, the whole method runs
								// again, so the PUT is retried and its response replaces the 401
								// that runPostExecute would otherwise see.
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
					}
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void runPostExecute() {

			try {
				// Only a 200 leads back to the previous screen and only a 400 shows the server
				// text; any other code leaves this screen as it is.
				if (response.code == 200) {

					onBackPress();

				}
				else if (response.code == 400) {
					showToast(response.content);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
