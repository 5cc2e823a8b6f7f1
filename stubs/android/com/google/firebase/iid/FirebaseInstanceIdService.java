// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase instance id): the
// service base the system calls onTokenRefresh on when the token changes (see
// FirebaseInstanceId.setToken).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
