/*
 * Second step of the non-member participant flow: tapping one of three options (no, yes, maybe as
 * 0, 1, 2) starts a background task that POSTs the names, comment and participation as JSON to the
 * hunt's notmembers endpoint. If the server answers 401, the task either disconnects the user or
 * logs in again with the stored Facebook or email credentials and then repeats the POST. A 503
 * from either call closes the activity and opens MaintenanceActivity. On 200 the UI thread stores
 * a refresh flag and pops two back-stack entries, leaving both steps of the flow.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class CreateParticipantFictifStep2 extends CreateChasseBaseFragment {

    private TextView participate_tv, perhap_participate_tv, non_participate_tv;
    private RelativeLayout participate_layout, perhap_participate, non_participate_layout;

    private String firstname;
    private String lastname;
    private String comment;

    /**
     * Written on the UI thread just before each task starts and read by the task's worker thread;
     * it is the only value that differs between the three options.
     */
    private int mParticipation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_participant_fictif_step2, container, false);
        participate_tv = (TextView) rootView.findViewById(R.id.participate_tv);
        perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participate_tv);
        non_participate_tv = (TextView) rootView.findViewById(R.id.non_participate_tv);
        participate_layout = (RelativeLayout) rootView.findViewById(R.id.participate_layout);
        perhap_participate = (RelativeLayout) rootView.findViewById(R.id.perhap_participate);
        non_participate_layout = (RelativeLayout) rootView.findViewById(R.id.non_participate_layout);

        if (getArguments() != null) {
            // getInt without a default returns 0 for a missing key; step 1's "from" argument is
            // not read here.
            loungeID = getArguments().getInt("chasseID");
            firstname = getArguments().getString("firstname");
            lastname = getArguments().getString("lastname");
            comment = getArguments().getString("comment");
        }

        non_participate_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParticipation = 0; //participate no
                showNextStep();
            }
        });

        participate_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParticipation = 1; //participate yes
                showNextStep();
            }
        });
        perhap_participate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParticipation = 2; //participate perhap
                showNextStep();
            }
        });

        setupViews(rootView, true);
        return rootView;
    }

    /**
     * String.valueOf turns a null preference into the text "null" before encoding, so a missing
     * value is sent as that word and does not throw.
     */
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private void showNextStep() {
        UpdateParticipateDoInBackground updateParticipateDoInBackground = new UpdateParticipateDoInBackground();
        // Uses the thread pool so the request does not queue behind other AsyncTasks; each tap
        // starts a separate, independent request.
        updateParticipateDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCancelClick() {
        // Two pops remove this step and step 1 together, the same exit the success path uses.
        onBackPress();
        onBackPress();
    }

    private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * response holds the outcome that showDetails checks; loginResponse is used only during
         * re-authentication after a 401.
         */
        private WebResponse response, loginResponse;
        Intent intent;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400 so that if the POST throws before response is assigned, showDetails
            // treats the run as failed and stays on this screen.
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the worker finishes, so the back-stack pops happen while
            // the progress dialog is still shown.
            showDetails();
            showProgressDialog(false);
        }

        /**
         * Runs on the worker thread. After a successful re-login it calls itself again, which
         * overwrites response, so showDetails sees the retried result instead of the first 401.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject data = new JSONObject();
                data.put("participation", mParticipation);
                data.put("firstname", firstname);
                data.put("lastname", lastname);
                data.put("publicComment", comment);
                data.put("privateComment", "");

                // For example, loungeID 42 gives the lounges URL followed by "/42/notmembers".
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/notmembers";
                response = BaseWebService.getInstance().post(url, data.toString());

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without a saved login, the session id is cleared and deConnect is passed
                        // to runOnUiThread because this code runs on a worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            // Re-login uses either the stored Facebook id or the stored email and
                            // password. Every stored value goes through encodeParam, while the
                            // device type string is inserted as it is.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + encodeParam(PreferenceManager.getFBUserId(mActivity)) + "&device=" + getString(R.string.android) + "&identifier=" + encodeParam(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name=" + encodeParam(PreferenceManager.getDeviceName(mActivity));
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + encodeParam(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + encodeParam(PreferenceManager.getLoginPassword(mActivity)) + "&device=" + getString(R.string.android) + "&identifier=" + encodeParam(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name=" + encodeParam(PreferenceManager.getDeviceName(mActivity));
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            // Maintenance during re-login is handled the same way as maintenance
                            // on the main request.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {// Maintenance
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                // A non-empty body is saved as profile data before the POST is
                                // repeated. An empty body ends here with response still at 401, so
                                // the screen stays open.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                //Login failed
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the login body text as the message.
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        // The current activity is finished first, and the flags then start
                        // MaintenanceActivity as the only task.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status, including 400, shows the server's body text as the
                        // message.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void showDetails() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // The flag is stored before the pops so it is already set when the earlier
                    // screen returns.
                    PreferenceUtils.saveBoolean("member_chasse_refresh",true,mActivity);
                    onBackPress();
                    onBackPress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
