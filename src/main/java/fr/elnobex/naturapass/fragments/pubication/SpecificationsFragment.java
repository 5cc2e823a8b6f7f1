/*
 * Asks a yes-or-no question during publication and routes the flow from the answer. Yes opens
 * ChoixSpecFragment1. No empties the stored "obser_value" preference and opens PartageFragment.
 * Both keep the from origin, which is read from saved state or arguments with FROM_MUR as the
 * default. Both also add the step to the back stack so Back returns here. Cancel empties the same
 * preference and shows the publication alert.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class SpecificationsFragment extends BaseFragment implements
		View.OnClickListener {

	private Button btnNON, btnOUI;
	private RelativeLayout btnBack, btnCancel;

	private TextView tvLine1;
	private int from = NPConstants.FROM_MUR;

	public static SpecificationsFragment createInstance(int chasse) {

		Bundle b = new Bundle();
		b.putInt("from", chasse);
		SpecificationsFragment f = new SpecificationsFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments. Both fall back to FROM_MUR when the key is absent.
		if (savedInstanceState != null) {
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		} else {
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.specifications, container, false);

		btnNON = (Button) v.findViewById(R.id.btn_non);
		btnOUI = (Button) v.findViewById(R.id.btn_oui);
		btnBack = (RelativeLayout) v.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);

		tvLine1 = (TextView) v.findViewById(R.id.tv_line_1);

		btnOUI.setOnClickListener(this);
		btnNON.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		setupViews(v, true);

		tvLine1.setTypeface(helevita_bold);

		return v;
	}

	@Override
	public void onClick(View v) {
		// A transaction is started on every click, but only the yes and no branches commit it.
		FragmentTransaction transaction = mActivity
				.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.btn_oui:
			// ChoixSpecFragment1 receives null for its first two arguments, plus the current
			// origin.
			transaction.addToBackStack(null);
			transaction.replace(R.id.content_frame,
					ChoixSpecFragment1.getInstance(null, null, from),
					"ChoixSpecFragment1").commit();
			break;
		case R.id.btn_non:
			// Empties the stored "obser_value" before PartageFragment is opened.
			PreferenceUtils.saveString("obser_value", "", mActivity);
			transaction.addToBackStack(null);
			transaction.replace(R.id.content_frame, PartageFragment.createInstance(null, from),
					"PartageFragment").commit();
			break;
		case R.id.btn_back:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// Cancelling also empties "obser_value" before the publication alert appears; the
			// listener ignores the result.
			PreferenceUtils.saveString("obser_value", "", mActivity);
			showAlertPublication(from, new AlertListener() {
				@Override
				public void finish(boolean isAdd) {

				}
			});

		default:
			break;
		}
	}

}
