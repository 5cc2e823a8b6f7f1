package fr.elnobex.naturapass.fragments;

/**
 * A search screen shown over the wall, groups, hunts, discussions or friends: the dashboard hides
 * the action bar for it and colours it after the screen below (NaturapassApplication's current
 * screen).
 */
public class SearchFragment extends BaseFragment {
}
