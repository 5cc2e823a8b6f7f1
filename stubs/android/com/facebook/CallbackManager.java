// Stand-in for com.facebook.CallbackManager (Facebook SDK). The stand-in LoginManager delivers its
// outcome to the callback itself (there is no Facebook login activity to return a result), so
// onActivityResult finds no result of its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's returns true for a result it handles.
                    return false;
                }
            };
        }
    }
}
