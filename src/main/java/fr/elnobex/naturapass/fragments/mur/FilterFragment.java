/*
 * Builds the wall's filter page on the wall's settings layout: a list of sharing choices with the
 * chosen one checked. A tap stores or clears the sharing filter and returns to the wall. The
 * stored value is read again by each row's getView and by MurFragment, which reloads when it has
 * changed.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

/**
 * The wall's filter, second tab of its menu bar: which publications the wall asks for, by how they
 * are shared (mine, my friends', the members'; publication_share_display). The choice is kept
 * (PreferenceUtils.SHARE_FILTER) for the wall's requests, which it takes back to; the chosen row
 * tapped again lifts the filter.
 */
public class FilterFragment extends BaseFragment {

    // the sharing of each row of publication_share_display
    private static final int[] SHARES = {0, 1, 3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
        // The settings layout's top part has no use here, so it is hidden.
        view.findViewById(R.id.top_content).setVisibility(View.GONE);
        // Tab 2 of the menu bar; MurFragment uses tab 1.
        setupMenuBar(view, 2);
        TextView tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        tvTitle.setText(R.string.tab_filtres);
        tvTitle.setTypeface(helevita_bold);

        ExpandableHeightListView lstFilter = (ExpandableHeightListView) view.findViewById(R.id.lst_setting);
        lstFilter.setExpanded(true);
        lstFilter.setAdapter(new FilterAdapter(mActivity, getResources().getStringArray(R.array.publication_share_display)));
        lstFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Example: with 1 stored and the second row tapped, 1 equals SHARES[1], so the key
                // is removed and the wall loads everything; tapping the third row instead stores
                // 3.
                if (PreferenceUtils.getInt(PreferenceUtils.SHARE_FILTER, -1, mActivity) == SHARES[position])
                    PreferenceUtils.remove(PreferenceUtils.SHARE_FILTER, mActivity);
                else
                    PreferenceUtils.saveInt(PreferenceUtils.SHARE_FILTER, SHARES[position], mActivity);
                // When MurFragment resumes, it compares this key with the filter its list was
                // loaded with, and reloads from the start if they differ.
                callMurFragment();
            }
        });
        setupViews(view, true);
        return view;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // back to the wall below this screen, or a wall when there is none
        if (!mActivity.returnFragmentByName("MurFragment")) {
            // If there is no MurFragment to return to, a new one replaces this page and is kept on
            // the back stack as "MurFragment".
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, new MurFragment(), "MurFragment");
            transaction.addToBackStack("MurFragment");
            transaction.commit();
        }
    }

    private class FilterAdapter extends ArrayAdapter<String> {

        FilterAdapter(Context context, String[] values) {
            // Each row is a choix_spec_niv1_row, and ArrayAdapter puts its text in the title view.
            super(context, R.layout.choix_spec_niv1_row, R.id.title, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // Read for every row, so the check follows the stored value each time the list
            // redraws; the default of -1 matches no row.
            boolean chosen = PreferenceUtils.getInt(PreferenceUtils.SHARE_FILTER, -1, mActivity) == SHARES[position];
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(chosen ? R.drawable.check_active : R.drawable.check);
            return row;
        }
    }
}
