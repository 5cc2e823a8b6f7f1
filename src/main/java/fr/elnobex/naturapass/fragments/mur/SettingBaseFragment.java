/*
 * Handles the wall and filter tabs of a settings screen's menu bar. Both tabs first call
 * returnToLevel with the back stack depth minus two. The filter tab then also pushes a
 * FilterFragment onto the back stack.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.support.v4.app.FragmentTransaction;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

/**
 * A wall settings screen opened from the settings list: the wall and filter tabs of its menu bar
 * leave it for the wall, or for the filters opened over the wall.
 */
public abstract class SettingBaseFragment extends BaseFragment {

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
        // Pushed with addToBackStack, so Back from the filters returns to whatever returnToLevel
        // left below it.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new FilterFragment(), "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
