package com.ralsavia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String LANDING = "http://localhost:8080/";

    @Test
    public void plainLaunchLoadsLandingUrl() throws Exception {
        MainActivity main = Launcher.launch(Launcher.launcherIntent(null));

        assertEquals(LANDING, Launcher.loaded(main));
        assertEquals(LANDING, Launcher.pageFinished(main));
    }

    @Test
    public void appLinkRunsOpenInternalLinkOnceAfterLoad() throws Exception {
        MainActivity main = Launcher.launch(Launcher.launcherIntent("http://localhost:8080/shop/item?q=it's"));

        assertEquals(LANDING, Launcher.loaded(main));
        assertEquals("javascript:openInternalLink('/shop/item?q=it\\u0027s');", Launcher.pageFinished(main));
        ((WebView) main.findViewById(R.id.webview)).loadUrl(LANDING + "shop");
        assertEquals(LANDING + "shop", Launcher.pageFinished(main));

        main = Launcher.launch(Launcher.launcherIntent("http://localhost:8080/news/5"));
        assertEquals("javascript:openInternalLink('/news/5');", Launcher.pageFinished(main));
    }

    @Test
    public void pushTapReachesRunningActivity() throws Exception {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = running.get();
        Intent tap = new Intent(main, MainActivity.class)
                .putExtra("url", "http://localhost:8080/chat")
                .putExtra("Jscript", "openChat(5);")
                .putExtra("token", "t1");
        running.newIntent(tap);

        assertEquals("http://localhost:8080/chat", Launcher.loaded(main));
        assertEquals("javascript:openChat(5);", Launcher.pageFinished(main));
        ((WebView) main.findViewById(R.id.webview)).loadUrl("http://localhost:8080/chat");
        assertEquals("http://localhost:8080/chat", Launcher.pageFinished(main));
    }
}
