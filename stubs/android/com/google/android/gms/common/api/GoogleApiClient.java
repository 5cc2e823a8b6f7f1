// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): a client
// with no service to connect to.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    /**
     * Connects to nothing and runs no connection callbacks, unlike the library.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
