/*
 * Shows a web page in a WebView with JavaScript on and the HB_JavaScriptInterface bridge exposed
 * to it as "Android". Each start or new intent gives a url, loaded at once, and a Jscript held in
 * a field until the next page finish runs it. Scanner results go to the page's setBarcodeResult,
 * and other activity results go to the bridge's callback manager. At creation the messaging token
 * is saved together with the app's version code.
 */
package com.ralsavia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends Activity {
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private WebView webView;
    private HB_JavaScriptInterface jsInterface;
    /**
     * Script from the latest intent that has yet to run; null or empty means nothing is pending.
     */
    private String Jscript;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        jsInterface = new HB_JavaScriptInterface(this);
        webView.addJavascriptInterface(jsInterface, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // the pending Jscript runs once, after the page it was sent with has loaded
                if (!TextUtils.isEmpty(Jscript)) {
                    String script = Jscript;
                    // Cleared before running, so later loads, such as a link the page follows,
                    // finish without running it again.
                    Jscript = null;
                    view.loadUrl("javascript:" + script);
                }
            }
        });
        // Runs after the client is set, so the first load's finish is seen and its Jscript runs.
        loadIntent(getIntent());
        storeRegistrationId();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadIntent(intent);
    }

    private void loadIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        // Overwritten even with null, so an intent without Jscript drops one still pending.
        Jscript = intent.getStringExtra("Jscript");
        webView.loadUrl(TextUtils.isEmpty(url) ? getString(R.string.landingURL) : url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null for request codes other than the scanner's. A cancelled scan gives a result with
        // null contents, and the page is left alone.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                webView.loadUrl("javascript:setBarcodeResult('" + SplashScreen.escapeJsString(result.getContents()) + "')");
            }
        } else if (jsInterface.getCallbackManager() != null) {
            jsInterface.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    // the push service shows background messages only to the token stored here for this version
    private void storeRegistrationId() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).edit()
                            .putString(customFirebaseInstanceIdService.PROPERTY_REG_ID, task.getResult())
                            .putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                            .apply();
                }
            }
        });
    }
}
