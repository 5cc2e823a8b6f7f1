/*
 * Lets the user edit and submit a comment for a subscriber of a lounge. onCreateView reads the
 * ids, the starting text and the Type from the arguments, prefills the field and raises the
 * keyboard. A publier click checks connectivity and that the text is not empty, then starts
 * PostCommentDoInBackround. The task sends the text as JSON by PUT to the public or private
 * comment URL. A 200 sets the comment-added flag and goes back; a 401 logs in again and retries,
 * or disconnects; a 503 opens MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

public class UserCommentFragment extends BaseFragment {
	private String loungeID, subscriberId, commentText,commentType;
	private LinearLayout layout_publier;

	private EditText comment_editext;

	private InputMethodManager imm;

    private TextView valider_tv;

	/**
	 * Only 1 (public) and 0 (private) choose an endpoint. Bundle.getInt returns 0 when the key is
	 * absent, so arguments without "Type" select the private URL.
	 */
	private int type = -1;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflator.inflate(R.layout.user_comment_layout, null);

		comment_editext = (EditText) rootView.findViewById(R.id.desc_ediitext);
		layout_publier = (LinearLayout) rootView.findViewById(R.id.layout_publier);

        valider_tv=(TextView)rootView.findViewById(R.id.valider_tv);

		// Read arguments

		if (getArguments() != null) {
			loungeID = getArguments().getString("loungeID");
			subscriberId = getArguments().getString("subscriberId");
			commentText = getArguments().getString("commentText");
			commentType = getArguments().getString("commentType");
			type = getArguments().getInt("Type");
		}
		imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		comment_editext.setCursorVisible(true);
		comment_editext.requestFocus();

		comment_editext.setText(commentText);
		// Puts the cursor after the prefilled text; for example, for "abc" the selection is at
		// index 3.
		comment_editext.setSelection(comment_editext.getText().length());
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onDestroyView
		// does.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InternetConnection.isConnected(mActivity)) {
					// Validate and do webservice call
					if (comment_editext.getText().toString().length() != 0) {

						// Uses the thread pool executor, so the task runs alongside other
						// AsyncTasks instead of waiting in the serial queue. Each valid click
						// starts a new task.
						new PostCommentDoInBackround()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[0]);

					} else {
						CommonMethods.showAlert(mActivity,
								getString(R.string.enter_all_fields));
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getString(R.string.no_internet));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources()
									.getString(R.string.ok).toUpperCase(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The dialog cannot be cancelled, so OK is its only exit, and
									// it finishes the whole host activity, not just this fragment.
									mActivity.finish();
								}
							});
					builder.create().show();
				}
			}
		});

		setupViews(rootView, true);

        valider_tv.setTypeface(helevita_bold);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		comment_editext.setCursorVisible(false);
		// The keyboard is hidden using the window token of whatever view has focus; if no view has
		// focus, the keyboard is left as it is.
		View focus = mActivity.getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/*----------------Post My Comment-------------------*/

	private class PostCommentDoInBackround extends AsyncTask<Void, Void, Void> {

		private Intent intent;
		private WebResponse response, loginResponse;
		private JSONObject jsonObj;

		public PostCommentDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			// Show progress dialog
			showProgressDialog(true);

			// Initialize web response object
			response = new WebResponse();
			// Presetting 400 means that if the request throws before response is replaced,
			// runPostExecute sees a non-200 code and stays on the screen.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				getWebserviceDetails();

			} catch (Exception e) {
				Logger.d(getClass().getName(), "",e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips the UI work when the fragment is no longer attached to its activity by the
			// time the task finishes.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		/**
		 * Posts the comment; on 401 logs in again and retries.
		 */

		public void getWebserviceDetails() {

			try {

				String url = "";
				if (type == 1) {
					url = getString(R.string.lounges_url) + "/" + loungeID
							+ "/" + getString(R.string.subscribers_url) + "/"
							+ subscriberId + "/"
							+ getString(R.string.publiccomment_url);

				} else if(type==0) {
					url = getString(R.string.lounges_url) + "/" + loungeID
							+ "/" + getString(R.string.subscribers_url) + "/"
							+ subscriberId + "/"
							+ getString(R.string.privatecomment_url);
				}

				JSONObject jsonObj = new JSONObject();

				jsonObj.put("content", comment_editext.getText().toString());

				// Replaces the preset response; runPostExecute reads this field on the UI thread
				// after doInBackground returns.
				response = BaseWebService.getInstance().put(url,
						jsonObj.toString());

				switch (response.code) {
					case 200:

						break;
					case 401:
						// Check whether already session may expired or not
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);

							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// Call service login
							String urlLogin = null;

							// Logs in again without a session, either with the stored Facebook id
							// or with the stored email and password, in both cases sending the
							// device token and device name.
							if (PreferenceManager.isFBLogin(mActivity)) {
								urlLogin = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid="
										+ PreferenceManager
										.getFBUserId(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager
										.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name="
										+ PreferenceManager
										.getDeviceName(mActivity);
								// Log in again.

								loginResponse = BaseWebService.getInstance()
										.getWithoutSession(urlLogin);
							} else {
								urlLogin = getString(R.string.login_url)
										+ "email="
										+ URLEncoder.encode(PreferenceManager
										.getLoginUserName(mActivity), "UTF-8")
										+ "&password="
										+ PreferenceManager
										.getLoginPassword(mActivity)
										+ "&device="
										+ getString(R.string.android)
										+ "&identifier="
										+ PreferenceManager
										.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name="
										+ PreferenceManager
										.getDeviceName(mActivity);

								// Log in again.
								loginResponse = BaseWebService.getInstance()
										.getWithoutSession(urlLogin);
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

									// After the profile data from the login is saved, the PUT is
									// retried by calling this method again. The retry overwrites
									// response, so runPostExecute judges the retry. A 200 login
									// with empty content skips the retry, leaving response at 401.
									getWebserviceDetails();
								}
							} else if (loginResponse.code == 401
									|| loginResponse.code == 403
									|| loginResponse.code == 404) {

								// Login was refused, so the session is cleared and the user is
								// disconnected on the UI thread.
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
						// NEW_TASK together with CLEAR_TASK starts MaintenanceActivity as the only
						// activity in a fresh task.
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					default:
						// Any other status shows the server's response content as a toast.
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "",e);
			}
		}

		public void runPostExecute() {

			try {

				// Only a 200 closes the screen. The comment-added flag is stored before navigating
				// back.
				if (response.code == 200) {

					PreferenceManager.setCommentAddedInMembres(true, mActivity);

					mActivity.onBackPressed();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
