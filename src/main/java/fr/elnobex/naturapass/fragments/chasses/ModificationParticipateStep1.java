/*
 * Shows the first step of editing one hunt member's participation: the member's avatar and name,
 * plus three choices (not participating, participating, maybe). The calling screen's arguments
 * fill the member fields. Tapping a choice stores 0, 1 or 2 in mParticipation and passes
 * everything on to ModificationParticipateStep2 in a new bundle. Two AsyncTasks read the same
 * member fields and lounge: one removes the member or non-member, the other validates a pending
 * invitee. Each shows a progress dialog around its call and, on 401 with a saved login, logs in
 * again and repeats its request.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import java.net.URLEncoder;

public class ModificationParticipateStep1 extends BaseFragment {

	private RelativeLayout participate_layout, perhap_participate,
			non_participate_layout;
	private TextView non_participate_tv, participate_tv, perhap_participate_tv;
	private LinearLayout participant_option_layout;
	private RelativeLayout rl_owner, btn_cancel, delete_non_member, valider_invitee, btn_back;
	/**
	 * Participation choice: 0 not participating, 1 participating, 2 maybe, matching the three
	 * layout listeners below. It defaults to 0 from the arguments and picks which label is bolded
	 * at the end of onCreateView.
	 */
	private int mParticipation;
	private MesLounges lounges;
	private String memberName, memberPhoto, memberComment;
	private String userTag;
	private DisplayImageOptions avatarOptions;

	/**
	 * Keeps "" only when there are no arguments at all; otherwise getString replaces it, with null
	 * if the key is absent.
	 */
	private String memberID = "";
	boolean memberAdmin = false;
	/**
	 * -1 marks a non-member (own title, notmembers delete URL, no profile link), 0 a pending
	 * invitee (validation button), any other value a member. It stays -1 when there are no
	 * arguments.
	 */
	private int memberAccess = -1;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.modify_participate_layout,
				container, false);

		participate_layout = (RelativeLayout) rootView
				.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) rootView
				.findViewById(R.id.perhap_participate);
		participant_option_layout = (LinearLayout) rootView
				.findViewById(R.id.participant_option_layout);
		participate_tv = (TextView) rootView
				.findViewById(R.id.participate_tv);
		perhap_participate_tv = (TextView) rootView
				.findViewById(R.id.perhap_participate_tv);
		non_participate_tv = (TextView) rootView
				.findViewById(R.id.non_participate_tv);
		rl_owner = (RelativeLayout) rootView.findViewById(R.id.owner_layout);
		btn_cancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		delete_non_member = (RelativeLayout) rootView
				.findViewById(R.id.delete_non_member);
		valider_invitee = (RelativeLayout) rootView
				.findViewById(R.id.valider_invitee);
		btn_back = (RelativeLayout) rootView.findViewById(R.id.btn_previous);
		non_participate_layout = (RelativeLayout) rootView
				.findViewById(R.id.non_participate_layout);

		ImageView owner_avatar = (ImageView) rootView
				.findViewById(R.id.owner_avatar);
		ImageView img_Crow = (ImageView) rootView.findViewById(R.id.img_crow);
		TextView etape_title_tv = (TextView) rootView
				.findViewById(R.id.etape_title_tv);
		TextView owner_name = (TextView) rootView.findViewById(R.id.owner_name);

		// Uses the round avatar placeholder while loading, for an empty URI and on failure. Caches
		// in memory and on disk, and decodes as RGB_565 (2 bytes per pixel instead of 4) to save
		// memory.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Without arguments, lounges stays null, so none of the button listeners further down are
		// attached.
		if (getArguments() != null) {
			lounges = getArguments().getParcelable("chasseObject");
			memberID = getArguments().getString("MemberID");
			memberName = getArguments().getString("MemberName");
			memberPhoto = getArguments().getString("MemberPhoto");
			memberComment = getArguments().getString("Comment");
			memberAdmin = getArguments().getBoolean("MemberAdmin", false);
			memberAccess = getArguments().getInt("MemberAccess", -1);
			mParticipation = getArguments().getInt("MemberParticipate", 0);
			userTag = getArguments().getString("UserTag");

			if (memberAccess == -1) {
				etape_title_tv.setText(R.string.modify_non_member);
			} else {
				owner_name.setTextColor(Color.parseColor("#825e41"));

				// Only members get their photo loaded; the stored value is a path appended to the
				// base image URL.
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + memberPhoto, owner_avatar,
						avatarOptions);

				// Pending invitee: offer validation instead of the participation options
				if (memberAccess == 0) {
					// The participation options come back only when ValidateInviteeDoInBackground
					// succeeds, in its showDetails.
					valider_invitee.setVisibility(View.VISIBLE);
					participant_option_layout.setVisibility(View.GONE);
					valider_invitee.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new ValidateInviteeDoInBackground()
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				}
			}
			owner_name.setText(memberName);
			rl_owner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the profile only for real members, never for non-members and never for
					// the signed-in user's own entry. The same name goes into both userName and
					// userFirstName, with friend counts 0 and state "0".
					if (memberAccess != -1
							&& !PreferenceManager.getUserId(mActivity).equals(
									memberID)) {
						Bundle bundle = new Bundle();
						bundle.putString("userId", memberID);
						bundle.putString("userName", memberName);
						bundle.putString("userFirstName", memberName);
						bundle.putString("userPhoto", memberPhoto);
						bundle.putInt("mutualFriend", 0);
						bundle.putInt("totalFriend", 0);
						bundle.putString("state", "0");
						bundle.putBoolean("isNeedUpdate", true);
						bundle.putString("userTag", userTag);

						FragmentTransaction transaction = mActivity
								.getSupportFragmentManager().beginTransaction();
						// The profile replaces this screen in content_frame and is added to the
						// back stack, so back returns here.
						FriendMurFragment mFragments = FriendMurFragment.getInstance(bundle,null,loungeObject,NPConstants.FROM_CHASSE);
						transaction.addToBackStack(null);
						transaction.replace(R.id.content_frame, mFragments,
								"FriendMurFragment");
						transaction.commit();
					}

				}
			});
		}

		// The crown icon marks admins and is shown whether or not arguments were given.
		if (memberAdmin) {
			img_Crow.setVisibility(View.VISIBLE);
		} else
			img_Crow.setVisibility(View.GONE);

		if (lounges != null) {
			// Stores the lounge id in the inherited loungeID field, which the validate request
			// builds its URL from.
			loungeID = lounges.getLoungeId();

			// Back and cancel both just leave through onBackPress without sending anything.
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBackPress();
				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBackPress();
				}
			});

			non_participate_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each option sets its code and moves on at once; nothing is sent to the
					// server from this step.
					mParticipation = 0;

					showNextStep();
				}
			});

			participate_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mParticipation = 1;
					showNextStep();
				}
			});

			perhap_participate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mParticipation = 2;
					showNextStep();
				}
			});

			// Removal is hidden for admins and for the lounge owner. For example, memberID "7"
			// with ownerId "7" hides the button. TextUtils.equals treats two nulls as equal.
			if (memberAdmin || TextUtils.equals(memberID, lounges.getOwnerId())) {
				delete_non_member.setVisibility(View.GONE);
			} else {
				delete_non_member.setVisibility(View.VISIBLE);
				delete_non_member.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String message = getString(
								R.string.delete_hunt_member_msg, memberName);
						String title = getString(R.string.delete_hunt_member_title);
						// Invitees (0) and non-members (-1) get the invitee title; the message
						// always names the member.
						if (memberAccess == 0 || memberAccess == -1)
							title = getString(R.string.delete_hunt_invitee_title);
						CommonMethods.showConfirmMessage(mActivity, title,
								message, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The delete request runs only after the user confirms the
										// dialog.
										new DeleteMemberDoInBackground()
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR);
									}
								});
					}
				});
			}
		}
		setupViews(rootView, true);
		etape_title_tv.setTypeface(helevita_bold);

		// Codes outside 0–2 leave every label in its default typeface.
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
		}
		return rootView;
	}

	/**
	 * Forwards the member data and chosen code under the key "Participation", where this screen
	 * read "MemberParticipate". UserTag is not passed on. Adding the transaction to the back stack
	 * lets back return to this step.
	 */
	private void showNextStep() {
		Bundle chasseBundle = new Bundle();
		chasseBundle.putParcelable("chasseObject", lounges);
		chasseBundle.putInt("Participation", mParticipation);
		chasseBundle.putString("MemberID", memberID);
		chasseBundle.putString("MemberName", memberName);
		chasseBundle.putString("MemberPhoto", memberPhoto);
		chasseBundle.putBoolean("MemberAdmin", memberAdmin);
		
		chasseBundle.putString("Comment", memberComment);
		chasseBundle.putInt("MemberAccess", memberAccess);

		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		ModificationParticipateStep2 mFragmentDayTimesPicker = new ModificationParticipateStep2();
		mFragmentDayTimesPicker.setArguments(chasseBundle);
		transaction.replace(R.id.content_frame, mFragmentDayTimesPicker,
				"ModificationParticipateStep2");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Removes the member from the lounge and, on 200, raises the refresh flag and leaves the
	 * screen.
	 */
	public class DeleteMemberDoInBackground extends
			AsyncTask<Void, Integer, Void> {

		private WebResponse response;
		private WebResponse loginResponse;

		@Override
		protected void onPreExecute() {
			// Presetting code 400 means that if the request throws before response is assigned,
			// showDetails sees a non-200 code and does nothing.
			response = new WebResponse();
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
			// If the fragment was detached during the request, neither the dialog nor the screen
			// is touched.
			if (isAdded()) {
				showProgressDialog(false);
				showDetails();
			}

		}

		/* Start Webservice call to get the result */
		public void getWebserviceDetails() {
			try {
				String url = "";
				// The two cases use different URL shapes. With loungeId 12 and memberID 34, a
				// non-member deletes .../12/notmembers/34, while a member deletes .../34/joins/12.
				if (memberAccess == -1) {
					url = getString(R.string.lounges_url) + "/"
							+ lounges.getLoungeId() + "/" + "notmembers" + "/"
							+ memberID;
					response = BaseWebService.getInstance().delete(url);
				} else {
					url = getString(R.string.lounges_url) + "/" + memberID + "/"
							+ "joins"
							+ "/" + lounges.getLoungeId();
					response = BaseWebService.getInstance().delete(url);
				}
				switch (response.code) {
				case 200:
					break;
				// Maintenance closes the current activity and starts MaintenanceActivity with
				// CLEAR_TASK and NEW_TASK, so it becomes the only screen in a new task.
				case 503:
					mActivity.finish();
					Intent intent3 = new Intent(mActivity,
							MaintenanceActivity.class);
					intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent3);
					break;
				case 401:
					// Without a saved login the session is cleared. deConnect is posted to the UI
					// thread because this code runs in doInBackground.
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						String loginUrl = "";
						// Rebuilds the login request from stored preferences, the isFBLogin form
						// or the email form. Only the email is URL-encoded, as UTF-8.
						if (PreferenceManager.isFBLogin(mActivity))
							loginUrl = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager
											.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager
											.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager
											.getDeviceName(mActivity);
						else
							loginUrl = getString(R.string.login_url) + "email="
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
									+ "&authorized=1&name="
									+ PreferenceManager
											.getDeviceName(mActivity);

						// Sent without the session, which the server has just rejected.
						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(loginUrl);
						if (loginResponse.code == 503) {
							mActivity.finish();
							intent3 = new Intent(mActivity,
									MaintenanceActivity.class);
							intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent3);
						} else if (loginResponse.code == 200) {
							// After a successful login the profile data is saved and the same
							// request is repeated. The repeat overwrites response, so showDetails
							// sees the retried result. With empty content nothing is retried and
							// response keeps 401.
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401
								|| loginResponse.code == 403
								|| loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// Any other login code shows the server's content as a toast.
							showToast(loginResponse.content);
						}
					}
					break;
				default:
					// Any other code, such as 400 or 500, shows the server's content; response
					// stays non-200, so the screen stays open.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				// Failures are only logged; showDetails then acts on whatever response last held.
				Logger.e(getClass().getName(), "", e);
			}
		}

		/* After the webservice call, update the UI */
		public void showDetails() {
			try {

				// Only a 200 sets member_chasse_refresh and pops this screen; any other code
				// leaves it as it was.
				if (response.code == 200) {
					PreferenceUtils.saveBoolean("member_chasse_refresh", true,
							mActivity);
					onBackPress();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts a pending invitee (memberAccess 0) into the lounge. Its error and re-login handling
	 * is the same as DeleteMemberDoInBackground.
	 */
	public class ValidateInviteeDoInBackground extends
			AsyncTask<Void, Integer, Void> {

		private WebResponse response;
		private WebResponse loginResponse;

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
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showProgressDialog(false);
				showDetails();
			}

		}

		/* Start Webservice call to get the result */
		public void getWebserviceDetails() {
			try {
				String url = "";

				// Built from loungeID (set in onCreateView) and memberID as
				// lounges_url/loungeID/users_url/memberID/join_url1, then sent as a PUT with a
				// null body.
				url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + memberID + "/" + getString(R.string.join_url1);
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
				case 200:
					break;
				case 503:
					mActivity.finish();
					Intent intent3 = new Intent(mActivity,
							MaintenanceActivity.class);
					intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent3);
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
						String loginUrl = "";
						if (PreferenceManager.isFBLogin(mActivity))
							loginUrl = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager
											.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager
											.getDeviceToken(mActivity)
									+ "&authorized=1&name="
									+ PreferenceManager
											.getDeviceName(mActivity);
						else
							loginUrl = getString(R.string.login_url) + "email="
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
									+ "&authorized=1&name="
									+ PreferenceManager
											.getDeviceName(mActivity);

						loginResponse = BaseWebService.getInstance()
								.getWithoutSession(loginUrl);
						if (loginResponse.code == 503) {
							mActivity.finish();
							intent3 = new Intent(mActivity,
									MaintenanceActivity.class);
							intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent3);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								// Repeats the validation after a successful re-login; the new
								// response replaces the 401 one.
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401
								|| loginResponse.code == 403
								|| loginResponse.code == 404) {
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
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/* After the webservice call, update the UI */
		public void showDetails() {
			try {

				// Unlike the delete task, success keeps the user on this screen. It swaps the
				// validation button for the participation options so a choice can be made at once.
				if (response.code == 200) {
					PreferenceUtils.saveBoolean("member_chasse_refresh", true,
							mActivity);
					participant_option_layout.setVisibility(View.VISIBLE);
					valider_invitee.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
