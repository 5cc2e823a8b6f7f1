/*
 * Shows the email notification settings for groups as four toggle switches under a bold title,
 * inside the shared group header bar. The header marks the settings tab as active, and on each
 * resume it refreshes the pending group request badge from preferences. The header's all groups
 * action opens the full group list, and its my groups action returns the activity to level 2.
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

public class GroupCommonSettingEmail extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_common_setting_email_layout, container, false);

        // get all the views
        TextView tvTitle = (TextView) v.findViewById(R.id.etape_title_tv);
        ToggleButton tgNI01 = (ToggleButton) v.findViewById(R.id.comment_switch);
        ToggleButton tgNI02 = (ToggleButton) v.findViewById(R.id.reply_comment_switch);
        ToggleButton tgNI03 = (ToggleButton) v.findViewById(R.id.invite_group_switch);
        ToggleButton tgNI04 = (ToggleButton) v.findViewById(R.id.new_post_switch);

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

        // Only the settings tab is drawn as active, so the header shows this screen as part of
        // group settings.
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

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        int backstackEntry = fragmentManager.getBackStackEntryCount();
        // With more than two back stack entries, one is popped before the list is pushed, so the
        // count stays the same; for example, 3 entries become 2 and then 3 again. With 2 or fewer,
        // nothing is popped and the stack grows by one.
        if (backstackEntry > 2) {
            fragmentManager.popBackStack();
        }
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
