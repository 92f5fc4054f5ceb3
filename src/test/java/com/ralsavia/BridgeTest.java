package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each bridge call, made as the page makes it: through the interface MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity main;
    private HB_JavaScriptInterface page;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (HB_JavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    @Test
    public void soundPlaysNotice2() {
        DataSource notice2 = DataSource.toDataSource(main, Uri.parse("android.resource://com.ralsavia/" + R.raw.notice2));
        ShadowMediaPlayer.addMediaInfo(notice2, new ShadowMediaPlayer.MediaInfo(250, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        page.playInAppNotificationSound();

        assertEquals(notice2, shadowOf(created[0]).getDataSource());
        assertTrue(created[0].isPlaying());
    }

    @Test
    public void shareOpensChooserWithMessageAndData() {
        page.androidShare("http://localhost:8080/item/7", "Look at this");

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this http://localhost:8080/item/7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scanResultReachesPageEscaped() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        page.scanBarcode();

        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        String before = Launcher.loaded(main);
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, Launcher.loaded(main));
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "it's 42"));
        assertEquals("javascript:setBarcodeResult('it\\u0027s 42')", Launcher.loaded(main));
    }

    @Test
    public void scanWithoutCameraAsksForIt() {
        page.scanBarcode();

        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull("no scan", shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void videoOpensUrl() {
        page.playVideo("http://localhost:8080/clip.mp4");

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:8080/clip.mp4"), view.getData());
    }

    @Test
    public void facebookLoginGivesPageTokenAndLogoutEndsIt() {
        page.androidfblogin("");

        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token"));
        assertEquals("javascript: setFacebookAccessToken('fb-token')", Launcher.loaded(main));
        assertNotNull(LoginManager.getInstance().accessToken);
        page.logoutFromFacebook();
        assertNull(LoginManager.getInstance().accessToken);
    }

    @Test
    public void cancelledFacebookLoginLeavesPage() {
        page.androidfblogin("");
        String before = Launcher.loaded(main);

        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);

        assertEquals(before, Launcher.loaded(main));
    }
}
