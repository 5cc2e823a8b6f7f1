/*
 * Builds the two-row menu of the general tab and opens either the publications setting screen or
 * the blacklist screen over it, using menuView and show from ParamTabFragment.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.mur.SettingBlacklistFragment;
import fr.elnobex.naturapass.fragments.mur.SettingPublicationFragment;

/**
 * The general tab of the settings: the publications setting and the blacklist, the screens of the
 * wall settings.
 */
public class ParamPublicationFragment extends ParamTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Row 0 is the publications setting and row 1 is the blacklist, matching the positions
        // that onEntry tests.
        return menuView(inflater, container, PARAM_PUB, R.string.param_tab_general, new String[]{
                getString(R.string.pub_setting_pub), getString(R.string.setting_blacklist_title)});
    }

    @Override
    protected void onEntry(int position) {
        // The publications setting goes on the back stack with no name, while the blacklist screen
        // is given the name "SettingBlacklistFragment".
        if (position == 0)
            show(new SettingPublicationFragment(), null);
        else
            show(new SettingBlacklistFragment(), "SettingBlacklistFragment");
    }
}
