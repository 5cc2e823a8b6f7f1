/*
 * Unregisters this device's token on the server in a background task and then logs the user out.
 * It sends a DELETE to users_url/android/devices/<device token>. Replies of 200, 401 or 403 clear
 * the stored session id before deConnect runs. A 503 swaps to MaintenanceActivity, and any other
 * code still calls deConnect but keeps the session id. A progress dialog covers the request and is
 * dismissed in onPostExecute, whatever the outcome.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class DeleteDeviceTokenDoInBackgrd extends AsyncTask<Void, Void, Void> {
    private MainActivity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * Reply of the DELETE request; it is read only inside postData.
     */
    WebResponse response;
    JSONObject jsonObj;

    public DeleteDeviceTokenDoInBackgrd(MainActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            postData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showProgressDialog(false);
    }

    public void postData() {
        try {
            // The path segments come from string resources, and the last one is the device token
            // stored in preferences.
            String sub_url = mActivity.getString(R.string.users_url) + "/" + mActivity.getString(R.string.android)
                    + "/" + mActivity.getString(R.string.devices) + "/" + PreferenceManager.getDeviceToken(mActivity);
            response = BaseWebService.getInstance().delete(sub_url);

            // Success and the two auth-rejection codes are treated alike: the session is over
            // either way, so it is cleared before disconnecting.
            if(response.code == 200 || response.code == 401 || response.code == 403){
                PreferenceManager.setSessionID(null,mActivity);
                mActivity.deConnect();
            } else if (response.code == 503) {
                mActivity.finish();
                Intent myIntent = new Intent(mActivity, MaintenanceActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mActivity.startActivity(myIntent);
            }else {
                // For any other code the user is still disconnected, but the stored session id is
                // left as it was.
                mActivity.deConnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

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
}
