/*
 * Shows a two-entry profile menu whose rows open ProfileHuntTypeFragment for practised or liked
 * hunt types. It overrides the settings-menu callbacks so that each one swaps content_frame for
 * another settings screen. When the view is created, and on resume if another screen set the
 * "profile_refresh" flag, it starts GetUserInfoDoInBackground. That task checks the session at
 * "v2/user/connected", logs in again with saved credentials on 401 and opens MaintenanceActivity
 * on 503. Once the task finishes, a 200 response's body is stored as the user profile on the UI
 * thread.
 */
package fr.elnobex.naturapass.fragments.parametres;

import java.net.URLEncoder;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

public class ProfileHuntTypeListFragment extends ParamBaseFragment {

	/**
	 * Log tag for every exception the background task catches and swallows.
	 */
	private final String TAG = getClass().getName();
    private View rootView;

    private RelativeLayout my_info_layout,my_photo_layout;
    private TextView etape_title_tv;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		 rootView = inflater.inflate(R.layout.profile_hunt_types_list, container, false);
		 setupMenuBar(rootView, PARAM_PROFILE);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        my_info_layout = (RelativeLayout) rootView.findViewById(R.id.my_info_layout);
        my_photo_layout = (RelativeLayout) rootView.findViewById(R.id.my_photo_layout);

        // Both rows open the same screen; only the "from" value differs, FROM_HUNT_PRACTISE here
        // and FROM_HUNT_LIKED for the second row.
        my_info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyHuntType(NPConstants.FROM_HUNT_PRACTISE);
            }
        });

        my_photo_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyHuntType(NPConstants.FROM_HUNT_LIKED);
            }
        });

		//Setup Default Menu items
		setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);

        // Offline, the profile is not fetched, and nothing retries later unless onResume finds the
        // refresh flag.
        if (ConnectivityUtils.isConnected(mActivity)) {
           new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       }
		return rootView;
	}

    @Override
	public void onResume() {
		super.onResume();
		// The flag is removed before fetching, so it triggers one refresh; later resumes do
		// nothing until some screen sets it again.
		if (PreferenceUtils.getBoolean("profile_refresh", false, mActivity)) {
			PreferenceUtils.remove("profile_refresh", mActivity);
			if (ConnectivityUtils.isConnected(mActivity)) {
				new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

    /**
     * Passes the mode under key "from" and pushes an unnamed back-stack entry, so Back returns to
     * this menu.
     */
    protected void showMyHuntType(int from) {

        Bundle b = new Bundle();
        b.putInt("from",from);

        ProfileHuntTypeFragment fragment = new ProfileHuntTypeFragment();
        fragment.setArguments(b);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "ProfileHuntTypeFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The activity is first told to return to "MyProfileListFragment"; only then is the email
     * screen pushed under a named back-stack entry.
     */
    @Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fragment = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

    @Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}

    @Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fragment = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}

    /**
     * Same order as the other menu callbacks, but this entry is pushed with a null back-stack
     * name.
     */
    @Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fragment = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, fragment, "ParamPublicationFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

    /**
     * Keeps both responses in fields because doInBackground fills them and onPostExecute reads
     * them on another thread.
     */
    private class GetUserInfoDoInBackground extends AsyncTask<Void, Void, Void> {

		WebResponse response;
		WebResponse loginResponse;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Errors are only logged, so onPostExecute still runs even when no response was
				// received.
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			runPostExecute();
		}

		/**
		 * Runs on the background thread, which is why the UI calls below are posted with
		 * runOnUiThread.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "v2/user/connected";
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
					case 200: // Session match
						break;

					case 401: // Session Not match
						// With a saved login, the saved method is replayed: Facebook id, or e-mail
						// and password URL-encoded as UTF-8, each with device token and name.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email="
										+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
										+ URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device="
										+ getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
										+ PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}

							// Maintenance during re-login is handled like a 503 on the session
							// check: finish this activity and start MaintenanceActivity as the
							// only task.
							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent i = new Intent(mActivity, MaintenanceActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
							} else {
								// After a successful login, the profile is saved and the check is
								// re-run, so the response field now holds the second result, which
								// runPostExecute reads.
								if (loginResponse.code == 200) { // Login successful
									if (!TextUtils.isEmpty(loginResponse.content)) {
										DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
										getWebserviceDetails();
									}

								} else if (loginResponse.code == 401 || loginResponse.code == 403
										|| loginResponse.code == 404) { // Error on login
									// Rejected credentials clear the session id, then deConnect
									// runs on the UI thread.
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											mActivity.deConnect();
										}
									});
								} else {
									// Any other login status shows the server body as a toast.
									showToast(loginResponse.content);
								}
							}
						} else {
							// Without a saved login, an expired session ends in disconnection
							// straight away.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						}
						break;

					case 503: // Server maintenance
						mActivity.finish();
						Intent i = new Intent(mActivity, MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						break;

					// Statuses other than 200, 401 and 503 show the body as a toast.
					default: // Other errors
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Saves only a 200 with a non-empty body; if the request threw before response was set,
		 * the failure is caught and logged here.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
					DataParseUtils.saveUserProfileData(response.content, mActivity);
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}
}
