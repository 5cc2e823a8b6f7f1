/*
 * Shows the hunts' common settings with two entries, e-mail and smartphone notifications. Each
 * entry opens the groups' settings screen of that kind. After the header bar is wired, every tab
 * icon is set inactive except the settings icon. The other header tabs open their hunt screen
 * through showChasseTab, which replaces the content and adds to the back stack, so Back returns
 * here. The invitation badge is refreshed from the saved count on each resume.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.GroupCommonSettingEmail;
import fr.elnobex.naturapass.fragments.groups.GroupCommonSettingSmartphone;

/**
 * The settings tab of the hunts header bar: the e-mail and smartphone notification settings,
 * the screens the groups' settings open too.
 */
public class ChasseCommonSettings extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chasse_common_settings_layout, container, false);
        setupViews(v, false);
        ((TextView) v.findViewById(R.id.etape_title_tv)).setTypeface(helevita_bold);
        // The groups' e-mail screen is reused here, under a hunts tag.
        v.findViewById(R.id.email_layout).setOnClickListener(view ->
                showChasseTab(mActivity, new GroupCommonSettingEmail(), "ChasseCommonSettingEmail"));
        v.findViewById(R.id.smartphone_layout).setOnClickListener(view ->
                showChasseTab(mActivity, new GroupCommonSettingSmartphone(), "ChasseCommonSettingSmartphone"));

        handleChasseHeaderBar(v);
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);
        // Only the settings icon is active, marking this screen as the current tab.
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a count saved while another screen was on top shows on return;
        // it is 0 when nothing has been saved.
        showChasseRequestCount(PreferenceUtils.getInt(PreferenceUtils.CHASSE_NOTIFY_COUNT, 0, mActivity), false);
    }

    /**
     * The other tabs of the hunts header bar open their screen over this one, as the hunt lists
     * do.
     */
    static void showChasseTab(MainActivity activity, Fragment fragment, String tag) {
        // Static so that it needs only the activity, not an instance of this fragment.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showMyChasse() {
        showChasseTab(mActivity, new MesChasseFragment(), "MesChasseFragment");
    }

    @Override
    protected void showAllChasse() {
        showChasseTab(mActivity, new TousLesChasseFragment(), "TousLesChasseFragment");
    }

    @Override
    protected void showHistoryChasse() {
        showChasseTab(mActivity, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
    }

    @Override
    protected void showChasseIntiveScreen() {
        showChasseTab(mActivity, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
    }
}
