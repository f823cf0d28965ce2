// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Starts and ends Facebook sign-in. There is no Facebook app or server here, so every sign-in ends
 * as cancelled: the registered callback's onCancel() is posted to the main looper. logOut() has no
 * session to end.
 */
public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Reports the sign-in as cancelled on the main looper, to the callback registered by then (the
     * app registers it right after this call).
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> current = callback;
            if (current != null) {
                current.onCancel();
            }
        });
    }

    /**
     * Ignores callbackManager and keeps only the latest callback, whereas the SDK registers it
     * with callbackManager, which delivers sign-in results through onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Ends the Facebook session; as none is ever opened here, there is nothing to clear. */
    public void logOut() {
    }
}
