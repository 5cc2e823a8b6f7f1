/*
 * Edits the signed-in user's profile. On load, the form fields are filled from PreferenceManager.
 * The user picks a birthday with a date picker and a courtesy from a list dialog. On submit, the
 * edited values are sent in a PUT to "users" on a background AsyncTask. A 401 response either
 * disconnects or logs in again and retries, and a 503 moves to MaintenanceActivity. A 200 writes
 * the values back to preferences. The fields first_name, last_name, zipcode, email, birthDay and
 * index are shared between the UI thread and the task, so the submit handler assigns them before
 * the task starts. The menu-bar callbacks swap the content frame for other settings fragments.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

public class ParamProfileFragment extends ParamBaseFragment{

	private final String TAG = ParamProfileFragment.class.getName();

	private RelativeLayout layout_publier;
	
	/**
	 * Labels loaded from R.array.sex_dropdown; a label's position in this array is the courtesy
	 * code stored in index.
	 */
	private String[] sexStrArray;
	/**
	 * Form values shared with UpdateProfileDoInBackgrd; email is sent as loaded by displayData and
	 * is never reread from email_ediText on submit.
	 */
	private String email, first_name, last_name, zipcode, courtesy, birthDay;
	private TextView sex_spinner;
	private EditText first_name_ediText, last_name_ediText, email_ediText,zipcode_ediText;
 
	private TextView top_title_txt, date_de_naissance_tv, edit_birth_title_tv;
	
	/**
	 * Courtesy code sent as text, e.g. 2 becomes "2". It is set by displayData from the stored
	 * "0", "1" or "2", or by the clicked row in showSexDialog, and stays 0 otherwise.
	 */
	private int index;
	boolean isPasswordChanged=false;
	private RelativeLayout whole_layout;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.edit_profile_layout, container, false);		
		setupMenuBar(rootView, PARAM_PROFILE);
		top_title_txt = (TextView)rootView.findViewById(R.id.edit_title_tv);
		sex_spinner = (TextView) rootView.findViewById(R.id.sex_select_tv);
		first_name_ediText = (EditText) rootView
				.findViewById(R.id.first_name_ediText);
		last_name_ediText = (EditText) rootView
				.findViewById(R.id.last_name_ediText);
		email_ediText = (EditText) rootView.findViewById(R.id.email_ediText);
		zipcode_ediText = (EditText) rootView.findViewById(R.id.zipcode_ediText);
		
		whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
		
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		
		date_de_naissance_tv = (TextView) rootView.findViewById(R.id.date_de_naissance_tv);
		edit_birth_title_tv = (TextView) rootView.findViewById(R.id.edit_birth_title_tv);
		
		
		// Keeps this instance across configuration changes, so the shared fields and a running
		// task's target survive a rotation.
		setRetainInstance(true);
		
		sexStrArray =getResources().getStringArray(R.array.sex_dropdown);
		
		date_de_naissance_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Picker start date: today when no birthday is stored, otherwise the stored
				// birthday parsed with the dd/MM/yyyy pattern. Calendar.MONTH is zero-based, which
				// is what DatePickerDialog expects.
				int mYear = 0, mMonth = 0, mDay= 0;
				if(TextUtils.isEmpty(birthDay)){
					 final Calendar c = Calendar.getInstance();
	                    mYear = c.get(Calendar.YEAR);
	 	                mMonth = c.get(Calendar.MONTH);
		                mDay = c.get(Calendar.DAY_OF_MONTH);	
				}else{
	                long birtDat = DateUtils.dateTimeStringToLong("dd/MM/yyyy", birthDay);				
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(birtDat);
					mDay = c.get(Calendar.DAY_OF_MONTH);
					mMonth = c.get(Calendar.MONTH);
					mYear = c.get(Calendar.YEAR);
				}
                
                DatePickerDialog datePickerdialog = new DatePickerDialog(
						mActivity, new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								
								// monthOfYear is zero-based, hence the +1. No zero padding is
								// added, so 5 March 1990 is stored as "5/3/1990".
								birthDay = dayOfMonth + "/" + (monthOfYear + 1)
										+ "/" + year;
								date_de_naissance_tv.setText(birthDay);
								
							}
						}, mYear, mMonth , mDay);

				datePickerdialog.show();
			}
		});
		
		sex_spinner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				showSexDialog();
			}
		});
		
		layout_publier.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				first_name = first_name_ediText.getText().toString().trim();
				last_name = last_name_ediText.getText().toString().trim();				
				zipcode = zipcode_ediText.getText().toString().trim();

				// Submission needs a courtesy label that is neither blank nor the
				// R.string.register_cicilite placeholder, plus non-empty trimmed first and last
				// names. The zipcode may be empty.
				if ((!(TextUtils.isEmpty(sex_spinner.getText().toString().trim()) || sex_spinner.getText().equals(getString(R.string.register_cicilite))))
						&& !TextUtils.isEmpty(first_name)
						&& !TextUtils.isEmpty(last_name)) {

					updateProfile();

				} else {
					showToast(mActivity.getString(R.string.enter_all_fields));
				}
			}
		});
		
		setupViews(rootView,true);
		
		top_title_txt.setTypeface(helevita_bold);
		edit_birth_title_tv.setTypeface(helevita_bold);
		
		displayData();
		
		return rootView;
	
	
	}
	
	
	/**
	 * String.valueOf turns a null preference into the four letters null before encoding. UTF-8 is
	 * a charset every Java platform must support, so the catch is not expected to run.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the upload only when a connection is reported; otherwise it only shows the no-network
	 * toast.
	 */
	public void updateProfile() {
		if (InternetConnection.isConnected(mActivity)) {
			// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing behind other
			// AsyncTasks on the default serial executor.
			new UpdateProfileDoInBackgrd()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}

	}

	class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void> {

		WebResponse response,loginResponse;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// Gives runPostExecute a non-null response even if postData throws before the server
			// call assigns one.
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
			postData();
			
			
			} catch (Exception e) {
				Logger.e(TAG, "",e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			
			runPostExecute();
		}

		
		/**
		 * Builds {"user":{courtesy, firstname, lastname, zipcode, email, birthday}} on the
		 * background thread and branches on the HTTP code. birthday is left out when empty.
		 */
		public void postData(){
			try{
				JSONObject jsonParams = new JSONObject();
				JSONObject userParam = new JSONObject();
				userParam.put("courtesy", Integer.toString(index));
				userParam.put("firstname", first_name);
				userParam.put("lastname", last_name);
				userParam.put("zipcode", zipcode);
				userParam.put("email", email);
				if(!TextUtils.isEmpty(birthDay)){	
					userParam.put("birthday",birthDay);
				}
				isPasswordChanged = false;
		
				jsonParams.put("user", userParam);
				
				
				response = BaseWebService.getInstance().put("users",
						jsonParams.toString());

				switch (response.code) {
				case 200:
					break;
				case 401:
					// Session timeouts, make new login.

					if (mActivity == null || mActivity.isFinishing()) {
						return;
					}

					// Without a saved login, the session is cleared and deConnect is posted to the
					// UI thread, because this code runs on the worker thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {

						PreferenceManager.setSessionID(null,
								mActivity);

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					
						} else {

						// Logs in again the way the user first logged in: with the stored Facebook
						// id, or with the stored email and password. Every value is URL-encoded
						// into the query.
						if (PreferenceManager.isFBLogin(mActivity)) {
							String getLoginUrl = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ encodeQueryValue(PreferenceManager
											.getFBUserId(mActivity))
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ encodeQueryValue(PreferenceManager
											.getDeviceToken(mActivity))
									+ "&authorized=1&name="
									+ encodeQueryValue(PreferenceManager
											.getDeviceName(mActivity));

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(getLoginUrl);
					
						
						} else {

							String getLoginUrl = getString(R.string.login_url)
									+ "email="
									+ encodeQueryValue(PreferenceManager
											.getLoginUserName(mActivity))
									+ "&password="
									+ encodeQueryValue(PreferenceManager
											.getLoginPassword(mActivity))
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ encodeQueryValue(PreferenceManager
											.getDeviceToken(mActivity))
									+ "&authorized=1&name="
									+ encodeQueryValue(PreferenceManager
											.getDeviceName(mActivity));

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(getLoginUrl);
						}

						// On 200 the recursive postData call overwrites response, so
						// runPostExecute reports the retry's outcome rather than the first 401.
						switch (loginResponse.code) {
						case 200:
							// the new session is kept, else the retry is refused again
							DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
							postData();
							break;
						// Same maintenance handling as the outer 503 branch, this time triggered
						// by the login request.
						case 503: // Server under maintenance.
							mActivity.finish();
							Intent mainIntent = new Intent(mActivity,
								MaintenanceActivity.class);
							// NEW_TASK with CLEAR_TASK starts MaintenanceActivity in a fresh task
							// that contains no other activity.
							mainIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										|
										Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mainIntent);
							break;
						// Any other login result clears the session and disconnects on the UI
						// thread.
						default: // Failed to authenticate.

							PreferenceManager.setSessionID(null,
									mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						
							break;
						}
					}
					break;
				
				case 503:
					// Server under maintenance.
					mActivity.finish();
					Intent mainIntent = new Intent(mActivity,
							MaintenanceActivity.class);
					mainIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									|
									Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mainIntent);
					break;
				// Any other code shows the raw response body as the toast text.
				default:
					showToast(response.content);
					break;
				}
				
		
			} catch (Exception e) {
				Logger.e(TAG, "",e);
			}
		
			}
		
		/**
		 * Acts only on a 200. Names, zipcode and email are saved at once. Birthday and courtesy
		 * are saved only when OK is pressed, and OK also goes back. The dialog is cancelable, so
		 * dismissing it with back keeps the old birthday and courtesy in preferences.
		 */
		public void runPostExecute(){
			
			try {
				if (response.code==200) {
									
					PreferenceManager
							.setFirstName(first_name, mActivity);
					PreferenceManager.setLastName(
							last_name, mActivity);
					PreferenceManager
							.setZipcode(zipcode, mActivity);
					PreferenceManager.setEmail(email,
							mActivity);
					
					AlertDialog.Builder builder_alert = new AlertDialog.Builder(
							mActivity);
					builder_alert.setTitle(mActivity.getResources()
							.getString(
									R.string.app_name));
					builder_alert.setMessage(getResources().getString(
							R.string.info_update_success));
					builder_alert.setCancelable(true);

					builder_alert.setPositiveButton(mActivity
							.getResources().getString(
									R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									
									PreferenceManager
											.setFirstName(first_name, mActivity);
									PreferenceManager
											.setLastName(last_name, mActivity);
									PreferenceManager
											.setZipcode(zipcode, mActivity);
									PreferenceManager
											.setBirthday(birthDay, mActivity);
									PreferenceManager.setCourtesy(
											Integer.toString(index),
											mActivity);
									
									dialog.dismiss();
								
									onBackPress();
								}
							});
					builder_alert.create().show();

				} 
			} catch (Exception e) {
				Logger.e(TAG, "",e);
			}
			
		}
		
	
	}
	
	/**
	 * Copies the stored profile into the shared fields, then into the views, skipping empty values
	 * and the literal text "null". Must run after the views are bound in onCreateView.
	 */
	public void displayData() {
	
		email = PreferenceManager.getEmail(mActivity);
		first_name = PreferenceManager.getFirstName(mActivity);
		last_name = PreferenceManager.getLastName(mActivity);
		courtesy = PreferenceManager.getCourtesy(mActivity);
		birthDay = PreferenceManager.getBirthday(mActivity);		
		zipcode = PreferenceManager.getZipcode(mActivity);
		
		if (!TextUtils.isEmpty(first_name) && first_name.equals("null") == false) {			
			first_name_ediText.setText(first_name);
		}
		if (!TextUtils.isEmpty(last_name) && last_name.equals("null") == false) {
			last_name_ediText.setText(last_name);
		}
		if (!TextUtils.isEmpty(email) && email.equals("null") == false) {
			email_ediText.setText(email);
		}
		if (!TextUtils.isEmpty(zipcode) &&zipcode.equals("null") == false) {
			zipcode_ediText.setText(zipcode);
		}
		// Only "0", "1" and "2" set a label and index. Any other stored value leaves the courtesy
		// view as inflated and index at 0.
		if (!TextUtils.isEmpty(courtesy) && courtesy.equals("null")==false) {
			if(courtesy.equals("0")){
				
				sex_spinner.setText(getString(R.string.sex0));
				index=0;
				
			}else if(courtesy.equals("1")){
				
				sex_spinner.setText(getString(R.string.sex1));
				index=1;
				
			}else if(courtesy.equals("2")){
				
				sex_spinner.setText(getString(R.string.sex2));
				index=2;
				
			}			
		}
		if(!TextUtils.isEmpty(birthDay)&& birthDay.equals("null")==false){
			
			date_de_naissance_tv.setText(birthDay);
			
		}
		// The form is revealed only after it has been filled, so stale or empty fields are never
		// shown.
		whole_layout.setVisibility(View.VISIBLE);
			
		
	}
	
	
    /**
     * Shows the courtesy choices in an untitled, cancelable dialog. The clicked position becomes
     * index, so the order of R.array.sex_dropdown must match the codes 0, 1 and 2 that displayData
     * reads.
     */
    public void showSexDialog()
    {
    	final Dialog dialog = new Dialog(mActivity);
		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);		
		dialog.setCancelable(true);		
		ListView modeList = (ListView) dialog.findViewById(R.id.listview);
		
		sexStrArray =getResources().getStringArray(R.array.sex_dropdown);

        ArrayList<String> categoryArrList = new ArrayList<String>(Arrays.asList(sexStrArray));        
               
		modeList.setAdapter(new DialogListAdapter(categoryArrList));

		dialog.show();
		// The listener is attached after show(). No click can arrive before this method returns on
		// the UI thread, so the order is harmless.
		modeList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {			
				
							 // The index of the selected item				                
				                index = arg2;				              
				                dialog.cancel();
				                
				                // The cast holds because DialogListAdapter.getView returns the
				                // TextView itself rather than its inflated parent.
				                TextView tv =(TextView)arg1;
					
					            sex_spinner.setText(tv.getText().toString());
	
			}
		});

    }
    /**
     * Adapter for the courtesy list. It ignores convertView and inflates a fresh row each time,
     * which is acceptable for a short fixed list.
     */
    private class DialogListAdapter extends BaseAdapter {

		private final ArrayList<String> data;

		public DialogListAdapter(final ArrayList<String> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(final int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The row id is the position, which is also the courtesy code.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			LayoutInflater mInflater = mActivity.getLayoutInflater();
			View view = mInflater.inflate(R.layout.alert_list_row, parent, false);
			TextView mRegionHeader = (TextView) view
					.findViewById(R.id.spinnerText);
			mRegionHeader.setTypeface(helevita_regular);
			mRegionHeader.setText(data.get(position));
			
			// Returns the inner TextView rather than the inflated root; showSexDialog's click
			// handler depends on this.
			return mRegionHeader;
		}
	}
	
	
	/**
	 * Each menu callback runs the base behaviour and calls returnFragmentByName with
	 * "MyProfileListFragment". It then replaces content_frame with the target fragment under a tag
	 * and adds the change to the back stack, so back returns to the previous screen.
	 */
	@Override
	protected void callParamEmail() {		
		super.callParamEmail();
		
		mActivity.returnFragmentByName("MyProfileListFragment");

		Fragment fragment = null;
		fragment = new GeneralEmailFragment();
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment,
				"GeneralEmailFragment");
		// The back-stack entry is named after the fragment's tag, so it can be found by that name.
		fragmentTransaction.addToBackStack("GeneralEmailFragment");
		fragmentTransaction.commit();		
	}
	
	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		
		mActivity.returnFragmentByName("MyProfileListFragment");

		Fragment fragment = null;
		fragment = new GeneralSmartPhoneFragment();
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment,
				"GeneralSmartPhoneFragment");
		fragmentTransaction.addToBackStack("GeneralSmartPhoneFragment");
		fragmentTransaction.commit();
		
	}
	
	@Override
	protected void callParamAddress() {
		super.callParamAddress();

		mActivity.returnFragmentByName("MyProfileListFragment");

		Fragment fragment = null;
		fragment = new ParamFavoriteFragment();
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment,
				"ParamFavoriteFragment");
		fragmentTransaction.addToBackStack("ParamFavoriteFragment");
		fragmentTransaction.commit();

	}
	
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");

		Fragment fragment = null;
		fragment = new ParamPublicationFragment();
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment,
				"ParamPublicationFragment");
		// Unlike the other menu callbacks, this back-stack entry is unnamed, so it cannot be
		// popped by name.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	 
	
	
}
