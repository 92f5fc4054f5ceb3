/*
 * Drives the messaging service that the manifest registers the way the push server would, then
 * checks what it posts and shows. Each test resolves that service for the MESSAGING_EVENT action
 * and fakes the process importance that tells foreground from background. It delivers a message on
 * a worker thread while the main looper runs, then reads the posted notifications and their tap
 * intents. A local HttpServer at the registration URL catches the token post, and MainActivity is
 * started when a background message needs a stored token.
 */
package com.ralsavia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The push server's host: starts the service the manifest registers and calls it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Data payload that a tap on the notification hands back to MainActivity as url, Jscript and
     * token extras.
     */
    private static final Map<String, String> DATA =
            Map.of("url", "http://localhost:8080/chat", "Jscript", "openChat(5);", "token", "t1");
    /**
     * Body the service parses as JSON in the background: messageDetail becomes the notification
     * text, message becomes its big text, and Jscript becomes the tap's extra.
     */
    private static final String JSON_BODY = "{\"url\":\"http://localhost:8080/order\",\"Jscript\":\"openOrder(9);\","
            + "\"token\":\"t2\",\"title\":\"Order\",\"message\":\"Shipped\",\"messageDetail\":\"Order 9 shipped today\","
            + "\"notificationSound\":\"enable\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    private FirebaseMessagingService service() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        Class<? extends Service> registered = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // A fresh service instance on each call, built and created as the system would start it.
        return (FirebaseMessagingService) Robolectric.buildService(registered, event).create().get();
    }

    private void receive(boolean foreground, Map<String, String> data, String body) throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.uid = app.getApplicationInfo().uid;
        // Cached importance makes the app count as in the background; only this one process, with
        // the app's uid, is listed.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        FirebaseMessagingService service = service();
        RemoteMessage message = new RemoteMessage("sender", data, new RemoteMessage.Notification("New", body));
        // FCM delivers messages on a worker thread; the main thread stays free meanwhile
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        // Joins in 100 ms steps and idles the main looper between them, so work the service posts
        // to the main thread runs while the worker waits for it.
        while (worker.isAlive()) {
            worker.join(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // The intent saved in the notification's pending intent, which is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void storeTokenByStartingMain() {
        // MainActivity's onCreate asks for the token; the task completes on the main looper, so
        // idling lets the listener store it.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenIsPostedToRegUrl() throws Exception {
        URL regUrl = new URL(app.getString(R.string.androidRegURL));
        CompletableFuture<String> received = new CompletableFuture<>();
        // Listens on the port and path of the androidRegURL resource, so the service's post lands
        // here.
        HttpServer server = HttpServer.create(new InetSocketAddress(regUrl.getPort()), 0);
        server.createContext(regUrl.getPath(), exchange -> {
            String request = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(UTF_8));
            exchange.close();
            // Completed last, so the test thread sees the request only after the exchange has
            // closed.
            received.complete(request);
        });
        server.start();
        try {
            // The device id the post should send as uuid.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

            service().onNewToken("token-1");

            // Waits at most 10 seconds; a timeout fails the test.
            String request = received.get(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("POST "));
            // substring(5) skips "POST " so the rest parses as the JSON body.
            JSONObject json = new JSONObject(request.substring(5));
            assertEquals("token-1", json.getString("regid"));
            assertEquals("device-1", json.getString("uuid"));
            assertEquals("Android", json.getString("type"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void foregroundMessageShowsNotificationThatOpensMain() throws Exception {
        receive(true, DATA, "Hello there");

        Notification notification = shown().get(0);
        // The title differs from the message's own title "New".
        assertEquals("Ralsavia 通知", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Uri.parse("android.resource://com.ralsavia/" + R.raw.notify_sound),
                manager.getNotificationChannel(notification.getChannelId()).getSound());
        Intent tap = tap(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://localhost:8080/chat", tap.getStringExtra("url"));
        assertEquals("openChat(5);", tap.getStringExtra("Jscript"));
        assertEquals("t1", tap.getStringExtra("token"));

        // A second message must not change the first notification's tap intent, which still
        // carries the chat url.
        receive(true, Map.of("url", "http://localhost:8080/order"), "Shipped");
        assertEquals("http://localhost:8080/chat", tap(notification).getStringExtra("url"));
    }

    @Test
    public void backgroundJsonMessageShownOnlyOnceMainStoredToken() throws Exception {
        // No token has been stored yet, so nothing is shown.
        receive(false, Collections.emptyMap(), JSON_BODY);
        assertEquals("no stored id", 0, shown().size());

        storeTokenByStartingMain();
        receive(false, Collections.emptyMap(), JSON_BODY);

        Notification notification = shown().get(0);
        assertEquals("Order 9 shipped today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Shipped", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("openOrder(9);", tap(notification).getStringExtra("Jscript"));
    }

    @Test
    public void backgroundBodyMissingKeyShowsNothingAndPlainBodyUsesData() throws Exception {
        storeTokenByStartingMain();

        // With messageDetail renamed, the JSON body is missing a key and nothing is shown; a plain
        // text body then takes its url from the data payload.
        receive(false, DATA, JSON_BODY.replace("\"messageDetail\"", "\"detail\""));
        assertEquals(0, shown().size());

        receive(false, DATA, "Your chat has a new message");
        Notification notification = shown().get(0);
        assertEquals("Your chat has a new message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://localhost:8080/chat", tap(notification).getStringExtra("url"));
    }
}
