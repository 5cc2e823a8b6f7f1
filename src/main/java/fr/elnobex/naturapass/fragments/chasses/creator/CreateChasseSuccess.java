/*
 * Shows the final confirmation of the hunt flow and lets the user leave it. On creation it sets
 * the application's show-alert value to -1. It switches the intro text when preferences mark the
 * hunt as updated. Its continue button returns either to the group agenda screen or back to level
 * 2, depending on the application's current screen.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;

public class CreateChasseSuccess extends CreateChasseBaseFragment {
    private View rootView;
    private TextView publier_tv, intro_tv, title_tv;
    private RelativeLayout layout_publier;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_success_layout, null);
        ((NaturapassApplication) mActivity
                .getApplicationContext()).setShowAlertExist(-1);
        publier_tv = (TextView) rootView.findViewById(R.id.return_tv);
        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        // Starts selected so the continue button appears active at once.
        layout_publier.setSelected(true);

        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoungeView();

            }
        });
        setupViews(rootView, true);
        if(PreferenceManager.isLoungeUpdated(mActivity))
            intro_tv.setText(R.string.update_chasse_success);

        title_tv.setTypeface(helevita_bold);
        publier_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Navigation target depends on the application's current screen: FROM_GROUP returns to the
     * fragment named "GroupAgendaFragment", anything else calls returnToLevel(2).
     */
    public void getLoungeView() {
        // opened from a group's agenda screen
        if(((NaturapassApplication) mActivity
                .getApplicationContext()).getCurrentScreen() == NPConstants.FROM_GROUP)
            mActivity.returnFragmentByName("GroupAgendaFragment");
        else
            mActivity.returnToLevel(2);
    }
}
