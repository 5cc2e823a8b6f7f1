/*
 * First question of the agenda-group flow: yes opens CreateChasseSelectGroupAgendaStep2 to pick
 * groups, and no moves on to CreateChasseImportGroup, or returns when opened from the hunt editor.
 * Only the hunt id and the from tag travel with it.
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

public class CreateChasseSelectGroupAgendaStep1 extends CreateChasseBaseFragment {

	private View rootView;
	private TextView title_tv;

	/**
	 * Caller tag that decides whether no moves forward or goes back.
	 */
	private String from = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_chasse_select_group_agenda_step1, null);

		title_tv = (TextView) rootView.findViewById(R.id.title_tv);
		Button btn_non = (Button) rootView.findViewById(R.id.btn_non);
		Button btn_oui = (Button) rootView.findViewById(R.id.btn_oui);

		btn_non.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showImportGroup();
			}
		});

		btn_oui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showChoiceGroup();
			}
		});

		if (getArguments() != null) {
			// An explicit default of 0 marks creation mode when the caller gave no hunt id.
			loungeID = getArguments().getInt("chasseID", 0);
			from = getArguments().getString("from");
		}

		handleHeaderBotton(rootView, (loungeID > 0 ? true : false));
		setupViews(rootView, true);
		title_tv.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * This method is used to show Choice Agenda Group list.
	 */
	private void showChoiceGroup() {
		Bundle mBundle = new Bundle();
		// Both values are forwarded unchanged, so the agenda group picker sees the same hunt and
		// origin.
		mBundle.putInt("chasseID", loungeID);
		mBundle.putString("from", from);
		FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		CreateChasseSelectGroupAgendaStep2 mCreateChasseSelectGroupAgendaStep2 = new CreateChasseSelectGroupAgendaStep2();
		mCreateChasseSelectGroupAgendaStep2.setArguments(mBundle);
		mFragmentTransaction.replace(R.id.content_frame, mCreateChasseSelectGroupAgendaStep2, "CreateChasseSelectGroupAgendaStep2");
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	/**
	 * This method is used to show Import Chasse Group fragment.
	 */
	private void showImportGroup() {

		// Opened from the hunt editor, no simply returns to the editor instead of continuing with
		// the import question.
		if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {

			onBackPress();
		}
		else {

			CreateChasseImportGroup mCreateChasseImportGroup = new CreateChasseImportGroup();
			FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
			FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
			Bundle mBundleq = new Bundle();
			mBundleq.putInt("chasseID", loungeID);
			// The from tag is replaced with this screen's name, so on the import screen its no
			// button always shows the success screen rather than going back.
			mBundleq.putString("from", "CreateChasseSelectGroupAgendaStep1");
			mCreateChasseImportGroup.setArguments(mBundleq);
			mFragmentTransaction.replace(R.id.content_frame, mCreateChasseImportGroup, "CreateChasseImportGroup");
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commit();
		}
	}

}
