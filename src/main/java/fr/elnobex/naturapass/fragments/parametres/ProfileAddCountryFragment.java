/*
 * Sets up ProfileChoiceFragment for countries: the title, the search URL, the "countries" list
 * key, the path after the user id used to add or remove one, and the flag raised after a change.
 */
package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The countries to hunt in, to add to the profile (ProfileCountryFragment lists them).
 */
public class ProfileAddCountryFragment extends ProfileChoiceFragment {

    public ProfileAddCountryFragment() {
        super(R.string.hunt_country_title, "v2/user/profile/huntlocation/countries?name=", "countries",
                "/profile/huntlocation/country", "hunt_country_change");
    }
}
