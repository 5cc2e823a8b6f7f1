// Stand-in for com.facebook.GraphRequest (Facebook SDK): a "me" request answers, on the main
// thread, the signed-in account's profile fields (only those named in a "fields" parameter, when
// one is given).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers from the profile the token carries and makes no Graph API call, unlike the SDK; the
     * callback still runs on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer(), new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        JSONObject object = new JSONObject();
        if (token == null)
            return object;
        String fields = "," + parameters.getString("fields", "").replace(" ", "") + ",";
        try {
            for (Iterator<String> keys = token.profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (fields.equals(",,") || fields.contains("," + key + ","))
                    object.put(key, token.profile.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
