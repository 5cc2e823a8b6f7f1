// Stand-in for com.facebook.AccessToken (Facebook SDK): the token of the account the stand-in
// LoginManager signed in (null while none is); it carries that account's profile fields for the
// stand-in GraphRequest.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken current;

    final JSONObject profile;

    /**
     * Takes profile fields, not the SDK's token and ids.
     */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
