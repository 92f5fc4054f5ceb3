/*
 * Receives Firebase Cloud Messaging pushes and turns them into either a system notification that
 * opens MainActivity or an in-app broadcast. onMessageReceived first copies url, Jscript and token
 * from the data map into fields, then acts further only when a notification payload is present,
 * branching on whether this app's process is in the foreground. In the foreground a JSON body
 * becomes a notification and any other body broadcasts the data map's Jscript value; in the
 * background the stored registration id must equal the current Firebase token before a
 * notification is built. The rs_ fields are shared state written by these branches and read by
 * sendNotification.
 */
package com.ralsavia;

import android.app.ActivityManager;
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {
	/**
	 * Preference key for the versionCode saved next to the registration id; getRegistrationId
	 * treats a mismatch as no registration.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * The rs_ fields persist across messages, so a message whose data map is empty leaves the
	 * values set by an earlier one.
	 */
	private String rs_url;
	private String rs_jscript;
	private String rs_token;
	/**
	 * Only set from a JSON body; the background non-JSON branch passes "enable" directly instead
	 * of reading this field.
	 */
	private String rs_notificationSound;
	public static final String PROPERTY_REG_ID = "registration_id";
	static final String TAG = "FCMService";

	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Check if message contains a data payload.
		Log.d("FCMTAG", "From: " + remoteMessage.getFrom());
		
		if (remoteMessage.getData().size() > 0) {
			Log.d("FCMTAG", "Message data payload: " + remoteMessage.getData());
			rs_url = remoteMessage.getData().get("url");
			rs_jscript = remoteMessage.getData().get("Jscript");
			rs_token = remoteMessage.getData().get("token");
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null)
		{
			// Data-only messages stop before this block, so they only update the fields above and
			// show nothing.
			Log.d("FCMTAG", "Message Notification Body: " + remoteMessage.getNotification().getBody());

			// Also if you intend on generating your own notifications as a result of a received FCM
			// message, here is where that should be initiated. See sendNotification method below.

			//in this method you need to build and show the notification.

			try {
				if(isAppForeground()){
					Log.d(TAG,"isAppForground()");
					String pushMessage = remoteMessage.getNotification().getBody();
					Log.d(TAG,String.valueOf(pushMessage));
					if(pushMessage != null && !pushMessage.isEmpty()){

						// isJSONValid also accepts a JSON array, but new JSONObject below then
						// throws and the catch ends the handling without a notification.
						if(isJSONValid(pushMessage)){

							try {

								JSONObject jsonObject = new JSONObject(pushMessage);
								// getString throws when a key is missing, so all seven keys must
								// be present for a notification; title is passed on but
								// sendNotification builds its title from string resources.
								rs_url = jsonObject.getString("url");
								rs_jscript = jsonObject.getString("Jscript");
								rs_token = jsonObject.getString("token");
								String title = jsonObject.getString("title");
								String message =jsonObject.getString("message");
								String messageDetail = jsonObject.getString("messageDetail");
								rs_notificationSound = jsonObject.getString("notificationSound");

								sendNotification(rs_url, rs_jscript, title, message, messageDetail,rs_token,rs_notificationSound);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}else{
							// The broadcast carries only the data map's Jscript value; if that key
							// is absent getString throws and nothing is sent.
							try {
								//sent boardcast
								JSONObject jsonObject = new JSONObject(remoteMessage.getData());

								Intent intent = new Intent();
								intent.putExtra("Jscript", jsonObject.getString("Jscript"));
								intent.setAction("ACTION_FCM_RECEIVED");
								sendBroadcast(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}else{
					Log.d(TAG,"not isAppForground()");
					// An empty result, from no stored id or a changed app version, cannot equal a
					// real token, so the else branch runs.
					String regid = getRegistrationId(getApplicationContext());
					Log.d(TAG,"regid = "+regid);
					// getToken blocks on Tasks.await, which is allowed because onMessageReceived
					// runs off the main thread; its exceptions reach the outer catch.
					if (regid.equals(getToken())){
						String pushMessage = remoteMessage.getNotification().getBody();
						Log.d(TAG,String.valueOf(pushMessage));
						if(pushMessage != null && !pushMessage.isEmpty()){

							if(isJSONValid(pushMessage)) {
								try {

									JSONObject jsonObject = new JSONObject(pushMessage);
									rs_url = jsonObject.getString("url");
									rs_jscript = jsonObject.getString("Jscript");
									rs_token = jsonObject.getString("token");
									String title = jsonObject.getString("title");
									String message =jsonObject.getString("message");
									String messageDetail = jsonObject.getString("messageDetail");
									rs_notificationSound = jsonObject.getString("notificationSound");
									sendNotification(rs_url, rs_jscript,title,message,messageDetail,rs_token,rs_notificationSound);

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}else{
								// Logs the values left from the previous message before they are
								// overwritten from the data map.
								Log.d("check_variable", "url:" + rs_url + "| jscript:" + rs_jscript + "| token:" + rs_token);
								rs_url = remoteMessage.getData().get("url");
								rs_jscript = remoteMessage.getData().get("Jscript");
								rs_token = remoteMessage.getData().get("token");
								// The body fills both the ticker/big text and the content text,
								// and sound is forced on.
								sendNotification(rs_url, rs_jscript, remoteMessage.getNotification().getTitle(),
									remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody(),rs_token,"enable");
							}
						}
					}else{
						deleteDuplicateRegID(getToken());
					}

				}

			}catch (Exception e) {
				// Any failure here, including token lookup errors, is only printed and the message
				// is dropped.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Matches by uid, so any process of this app at foreground importance counts as the app being
	 * in front.
	 */
	private boolean isAppForeground () {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : appProcesses) {

			if (info.uid == getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Extras are attached only for a non-empty url; otherwise a tap just brings MainActivity
	 * forward without a script to run.
	 */
	private void sendNotification(String url, String jscript, String title, String message, String messageDetail,String token,String notificationSound)
	{
		NotificationManager manager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MainActivity.class);
		if (url != null && !url.isEmpty()) {
			intent.putExtra("url", url);
			intent.putExtra("Jscript", jscript);
			intent.putExtra("token", token);
		}
		// With CLEAR_TOP and SINGLE_TOP an existing MainActivity on top receives the intent in
		// onNewIntent instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The same random id is the PendingIntent request code and the notification id, so ids
		// such as 17 and 4052 give two separate notifications whose extras FLAG_UPDATE_CURRENT
		// does not mix.
		int id = new Random().nextInt(Integer.MAX_VALUE);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice2);

		// Android 8 以上要創建 notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Re-creating a channel with an existing id keeps its first importance and sound, so
			// repeating this on every notification is harmless.
			NotificationChannel mChannel = new NotificationChannel("channelChat", "Chat", NotificationManager.IMPORTANCE_HIGH);

			mChannel.setDescription("對話");
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			manager.createNotificationChannel(mChannel);
		}

		NotificationCompat.Builder builder;

		// notificationSound is never null here, since it comes from getString or the literal
		// "enable". On Android 8 and above the channel, not setSound, decides the sound.
		if(notificationSound.equals("enable")){
			builder = new NotificationCompat.Builder(this,"channelChat")
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(this.getString(R.string.app_name)+ " "+ this.getString(R.string.notify))
					.setContentText(messageDetail)
					.setTicker(message)
					.setAutoCancel(true)
					.setVibrate(new long[]{10,1000})
					.setSound(soundUri)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		}else{
			// Identical to the branch above except that no custom sound is set.
			builder = new NotificationCompat.Builder(this,"channelChat")
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(this.getString(R.string.app_name)+ " "+ this.getString(R.string.notify))
					.setContentText(messageDetail)
					.setTicker(message)
					.setAutoCancel(true)
					.setVibrate(new long[]{10,1000})
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		builder.setContentIntent(pendingIntent);
		manager.notify(id, builder.build());

	}

	/**
	 * The context argument is unused; the file is named after MainActivity's simple name, where
	 * the registration id is expected to be stored.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Integer.MIN_VALUE as the default means a missing stored version never equals a real
		// versionCode such as 3.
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
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	/**
	 * Blocks the calling thread until Firebase returns the current token or the task fails.
	 */
	public String getToken() throws ExecutionException, InterruptedException {
		Log.d(TAG,"trying to get token");
		return Tasks.await(FirebaseMessaging.getInstance().getToken());
	}

	/**
	 * Accepts either a JSON object or array: "{}" and "[]" give true, "hello" gives false.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			// e.g. in case JSONArray is valid as well...
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}

	public void deleteDuplicateRegID(String newRegID){
	}
}
