/*
 * Asks a yes/no question after the hunt is set up: yes opens the group choice flow with the hunt
 * id, and no either returns to the hunt editor or shows the creation success screen. The caller's
 * from tag picks between those two, and the id read from chasseID sets the header mode.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;

public class CreateChasseImportGroup extends CreateChasseBaseFragment {

	private View rootView;
	private TextView title_tv;

	/**
	 * Caller tag that decides whether no means going back or showing success.
	 */
	private String from = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_chasse_import_group_layout, null);

		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		Button btn_non = (Button) rootView.findViewById(R.id.btn_non);
		Button btn_oui = (Button) rootView.findViewById(R.id.btn_oui);

		btn_non.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCreateSuccess();
			}
		});

		btn_oui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showChoiceGroup();
			}
		});

		// chasseID defaults to 0 when missing, which leaves the header in creation mode.
		if (getArguments() != null) {
			from = getArguments().getString("from");
			loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
			loungeID = getArguments().getInt("chasseID");
		}

		handleHeaderBotton(rootView, (loungeID > 0 ? true : false));
		setupViews(rootView, true);
		title_tv.setTypeface(helevita_bold);

		return rootView;
	}
	
	/**
	 * This method is used to show the group choice step.
	 */
	private void showChoiceGroup() {
		Bundle mBundle = new Bundle();
		// The hunt id and the caller's from tag are forwarded unchanged, so the group choice flow
		// sees the same origin as this screen.
		mBundle.putInt("chasseID", loungeID);
		mBundle.putString("from", from);

		FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		CreateChasseChoiceGroupStep1 mCreateChasseChoiceGroupStep1 = new CreateChasseChoiceGroupStep1();
		mCreateChasseChoiceGroupStep1.setArguments(mBundle);
		mFragmentTransaction.replace(R.id.content_frame, mCreateChasseChoiceGroupStep1, "CreateChasseChoiceGroupStep1");
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	/**
	 * This method is used to show the success screen, or to go back when editing.
	 */
	private void showCreateSuccess() {

		// Only the hunt editor's tag pops back. CreateChasseSelectGroupAgendaStep1 passes its own
		// name here, so arriving from it always leads to the success screen.
		if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
			onBackPress();
		}
		else {
			// The success screen is opened without arguments and is added to the back stack like
			// the other steps.
			CreateChasseSuccess mCreateChasseSuccess = new CreateChasseSuccess();
			FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
			FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.content_frame, mCreateChasseSuccess, "CreateChasseSuccess");
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commit();
		}
	}

}
