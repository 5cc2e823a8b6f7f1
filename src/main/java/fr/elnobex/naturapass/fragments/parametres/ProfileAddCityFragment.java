/*
 * Sets up ProfileChoiceFragment for communes: the title, the search URL, the "cities" list key,
 * the path after the user id used to add or remove one, and the flag raised after a change.
 */
package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The communes to hunt in, to add to the profile (ProfileCityFragment lists them).
 */
public class ProfileAddCityFragment extends ProfileChoiceFragment {

    public ProfileAddCityFragment() {
        super(R.string.hunt_city_title, "v2/user/profile/huntlocation/cities?name=", "cities",
                "/profile/huntlocation/city", "hunt_city_change");
    }
}
