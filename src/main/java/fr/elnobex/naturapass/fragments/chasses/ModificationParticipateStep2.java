/*
 * Edits one hunt participant's participation value and comment. On creation it reads the
 * participant's data from the fragment arguments, fills the name, avatar, admin crown and comment
 * views, and wires the footer buttons only when a hunt object was supplied. Pressing next starts
 * UpdateParticipateDoInBackground, which sends a PUT request on a pool thread. The target endpoint
 * depends on whether MemberAccess marks the person as a non-member (-1) or a subscriber. On a 401
 * the task logs in again and retries, and on a final 200 it sets refresh flags and backs out two
 * screens.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

public class ModificationParticipateStep2 extends BaseFragment {

	private RelativeLayout owner_layout,
							btn_cancel, 
							btn_back,
							btn_suivant;
	
	private MesLounges lounges;
	private EditText comment_tv;

	/**
	 * Participation value copied from the "Participation" argument and sent unchanged as the
	 * "participation" JSON field.
	 */
	private int mParticipation;

	private DisplayImageOptions avatarOptions;
	
	/**
	 * Used as the person segment of the request path; stays empty when no arguments were given.
	 */
	private String memberID="";
	/**
	 * -1 (the default when the argument is missing) selects the non-member path everywhere: the
	 * title text, no avatar load, and the notmembers endpoint instead of subscribers.
	 */
	int MemberAccess=-1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.modify_participate_step2_layout, container, false);
		
		comment_tv = (EditText) rootView.findViewById(R.id.comment_tv);
		btn_cancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		btn_back = (RelativeLayout) rootView.findViewById(R.id.btn_previous);
		btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		owner_layout=(RelativeLayout)rootView.findViewById(R.id.owner_layout);
		ImageView owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);

		TextView owner_name = (TextView) rootView.findViewById(R.id.owner_name);
		TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

		ImageView img_crow = (ImageView) rootView.findViewById(R.id.img_crow);

        // The circle placeholder covers loading, empty and failed URLs alike. RGB_565 stores 2
        // bytes per pixel instead of the 4 bytes of ARGB_8888, at the cost of transparency.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar_circle) // resource or drawable
                .showImageOnFail(R.drawable.avatar_circle) // resource or drawable
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        
		boolean memberAdmin=false;
		
		// Without arguments, lounges stays null, so the block at the end attaches no listeners and
		// the buttons do nothing.
		if(getArguments()!=null){
			lounges=getArguments().getParcelable("chasseObject");
			mParticipation=getArguments().getInt("Participation");
			memberID=getArguments().getString("MemberID");

			
			String memberName=getArguments().getString("MemberName");
			String comment=getArguments().getString("Comment");
			String memberPhoto=getArguments().getString("MemberPhoto");
			memberAdmin=getArguments().getBoolean("MemberAdmin", false);
			MemberAccess=getArguments().getInt("MemberAccess",-1);
			
			// Non-members get only the changed title; their avatar view keeps whatever the layout
			// shows.
			if(MemberAccess==-1){
			// non member
				etape_title_tv.setText(R.string.modify_non_member);
			}else{
			//member
				imageLoader.displayImage(BaseWebService.getBaseImageUrl()+memberPhoto, owner_avatar, avatarOptions);
			}
			// A null or empty comment leaves the field's layout content in place instead of
			// overwriting it.
			if(!TextUtils.isEmpty(comment)){
				comment_tv.setText(comment);
			}
			owner_name.setText(memberName);
		}
		// The crown is hidden unless MemberAdmin was true; it also stays hidden when there are no
		// arguments.
		if(memberAdmin){
			img_crow.setVisibility(View.VISIBLE);
		}else{
			img_crow.setVisibility(View.GONE);
		}

		// The PUT URL is built from lounges.getLoungeId(), so the buttons are only wired when the
		// hunt object exists.
		if(lounges!=null){
	
			btn_suivant.setSelected(true);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});
	
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.returnToLevel(4);
				}
			});
			
			btn_suivant.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click starts a fresh task on the thread pool rather than AsyncTask's
					// serial executor.
					new UpdateParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		setupViews(rootView, true);

		etape_title_tv.setTypeface(helevita_bold);

		return rootView;
	}


	
	/**
	 * Runs the update off the UI thread. onPreExecute shows progress, doInBackground calls
	 * getWebserviceDetails, and onPostExecute hides progress and lets showDetails act on the final
	 * response.
	 */
	private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

		
		WebResponse response,loginResponse;

		Intent intent;

		public UpdateParticipateDoInBackground() {
		}

		@Override
		protected void onPreExecute() {
			// Preset to 400 so that if the request throws before response is assigned, showDetails
			// sees a non-200 code and stays on this screen.
			response = new WebResponse();
			response.code = 400;
	    	showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are only logged; the preset or last assigned response decides what
				// showDetails does.
				getWebserviceDetails();
	        } catch (Exception exception) {
	            Logger.e(getClass().getName(), "", exception);
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			showDetails();
		}

	
		
	      public void getWebserviceDetails() {
	        try {
	        	String url ="";
	        	
	        	JSONObject dataJson = new JSONObject();
				// For example, participation 1 with comment "  ok " produces the body
				// {"participation":1,"content":"ok"}.
				dataJson.put("participation", mParticipation);
				dataJson.put("content", comment_tv.getText().toString().trim());


	        	// Example: lounge id 12, memberID "34", MemberAccess -1 gives
	        	// v2/hunts/12/notmembers/34/participationcomment. Any other MemberAccess gives
	        	// v2/hunts/12/subscribers/34/participationcomment.
	        	if(MemberAccess==-1){
	        		// update participation non member
	        		url = "v2/hunts/"+lounges.getLoungeId()+"/notmembers/"+memberID+"/participationcomment";
	        	    response = BaseWebService.getInstance().put(url,dataJson.toString());
				}else{
					// update participation member
					url ="v2/hunts/"+lounges.getLoungeId()+"/subscribers/"+memberID+"/participationcomment";
	        	    response = BaseWebService.getInstance().put(url,dataJson.toString());
				}

	        	switch (response.code) {
	    		case 200: // Success
	    			break;
	            // Without a saved login, the session is cleared and deConnect is posted to the UI
	            // thread, because this method runs on the background thread.
	            case 401: // Unauthorized
	        		/*Try to login again*/
	    			if (!PreferenceManager.isSaveLogin(mActivity)) {
						/* Token Expired User don't want to stay login */
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	            				mActivity.deConnect();
	            			}
	            		});
					} else {
						// With a saved login, the session is rebuilt through getWithoutSession. It
						// uses Facebook credentials when the login was via Facebook, otherwise the
						// stored email and password.
						String credentials = "";
						/* Token Expired User want to stay connected */
						if (PreferenceManager.isFBLogin(mActivity)) {
							/* Login with Facebook */
							credentials = getString(R.string.getUserFacebookLoginAction_url) 
									+ "facebookid=" + PreferenceManager.getFBUserId(mActivity) 
									+ "&device=" + getString(R.string.android) 
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="+PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(credentials);
						} else {
							/* Login with logged username and password */
							credentials = getString(R.string.login_url)
									+ "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) 
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="+PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(credentials);
						}
						
						// A maintenance reply during re-login closes this activity and opens
						// MaintenanceActivity as a new, cleared task.
						if (loginResponse.code == 503) {
	            			mActivity.finish();
	            			intent = new Intent(mActivity, MaintenanceActivity.class);
	            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            			startActivity(intent);
	            		}
						else if (loginResponse.code == 200) {
	            			// After a successful login the profile is saved and the whole request
	            			// runs again. The retry's result replaces response, so showDetails
	            			// reacts to the retried PUT, not to the original 401.
	            			if (!TextUtils.isEmpty(loginResponse.content)) {
	                			DataParseUtils.saveUserProfileData(loginResponse.content,mActivity);
	                			
	                			
	                			getWebserviceDetails();
	            			}
	            		} 
						else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
	            			PreferenceManager.setSessionID(null,mActivity);
	    					mActivity.runOnUiThread(new Runnable() {
	                			@Override
	                			public void run() {
		        					mActivity.deConnect();
	                			}
	                		});
	        			}
	            		else {
	        				 // Something went wrong
	            			showToast(loginResponse.content);
	            		}
					}
	            	break;
	            case 503: // Maintenance
	            	mActivity.finish();
	            	intent = new Intent(mActivity, MaintenanceActivity.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            	startActivity(intent);
	            	break;
	        	// Any other code shows the server's content as a toast, and showDetails then
	        	// leaves the screen as it is.
	        	default:
	        		showToast(response.content);
	        		break;
	        	}
	    	} 
	        catch (Exception exception) {
	            Logger.e(getClass().getName(), "", exception);
	        }
	    }

		
	        
	
	    /**
	     * Acts only on a 200: it sets the "member_chasse_refresh" preference and the
	     * subscriber-participation-updated flag, then calls onBackPress twice so two screens are
	     * left, not one.
	     */
	    public void showDetails() {
	    	try{
	    		if (response.code == 200) {
	    			PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					
	    			PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
					onBackPress();
					onBackPress();
					
	        	} 
	    	}catch (Exception e) {
				e.printStackTrace();
			}
	    	
		}
	}
}
