package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The communes to hunt in, to add to the profile (ProfileCityFragment lists them).
 */
public class ProfileAddCityFragment extends ProfileChoiceFragment {

    @Override
    protected int title() {
        return R.string.hunt_city_title;
    }

    @Override
    protected String listUrl(String search) {
        return "v2/user/profile/huntlocation/cities?name=" + search;
    }

    @Override
    protected String listKey() {
        return "cities";
    }

    @Override
    protected String itemUrl(int id) {
        return "v2/users/" + id + "/profile/huntlocation/city";
    }

    @Override
    protected String changedFlag() {
        return "hunt_city_change";
    }
}
