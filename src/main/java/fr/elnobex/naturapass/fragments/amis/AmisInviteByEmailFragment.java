/*
 * Sends a friend invitation by email. The fragment takes the recipient list from its "emails"
 * argument and enables the next button only while the message has non-blank text. A click checks
 * connectivity, then starts an AsyncTask that posts the emails and body as JSON to the users
 * invitation endpoint. On a 401 the task either disconnects or logs in again with the saved
 * credentials and retries the post, and a 503 ends the activity and opens the maintenance screen.
 * Back on the UI thread, a 200 whose JSON carries success=true replaces the content with the
 * success fragment.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;
import java.net.URLEncoder;

public class AmisInviteByEmailFragment extends AmisBaseFragment
{

    private View rootView;
    /**
     * Recipient list sent as-is in the request. It stays empty when the fragment has no arguments.
     */
    private String selected_val = "";
    private TextView intro_tv, title_tv;
    private EditText invite_text_ediitext;
    private RelativeLayout btn_suivant;
    private InputMethodManager imm;
    /**
     * Trimmed message captured on click. It is used only for the blank check, because the request
     * reads the edit text again.
     */
    private String textBody ;
    
    public AmisInviteByEmailFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.invitebyemail_layout, null);
        setupMenuBar(rootView, 1);
        invite_text_ediitext = (EditText) rootView.findViewById(R.id.invite_text_ediitext);

        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);

        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        // Starts unselected, so the button looks disabled until something is typed.
        btn_suivant.setSelected(false);
        if (getArguments() != null)
        {
            // Bundle.getString returns null when the key is absent, which replaces the empty
            // default.
            selected_val = getArguments().getString("emails");
        }

        imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type straight into the focused message
        // box.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        invite_text_ediitext.requestFocus();

        invite_text_ediitext.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                // Whitespace-only text counts as empty, so "   " leaves the button unselected.
                // Selection is only visual, and the click handler repeats the check.
                if (s.toString().trim().length() > 0)
                {
                    btn_suivant.setSelected(true);
                }
                else
                {
                    btn_suivant.setSelected(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        btn_suivant.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                textBody = invite_text_ediitext.getText().toString().trim();

                // Unselected buttons still receive clicks, so a blank message is stopped here and
                // nothing is sent.
                if(TextUtils.isEmpty(textBody)){
                    return;
                }

                if(InternetConnection.isConnected(mActivity)){
                    InviteFriendDoInBackround inviteFriendDoInBackround = new InviteFriendDoInBackround();
                    // Runs on the thread pool instead of the default serial executor, so other
                    // queued AsyncTasks do not hold it back.
                    inviteFriendDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else{
                    showToastNoNetwork();
                }
            }
        });

        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);
        showRequestCount();
        return rootView;
    }

    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}
        
    @Override
    protected void callAmisFragment()
    {
        super.callAmisFragment();
        // Passes the back-stack count minus one to returnToLevel, so 3 entries gives level 2.
        FragmentManager fm_level = mActivity.getSupportFragmentManager();
        int fm_level_count = fm_level.getBackStackEntryCount();
        mActivity.returnToLevel(fm_level_count - 1);
    }

    @Override
    protected void callAmisAcceptFragment()
    {
        // Unwinds the back stack the same way as callAmisFragment. It then pushes the
        // accept-invitation screen with a back-stack entry, so back returns from it.
        FragmentManager fm_level = mActivity.getSupportFragmentManager();
        int fm_level_count = fm_level.getBackStackEntryCount();
        mActivity.returnToLevel(fm_level_count - 1);

        FragmentTransaction ft;
        AmisAcceptInvitationFragment accept_amis_fragment = new AmisAcceptInvitationFragment();
        ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, accept_amis_fragment, "AmisAcceptInvitationFragment");

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Swaps the content frame for the success screen and adds an unnamed back-stack entry. The
     * success screen later navigates back by fragment name.
     */
    private void showSuccessResult(){

        FragmentTransaction ft;
        AmisInviteEmailSuccess inviteEmailSuccess = new AmisInviteEmailSuccess();
        ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, inviteEmailSuccess, "AmisInviteEmailSuccess");
        ft.addToBackStack(null);
        ft.commit();
    }

    private class InviteFriendDoInBackround extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the latest server reply. It is written on the worker thread and read in
         * onPostExecute, which runs after doInBackground completes.
         */
        WebResponse response;

        public InviteFriendDoInBackround()
        {

        }

        @Override
        protected void onPreExecute()
        {
            // Created before the request, so runPostExecute always has an object to read even when
            // the post throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Any exception is only logged, and the task still completes and hides the
                // progress dialog.
                getWebserviceDetails();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        public void getWebserviceDetails()
        {
            // Bails out when the fragment is detached, because getString throws
            // IllegalStateException without a host.
            if (!isAdded())
                return;
            try
            {
                String baseURl = getString(R.string.users_url) + "/" + getString(R.string.invitation_url);
                JSONObject invitation = new JSONObject();
                invitation.put("emails", selected_val);
                // The body is taken from the edit text at send time and trimmed, not from
                // textBody.
                invitation.put("body", invite_text_ediitext.getText().toString().trim());

                // Overwrites the placeholder response, so onPostExecute sees this reply or the one
                // from a retried request.
                response = BaseWebService.getInstance().post(baseURl, invitation.toString());

                switch (response.code)
                {
                    // Success is handled later in runPostExecute, which needs the UI thread.
                    case 200:
                        break;
                    case 401:
                        // Without saved login credentials, the session ID is cleared and the
                        // activity disconnects on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity))
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        else
                        {
                            // With saved credentials, logs in again by whichever method was saved:
                            // Facebook id or email and password.
                            WebResponse loginResponse = null;
                            if (PreferenceManager.isFBLogin(mActivity))
                            {
                                String baseLoginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(baseLoginURl);
                            }
                            else
                            {
                                // Only the user name is URL-encoded. The password, token and
                                // device name are appended as stored.
                                String baseLoginURl = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(baseLoginURl);
                            }

                            // The login server is in maintenance, so the code takes the same exit
                            // as a 503 on the invitation itself.
                            if (loginResponse.code == 503)
                            {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;

                            }
                            else if (loginResponse.code == 200)
                            {
                                if (!TextUtils.isEmpty(loginResponse.content))
                                {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After saving the new profile data, the whole invitation
                                    // request runs again and its reply replaces response. A
                                    // further 401 would start another login round.
                                    getWebserviceDetails();
                                }
                            }
                            else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404)
                            {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            else
                            {
                                // Any other login failure shows the server's content as a toast.
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    case 503:
                        // Finishes the current activity and starts maintenance in a new task that
                        // clears the old one.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    default:
                        // Any other status shows the response content as a toast, and
                        // runPostExecute then does nothing because the code is not 200.
                        showToast(response.content);
                        break;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Skips all UI work once the fragment has left its activity.
            if (!isAdded())
                return;
            runPostExecute();
            showProgressDialog(false);
        }

        public void runPostExecute()
        {
            try {
                // Success needs both HTTP 200 and a JSON body whose success flag is true. For
                // example, {"success":false} leaves the user on the form with no message, and a
                // body that is not JSON is only logged.
                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if(jsonObject.has("success") && jsonObject.getBoolean("success")){
                        showSuccessResult();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
