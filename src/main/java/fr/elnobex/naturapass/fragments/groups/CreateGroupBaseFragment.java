/*
 * Binds the header back and cancel buttons of a group-creation screen and keeps the edit and
 * dashboard flags. Back returns to the dashboard when fromDB is set and otherwise goes back one
 * step. Cancel shows a group alert built from the stored flags.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class CreateGroupBaseFragment extends BaseFragment {

    protected boolean isUpdateGroup = false;
    protected RelativeLayout btn_back, btn_cancel;
    protected boolean fromEdit = false, fromDB = false;



    /**
     * With a null view the method returns before binding anything or storing the flags.
     */
    protected void handleHeaderBotton(View v, boolean fromEdit, boolean fromDB) {
        if (v == null)
            return;

        btn_back = (RelativeLayout) v.findViewById(R.id.btn_previous);
        btn_cancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This reads the method parameter, which shadows the field, so the value passed at
                // binding time decides.
                if (fromDB) {
                    mActivity.returnToDashboard();
                } else
                    onBackPress();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        // The fields are set here because onCancelClick reads them rather than the parameters.
        this.fromEdit = fromEdit;
        this.fromDB = fromDB;
    }

    protected void onCancelClick() {
        showAlertChasseGroup(NPConstants.FROM_GROUP, fromEdit, fromDB);
    }


}
