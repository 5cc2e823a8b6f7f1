/*
 * Lets the user pick observation categories from a tree, one level at a time, and posts the chosen
 * category ids with a group id to a hunt's publications-by-groups endpoint. The fragment
 * deep-copies the root Observation and shows one level's children through ItemAdapter. The
 * adapter's click handlers change the shared values list in place and toggle the next button's
 * enabled state. Back navigation uses getParent on the untouched root to climb one level, or falls
 * back to the base handling. On submit, PostDataInBackground sends the selections, re-logs in and
 * retries when the session has expired, then returns to the edit screen or shows a success screen.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class CreateChasseChoiceGroupStep3 extends CreateChasseBaseFragment implements OnClickListener {

	/**
	 * Acts as the next/validate button; its selected state mirrors isEnableSuivant.
	 */
	private RelativeLayout btn_suivant;
	private ExpandableHeightListView lstSpecNIV2;
	private ItemAdapter adapter;
	/**
	 * Root of the tree, never modified after onCreate, so getParent can always search it by id.
	 */
	private Observation observationParrent;
	/**
	 * Copy of the node whose children are currently listed; its id is what back navigation looks
	 * up.
	 */
	private Observation observationChild;
	/**
	 * Same list instance the adapter holds, so clearing and refilling it followed by
	 * notifyDataSetChanged swaps the displayed level.
	 */
	private ArrayList<Observation> values;
	private int chasseId;
	private int groupId;
	private String from;
	
	/**
	 * Gates the next button; true once at least one item on the shown level is selected.
	 */
	private boolean isEnableSuivant = false;
	
	/**
	 * The keys written here must match those read in onCreate and written in onSaveInstanceState.
	 */
	public static CreateChasseChoiceGroupStep3 getInstance(Observation obs, int chasseId,int groupId, String from){
		Bundle bundle = new Bundle();
		bundle.putSerializable("observation", obs);
		bundle.putInt("chasseID", chasseId);
		bundle.putInt("groupID", groupId);
		bundle.putString("from", from);
		CreateChasseChoiceGroupStep3 f = new CreateChasseChoiceGroupStep3();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments; without arguments the ids default to -1.
		if(savedInstanceState != null){
			observationParrent = (Observation) savedInstanceState.getSerializable("observation");
			chasseId = savedInstanceState.getInt("chasseID");
			groupId = savedInstanceState.getInt("groupID");
			from = savedInstanceState.getString("from");
		}else{
			observationParrent = (Observation) (getArguments() != null ? getArguments().getSerializable("observation") : null);
			chasseId = getArguments() != null ? getArguments().getInt("chasseID") : -1;
			groupId = getArguments() != null ? getArguments().getInt("groupID") : -1;
			from = getArguments() != null ? getArguments().getString("from") : null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putSerializable("observation", observationParrent);
		bundle.putInt("chasseID", chasseId);
		bundle.putInt("groupID", groupId);
		bundle.putString("from", from);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.create_chasse_import_group_step3, container, false);
		btn_suivant = (RelativeLayout) layout.findViewById(R.id.btn_suivant);
		lstSpecNIV2 = (ExpandableHeightListView) layout.findViewById(R.id.lst_choix_spec_niv2);
		lstSpecNIV2.setExpanded(false);
		
		TextView txtHeader = (TextView) layout.findViewById(R.id.etape_title_tv);
		TextView txtSuivant = (TextView) layout.findViewById(R.id.continue_tv);
		
		btn_suivant.setOnClickListener(this);

		// Work on a deep copy so browsing and selection flags never touch observationParrent.
		observationChild = (Observation) SerializationUtils.clone(observationParrent);
		// Uses the clone's own child list rather than a copy, so the adapter edits that list
		// directly.
		values = observationChild.childs;
		adapter = new ItemAdapter(mActivity, values);
		lstSpecNIV2.setAdapter(adapter);
		
		// Coming from the edit screen, the button reads as validate, and success returns there
		// (see onPostExecute).
		if(from != null && from.equalsIgnoreCase("EditChasseMainFragment")){
			txtSuivant.setText(R.string.valider);
		}
		
		setupViews(layout, true);
		// Header mode depends on whether a real hunt id, one greater than zero, was supplied.
		handleHeaderBotton(layout, chasseId > 0 ? true: false);
		
		txtHeader.setTypeface(helevita_bold);
		txtSuivant.setTypeface(helevita_bold);
		
		return layout;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_suivant) {
			// Taps are ignored until something on the current level is selected.
			if(!isEnableSuivant)
				return;
			if(ConnectivityUtils.isConnected(mActivity))
				new PostDataInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				showToast(R.string.no_internet);
		}
	}
	
	@Override
	public void onBackPress() {
		// For a tree root→A→B with B's children shown, getParent returns A, so A's children are
		// listed; when no node has a child with this id, the result is null and the base back
		// handling runs.
		Observation observation = getParent(observationParrent,observationChild.id);
		if(observation != null){
			Logger.d(getClass().getName(), "has parent");
			observationChild = (Observation) SerializationUtils.clone(observation);
			// Refill the same list instance instead of reassigning it, so the adapter keeps seeing
			// it.
			values.clear();
			values.addAll(observationChild.childs);
		    adapter.notifyDataSetChanged();
		    // The new level is taken from the untouched root, so the button is reset instead of
		    // being recomputed.
		    setEnabledNextButton(false);
		}else{
			Logger.d(getClass().getName(), "dont has parent");
			super.onBackPress();
		}
		
	}
    
	//Kiem tra xem co thu nao dc chon hay ko?
    public void checkSeleted(){
    	boolean isSelected = false;
    	for (Observation lst : values) {
    		if(lst.isSelected){
    			isSelected = true;
    			break;
    		}
		}
    	setEnabledNextButton(isSelected);
    }
    
    /**
     * Keeps the flag and the button's visual state in step.
     */
    public void setEnabledNextButton(boolean isEnabled){
    	this.isEnableSuivant = isEnabled;
    	btn_suivant.setSelected(isEnableSuivant);
    }

	public class ItemAdapter extends ArrayAdapter<Observation> {

		private Context context;
		private ArrayList<Observation> values;

		public ItemAdapter(Context context, ArrayList<Observation> values) {
			// No row resource is passed because getView inflates its own rows.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			final Observation obs;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.chasse_choice_group_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivCheckBox = (ImageView) convertView.findViewById(R.id.checkbox);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				viewHolder.rlCheckBox = (RelativeLayout) convertView.findViewById(R.id.rl_checkbox);
				viewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// obs is final so the listeners below capture this position's item; the listeners are
			// set again on every bind because rows are recycled.
			obs = values.get(position);
			viewHolder.ivCheckBox.setSelected(obs.isSelected);
			viewHolder.tvTitle.setText(obs.name);
			// The arrow appears only for items that have at least one child.
			viewHolder.arrow.setVisibility(obs.childs == null || (obs.childs != null && obs.childs.size() <=0) ? View.INVISIBLE : View.VISIBLE);
			
			viewHolder.rlCheckBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Turning an item off needs a rescan; turning one on can enable the button
					// directly.
					if(obs.isSelected){
						viewHolder.ivCheckBox.setSelected(false);
						obs.isSelected = false;
						checkSeleted();
					}else{
						viewHolder.ivCheckBox.setSelected(true);
						obs.isSelected = true;
						setEnabledNextButton(true);
					}
				}
			});
			
			viewHolder.rlContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An item with children drills in, and the shown list becomes a clone of its
					// children; a leaf row toggles exactly like its checkbox.
					if(obs.childs != null && obs.childs.size() > 0){
						observationChild = (Observation) SerializationUtils.clone(obs);
						values.clear();
						values.addAll(observationChild.childs);
						adapter.notifyDataSetChanged();
						setEnabledNextButton(false);;
					}else{
						if(obs.isSelected){
							viewHolder.ivCheckBox.setSelected(false);
							obs.isSelected = false;
							checkSeleted();
						}else{
							viewHolder.ivCheckBox.setSelected(true);
							obs.isSelected = true;
							setEnabledNextButton(true);
						}
					}
					
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView ivCheckBox, arrow;
			TextView tvTitle;
			RelativeLayout rlCheckBox,rlContent;
		}
	}
	
	
	/**
	 * Posts the selections off the UI thread, then navigates on success.
	 */
	private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response, loginResponse;
		private Intent intent;
		private JSONObject jsonObj;
		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Starts at a non-200 code so that onPostExecute only navigates when the request
			// really returns 200.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached before the task finished.
			if (isAdded()) {
				showProgressDialog(false);
				if(response.code == 200){
					if(from != null && from.equalsIgnoreCase("EditChasseMainFragment")){
						mActivity.returnFragmentByName("EditChasseMainFragment");
					}else{
						CreateChasseSuccess st = new CreateChasseSuccess();
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.content_frame, st, "CreateChasseSuccess");
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}
			super.onPostExecute(result);
		}

		public void getWebserviceDetails() {
			try {
				// With groupId 5 and items 12 and 14 selected, the body is
				// {"groups":[5],"categories":[12,14]}.
				String url = "v2/hunts/"+chasseId+"/publications/bygroups";
				JSONObject body = new JSONObject();
				JSONArray groups = new JSONArray();
				groups.put(groupId);
				body.put("groups", groups);
				JSONArray categories = new JSONArray();
				// Only selections on the level currently shown are sent.
				for (Observation lst : values) {
					if(lst.isSelected)
						categories.put(lst.id);
				}
				body.put("categories", categories);
				response = BaseWebService.getInstance().post(url, body.toString());
				switch (response.code) {
				// With no saved login, the session is cleared and deConnect runs on the UI thread.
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
						// Session expired: log in again with the saved credentials, then retry
						if (PreferenceManager.isFBLogin(mActivity))
							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
											+ PreferenceManager.getFBUserId(mActivity) + "&device="
											+ getString(R.string.android) + "&identifier="
											+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
											+ PreferenceManager.getDeviceName(mActivity));
						else
							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(getString(R.string.login_url) + "email="
											+ URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
											+ PreferenceManager.getLoginPassword(mActivity) + "&device="
											+ getString(R.string.android) + "&identifier="
											+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
											+ PreferenceManager.getDeviceName(mActivity));
						// A 503 during re-login leads to the maintenance screen, just like a 503
						// on the main request.
						if (loginResponse.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// The retry overwrites response, so onPostExecute acts on the
								// retried call's code.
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
						}
					}
					break;
				case 503:
					// Finishes this activity and opens the maintenance screen in a cleared task.
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 200:
					// A 200 reply may carry a "sqlite" array, which refreshes the cached map
					// publications.
					jsonObj = new JSONObject(response.content);
					if (jsonObj.has("sqlite"))
						CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObj.getJSONArray("sqlite"), false);
					break;
				case 1000:
					// Code 1000 carries a message in its content, which is shown to the user.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				// Failures are only logged; onPostExecute still acts on whatever response.code was
				// last set.
				Logger.e(getClass().getName(), "", e);
			}
		}
	}
	
	/**
	 * Depth-first search that returns the node whose direct children include id, or null when none
	 * does.
	 */
	public Observation getParent(Observation obser, int id) {
		// Every node searched must have a non-null childs list.
		int size = obser.childs.size();
		Observation hasParent = null;
		if(size > 0){
			for (Observation observation : obser.childs) {
				if(observation.id == id)
					return obser;
				else {
					 hasParent = getParent(observation, id);
					 if(hasParent != null)
						 break;
				}
			}
		}
		return hasParent;
	}
}
