/*
 * Posts two notifications through MyNotificationManager, tagged a and b, and inspects them with
 * the shadow NotificationManager. Both share the manager's notifyId, so the tag is what tells them
 * apart and what cancel removes.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MyNotificationManagerTest {

	@Test
	public void sendPostsTitleMessageAndIntentThenCancelRemovesIt() {
		ShadowNotificationManager shade = shadowOf((NotificationManager) AbsApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		Intent intent = new Intent(AbsApplication.getInstance(), TestApplication.class).putExtra("id", 7);
		// A null title is expected to default to the application's name.
		MyNotificationManager.sendNotification(android.R.drawable.ic_dialog_info, "a", null, "新消息", intent);
		MyNotificationManager.sendNotification(android.R.drawable.ic_dialog_info, "b", "提醒", "第二条", new Intent(intent).putExtra("id", 8));
		// Looked up by tag and the shared notifyId; the second post did not replace this one
		// because its tag differs.
		Notification a = shade.getNotification("a", MyNotificationManager.notifyId);
		assertNotNull(AbsApplication.APPNAME);
		assertEquals(AbsApplication.APPNAME, a.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新消息", a.extras.getString(Notification.EXTRA_TEXT));
		// filterEquals ignores extras, so the id extra is checked separately: it must be 7 for a,
		// not the 8 set on b's copy.
		assertTrue(intent.filterEquals(shadowOf(a.contentIntent).getSavedIntent()));
		assertEquals(7, shadowOf(a.contentIntent).getSavedIntent().getIntExtra("id", 0));
		assertEquals("提醒", shade.getNotification("b", MyNotificationManager.notifyId).extras.getString(Notification.EXTRA_TITLE));
		MyNotificationManager.cancel("a");
		assertNull(shade.getNotification("a", MyNotificationManager.notifyId));
		// Only b remains.
		assertEquals(1, shade.size());
	}
}
