/*
 * Builds one notification and posts it under the fixed ID, so posting again replaces it instead of
 * adding another. From API 26 a channel is required, so it is created before the builder names it;
 * creating it again with the same id does not add a second one. Older versions use the builder
 * without a channel.
 */
package com.velvebex.viewer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.syrilin.qbooks.R;

/**
 * The "new version available" notification; a tap opens the app's store page.
 */
public class Notification {
	private static final String CHANNEL = "updates";
	public static final int ID = 1;

	public static void show(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// The channel's name, as users see it in settings, is the same localized text as the
			// title.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, Language.getString(context, R.string.app_update_found), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new android.app.Notification.Builder(context, CHANNEL);
		} else {
			builder = new android.app.Notification.Builder(context);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(Language.getString(context, R.string.app_update_found))
				.setContentText(Language.getString(context, R.string.newUpdateAvailable))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// FLAG_IMMUTABLE above states the PendingIntent's mutability, which recent Android
		// versions require.
		manager.notify(ID, builder.build());
	}
}
