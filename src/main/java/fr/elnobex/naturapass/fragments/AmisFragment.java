package fr.elnobex.naturapass.fragments;

import fr.elnobex.naturapass.fragments.amis.AmisTagFragment;

/**
 * The friends list (its layout is amis_fragment) as the share settings of a publication open it.
 */
public class AmisFragment extends AmisTagFragment {
}
