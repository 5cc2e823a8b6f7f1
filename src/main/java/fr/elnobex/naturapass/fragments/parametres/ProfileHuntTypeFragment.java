/*
 * Reuses the profile choice screen for hunt types. The constructor sets up the liked list, and
 * onCreate switches the title, list URL and item path to the practised ones when the "from"
 * argument equals FROM_HUNT_PRACTISE.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

/**
 * The hunt types of the profile: those practised ("from" FROM_HUNT_PRACTISE) or those liked
 * (FROM_HUNT_LIKED).
 */
public class ProfileHuntTypeFragment extends ProfileChoiceFragment {

    public ProfileHuntTypeFragment() {
        super(R.string.hunt_type_liked, "v2/user/profile/hunttypes/liked?name=", "hunttypes",
                "/profile/hunttype/liked", "profile_refresh");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other "from" value keeps the liked settings. The "hunttypes" key and the
        // "profile_refresh" value are shared by both lists.
        if (getArguments().getInt("from") == NPConstants.FROM_HUNT_PRACTISE) {
            title = R.string.hunt_type_practiced;
            listUrl = "v2/user/profile/hunttypes/practiced?name=";
            itemPath = "/profile/hunttype/practiced";
        }
    }
}
