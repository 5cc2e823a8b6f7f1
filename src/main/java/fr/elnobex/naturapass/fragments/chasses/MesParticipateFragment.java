/*
 * Lets the user set their participation in a lounge to one of three values and shows the current
 * value in bold. onCreateView reads the lounge and a caller tag from the fragment arguments and
 * wires the three choice rows. Choosing a value different from the stored one writes it to
 * mParticipation and starts PostParticipateDoInBackground, which PUTs it to the server. On success
 * the task updates the lounge's participation and participant count and, when the caller tag is
 * "ChasseAcceptInviteFragment", replaces the content with HMapFragment. A 401 triggers a re-login
 * and retry, and a 503 opens the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

public class MesParticipateFragment extends BaseFragment {

	private TextView etape_title_tv, participate_tv, perhap_participate_tv, non_participate_tv;
	private RelativeLayout btn_cancel, btn_back, non_participate_layout, participate_layout, perhap_participate;
	private MesLounges lounges;
	/**
	 * Starts from the lounge's stored value and is overwritten before each request; showDetails
	 * restores it if the request fails. If no lounge is passed it stays 0, so the "not
	 * participating" label is bolded.
	 */
	private int mParticipation;
	/**
	 * Caller tag from the arguments; it is only ever compared, case-insensitively, with
	 * "ChasseAcceptInviteFragment".
	 */
	private String from;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/**
		 * Set the layout
		 */
		View view = inflater.inflate(R.layout.mes_salon_participate_layout, container, false);

		etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
		participate_tv = (TextView) view.findViewById(R.id.participate_tv);
		perhap_participate_tv = (TextView) view.findViewById(R.id.perhap_participate_tv);

		non_participate_tv = (TextView) view.findViewById(R.id.non_participate_tv);

		participate_layout = (RelativeLayout) view.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) view.findViewById(R.id.perhap_participate);

		btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
		btn_back = (RelativeLayout) view.findViewById(R.id.btn_previous);
		non_participate_layout = (RelativeLayout) view.findViewById(R.id.non_participate_layout);

		// Reads the arguments under the keys "chasseObject" and "from".
		if (getArguments() != null) {
			lounges = getArguments().getParcelable("chasseObject");
			from = getArguments().getString("from");
		}

		// Listeners are attached only when a lounge was passed; without one, tapping the rows does
		// nothing.
		if (lounges != null) {
			mParticipation = lounges.getSubscriberparticipation();
			
			btn_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});
			non_participate_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the value already stored sends no request: it just goes back and,
					// when the screen was opened from the accept-invite flow, calls enterMurChasse
					// for this lounge.
					if (mParticipation != 0) {
						mParticipation = 0;
						// THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing
						// behind other AsyncTasks on the default serial executor.
						new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
					}else {
						onBackPress();
						if(!TextUtils.isEmpty(from) && from.equalsIgnoreCase("ChasseAcceptInviteFragment")){
							enterMurChasse(lounges, lounges.getLoungeId());
						}
					}		
				}
			});
			participate_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mParticipation != 1) {
						mParticipation = 1;
						new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
					}else {
						onBackPress();
						if(!TextUtils.isEmpty(from) && from.equalsIgnoreCase("ChasseAcceptInviteFragment")){
							enterMurChasse(lounges, lounges.getLoungeId());
						}
					}		
				}
			});
			perhap_participate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mParticipation != 2) {
						mParticipation = 2;
						new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
					}else {
						onBackPress();
						if(!TextUtils.isEmpty(from) && from.equalsIgnoreCase("ChasseAcceptInviteFragment")){
							enterMurChasse(lounges, lounges.getLoungeId());
						}
					}		
				}
			});
		}
		
		setupViews(view, true);

		etape_title_tv.setTypeface(helevita_bold);

		// 0 = not participating, 1 = participating, 2 = maybe
		switch (mParticipation) {
		case 0:
			non_participate_tv.setTypeface(helevita_bold);
			break;
		case 1:
			participate_tv.setTypeface(helevita_bold);
			break;
		case 2:
			perhap_participate_tv.setTypeface(helevita_bold);
			break;
		default:
			break;
		}
		return view;
	}
	
	/**
	 * Runs one participation update: onPreExecute shows a progress dialog, doInBackground sends
	 * the request and handles the status codes, and onPostExecute applies the result to the lounge
	 * on the UI thread.
	 */
	private class PostParticipateDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response, loginResponse;
		private Intent intent;
		private JSONObject jsonObj;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The code is preset to 400 so that if the request throws before a response is
			// assigned, showDetails takes its failure branch and restores mParticipation.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showDetails();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {
				JSONObject json = new JSONObject();
				json.put("participation", mParticipation);
				// For lounge 12 and user 5 this builds
				// "<lounges_url>/12/<subscribers_url>/5/<participation_url>", with each segment
				// taken from string resources.
				String url = getString(R.string.lounges_url) + "/"+ lounges.getLoungeId() + "/"+ getString(R.string.subscribers_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.participation_url) ;
				// The body is a JSON object such as {"participation":2}.
				response = BaseWebService.getInstance().put(url, json.toString());

				switch (response.code) {
				case 200:
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					// NEW_TASK with CLEAR_TASK makes the maintenance screen the only activity left
					// in the task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 401:
					// Without saved credentials the session is cleared and the user is
					// disconnected; deConnect is posted to the UI thread because this code runs on
					// a background thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// Session expired: log in again, then retry the request
						if (PreferenceManager.isFBLogin(mActivity)) {
							String mLoginUrl = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(mLoginUrl);
						} else {
							String mLoginUrl = getString(R.string.login_url)
									+ "email="
									+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
									+ "&password="
									+ URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8")
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(mLoginUrl);
						}
						if (loginResponse.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							// After the profile data is saved, the request is sent again
							// recursively and response is replaced by the retried result, which is
							// what showDetails then sees. A second 401 repeats the re-login.
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401
								|| loginResponse.code == 403
								|| loginResponse.code == 404) {
							PreferenceManager.setSessionID(null,
									mActivity);
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// Any other login status shows the response body as a toast.
							showToast(loginResponse.content);
						}
					} 
					break;
				default:
					// Any other status shows the response body. The 503 and 401 branches also
					// leave a non-200 code, so showDetails restores the previous value.
					showToast(response.content);
					break;
				}

			}catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}

		}

		/**
		 * Called from onPostExecute, so it runs on the UI thread after the request has finished.
		 */
		public void showDetails() {
			try {
				switch (response.code) {
				case 200:
					lounges.setSubscriberparticipation(mParticipation);
					if (mParticipation == 1) {
						// Going to 1 adds one; 0 or 2 subtract one, whatever the previous value
						// was. With a count of 10, moving from 2 to 1 gives 11, and moving from 1
						// to 0 gives 9.
						lounges.setNbParticipants(lounges.getNbParticipants() + 1);

					} else {
						lounges.setNbParticipants(lounges.getNbParticipants() - 1);

					}
					// Sets a preference flag recording that the participation was changed.
					PreferenceManager.setSubscriberParticipationUpdated(true,
							mActivity);

					if (!TextUtils.isEmpty(from)
							&& from.equalsIgnoreCase("ChasseAcceptInviteFragment")) {
						((NaturapassApplication) mActivity.getApplicationContext())
								.setCurrentScreen(NPConstants.FROM_MAP_LIVE);

						FragmentManager fm = mActivity.getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						// Adding the transaction to the back stack lets Back return from
						// HMapFragment to this screen.
						ft.addToBackStack("HMapFragment");
						ft.replace(
								R.id.content_frame,
								HMapFragment.getInstance(lounges,
										lounges.getLoungeId()),
								"HMapFragment").commit();
					}

					break;
				default:
					// The stored value is restored so the next tap is compared against what the
					// server still holds.
					mParticipation = lounges.getSubscriberparticipation();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


}
