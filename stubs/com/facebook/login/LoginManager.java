// Stand-in for the Facebook Login SDK's LoginManager, a sign-in service. A login starts an activity
// for a result (ACTION_LOGIN, which the phone's sign-in app answers); the result goes to the
// CallbackManager. It keeps the signed-in token until logOut.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final int REQUEST_CODE = 0x0fb1;

    private static final LoginManager instance = new LoginManager();

    public AccessToken accessToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }

    public void logOut() {
        accessToken = null;
    }
}
