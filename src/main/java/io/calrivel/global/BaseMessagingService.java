/*
 * Turns incoming Firebase data messages into a notification that opens the launch activity the
 * subclass supplies. onCreate registers the "default" channel that the builder posts on. A message
 * with a "pro_rate" key gives a notification whose intent carries a boolean extra. Any other
 * message needs non-blank channel, title and text values or it is dropped. Every notification uses
 * id 1001, so a new one replaces the one before.
 */
package io.calrivel.global;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class BaseMessagingService extends FirebaseMessagingService {

	/**
	 * The activity class the notification's tap opens.
	 */
	public abstract Class getLaunchActivity();


	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from Android O (API 26); on older versions
		// NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "default";
			String name = "Default Channel";
			String description = "Default Notification Channel";
			NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription(description);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}



	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		Map<String, String> data = remoteMessage.getData();
		if (data == null) return;

		boolean update = false;
		String channel = "";
		String title = "";
		String text = "";

		try {
			// Checked first, so "pro_rate" wins even when "channel" is also present. In that case
			// title and text stay empty strings.
			if (data.containsKey("pro_rate")) {
				update = true;
			} else if (!data.containsKey("channel")) {
				return;
			} else {
				channel = data.get("channel");
				title = data.get("title");
				text = data.get("text");
				// The channel value is only checked for being non-blank; the notification always
				// goes to the "default" channel.
				if (channel == null || channel.trim().length() == 0) return;
				if (title == null || title.trim().length() == 0) return;
				if (text == null || text.trim().length() == 0) return;
			}
		} catch (Exception ignored) {
			return;
		}


		Intent intent = new Intent(this, getLaunchActivity());
		if (update) intent.putExtra("asidfi9sd9f", true);
		// The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, with its extras
		// replaced by those of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
		builder.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher)
				.setColor(Color.WHITE)
				.setAutoCancel(true)
				.setOngoing(false)
				.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.notify(1001, builder.build());
		}

	}
}
