// Stand-in for the Facebook Login SDK's CallbackManager, a sign-in service. It signs nobody in by
// itself: it turns the login activity's result into the registered callback, RESULT_OK with a token
// (extra LoginManager.EXTRA_TOKEN) into onSuccess, RESULT_CANCELED into onCancel, else onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    public FacebookCallback<LoginResult> callback;

    /**
     * Ignores requestCode, unlike the SDK, which routes results by request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token);
            LoginManager.getInstance().accessToken = accessToken;
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Login failed"));
        }
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
