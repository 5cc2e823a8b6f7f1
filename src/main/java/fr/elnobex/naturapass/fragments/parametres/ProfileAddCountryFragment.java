package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The countries to hunt in, to add to the profile (ProfileCountryFragment lists them).
 */
public class ProfileAddCountryFragment extends ProfileChoiceFragment {

    @Override
    protected int title() {
        return R.string.hunt_country_title;
    }

    @Override
    protected String listUrl(String search) {
        return "v2/user/profile/huntlocation/countries?name=" + search;
    }

    @Override
    protected String listKey() {
        return "countries";
    }

    @Override
    protected String itemUrl(int id) {
        return "v2/users/" + id + "/profile/huntlocation/country";
    }

    @Override
    protected String changedFlag() {
        return "hunt_country_change";
    }
}
