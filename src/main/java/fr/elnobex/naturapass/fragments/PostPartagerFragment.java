/*
 * Lets the user pick one of five audiences for a publication and, optionally, a set of groups to
 * share it with. On creation it reads preselected group ids from the "i_group_id" argument and
 * starts a background request for the user's groups. Each fetched group is marked selected when
 * its id is among those arguments. A tap on an audience row writes the chosen option to
 * preferences at once. The group choice lives on the MesGroupes items until saveData, called from
 * onDetach, stores it as a comma-separated id list. A 401 from the group request leads to a fresh
 * login and a retry, or to a disconnect.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupes;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for Publication Post to Partager Layout
 */
public class PostPartagerFragment extends BaseFragment {
	private final String TAG = PostPartagerFragment.class.getName();
	private TextView sauf_selected_tv;
	private RelativeLayout moiView,amisView,membresView,publicView;
	/**
	 * These five images act as one radio group: the chosen box shows check_active and carries the
	 * tag "true", the rest show check and "false", and checkbox n+1 stands for share option n.
	 */
	private ImageView checkbox1,checkbox2,checkbox3,checkbox4,checkbox5;
	private TextView suivant_tv,pub_un_msg,partager_sauf_tv;
	private LinearLayout layout_publier,layout_partage;
	private RelativeLayout group_layout;
	private ExpandableHeightListView listview;
	private GroupListAdapater adapater;
	/**
	 * The list the adapter reads; runPostExecute refills this same instance, and the selected flag
	 * of each item is what saveData stores.
	 */
	private ArrayList<MesGroupes> mesGroupesList=new ArrayList<MesGroupes>();
	/**
	 * Ids split from the "i_group_id" argument, for example "12,40" gives {"12","40"}; null when
	 * the argument is absent or empty, in which case isExisted never matches.
	 */
	private String[] groupIDs;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.partager_layout, container,false);
		// Without a non-empty argument groupIDs stays null, so no fetched group starts selected.
		if(getArguments() != null)
		{
			String groups=getArguments().getString("i_group_id");	
			if(!TextUtils.isEmpty(groups)){
				groupIDs=groups.split(",");
				Logger.d(TAG, "Group:"+groups+", size="+groupIDs.length);
			}
			
		}
		pub_un_msg=(TextView) view.findViewById(R.id.pub_un_msg);
		sauf_selected_tv= (TextView) view.findViewById(R.id.sauf_selected_tv);
		
		suivant_tv= (TextView) view.findViewById(R.id.suivant_tv);
		partager_sauf_tv= (TextView) view.findViewById(R.id.partager_sauf);
		
		checkbox1 = (ImageView) view.findViewById(R.id.checkbox1);
		checkbox2 = (ImageView) view.findViewById(R.id.checkbox2);
		checkbox3 = (ImageView) view.findViewById(R.id.checkbox3);
		checkbox4 = (ImageView) view.findViewById(R.id.checkbox4);
		checkbox5 = (ImageView) view.findViewById(R.id.checkbox5);


		layout_publier = (LinearLayout) view.findViewById(R.id.layout_publier);
		layout_partage = (LinearLayout) view.findViewById(R.id.layout_partage);

		group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
		// Kept hidden until the group request returns 200 and runPostExecute reveals it.
		group_layout.setVisibility(View.GONE);
		moiView = (RelativeLayout) view.findViewById(R.id.moi_layout);
		amisView = (RelativeLayout) view.findViewById(R.id.amis_layout);
		membresView = (RelativeLayout) view.findViewById(R.id.natura_layout);
		publicView = (RelativeLayout) view.findViewById(R.id.public_layout);
		listview = (ExpandableHeightListView)view.findViewById(R.id.listGroup);

		listview.setExpanded(true);
		adapater=new GroupListAdapater();
		listview.setAdapter(adapater);

		// With no connection only the alert is shown, so the group section stays hidden and
		// mesGroupesList stays empty.
		if (InternetConnection.isConnected(mActivity)) {
        	 new GetGroupesDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {				
			CommonMethods.showAlertNoNetwork(mActivity,false );
		} 
		
		// The default sharing value is copied into the current publication option, so the
		// preference holds a value even if the user taps nothing; values 0 to 4 each pick one box
		// below, and any other value sets no image or tag here.
		int selected=PreferenceManager.getDefaultSharing(mActivity);
		PreferenceManager.setPublicationSettingShareOption(""+selected, mActivity);
		
		if(selected==0)
		{	
			checkbox1.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			checkbox3.setImageResource(R.drawable.check);
			checkbox4.setImageResource(R.drawable.check);
			checkbox5.setImageResource(R.drawable.check);
			
			checkbox1.setTag("true");
			checkbox2.setTag("false");
			checkbox3.setTag("false");
			checkbox4.setTag("false");
			checkbox5.setTag("false");
		}
		
		if(selected==1)
		{	
			checkbox2.setImageResource(R.drawable.check_active);
			checkbox1.setImageResource(R.drawable.check);
			checkbox3.setImageResource(R.drawable.check);
			checkbox4.setImageResource(R.drawable.check);
			checkbox5.setImageResource(R.drawable.check);
			
			checkbox2.setTag("true");
			checkbox1.setTag("false");
			checkbox3.setTag("false");
			checkbox4.setTag("false");
			checkbox5.setTag("false");
		}
		
		if(selected==2)
		{	
			checkbox3.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			checkbox1.setImageResource(R.drawable.check);
			checkbox4.setImageResource(R.drawable.check);
			checkbox5.setImageResource(R.drawable.check);
			
			checkbox3.setTag("true");
			checkbox2.setTag("false");
			checkbox1.setTag("false");
			checkbox4.setTag("false");
			checkbox5.setTag("false");
		}

		if(selected==3)
		{	
			checkbox4.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			checkbox3.setImageResource(R.drawable.check);
			checkbox1.setImageResource(R.drawable.check);
			checkbox5.setImageResource(R.drawable.check);
			
			checkbox4.setTag("true");
			checkbox2.setTag("false");
			checkbox3.setTag("false");
			checkbox1.setTag("false");
			checkbox5.setTag("false");
		}	
		
		if(selected==4)
		{	
			checkbox5.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			checkbox3.setImageResource(R.drawable.check);
			checkbox4.setImageResource(R.drawable.check);
			checkbox1.setImageResource(R.drawable.check);
			
			checkbox5.setTag("true");
			checkbox2.setTag("false");
			checkbox3.setTag("false");
			checkbox4.setTag("false");
			checkbox1.setTag("false");
			
		}
		
		// Returns to the previous screen through the activity's back handling.
		layout_publier.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {	
				mActivity.onBackPressed();
			}
		});
		
		// Shows AmisFragment in content_frame; adding the transaction to the back stack lets back
		// return to this screen.
		layout_partage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				AmisFragment pubPostPartagerFragment = new AmisFragment();
				FragmentManager fragmentManager = mActivity.getSupportFragmentManager(); 
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.replace(R.id.content_frame, pubPostPartagerFragment , "AmisFragment").commit();	
			}
		});
		
		// Each audience row acts only when its box is not yet chosen: it writes its option, then
		// resets all five images and tags so exactly one box is active. This row writes option
		// "0".
		moiView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(checkbox1.getTag().equals("false"))
				{
					PreferenceManager.setPublicationSettingShareOption("0", mActivity);
					
					checkbox1.setImageResource(R.drawable.check_active);
					checkbox2.setImageResource(R.drawable.check);
					checkbox3.setImageResource(R.drawable.check);
					checkbox4.setImageResource(R.drawable.check);
					checkbox5.setImageResource(R.drawable.check);
					
					checkbox1.setTag("true");
					checkbox2.setTag("false");
					checkbox3.setTag("false");
					checkbox4.setTag("false");
					checkbox5.setTag("false");
				}
			}
		});
		
		// Writes option "1" and makes checkbox2 the only active box.
		amisView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(checkbox2.getTag().equals("false"))
				{
					PreferenceManager.setPublicationSettingShareOption("1", mActivity);
					
					checkbox2.setImageResource(R.drawable.check_active);
					checkbox1.setImageResource(R.drawable.check);
					checkbox3.setImageResource(R.drawable.check);
					checkbox4.setImageResource(R.drawable.check);
					checkbox5.setImageResource(R.drawable.check);
					
					checkbox2.setTag("true");
					checkbox1.setTag("false");
					checkbox3.setTag("false");
					checkbox4.setTag("false");
					checkbox5.setTag("false");
				}
			}
		});
		
		// This row drives checkbox4 and option "3"; option "2" (checkbox3) is applied only from
		// the stored default above.
		membresView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {

				if(checkbox4.getTag().equals("false"))
				{
					PreferenceManager.setPublicationSettingShareOption("3", mActivity);
					
					checkbox4.setImageResource(R.drawable.check_active);
					checkbox2.setImageResource(R.drawable.check);
					checkbox3.setImageResource(R.drawable.check);
					checkbox1.setImageResource(R.drawable.check);
					checkbox5.setImageResource(R.drawable.check);
					
					checkbox4.setTag("true");
					checkbox2.setTag("false");
					checkbox3.setTag("false");
					checkbox1.setTag("false");
					checkbox5.setTag("false");
				}
			}
		});
		
		// Writes option "4" and makes checkbox5 the only active box.
		publicView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(checkbox5.getTag().equals("false"))
				{
					PreferenceManager.setPublicationSettingShareOption("4", mActivity);
					
					checkbox5.setImageResource(R.drawable.check_active);
					checkbox2.setImageResource(R.drawable.check);
					checkbox3.setImageResource(R.drawable.check);
					checkbox4.setImageResource(R.drawable.check);
					checkbox1.setImageResource(R.drawable.check);
					
					checkbox5.setTag("true");
					checkbox2.setTag("false");
					checkbox3.setTag("false");
					checkbox4.setTag("false");
					checkbox1.setTag("false");
				}
			}
		});
		
		
		setupViews(view, true);
		pub_un_msg.setTypeface(helevita_bold);
		partager_sauf_tv.setTypeface(helevita_bold);
		suivant_tv.setTypeface(helevita_bold);
		
		return view;

	}
	
	
	
	/**
	 * Binds one row per entry of mesGroupesList. Selection is kept on the MesGroupes object, not
	 * on the row, so a recycled row is brought up to date on every bind.
	 */
	public class GroupListAdapater extends BaseAdapter
	{
		private LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		public GroupListAdapater() {
			
		}
		
		@Override
		public int getCount() {	
			return mesGroupesList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			
			final ViewHolder viewHolder;
			// A fresh row gets its child views looked up once and cached in a ViewHolder on its
			// tag; a recycled row reuses that holder.
			if(v ==null)
			{
				v = inflater.inflate(R.layout.share_group_list_item,parent,false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.text_tv);
				viewHolder.ivLogo = (ImageView) v.findViewById(R.id.logo_image);
				viewHolder.cbState = (ImageView) v.findViewById(R.id.chkState);
				viewHolder.mRelativeLayoutMain = (RelativeLayout) v.findViewById(R.id.text_layout);
				v.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) v.getTag();
			}
			
			// Read by position on each bind, so a recycled row now shows and toggles the group at
			// this position.
			final MesGroupes mesGroupes = mesGroupesList.get(position);

			viewHolder.ivLogo.setImageResource(R.drawable.soucia_icon);
			viewHolder.tvTitle.setTypeface(helevita_regular);
			viewHolder.tvTitle.setTextColor(getResources().getColor(R.color.partager_gray));
			// org.json returns a JSON null from getString as the text "null", so that text is
			// treated like an empty name and no title is set.
			if (!TextUtils.isEmpty(mesGroupes.getGroupName()) && !mesGroupes.getGroupName().equals("null"))
				viewHolder.tvTitle.setText(mesGroupes.getGroupName());
			
			viewHolder.cbState.setSelected(mesGroupes.isSelected());
			
			// The listener is set again on every bind so it captures the current group and holder.
			viewHolder.mRelativeLayoutMain.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Flips the model flag and the checkbox together; saveData later reads only
					// the model flag.
					if(mesGroupes.isSelected())
					{
						viewHolder.cbState.setSelected(false);
						mesGroupes.setSelected(false);
					}
					else{
						viewHolder.cbState.setSelected(true);
						mesGroupes.setSelected(true);
					}
					
				}
			});
			
			return v;
		}
		

		class ViewHolder
		{	
			ImageView ivLogo,cbState;
			TextView tvTitle;
			RelativeLayout mRelativeLayoutMain;
		}
	}

	
	/**
	 * Refreshes the label from preferences on every resume, so a value changed while this fragment
	 * was hidden shows on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(getClass().getName(), "call onResume");
		setData();
	}
	
	public void setData()
	{
		sauf_selected_tv.setText(PreferenceManager.getWithOutName(mActivity));
	}
	
	/**
	 * Group choices are written out when the fragment detaches.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		saveData();
	}
	
	/**
	 * Appends "id," for each selected group and then strips the trailing comma. Example: groups 12
	 * and 40 selected gives "12,40," and then "12,40". With groups loaded and none selected an
	 * empty string is saved. With an empty list, such as after a failed fetch, the key is left as
	 * it was.
	 */
	public void saveData()
	{
		Logger.d(getClass().getName(), "Save Data to Preference:"+mesGroupesList.size());
		StringBuilder groups=new StringBuilder();
		int size=0;
		
		for(MesGroupes groupes:mesGroupesList)
		{
			if(groupes.isSelected())
			{
				groups.append(groupes.getGroupID()).append(",");
				size++;
			}
		}
		
		if(size>0){
  		  String str=groups.toString();
  		  String grp=str.substring(0, str.length()-1);
  		  Logger.d(TAG, "List Group:"+grp);
  		  PreferenceUtils.saveString("publication_group_ids", grp, mActivity);	
  		}else if(!mesGroupesList.isEmpty()){
  		  PreferenceUtils.saveString("publication_group_ids", "", mActivity);
  		}
	}
	

	/**
	 * Fetches the user's groups off the main thread into tmpMesGroupesList; runPostExecute
	 * publishes them on the main thread.
	 */
	private class GetGroupesDoInBackround extends AsyncTask<Void, Void, Void> {
		private ArrayList<MesGroupes> tmpMesGroupesList;
		private WebResponse response,loginResponse;
		private JSONObject jsonObj;
		private Intent intent;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			tmpMesGroupesList = new ArrayList<MesGroupes>();
			 // Preset to 400 so runPostExecute skips publishing if the request throws before
			 // response is assigned.
			 response = new WebResponse();
			    response.code = 400;	            
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try
			{
				getWebserviceDetails();
			}
			catch (Exception e) {
	 			Logger.e(TAG, "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Results are applied only while the fragment is still attached to its activity.
			if (isAdded())
			{
				runPostExecute();
				showProgressDialog(false);
			}
		}
		

		/**
		 * Runs on the worker thread. Builds users_url/{userId}/groupes_url, parses the "groups"
		 * array on 200, and handles session and maintenance codes.
		 */
		public void getWebserviceDetails() {	  	
			try{
				String URL = getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" +  getString(R.string.groupes_url);
			    response = BaseWebService.getInstance().get(URL);	  	            
			    switch(response.code)
			    {
			    	case 200 :
			    		jsonObj = new JSONObject(response.content);
	 
			   			JSONArray grupoesArrayAry = jsonObj.getJSONArray("groups");

			   			// Each group is built only from the keys present; absent keys leave the
			   			// MesGroupes defaults.
			   			for (int i = 0; i < grupoesArrayAry.length(); i++){

			   				MesGroupes groupes = new MesGroupes();
			   			    JSONObject obj = grupoesArrayAry.getJSONObject(i);
			   			    if(obj.has("id")) groupes.setGroupID(obj.getInt("id"));
						    if(obj.has("grouptag")) groupes.setGroupTag(obj.getString("grouptag"));
						    if(obj.has("name")) groupes.setGroupName(obj.getString("name"));
						    if(obj.has("description")) groupes.setDesc(obj.getString("description"));
						    
						    // The int id is turned into text to compare with the argument ids, for
						    // example 40 becomes "40".
						    if(isExisted(""+groupes.getGroupID())) {
						    	 groupes.setSelected(true);
						    }else {groupes.setSelected(false);}
						    
						   
			   			    tmpMesGroupesList.add(groupes);
					    }
	
			   			break;
				    // Without a saved login the session is cleared and the user disconnected. With
				    // one, the app logs in again by Facebook id or by email and password. On
				    // success it saves the profile and calls getWebserviceDetails again, so
				    // response and the temporary list come from the retry.
				    case 401: {
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							// deConnect is posted to the UI thread because this code runs on the
							// worker thread.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							String logg_URL = null;
							// The Facebook route sends the stored Facebook user id; the other
							// route sends the URL-encoded login email and the stored password.
							if (PreferenceManager.isFBLogin(mActivity)) {
								logg_URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse=BaseWebService.getInstance().getWithoutSession(logg_URL);
							} else {
								logg_URL = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								loginResponse=BaseWebService.getInstance().getWithoutSession(logg_URL);
							}
							
							// A 503 on the login closes this activity and opens
							// MaintenanceActivity as the only task.
							if(loginResponse.code == 503)
		    		 		 {
		    		 			mActivity.finish();
		    		 			Intent intent = new Intent(mActivity,MaintenanceActivity.class);
		    		 			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		 			startActivity(intent);
		    		 		 }
		    		 		else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									getWebserviceDetails();										
								}
							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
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
				    	break;
				    // Same maintenance handling as for the login's 503, applied to the group
				    // request itself.
				    case 503:
				    	mActivity.finish();
		    		 	intent = new Intent(mActivity,MaintenanceActivity.class);
		    		 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		 	startActivity(intent);
		    		 	break;
				    case 1000:
				    	showToast(response.content);
				    	break;
			    } 
			}catch (Exception e) {
	 			Logger.e(TAG, "", e);
			}		

		}

		/**
		 * Runs on the main thread. It publishes the parsed groups only for a 200 and fills the
		 * existing mesGroupesList in place, so the adapter keeps reading the same instance.
		 */
		public void runPostExecute() {
			   try
			   {
				   if (response.code == 200) 
				   {
					   if(tmpMesGroupesList != null)
					   {
						   if(mesGroupesList == null)
						   {
							   mesGroupesList=new ArrayList<MesGroupes>();
						   }
						   else
						   {
							   mesGroupesList.clear();
						   }
						   // The copy happens here rather than during parsing, so the adapter
						   // never sees the list change on the worker thread.
						   mesGroupesList.addAll(tmpMesGroupesList);
						   adapater.notifyDataSetChanged();
						   
						   group_layout.setVisibility(View.VISIBLE);
					   }	
					   else
					   {
						   group_layout.setVisibility(View.GONE);
					   }
				   }
			   }
			   catch (Exception e) {
		 			Logger.e(TAG, "", e);
			   }
		}
	}
	
	/**
	 * Exact string match of id against the argument ids; returns false when there are none.
	 */
	private boolean isExisted(String id)
	{	
		
		if(groupIDs!=null)
		{
			for(String str:groupIDs)
			{
				 if(str.equals(id))
				 {
				   return true;
				 }
			}
		}
		
		return false;
	}

}
