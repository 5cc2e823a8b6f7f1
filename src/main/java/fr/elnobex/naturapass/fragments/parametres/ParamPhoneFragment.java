/*
 * Reuses the ParamEmailFragment screen for phone notifications by overriding where its settings
 * come from and where they go: the cache file that GeneralSmartPhoneFragment keeps, the
 * "notifications" key in it, the URL for each setting, and the selected tab and title.
 */
package fr.elnobex.naturapass.fragments.parametres;

import fr.elnobex.naturapass.R;

/**
 * The phone notifications of one kind, read from the settings GeneralSmartPhoneFragment keeps.
 */
public class ParamPhoneFragment extends ParamEmailFragment {

    public static ParamPhoneFragment getInstance(int type) {
        return withType(new ParamPhoneFragment(), type);
    }

    @Override
    protected String cacheFile() {
        return GeneralSmartPhoneFragment.PHONE_SETTING;
    }

    @Override
    protected String listKey() {
        return "notifications";
    }

    @Override
    protected String settingUrl(String id, boolean wanted) {
        // With id "7" and wanted false this gives "v1/users/7/notifications/0/wanted"; wanted true
        // puts 1 in place of the 0.
        return "v1/users/" + id + "/notifications/" + (wanted ? 1 : 0) + "/wanted";
    }

    @Override
    protected int tab() {
        return PARAM_SMARTPHONE;
    }

    @Override
    protected int title() {
        return R.string.pub_setting_startphone_title;
    }
}
