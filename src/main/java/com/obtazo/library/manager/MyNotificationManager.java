/*
 * Posts and cancels app notifications through the system NotificationManager, keyed by a caller
 * tag and one fixed id. A new notification with the same tag replaces the old one, and cancel(tag)
 * removes it. Sound and vibration are rate-limited across calls through a static timestamp.
 */
package com.obtazo.library.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.obtazo.library.abs.AbsApplication;

public final class MyNotificationManager {
	
	public static final int notifyId = 632452352;
	
	/**
	 * Time of the last notification that made sound. The synchronized modifier on sendNotification
	 * guards it.
	 */
	private static long lastTime = 0;
	
	public static synchronized void sendNotification(int icon_res, String tag, String title, String message, Intent intent) {
		Notification.Builder notification = new Notification.Builder(AbsApplication.getInstance());
        notification.setSmallIcon(icon_res);
        notification.setTicker(message);
        notification.setWhen(System.currentTimeMillis());
        notification.setAutoCancel(true);
        notification.setLights(Color.GREEN, 1000, 1000);

        // 3秒内只响铃振动一次
        long nowTime = System.currentTimeMillis();
        // For example, a call at 10 000 ms after one that rang at 8 000 ms is silent, since 2 000
        // is not over 3 000. lastTime only moves when sound plays.
        if (nowTime - lastTime > 3000) {
            notification.setDefaults(Notification.DEFAULT_SOUND);
            notification.setVibrate(new long[]{50, 300, 50, 300});
            lastTime = nowTime;
        }

        Context context = AbsApplication.getInstance();
        // The tag is the request code, with FLAG_UPDATE_CURRENT: equal intents under one tag share
        // one PendingIntent, and its extras are replaced by the newest ones.
        notification.setContentIntent(PendingIntent.getActivity(context, tag == null ? 0 : tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A null title falls back to the app name.
        if (title == null) {
            notification.setContentTitle(AbsApplication.APPNAME);
        } else {
            notification.setContentTitle(title);
        }
        notification.setContentText(message);
        
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, notifyId, notification.getNotification());
    }

    public static void cancel(String tag) {
    	((NotificationManager)AbsApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, notifyId);
    }
	
}
