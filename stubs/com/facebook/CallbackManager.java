// Stand-in for the Facebook SDK (com.facebook.CallbackManager): hands the result of a
// Facebook screen to the callback registered for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.StandInCallbackManager();
        }
    }
}
