package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The hunt types of the profile: those practised ("from" 111) or those liked (112).
 */
public class ProfileHuntTypeFragment extends ProfileChoiceFragment {

    private String kind() {
        return getArguments().getInt("from") == 111 ? "practiced" : "liked";
    }

    @Override
    protected int title() {
        return getArguments().getInt("from") == 111 ? R.string.hunt_type_practiced : R.string.hunt_type_liked;
    }

    @Override
    protected String listUrl(String search) {
        return "v2/user/profile/hunttypes/" + kind() + "?name=" + search;
    }

    @Override
    protected String listKey() {
        return "hunttypes";
    }

    @Override
    protected String itemUrl(int id) {
        return "v2/users/" + id + "/profile/hunttype/" + kind();
    }

    @Override
    protected String changedFlag() {
        return "profile_refresh";
    }
}
