/*
 * Shows the splash layout for 1.5 seconds, then starts MainActivity with url, Jscript and action
 * extras and finishes. Extras from the launching intent, such as a notification tap, supply url
 * and Jscript; an app-link data URI overrides them with the landing URL and an openInternalLink
 * call carrying the link's escaped path and query, marked with action "applink". onPause finishes
 * the activity, and the delayed runnable then does nothing.
 */
package com.ralsavia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class SplashScreen extends Activity {
    /**
     * url stays null when there are neither extras nor a link; appaction is always set before
     * MainActivity starts.
     */
    String url, Jscript,appaction;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Leaving the splash during the delay has already called finish in onPause, so
                // this stops MainActivity from being started.
                if (isFinishing()) {
                    return;
                }
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    try{
                        Log.d("check_bundle",bundle2string(bundle));
                        url = bundle.getString("url", null);
                        // Jscript falls back to an empty string, while url stays null.
                        Jscript = bundle.getString("Jscript", "");
                    }catch (Exception e){
                        e.printStackTrace();

                    }

                }
                Intent intent = getIntent();
                Uri data = intent.getData();
                if (data != null){
                    url = getString(R.string.landingURL);
                    // A link with path /shop/item and query id=5 becomes
                    // openInternalLink('/shop/item?id=5');.
                    Jscript = "openInternalLink('" + escapeJsString(data.getPath() + (data.getQuery() != null ? "?" + data.getQuery() : "")) + "');";
                    appaction = "applink";
                }else{
                    appaction = "";
                }

                Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                mainIntent.putExtra("url", url);
                mainIntent.putExtra("Jscript" , Jscript);
                mainIntent.putExtra("action" , appaction);
                startActivity(mainIntent);
                finish();
                overridePendingTransition(R.anim.splashfadeout, R.anim.mainfadein);
            }
        }, 1500);

    }

    protected void onPause() {
        super.onPause();
        finish();

    }

    static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a log line such as "Bundle{ url => x; }Bundle", or returns null for a null bundle.
     */
    public static String bundle2string(Bundle bundle) {

        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

}
