/*
 * Third step of the hunt wizard: a single continue control passes every value received from step
 * two, plus the lounge object if one exists, on to step four. Beyond copying arguments into fields
 * and back into a new bundle, it has no logic of its own.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;

public class CreateChasseFragmentStep3 extends CreateChasseBaseFragment {

//--------------------------------------views-------------------------------------------------------------
	private View rootView;
	private TextView title_tv;
	private RelativeLayout layout_publier;

//---------------------------------------Variables----------------------------------------------------------
	
	private int access = 2;
	/**
	 * Wizard values carried forward unchanged. The defaults hold only when no arguments bundle
	 * arrives.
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
		// Because no parent is given, the layout parameters declared on the layout's root are not
		// applied against the container.
		rootView = inflater.inflate(R.layout.create_chasse_step3_layout, null);
		
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);

		
		// The continue control is drawn in its selected state from the start, since this step asks
		// nothing before continuing.
		layout_publier.setSelected(true);

		// The listener reads the fields only when tapped, after the argument loading below has
		// run.
		layout_publier.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showStep4();
			}
		});
		
		// Missing keys give null or 0. For example, a bundle without access sets access to 0
		// rather than keeping the default 2.
		if (getArguments() != null) {
			name = getArguments().getString("name");
			description = getArguments().getString("description");
			photo = getArguments().getString("photo");
			access=getArguments().getInt("access");
			meetDate = getArguments().getString("meetingDate");
			endDate = getArguments().getString("endDate");
			allow_add_pub = getArguments().getInt("allow_add_pub");
			allow_show_pub = getArguments().getInt("allow_show_pub");
			allow_add_discussion = getArguments().getInt("allow_add_discussion");
			allow_show_discussion = getArguments().getInt("allow_show_discussion");
			
			// Coming from step two's creation path this is null, so loungeID is not taken from it.
			loungeObject = getArguments().getParcelable("chasseObject");
			if(loungeObject!=null){
				loungeID = loungeObject.getLoungeId();
			}
		}
		
		handleHeaderBotton(rootView, (loungeID>0?true:false));
		setupViews(rootView, true);
		title_tv.setTypeface(helevita_bold);

		return rootView;
	}
	
	/**
	 * This method is used to show fourth step.
	 */
	private void showStep4(){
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
		// The lounge object is passed on as received, which is null on the creation path.
		bundle.putParcelable("chasseObject", loungeObject);
		// The from tag tells step four that it was opened from this screen.
		bundle.putString("from", "CreateChasseFragmentStep3");

		FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		CreateChasseFragmentStep4 mCreateChasseFragmentStep4 = new CreateChasseFragmentStep4();
		mCreateChasseFragmentStep4.setArguments(bundle);
		mFragmentTransaction.replace(R.id.content_frame, mCreateChasseFragmentStep4, "CreateChasseFragmentStep4");
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}
	
}
