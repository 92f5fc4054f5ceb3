/*
 * Receives Firebase Cloud Messaging events and turns them into local notifications that open
 * MainActivity with the message's url, Jscript and token as extras. New tokens are posted to a
 * backend URL from a background thread. onMessageReceived picks a path. In the foreground it shows
 * the notification payload directly. In the background it first requires the stored registration
 * id to equal the current token, then reads fields from the body if it is JSON, or from the data
 * payload if not. The rs_ fields carry these values from the parsing steps to sendNotification and
 * are overwritten by each message.
 */
package com.ralsavia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class customFirebaseInstanceIdService extends FirebaseMessagingService {

    /**
     * Key under which the registration id is read from the "MainActivity" preferences;
     * getRegistrationId returns "" when the key is absent.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the versionCode stored with the registration id; if it differs from the running
     * app's versionCode, the stored id counts as missing.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Values from the latest message, filled by whichever branch of onMessageReceived runs and
     * then passed on to sendNotification.
     */
    private String rs_url;
    private String rs_jscript;
    private String rs_token;
    /**
     * Set only in the JSON path; the other paths pass the literal "enable" instead.
     */
    private String rs_notificationSound;
    static final String TAG = "FCMService";

    @Override
    public void onNewToken(String token) {
        // FCM calls this when a token is first issued or replaced; the post runs on its own
        // thread, so this returns at once.
        sendRegistrationToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCMTAG", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMTAG", "Message data payload: " + remoteMessage.getData());
            // A missing key gives null, and a null or empty url makes sendNotification add no
            // extras.
            rs_url = remoteMessage.getData().get("url");
            rs_jscript = remoteMessage.getData().get("Jscript");
            rs_token = remoteMessage.getData().get("token");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FCMTAG", "Message Notification Body: " + remoteMessage.getNotification().getBody());

            try {
                // Foreground messages skip both the registration id check and the JSON parsing.
                // The raw notification body serves as both the expanded text and the content text,
                // with the custom sound on.
                if (isAppForeground()){
                    Log.d(TAG, "isAppForground()");
                    // notification information
                    String jsonMessage = remoteMessage.getNotification().getBody();
                    Log.d(TAG, String.valueOf(jsonMessage));

                    // A missing or empty body shows nothing.
                    if (jsonMessage != null && !jsonMessage.isEmpty()) {
                        Log.d("check_variable", "url:"+rs_url+"| jscript:"+rs_jscript+"| token:"+rs_token);
                        rs_url = remoteMessage.getData().get("url");
                        rs_jscript = remoteMessage.getData().get("Jscript");
                        rs_token = remoteMessage.getData().get("token");
                        sendNotification(rs_url, rs_jscript, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(), rs_token, "enable");
                    }
                }else {

                    Log.d(TAG, "not isAppForground()");
                    String regid = getRegistrationId(getApplicationContext());
                    Log.d(TAG, "regid = " + regid);
                    // Only a stored registration id equal to the current Firebase token gets a
                    // notification while in the background. An empty id (missing, or stored under
                    // another app version) never matches, so such messages are dropped. getToken()
                    // waits for the token's task, so this must run off the main thread, as FCM
                    // calls it.
                    if (regid.equals(getToken())) {
                        String jsonMessage = remoteMessage.getNotification().getBody();
                        Log.d(TAG, String.valueOf(jsonMessage));

                        if (jsonMessage != null && !jsonMessage.isEmpty()) {

                            // A JSON body takes the field path. For example,
                            // {"url":"u","Jscript":"j","token":"t","title":"T","message":"M","messageDetail":"D","notificationSound":"off"}
                            // shows D as the content text, M as the ticker and expanded text, and
                            // plays no custom sound below Android 8.
                            if (isJSONValid(jsonMessage)) {
                                JSONObject jObj = null;
                                //Creating a json object
                                try {
                                    //Getting json
                                    jObj = new JSONObject(jsonMessage);
                                    // getString throws if any of the seven keys is missing, so the
                                    // catch below drops the whole notification. A body that is a
                                    // JSON array passes isJSONValid but fails here the same way.
                                    rs_url = jObj.getString("url");
                                    rs_jscript = jObj.getString("Jscript");
                                    rs_token = jObj.getString("token");

                                    String notificationTitle = jObj.getString("title");
                                    String notificationBody = jObj.getString("message");
                                    String messageDetail = jObj.getString("messageDetail");
                                    rs_notificationSound = jObj.getString("notificationSound");

                                    sendNotification(rs_url, rs_jscript, notificationTitle, notificationBody, messageDetail, rs_token, rs_notificationSound);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("check_variable", "url:"+rs_url+"| jscript:"+rs_jscript+"| token:"+rs_token);
                                // A plain-text body falls back to the data payload for url,
                                // Jscript and token, as in the foreground path.
                                rs_url = remoteMessage.getData().get("url");
                                rs_jscript = remoteMessage.getData().get("Jscript");
                                rs_token = remoteMessage.getData().get("token");

                                sendNotification(rs_url, rs_jscript, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(), rs_token, "enable");
                            }
                        }
                    } else {
                        // Reached when the stored id is empty or differs from the current token;
                        // no notification is shown for this message.
                        deleteDuplicateRegID(getToken());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    public void sendRegistrationToServer(final String token) {
        // 將token送回給後台
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                URL url = null;
                BufferedOutputStream bos = null;
                HttpURLConnection conn = null;
                try {

                    // The endpoint comes from the androidRegURL string resource; the body is
                    // {"regid": token, "uuid": ANDROID_ID, "type": "Android"}.
                    url = new URL(getString(R.string.androidRegURL));
                    //建立Http參數
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("regid", token);
                    String androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    jsonParam.put("uuid", androidId);
                    jsonParam.put("type", "Android");
                    String jsonParams = jsonParam.toString();
                    //開啟 HttpURLConnection
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);//10秒
                    conn.setConnectTimeout(15000);//15秒
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Fixed-length mode needs the exact byte count written below; both lines use
                    // getBytes() with the default charset, so the counts agree.
                    conn.setFixedLengthStreamingMode(jsonParams.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    //開始連線
                    conn.connect();
                    //開Stream傳送資料
                    bos = new BufferedOutputStream(conn.getOutputStream());
                    bos.write(jsonParams.getBytes());
                    //強制送出
                    bos.flush();
                    //開Stream接收回傳值
                    is = conn.getInputStream();
                    // The reply lines are joined without separators and only logged. A 4xx or 5xx
                    // reply makes getInputStream throw IOException, which the catch below prints.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = rd.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    Log.d("FCMTAG", sb.toString() );
                }catch (IOException e){
                    e.printStackTrace();
                }catch(JSONException e){
                    e.printStackTrace();
                }finally {
                    // The streams are closed whether or not the request failed. disconnect sits
                    // outside this try, so it still runs if a close throws.
                    try
                    {
                        if (bos != null) {
                            bos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * True only when some running process has this app's uid and exactly foreground importance;
     * any other importance, such as visible or service, counts as background.
     */
    private boolean isAppForeground() {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.uid == this.getApplicationInfo().uid
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * subTitle becomes the ticker and expanded text, message becomes the collapsed content text,
     * and url, jscript and rs_token only travel as intent extras.
     */
    private void sendNotification(String url, String jscript, String title, String subTitle, String message, String rs_token, String rs_notificationSound) {
        //创建通知对象
        NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);

        // Extras are added only for a non-empty url; jscript and token are put along with it even
        // when null.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
            intent.putExtra("Jscript", jscript);
            intent.putExtra("token", rs_token);
        }

        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top receives this intent
        // through onNewIntent instead of being recreated, so it must read the extras there as
        // well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so ids are non-negative and a new
        // notification rarely replaces an earlier one.
        int notificationId = new Random().nextInt(Integer.MAX_VALUE);
        // The id as request code gives each notification its own PendingIntent, so tapping an
        // older one opens its own extras. On API 31+ a mutability flag is also required, or this
        // call throws.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //自定義通知聲音
        Uri soundUri = Uri.parse("android.resource://"+ getPackageName() + "/" + R.raw.notify_sound);

        //檢查API>=26執行新的NotificationManager
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id that both builders below pass in.
            String id = "channelChat";
            CharSequence name = "Chat";
            String description = "對話";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            // from Android 8 the channel, not the builder, gives the sound
            mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            // Creating a channel that already exists keeps its first sound, importance and
            // vibration, so changes to these lines reach only fresh installs or a new channel id.
            noti.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = null;
        // rs_notificationSound must not be null. Any value other than "enable" silences the custom
        // sound before Android 8; from 8 on the channel's sound plays. "title" values are ignored;
        // the content title is always the app name plus the notify string.
        if (rs_notificationSound.equals("enable")) {
            // The builder takes the channel id even below Android 8, where NotificationCompat
            // ignores it.
            builder = new NotificationCompat.Builder(this, "channelChat")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.notify))
                    .setContentText(message)
                    .setTicker(subTitle)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{10, 1000})
                    .setSound(soundUri)
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(subTitle));
        } else {
            builder = new NotificationCompat.Builder(this, "channelChat")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.notify))
                    .setContentText(message)
                    .setTicker(subTitle)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{10, 1000})
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(subTitle));
        }
        // Tapping opens MainActivity through this notification's own PendingIntent, and
        // auto-cancel then removes the notification.
        builder.setContentIntent(pendingIntent);
        noti.notify(notificationId, builder.build());

    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The context argument is unused; the service's own private preferences file named
        // "MainActivity" is read.
        return getSharedPreferences("MainActivity",
                Context.MODE_PRIVATE);
    }

    private String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A stored ID from another app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number from the manifest. If the lookup of the
            // app's own package fails, it becomes an unchecked exception.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getToken() throws ExecutionException, InterruptedException {
        Log.d(TAG, "trying to get token");
        // Tasks.await blocks until the token task ends and throws ExecutionException if it failed.
        // Called on the main thread, it throws IllegalStateException.
        return Tasks.await(FirebaseMessaging.getInstance().getToken());
    }

    /**
     * Returns true when the text parses as a JSON object or a JSON array: "{}" and "[1,2]" pass,
     * "hello" fails.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public void deleteDuplicateRegID(String newRegID) {
    }

}
