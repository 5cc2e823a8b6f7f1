/*
 * Last screen of a group's creation: nothing is loaded or sent here, and its one button leaves the
 * screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;

/**
 * The end of a group's creation: back to my groups (which reload and show it), or to the
 * dashboard when the creation started there.
 */
public class CreateGroupSuccess extends CreateGroupBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_success_layout, container, false);
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        TextView title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        TextView return_tv = (TextView) rootView.findViewById(R.id.return_tv);
        RelativeLayout layout_continue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        // Selected so the button shows as active at once, since nothing needs choosing.
        layout_continue.setSelected(true);
        layout_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If returnFragmentByName returns false, meaning there is no MesGroupFragment to
                // go back to, the user is sent to the dashboard.
                if (!mActivity.returnFragmentByName("MesGroupFragment"))
                    mActivity.returnToDashboard();
            }
        });
        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);
        return_tv.setTypeface(helevita_bold);
        return rootView;
    }
}
