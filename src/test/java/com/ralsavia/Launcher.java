package com.ralsavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: plays the phone under Robolectric. Starts SplashScreen as the launcher does, or with
 * the link given as -Dlink=uri, lets the splash delay pass, starts the MainActivity it asked for,
 * plays the page's load and prints what was shown, loaded and run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the activity that the manifest resolves the intent to, as the phone does. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        // resolveActivity gives null when the manifest matches nothing, and the next line then
        // throws NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts SplashScreen with the intent and, once its delay has passed, the activity it started. */
    static MainActivity launch(Intent intent) throws ClassNotFoundException {
        Activity splash = start(intent);
        // Advances the main looper's clock by 1500 ms so the splash screen's delayed start runs; a
        // longer splash delay leaves no started activity here.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return (MainActivity) start(shadowOf(splash).getNextStartedActivity());
    }

    /** What the WebView loaded last. */
    static String loaded(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Plays the page's load and returns what the WebView loaded last. */
    static String pageFinished(MainActivity main) {
        WebView webView = main.findViewById(R.id.webview);
        // Robolectric loads no page, so onPageFinished is called by hand with the last loaded URL,
        // which runs any pending Jscript.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(main));
        return loaded(main);
    }

    /**
     * A null link gives the launcher's intent, as tapping the icon does; any other link arrives as
     * a browser link would.
     */
    static Intent launcherIntent(String link) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (link == null) {
            return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void run() throws Exception {
        MainActivity main = launch(launcherIntent(System.getProperty("link")));
        String url = loaded(main);
        String last = pageFinished(main);
        System.out.println("Activity shown: " + main.getClass().getName());
        System.out.println("URL loaded: " + url);
        // If no script ran, the last load is still the page URL, and "none" is printed.
        System.out.println("JavaScript run: " + (last.equals(url) ? "none" : last));
    }
}
