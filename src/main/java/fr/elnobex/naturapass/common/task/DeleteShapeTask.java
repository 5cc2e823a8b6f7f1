/*
 * Deletes one map shape by id through a DELETE to v2/shapes/<id> in a background task and reports
 * success or failure to a listener. A 503 finishes the activity and opens MaintenanceActivity in a
 * fresh task. A 401 either logs out, when no login is saved, or logs in again through Facebook or
 * email and password, then repeats the deletion. Any other non-200 code shows the server's reply
 * as a toast. The shared `response` field carries the last reply to onPostExecute, which dismisses
 * the progress dialog before notifying the listener.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URLEncoder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

public class DeleteShapeTask extends AsyncTask<Void, Void, Void> {
    private MainActivity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * `response` holds the reply of the last DELETE, including a retried one, and it alone decides
     * the listener result. `loginResponse` is set only on a 401 that triggers a new login.
     */
    private WebResponse response, loginResponse;
    private String shapeId;
    private CreateShapeListener listener;

    public DeleteShapeTask(MainActivity activity, String shapeId, CreateShapeListener listener) {
        mActivity = activity;
        this.listener = listener;
        this.shapeId = shapeId;
    }

    @Override
    protected void onPreExecute() {
        // A fresh WebResponse makes sure onPostExecute always has a non-null object to read, even
        // if the background work throws before any request.
        response = new WebResponse();
        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showProgressDialog(false);
        // Only a final code of 200 counts as success. A 401 that ends in logout or a failed login,
        // a 503 and every other code all report false.
        if (response.code == 200) {
            listener.finish(true);
        } else {
            listener.finish(false);
        }
    }

    public void getWebserviceDetails() {
        try {
            // The shape id is appended as given, so a null id becomes the literal text "null" in
            // the path.
            String sub_url = "v2/shapes/" + shapeId;

            response = BaseWebService.getInstance().delete(sub_url);

            switch (response.code) {
                case 200:
                    // Nothing more is needed on success; onPostExecute reports it.
                    break;

                case 401:
                    // Without a saved login the session is cleared and deConnect runs on the UI
                    // thread, because this code runs on the worker thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            sub_url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + mActivity.getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(sub_url);
                        } else {
                            // Both the email and the password are URL-encoded as UTF-8 before
                            // being placed in the query string.
                            sub_url = mActivity.getString(R.string.login_url) + "email="
                                    + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + mActivity.getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(sub_url);
                        }

                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mActivity.startActivity(myIntent);
                        } else if (loginResponse.code == 200) {
                            // An empty login body skips both the profile save and the retry, so
                            // `response` stays at 401 and the listener gets false.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                // save basic details to preferences
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);

                                // retry the deletion after logging in again
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            // A 401, 403 or 404 from the login itself ends the session the same
                            // way as an unsaved login.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Any other login code shows the login reply body as a toast on the UI
                            // thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, loginResponse.content, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;

                case 503:
                    // finish the current activity
                    mActivity.finish();
                    /**
                     * need to open the maintenance activity
                     */
                    Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(myIntent);
                    break;

                default:
                    // The toast is posted to the UI thread because this method runs on the worker
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, response.content, Toast.LENGTH_LONG).show();
                        }
                    });

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one non-cancelable dialog on first use and reuses it afterwards. The custom layout
     * is applied after show() so the dialog's own content does not replace it. Errors are logged
     * rather than thrown.
     */
    public void showProgressDialog(boolean shouldShow) {
        if (mActivity == null)
            return;
        try {
            if (shouldShow) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Receives one call per task, with true only when the final DELETE reply was 200.
     */
    public interface CreateShapeListener {
        void finish(boolean isSuccess);
    }
}
