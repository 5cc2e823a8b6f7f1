// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id): the real token
// comes from Google's servers; this one is the token the run sets with setToken (null before).
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /**
     * For runs and tests: the token the servers would hand out. As the system would, the run then
     * calls onTokenRefresh() on the app's created FirebaseInstanceIdService.
     */
    public static void setToken(String newToken) {
        token = newToken;
    }
}
