/*
 * Base class for hunt-creation step fragments. Subclasses pass their inflated view to
 * handleHeaderBotton, which wires the back button to onBackPress and the cancel button to
 * onCancelClick and records fromEdit. Cancel then shows the hunt/group alert using that flag.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class CreateChasseBaseFragment extends BaseFragment{

	protected RelativeLayout btn_cancel,btn_back;

	protected boolean isUpdateChasse = false;
	protected boolean fromEdit = false;


	protected void handleHeaderBotton(View rootview,boolean fromEdit1){

		// With a null view nothing is wired and fromEdit keeps its previous value.
		if (rootview == null){
			return;
		}

		btn_back             = (RelativeLayout) rootview.findViewById(R.id.btn_previous);
		btn_cancel           = (RelativeLayout) rootview.findViewById(R.id.btn_cancel);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClick();
			}
		});

		// Stored after wiring; onCancelClick reads the field at click time, so the latest call's
		// value is the one used.
		fromEdit = fromEdit1;
	}

	/**
	 * Subclasses may override this; by default it passes FROM_CHASSE, the stored fromEdit and
	 * false.
	 */
	protected void onCancelClick(){
		showAlertChasseGroup(NPConstants.FROM_CHASSE,fromEdit,false);
	}
}
