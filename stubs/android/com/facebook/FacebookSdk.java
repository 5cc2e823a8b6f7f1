// Stand-in for com.facebook.FacebookSdk (Facebook SDK): there is no SDK to set up for the stand-in
// sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Does nothing, unlike the SDK's initialization.
     */
    public static void sdkInitialize(Context context) {
    }
}
