/*
 * Bridge object exposed to WebView JavaScript, whose @JavascriptInterface methods let page script
 * play a sound, open a share chooser, start a barcode scan, open a video URL and start or end a
 * Facebook login. A successful login is reported back to the page by calling its
 * setFacebookAccessToken function in the view with id webview. The login result reaches the
 * Facebook SDK only if the activity forwards onActivityResult to the manager from
 * getCallbackManager, which stays null until a login has started.
 */
package com.ralsavia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Arrays;
import java.util.List;

public class HB_JavaScriptInterface {
    private Activity activity = null;
    /**
     * Replaced on every facebookLogin call, so callers must read it after a login has started.
     */
    public CallbackManager callbackManager;
    /**
     * Request code passed to requestPermissions when the camera permission is missing.
     */
    private int Permission_ScanBarcode = 2;

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public HB_JavaScriptInterface(Activity a) {
        activity = a;
    }

    @JavascriptInterface
    public void playInAppNotificationSound() {
        Uri notifSound = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.notice2);
        MediaPlayer notifAlert = MediaPlayer.create(activity, notifSound);
        notifAlert.setLooping(false);
        // Each call creates its own player and frees it on completion, so overlapping calls play
        // at the same time.
        notifAlert.setOnCompletionListener(MediaPlayer::release);
        notifAlert.start();
    }

    @JavascriptInterface
    public void androidShare(String share_data, String share_message) {

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The message comes first and the data second, joined by a space: "Hi" and "abc" give "Hi
        // abc".
        i.putExtra(Intent.EXTRA_TEXT, share_message + " " + share_data);
        i.setType("text/plain");
        activity.startActivity(Intent.createChooser(i, "Share"));

    }

    @JavascriptInterface
    public void scanBarcode() {

        // On API 24 and above a missing camera permission only triggers the request and returns;
        // the scan is not started after the grant, so the page must call again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int hasCameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, Permission_ScanBarcode);
                return;
            }
        }

        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        // The scan result comes back to the activity's onActivityResult.
        intentIntegrator.initiateScan();

    }

    @JavascriptInterface
    public void playVideo(String videoUrl) {

        // Any app that handles this URI can open it, with no chooser shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
        activity.startActivity(intent);

    }

    @JavascriptInterface
    public void androidfblogin(String data) {
        facebookLogin();
    }

    public void facebookLogin() {
        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        // A fresh manager per login; registering the callback after starting the login still works
        // because the result arrives later through onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }


        });

    }

    public void getUserInfo(AccessToken accessToken) {
        WebView my_view = activity.findViewById(R.id.webview);
        // The token is placed inside single quotes in a javascript: URL.
        my_view.loadUrl("javascript: setFacebookAccessToken('" + accessToken.getToken() + "')");

    }

    @JavascriptInterface
    public void logoutFromFacebook() {
        LoginManager.getInstance().logOut();
    }
}
