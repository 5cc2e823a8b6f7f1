/*
 * Loads the user's grouped e-mail notification settings and offers one row per settings group.
 * onCreateView builds the rows and, when online, starts GettSettingDoInBackround. That task
 * fetches the settings off the main thread and writes the raw JSON to the cache file named by
 * EMAIL_SETTING. Whether a cached copy already exists decides if the progress dialog appears. A
 * row tap opens ParamEmailFragment with a group code. The callParam* overrides pop this screen
 * from the back stack, then show the settings screen picked in the menu bar.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URLEncoder;

public class GeneralEmailFragment extends ParamBaseFragment implements View.OnClickListener {
    private TextView tvTitle;

    private RelativeLayout noti_publication_layout, noti_amis_layout, noti_agenda_layout, noti_groupe_layout, noti_discussion_layout;

    /**
     * Key under which loadJsonFile and writeJsonfile store the raw response. It is public, so
     * other screens can reach the same cache.
     */
    public static final String EMAIL_SETTING = "email_setting_value";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_general_email, container, false);
        // PARAM_EMAIL is passed so the shared menu bar knows this screen is the e-mail tab. There
        // is no callParamEmail override here.
        setupMenuBar(rootView, PARAM_EMAIL);
        noti_publication_layout = (RelativeLayout) rootView.findViewById(R.id.noti_publication_layout);
        noti_amis_layout = (RelativeLayout) rootView.findViewById(R.id.noti_amis_layout);
        noti_agenda_layout = (RelativeLayout) rootView.findViewById(R.id.noti_agenda_layout);
        noti_groupe_layout = (RelativeLayout) rootView.findViewById(R.id.noti_groupe_layout);
        noti_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.noti_discussion_layout);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        tvTitle.setText(mActivity.getString(R.string.pub_setting_email_title));

        // The discussion row is hidden and gets no click listener, so onClick never receives its
        // id and has no case for it.
        noti_discussion_layout.setVisibility(View.GONE);

        noti_publication_layout.setOnClickListener(this);
        noti_amis_layout.setOnClickListener(this);
        noti_agenda_layout.setOnClickListener(this);
        noti_groupe_layout.setOnClickListener(this);

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        // When offline, no request is made and the screen shows only the static rows.
        if (ConnectivityUtils.isConnected(mActivity)) {

            Boolean showLoading = true;
            // A non-empty cached copy means earlier settings exist, so the refresh runs without a
            // blocking progress dialog. Only a first load shows the spinner.
            String readJsonString = loadJsonFile(EMAIL_SETTING);

            if (TextUtils.isEmpty(readJsonString)) {
                showLoading = true;
            } else {
                showLoading = false;
            }

            new GettSettingDoInBackround(showLoading).execute();

        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The transaction is begun before the id is known. When no case matches,
        // paramEmailFragment stays null and the transaction is never committed.
        FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ParamEmailFragment paramEmailFragment = null;
        switch (v.getId()) {
            case R.id.noti_publication_layout:
                // Each row passes a fixed code to ParamEmailFragment.getInstance: publication 100,
                // groups 101, agenda 102, friends 104. The value 103 is not used on this screen.
                paramEmailFragment = ParamEmailFragment.getInstance(100);
                break;
            case R.id.noti_groupe_layout:
                paramEmailFragment = ParamEmailFragment.getInstance(101);
                break;
            case R.id.noti_agenda_layout:
                paramEmailFragment = ParamEmailFragment.getInstance(102);
                break;
            case R.id.noti_amis_layout:
                paramEmailFragment = ParamEmailFragment.getInstance(104);
                break;
            default:

                break;
        }
        if (paramEmailFragment != null) {
            // replace swaps out whatever fills content_frame, and the named back-stack entry lets
            // Back return to this list.
            fragTransaction.replace(R.id.content_frame, paramEmailFragment, "ParamEmailFragment");
            fragTransaction.addToBackStack("ParamEmailFragment");
            fragTransaction.commit();

        }
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // onBackPress comes first, so this screen leaves the back stack before the new one is
        // pushed. Stacking one settings screen on another would stop Back from going straight out
        // of settings.
        onBackPress();

        ParamPublicationFragment mParamPublicationFragment = new ParamPublicationFragment();
        FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.content_frame, mParamPublicationFragment, "ParamPublicationFragment");
        // Unlike the other menu targets, this entry is pushed with a null back-stack name.
        fragTransaction.addToBackStack(null);
        fragTransaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        onBackPress();

        GeneralSmartPhoneFragment mGeneralPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.content_frame, mGeneralPhoneFragment, "GeneralSmartPhoneFragment");
        fragTransaction.addToBackStack("GeneralSmartPhoneFragment");
        fragTransaction.commit();

    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        onBackPress();
        ParamFavoriteFragment mFavFragment = new ParamFavoriteFragment();
        FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.content_frame, mFavFragment, "ParamFavoriteFragment");
        fragTransaction.addToBackStack("ParamFavoriteFragment");
        fragTransaction.commit();
    }

    @Override
    protected void callParamProfile() {
        // Opening the profile only pops this screen. No new fragment is pushed here.
        super.callParamProfile();
        onBackPress();
    }

    /**
     * Runs the settings request. The progress dialog is handled on the UI thread in onPreExecute
     * and onPostExecute, and the network call runs in doInBackground.
     */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj;
        WebResponse loginResponse;

        WebResponse mWebResponse;

        /**
         * Set once by the constructor before execute; onPreExecute reads it to choose whether to
         * show the dialog.
         */
        boolean mShowLoading = true;

        public GettSettingDoInBackround(boolean showLoading) {
            mShowLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mShowLoading) {
                showProgressDialog(true, true);
            }
            // This placeholder is overwritten by the response assigned in getWebserviceDetails.
            mWebResponse = new WebResponse();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Hides the dialog even when it was never shown. Any exception thrown while doing
                // so is printed and does not reach the task.
                showProgressDialog(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The boolean result is ignored. All outcomes are handled inside
                // getWebserviceDetails through side effects.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        /**
         * Returns false on every path; the retry branch returns the result of the recursive call,
         * which is itself false. A body that is not valid JSON makes the JSONObject constructor
         * throw, and the outer catch logs it.
         */
        public boolean getWebserviceDetails() {
            try {
                mWebResponse = BaseWebService.getInstance(5).get("v2/user/profile/email/parametersbygroup");

                switch (mWebResponse.code) {
                    case 200:
                        jsonObj = new JSONObject(mWebResponse.content);
                        // The cache is written only when the body has an "emails" key, so a 200
                        // answer without it leaves the previous cached copy in place.
                        if (jsonObj.has("emails")) {
                            writeJsonfile(EMAIL_SETTING, mWebResponse.content);
                        }
                        break;
                    case 401:
                        if (mActivity == null || mActivity.isFinishing()) {
                            // Ne rien faire si l'activité est en cours de
                            // destruction ou terminée.
                            return false;
                        }

                        // When the user did not choose to save the login, the session id is
                        // cleared. deConnect is posted to the UI thread because this code runs on
                        // the background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);

                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // The Facebook login sends the stored Facebook id, device token
                                // and device name in the query string. Only the e-mail/password
                                // branch URL-encodes its values.
                                loginResponse = BaseWebService.getInstance()
                                        .getWithoutSession(getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                                + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                                + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                                + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity));

                            } else {
                                loginResponse = BaseWebService.getInstance()
                                        .getWithoutSession(getString(R.string.login_url) + "email="
                                                + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                                + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device="
                                                + getString(R.string.android) + "&identifier="
                                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                                + PreferenceManager.getDeviceName(mActivity));
                            }
                            // A 503 on re-login sends the user to the maintenance screen.
                            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK clears the whole
                            // task, so Back cannot return into it.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After the new profile and session data are saved, the same
                                    // request is repeated by recursion. If the server answers 401
                                    // again and re-login succeeds again, the loop continues. A 200
                                    // with an empty body does nothing.
                                    return getWebserviceDetails();
                                }
                            } else {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }

                                });
                            }
                        }
                        break;
                    // Maintenance mode on the settings request itself is handled the same way as
                    // on re-login.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows the response body as the toast text.
                        showToast(mWebResponse.content);
                        break;

                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return false;
        }

    }
}
