// Stand-in for the Facebook SDK (com.facebook.login.LoginManager): the SDK signed the user in
// through the Facebook app or web page. This stand-in cannot reach Facebook: a sign-in answers not
// signed in (onError of the registered callback, on the main thread), so nobody is signed in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private StandInCallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbackManager = (StandInCallbackManager) manager;
        callbackManager.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final StandInCallbackManager manager = callbackManager;
        // With no callback registered nothing happens, while the SDK still opens its sign-in.
        if (manager == null || manager.callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.callback.onError(new FacebookException("Facebook is not available"));
            }
        });
    }

    /** The callback manager of the stand-in: no Facebook screen is ever opened, so no result is its. */
    public static class StandInCallbackManager implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
