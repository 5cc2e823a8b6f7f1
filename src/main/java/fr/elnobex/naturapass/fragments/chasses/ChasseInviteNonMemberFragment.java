/*
 * Lets the user send an email invitation to join the lounge whose ID arrives in the "chasseID"
 * argument. Tapping the send layout checks that both text fields hold something and that the
 * device is online, then starts InviteToGroupByMailDoInBackround. In the background it posts a
 * JSON body with "to" and "body" to a URL built from the lounge ID. A 401 clears the session, or
 * logs in again with saved credentials and retries. A 503 opens MaintenanceActivity. The task's
 * response field carries the outcome to onPostExecute, which shows the success alert only for a
 * 200 answer whose JSON has "success" true.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseBaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

public class ChasseInviteNonMemberFragment extends CreateChasseBaseFragment {
    private TextView envoyer_tv;
    private EditText emails_edt, message_edt;
    private String from = "";
    private LinearLayout layout_send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_invite_non_member_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        emails_edt = (EditText) rootView.findViewById(R.id.emails_edt);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);
        layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        // getInt falls back to 0 when "chasseID" is absent. That value goes into the request URL
        // and sets the header flag further down.
        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
        }
        // Starts the send layout in the selected state, so any state-list drawable on it shows its
        // selected look from the first frame.
        layout_send.setSelected(true);
        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });

        // The header gets true only for a positive lounge ID. A missing argument, which gives 0,
        // passes false.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        envoyer_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    private void executeInviteByEmail() {
        // Both fields are trimmed first, so input of only spaces counts as empty. For example, "
        // " trims to length 0, which shows the alert and sends nothing.
        if (emails_edt.getText().toString().trim().length() == 0 || message_edt.getText().toString().trim().length() == 0)
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        else {
            if (InternetConnection.isConnected(getActivity())) {

                // Runs on the shared thread pool, so this request does not wait behind other
                // AsyncTasks queued on the default serial executor.
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        }
    }

    /**
     * One instance does one send, since an AsyncTask runs only once. A fresh task is created on
     * every tap.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, responseLogin;
        JSONObject jsonObj;

        public InviteToGroupByMailDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            // Creates the response here so runPostExecute always has a non-null object to read.
            // This holds even when the background step returns early or throws before the post.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception is only printed. onPostExecute still runs and then sees whatever
                // response holds.
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work once the fragment is detached, because getActivity would no longer
            // give a usable context.
            if (!isAdded())
                return;
            // The success alert, if any, is raised before the progress dialog is dismissed.
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            // getString needs the fragment to be attached, so the URL cannot be built after
            // detachment.
            if (!isAdded())
                return;

            try {
                // With loungeID 42 the path becomes lounges_url + "/42/" + invites_url + "/" +
                // lounge_invite_mail_url, each resource string taken as it stands.
                String url = getString(R.string.lounges_url)
                        + "/" + loungeID
                        + "/" + getString(R.string.invites_url)
                        + "/" + getString(R.string.lounge_invite_mail_url);

                JSONObject jsonObject = new JSONObject();
                // The email field is sent as one trimmed string. Several addresses keep whatever
                // separators the user typed.
                jsonObject.put("to", emails_edt.getText().toString().trim());
                jsonObject.put("body", message_edt.getText().toString().trim());

                // Assigning the field, not a local, is what lets runPostExecute read this result
                // later on the UI thread.
                response = BaseWebService.getInstance().post(url, jsonObject.toString());

                switch (response.code) {
                    // Nothing happens here on success. runPostExecute parses the body after the
                    // task finishes.
                    case 200:

                        break;
                    case 401:
                        // When the user did not choose to stay logged in, a 401 ends the session:
                        // the session ID is cleared and deConnect runs on the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // session expired: log in again with the saved credentials
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // For a Facebook account the login query is built from the stored
                                // Facebook ID, device token and device name, and sent without a
                                // session.
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized="
                                        + "1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                responseLogin = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                // Only the email is URL-encoded here. The other values are
                                // appended as stored.
                                url = getString(R.string.login_url)
                                        + "email="
                                        + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized="
                                        + "1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                responseLogin = BaseWebService.getInstance().getWithoutSession(url);

                            }
                            // A 503 from the login call is handled like a 503 from the invite
                            // itself, with the maintenance screen.
                            if (responseLogin.code == 503) {
                                mActivity.finish();
                                Intent maintenance = new Intent(mActivity, MaintenanceActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the current task, so Back
                                // cannot return to this screen from maintenance.
                                maintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(maintenance);
                            } else if (responseLogin.code == 200) {
                                // On a successful login with a non-empty body, the profile is
                                // saved and the whole invite request runs again. That overwrites
                                // response, so runPostExecute reports the retried call. An empty
                                // body leaves response at 401, so no alert appears.
                                if (!TextUtils.isEmpty(responseLogin.content)) {

                                    DataParseUtils.saveUserProfileData(responseLogin.content, mActivity);
                                    getWebserviceDetails();

                                }
                            } else if (responseLogin.code == 401 || responseLogin.code == 403 || responseLogin.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the server's text as a toast.
                                showToast(responseLogin.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent maintenance = new Intent(mActivity, MaintenanceActivity.class);
                        maintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenance);
                        break;

                    // Other invite statuses, such as 400 or 500, show the server's body as a
                    // toast. runPostExecute then ignores them because the code is not 200.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            try {
                // Only a 200 answer is parsed, and its body must be a JSON object. If "success" is
                // missing or false, nothing at all is shown.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
