/*
 * Builds the two-row menu of the addresses tab. Touching a row opens either the favourite
 * addresses screen or the favourite publications screen over this one, through menuView and show
 * from ParamTabFragment.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.R;

/**
 * The addresses tab of the settings: the favourite addresses and the favourite publications.
 */
public class ParamFavoriteFragment extends ParamTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the rows sets the positions that onEntry tests: 0 is the addresses row and
        // 1 is the favourite publications row.
        return menuView(inflater, container, PARAM_ADDRESS, R.string.pub_setting_adresses, new String[]{
                getString(R.string.pub_setting_adresses), getString(R.string.param_mes_publications_favorites)});
    }

    @Override
    protected void onEntry(int position) {
        // the new address form comes back to the list by this name
        if (position == 0)
            show(new ParamAdressFragment(), ParamAdressFragment.TAG);
        else
            show(new ParamFavoritePubFragment(), ParamFavoritePubFragment.TAG);
    }
}
