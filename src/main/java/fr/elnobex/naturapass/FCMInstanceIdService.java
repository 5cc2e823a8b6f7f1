package fr.elnobex.naturapass;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";

    /**
     * Called when the InstanceID token is updated; stores it and registers it with the server.
     */
    @Override
    public void onTokenRefresh() {

        // The token may be null here if it is not yet generated; it is stored as returned.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        Context mContext = getBaseContext();
        // Save the token into preference
        PreferenceManager.setDeviceToken(deviceToken, mContext);
        System.out.println("2131755659:" + deviceToken);
        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
        registerDeviceToken(mContext);
    }

    /**
     * Registers the stored token once; the IS_REGISTERED_DEVICE_FCM flag is set only
     * after a 200 reply, so any other result leaves it false and the next call retries.
     */
    private void registerDeviceToken(Context mContext) {
        String sessionId = PreferenceManager.getSessionID(getApplicationContext());
        // With no session there is no user to attach the token to, so registration waits until a
        // later call.
        if (sessionId == null)
            return;
        boolean isRegistered = PreferenceUtils.getBoolean("IS_REGISTERED_DEVICE_FCM", false, mContext);
        String deviceToken = PreferenceManager.getDeviceToken(mContext);

        // Preference store is empty
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = FirebaseInstanceId.getInstance().getToken();
        }

        // An already registered token is not sent again; onTokenRefresh resets the flag for a new one.
        if (isRegistered || TextUtils.isEmpty(deviceToken))
            return;


        try {
            JSONObject params = new JSONObject();
            params.put("identifier", deviceToken);
            params.put("device", "android");
            params.put("name",
                    PreferenceManager.getDeviceName(mContext));
            BaseWebService mBaseWebService = BaseWebService.getInstance();
            // This is a blocking network call; it runs on whatever thread invokes this method, as
            // in UpdateDevicetoken below.
            if (mBaseWebService.put(
                    "user/identifier", params.toString()).code == 200) {
                PreferenceUtils.saveBoolean(
                        "IS_REGISTERED_DEVICE_FCM", true,
                        mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs registration off the main thread.
     */
    private class UpdateDevicetoken extends AsyncTask<Void, Void, Void> {
        Context context;

        UpdateDevicetoken(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            registerDeviceToken(context);
            return null;
        }
    }
}
