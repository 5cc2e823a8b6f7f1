/*
 * Entry screen for group common settings, with two rows that open the email or the smartphone
 * notification settings. Both openers limit back stack growth: with more than three entries they
 * pop one before pushing the new screen. The header's all groups action first leaves through
 * onBackPress and then pushes the full group list, while my groups only calls onBackPress. On each
 * resume the pending group request badge is refreshed from preferences.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

/**
 * Show the common settings for the group
 */
public class GroupCommonSettings extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_common_settings_layout, container, false);

        // get all the views
        TextView tvTitle = (TextView) v.findViewById(R.id.etape_title_tv);
        TextView tvDetail_01 = (TextView) v.findViewById(R.id.email_tv);
        TextView tvDetail_02 = (TextView) v.findViewById(R.id.smartphone_tv);
        RelativeLayout rlEmail = (RelativeLayout) v.findViewById(R.id.email_layout);
        RelativeLayout rlSmartphone = (RelativeLayout) v.findViewById(R.id.smartphone_layout);

        // init the views
        setupViews(v, false);

        // The two row labels and the title share the bold typeface set up by the inherited
        // setupViews.
        tvDetail_01.setTypeface(helevita_bold);
        tvDetail_02.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);

        rlEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEmailSettings();
            }
        });

        rlSmartphone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSmartphoneSettings();
            }
        });

        handleGroupHeaderBar(v);

        ic_my_group.setImageResource(R.drawable.ic_my_group_inactive);
        // Only the settings tab is drawn as active, since this screen opens the group settings.
        ic_group_setting.setImageResource(R.drawable.ic_group_setting_active);
        ic_search_group.setImageResource(R.drawable.ic_search_group);
        ic_invite_group.setImageResource(R.drawable.group_ic_invite_inactive);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored count defaults to 0 when it was never saved, and it is reread on every resume
        // so the badge reflects changes made on other screens.
        int nGroupRequest = PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity);
        showGroupRequestCount(nGroupRequest, false);
    }

    @Override
    protected void showAllGroup() {
        // This screen is left through the inherited back handling before the full group list is
        // pushed.
        onBackPress();

        Bundle bAllGroup = new Bundle();
        // The inherited group total is handed to the list screen under "TotalGroup".
        bAllGroup.putInt("TotalGroup", TotalMyGroup);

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
        // My groups is reached simply by going back from this screen.
        onBackPress();
    }

    private void showEmailSettings()
    {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        int backstackEntry = fragmentManager.getBackStackEntryCount();

        // With 4 entries, one is popped and the commit brings the stack back to 4; with 3 or
        // fewer, nothing is popped and the stack grows by one. Starting from 3 or fewer, the stack
        // therefore stops at 4.
        if(backstackEntry > 3)
            fragmentManager.popBackStack();

        GroupCommonSettingEmail emailSettingsFragment = new GroupCommonSettingEmail();

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The fragment is tagged "ChasseCommonSettingEmail", not its class name, so any lookup by
        // tag must use this string.
        fragmentTransaction.replace(R.id.content_frame, emailSettingsFragment, "ChasseCommonSettingEmail");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showSmartphoneSettings()
    {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        int backstackEntry = fragmentManager.getBackStackEntryCount();

        // The same cap as the email opener: above three entries, one is popped before this screen
        // is pushed.
        if(backstackEntry > 3)
            fragmentManager.popBackStack();

        GroupCommonSettingSmartphone smartphoneSettingsFragment = new GroupCommonSettingSmartphone();

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The fragment is tagged "ChasseCommonSettingSmartphone", not its class name, so any
        // lookup by tag must use this string.
        fragmentTransaction.replace(R.id.content_frame, smartphoneSettingsFragment, "ChasseCommonSettingSmartphone");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
