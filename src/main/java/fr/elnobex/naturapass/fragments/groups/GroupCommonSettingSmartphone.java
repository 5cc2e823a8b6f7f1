/*
 * Shows the smartphone notification settings for groups as eight numbered toggle switches under a
 * bold title, inside the shared group header bar. The header marks the settings tab as active, and
 * on each resume it refreshes the pending group request badge from preferences. The header's my
 * groups action returns the activity to level 2. The all groups action also returns to level 2,
 * then pushes the full group list on top.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class GroupCommonSettingSmartphone extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_common_setting_smartphone_layout, container, false);

        // get all the views
        TextView tvTitle = (TextView) v.findViewById(R.id.etape_title_tv);
        // The toggles are found by numbered IDs in group_common_setting_smartphone_layout, one for
        // each of its eight switches.
        ToggleButton tgNI01 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_1);
        ToggleButton tgNI02 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_2);
        ToggleButton tgNI03 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_3);
        ToggleButton tgNI04 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_4);
        ToggleButton tgNI05 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_5);
        ToggleButton tgNI06 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_6);
        ToggleButton tgNI07 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_7);
        ToggleButton tgNI08 = (ToggleButton) v.findViewById(R.id.group_common_setting_smartphone_8);

        // init the views
        setupViews(v, false);

        tvTitle.setTypeface(helevita_bold);

        tgNI01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        tgNI02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        tgNI03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        tgNI04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        handleGroupHeaderBar(v);

        // Only the settings tab is drawn as active, matching the other group settings screens.
        ic_my_group.setImageResource(R.drawable.ic_my_group_inactive);
        ic_group_setting.setImageResource(R.drawable.ic_group_setting_active);
        ic_search_group.setImageResource(R.drawable.ic_search_group);
        ic_invite_group.setImageResource(R.drawable.group_ic_invite_inactive);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored count defaults to 0 when it was never saved; reading it on every resume keeps
        // the badge current after returning from another screen.
        int nGroupRequest = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
        showGroupRequestCount(nGroupRequest, false);
    }

    @Override
    protected void showAllGroup() {
        Bundle bAllGroup = new Bundle();
        // The inherited group total is handed to the list screen under "TotalGroup".
        bAllGroup.putInt("TotalGroup", TotalMyGroup);

        // The activity is returned to level 2 before the transaction is built, so the full list is
        // added on top of that level rather than on top of this screen.
        mActivity.returnToLevel(2);

        TousLesGroupFragment allGroup = new TousLesGroupFragment();

        FragmentManager fragmentManager1 = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
        allGroup.setArguments(bAllGroup);
        fragmentTransaction.replace(R.id.content_frame, allGroup, "TousLesGroupFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showMyGroup() {
        mActivity.returnToLevel(2);
    }
}
