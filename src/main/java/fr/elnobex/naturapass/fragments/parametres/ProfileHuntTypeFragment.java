package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;

import fr.elnobex.naturapass.R;

/**
 * The hunt types of the profile: those practised ("from" 111) or those liked (112).
 */
public class ProfileHuntTypeFragment extends ProfileChoiceFragment {

    public ProfileHuntTypeFragment() {
        super(R.string.hunt_type_liked, "v2/user/profile/hunttypes/liked?name=", "hunttypes",
                "/profile/hunttype/liked", "profile_refresh");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().getInt("from") == 111) {
            title = R.string.hunt_type_practiced;
            listUrl = "v2/user/profile/hunttypes/practiced?name=";
            itemPath = "/profile/hunttype/practiced";
        }
    }
}
