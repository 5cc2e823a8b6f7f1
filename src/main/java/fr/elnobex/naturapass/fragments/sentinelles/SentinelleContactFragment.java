/*
 * Shows a contact form prefilled with the user's stored first name, last name and email, and sends
 * the typed message as JSON to the sentinelles contact endpoint. Tapping send starts an AsyncTask
 * in three phases. onPreExecute reads the message on the UI thread, doInBackground posts it unless
 * it is empty, and onPostExecute shows either a confirmation dialog or an empty-text toast. A 401
 * reply either disconnects the user or, when the login is saved, logs in again and repeats the
 * post. A 503 reply from either call replaces the whole task with the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.sentinelles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

public class SentinelleContactFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout button_send;
    private final String TAG = SentinelleContactFragment.class.getName();
    private RelativeLayout rl_left;
    private EditText et_message;
    private TextView tv_name, tv_fname, tv_email;

    /**
     * Both parameters are ignored, and the attached Bundle stays empty.
     */
    public static SentinelleContactFragment newInstance(String param1, String param2) {
        SentinelleContactFragment fragment = new SentinelleContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SentinelleContactFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned arguments are discarded, since the fragment needs none.
        getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is hidden, so the layout's own header, with rl_left acting as the back
        // control, is the only top bar.
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sentinelle_contact, container, false);
        button_send = (RelativeLayout) view.findViewById(R.id.button_send);
        et_message = (EditText) view.findViewById(R.id.et_message);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_fname = (TextView) view.findViewById(R.id.tv_fname);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
        rl_left.setOnClickListener(this);
        // The name and email fields are for display only; only et_message is ever sent.
        tv_fname.setText(PreferenceManager.getFirstName(mActivity));
        tv_name.setText(PreferenceManager.getLastName(mActivity));
        tv_email.setText(PreferenceManager.getEmail(mActivity));
        button_send.setOnClickListener(this);

        setupViews(view, false);

        return view;
    }

    @Override
    public void onClick(View view){

        switch (view.getId()){

            case R.id.rl_left:
                onBackPress();
                break;

            case R.id.button_send:
                // Each tap creates a new task on the shared thread pool, so rapid taps can send
                // the message more than once in parallel.
                new SendContactDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }

    }

    /**
     * Its fields carry state between phases: onPreExecute resets them, doInBackground and postData
     * fill them, and runPostExecute reads them to pick the feedback shown.
     */
    class SendContactDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse loginResponse;
        String messageContent;
        /**
         * Set only in doInBackground when the message is empty, so that onPostExecute can show the
         * toast on the UI thread.
         */
        boolean alertEmpty = false;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            loginResponse = new WebResponse();
            // The text is captured here on the UI thread so the background phase never touches the
            // EditText.
            messageContent = et_message.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // TextUtils.isEmpty is true for null or "", so a message made only of spaces is
                // still posted.
                if (!TextUtils.isEmpty(messageContent))
                    postData();
                else
                    alertEmpty = true;

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            runPostExecute();
        }


        public void postData() {

            try {

                // For a message "Bonjour" the posted body is {"email":{"body":"Bonjour"}}.
                JSONObject emailJson = new JSONObject(), bodyJson = new JSONObject();

                emailJson.put("body", messageContent);
                bodyJson.put("email", emailJson);

                response = BaseWebService.getInstance().post("v1/users/contacts/sentinelles", bodyJson.toString());

                // A 200 reply leaves response for runPostExecute to confirm, and any code other
                // than 200, 401 or 503 shows the server's content as a toast.
                switch (response.code) {

                    case 200:
                        break;

                    // The current activity is finished and the maintenance screen is started with
                    // NEW_TASK|CLEAR_TASK, so it becomes the only activity in a fresh task.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 401:

                        // Without a saved login, the session is cleared and deConnect is posted to
                        // the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {

                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            String loginUrl;

                            // The login query is built from stored credentials. The Facebook path
                            // sends the Facebook user id, and the other path sends the UTF-8
                            // URL-encoded email plus the password, both with the device token and
                            // name.
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) +
                                        "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) +
                                        "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                        "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {

                                loginUrl = getString(R.string.login_url) +
                                        "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") +
                                        "&password=" + PreferenceManager.getLoginPassword(mActivity) +
                                        "&device=" + getString(R.string.android) +
                                        "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                        "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            // A 200 login with content saves the profile and calls postData again,
                            // which overwrites response with the retry's reply. A 200 with empty
                            // content does nothing more, so response keeps 401 and no dialog
                            // appears. Any other code clears the session and disconnects.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent reloginMaintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                                reloginMaintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(reloginMaintenanceIntent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The retry sends the same messageContent, and a further 401
                                    // would run this relogin path again.
                                    postData();
                                }
                            } else {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // JSON, encoding and network exceptions are logged and swallowed, and response
                // keeps whatever it was last assigned.
                Logger.e(TAG, "", e);
            }
        }

        public void runPostExecute() {

            try {
                // Only a 200 reply gets the confirmation dialog, whose OK button dismisses it and
                // leaves the screen. Other failures get no feedback here beyond the toasts already
                // shown in postData.
                if (response.code == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.sended_message_sent));
                    builder.setCancelable(true);
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPress();
                        }
                    });
                    builder.create().show();
                }else if(alertEmpty){
                    // The toast text is a literal string rather than a string resource.
                    Toast.makeText(mActivity,"Le texte est vide", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }


}
