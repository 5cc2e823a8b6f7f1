// Stand-in for com.facebook.login.LoginManager (Facebook SDK), a sign-in service: signing in signs
// in the account the run set beforehand with setAccount and reports onSuccess to the registered
// callback, or onCancel when no account is set (as a user closing the login screen).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private static JSONObject account;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * For runs and tests: the Facebook account the user signs in with (null id: none, so sign-in is
     * cancelled). A null email is left out of the profile, as for an account that shares none.
     * Whoever was signed in is signed out.
     */
    public static void setAccount(String id, String email, String firstName, String lastName) {
        AccessToken.setCurrentAccessToken(null);
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                    .put("name", firstName + " " + lastName).putOpt("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * callbackManager is ignored: the result goes straight to this callback, where the SDK routes
     * it through CallbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The outcome comes on the main thread after the call, as it would once the login screen closes. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // activity and permissions are ignored and no login activity starts, unlike the SDK.
        final JSONObject signedIn = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null)
                    return;
                if (signedIn == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(signedIn);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
