/*
 * Calls LocalPushNotificationPlugin's static methods and reads back two things: the AlarmManager
 * alarms scheduled, and the stored rows as the JSON array from
 * getAllRegisteredLocalPushNotification. fire sends an alarm's PendingIntent the way the alarm
 * going off would, and the tests then check the notifications posted and the rows left. Delays and
 * intervals go in as second counts in strings and come back in milliseconds. A repeat interval
 * below a minute, an empty id or a delay that is not a number schedules nothing.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.jalbevia.common.android.plugin.localpush.LocalPushNotificationPlugin;
import jp.jalbevia.common.android.plugin.localpush.data.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalPushTest extends UnityHostTestBase {

	private List<ScheduledAlarm> alarms() {
		// The alarms still scheduled, as the AlarmManager shadow records them.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static JSONArray registered() throws Exception {
		// The rows come back as one JSON string, parsed here so fields can be read by name.
		return new JSONArray(LocalPushNotificationPlugin.getAllRegisteredLocalPushNotification());
	}

	private void fire(ScheduledAlarm alarm) throws Exception {
		// Sending the alarm's PendingIntent runs what the alarm would trigger; idle lets that work
		// finish before the checks.
		alarm.operation.send();
		idle();
	}

	@Test
	public void onceSchedulesAnAlarmAndStoresTheRow() throws Exception {
		long before = System.currentTimeMillis();
		LocalPushNotificationPlugin.setPushNotificationOnce("harvest", "Crops are ready", "Island", "90", "bell.mp3");
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		// Delay "90" is in seconds, so the RTC trigger lies 90000 ms after some moment between the
		// call's start and its end.
		assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
		JSONObject row = registered().getJSONObject(0);
		assertEquals("harvest", row.getString("id"));
		assertEquals("Crops are ready", row.getString("message"));
		// type "0" marks a one-shot, and "1" a repeat, as the next test shows.
		assertEquals("0", row.getString("type"));
		assertEquals("bell.mp3", row.getString("sound_file_name"));
		// The row stores the same trigger time that was given to AlarmManager.
		assertEquals(String.valueOf(alarm.triggerAtTime), row.getString("time"));
	}

	@Test
	public void repeatSchedulesARepeatingAlarm() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationRepeat("daily", "Come back", "Island", "60", "86400", null);
		// Interval "86400" seconds becomes 86400 × 1000 = 86400000 ms, both in the alarm and in
		// the row's duration.
		assertEquals(86400000L, alarms().get(0).interval);
		assertEquals("1", registered().getJSONObject(0).getString("type"));
		assertEquals("86400000", registered().getJSONObject(0).getString("duration"));
	}

	@Test
	public void cancelRemovesTheAlarmAndRowOfThatIdOnly() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "60", null);
		LocalPushNotificationPlugin.setPushNotificationRepeat("b", "m", "t", "60", "3600", null);
		LocalPushNotificationPlugin.cancelPushNotification("a");
		assertEquals(1, alarms().size());
		// The one alarm left is "b"'s, recognised by its 3600000 ms interval.
		assertEquals(3600000L, alarms().get(0).interval);
		assertEquals("b", registered().getJSONObject(0).getString("id"));
		assertEquals(1, registered().length());
	}

	@Test
	public void cancelAllRemovesEveryAlarmAndRow() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "60", null);
		LocalPushNotificationPlugin.setPushNotificationRepeat("b", "m", "t", "60", "3600", null);
		LocalPushNotificationPlugin.cancelAllPushNotification();
		assertTrue(alarms().isEmpty());
		assertEquals(0, registered().length());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndDeletesTheRow() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("harvest", "Crops are ready", "Island", "60", "island_op_iphone.mp3");
		fire(alarms().get(0));
		Notification notification = notifications().get(0);
		assertEquals("Island", shadowOf(notification).getContentTitle());
		assertEquals("Crops are ready", shadowOf(notification).getContentText());
		// The small icon is the drawable resource named notification_icon in the app's package.
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
				notification.getSmallIcon().getResId());
		// A one-shot row is deleted once it fires.
		assertEquals(0, registered().length());
	}

	@Test
	public void firedRepeatingAlarmKeepsItsRowSoItCanBeCancelled() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationRepeat("daily", "Come back", "Island", "60", "86400", null);
		fire(alarms().get(0));
		assertEquals(1, notifications().size());
		// A repeating row survives firing, so cancelPushNotification can still find it and remove
		// its alarm.
		assertEquals("daily", registered().getJSONObject(0).getString("id"));
		LocalPushNotificationPlugin.cancelPushNotification("daily");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void notificationWithoutTitleUsesTheAppName() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("harvest", "Crops are ready", null, "60", null);
		fire(alarms().get(0));
		// With a null title, the application's label becomes the notification title.
		assertEquals("Tomorrow Island", shadowOf(notifications().get(0)).getContentTitle());
	}

	@Test
	public void nothingIsPostedInTheForegroundButTheRowIsDeleted() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("harvest", "Crops are ready", "Island", "60", null);
		// setIsForeground takes "1" as a string. While it is set, firing posts nothing but still
		// deletes the row.
		LocalPushNotificationPlugin.setIsForeground("1");
		fire(alarms().get(0));
		assertTrue(notifications().isEmpty());
		assertEquals(0, registered().length());
	}

	@Test
	public void invalidCallsScheduleNothing() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("", "m", "t", "60", null);
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "soon", null);
		// Rejected in turn: an empty id, a delay that is not a number, and a 30-second repeat
		// interval.
		LocalPushNotificationPlugin.setPushNotificationRepeat("b", "m", "t", "60", "30", null);
		assertTrue(alarms().isEmpty());
		assertEquals(0, registered().length());
	}

	@Test
	public void secondCallWithTheSameIdReplacesTheFirst() throws Exception {
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "first", "t", "60", null);
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "second", "t", "120", null);
		assertEquals(1, alarms().size());
		assertEquals(1, registered().length());
		assertEquals("second", registered().getJSONObject(0).getString("message"));
		// After the same id is used again, only the second call's alarm and row remain, and that
		// row's response_code is 2.
		assertEquals("2", registered().getJSONObject(0).getString("response_code"));

		// A sub-minute interval still cancels the earlier alarm of that id.
		LocalPushNotificationPlugin.setPushNotificationRepeat("a", "third", "t", "60", "59", null);
		assertTrue(alarms().isEmpty());
		// The row of "a" is removed as well as its alarm.
		assertEquals(0, registered().length());
	}

	@Test
	public void requestCodesCountUpFromTheStoredOneAndWrap() throws Exception {
		// Seeds the counter kept under response_code in the plugin's preferences file. The next
		// row gets 199999999 + 1 = 200000000, and the row after wraps to 1.
		app.getSharedPreferences("preferences_name", Context.MODE_PRIVATE).edit().putInt("response_code", 199999999).commit();
		LocalPushNotificationPlugin.setPushNotificationOnce("a", "m", "t", "60", null);
		LocalPushNotificationPlugin.setPushNotificationOnce("b", "m", "t", "60", null);
		JSONArray rows = registered();
		assertEquals("200000000", rows.getJSONObject(0).getString("response_code"));
		assertEquals("1", rows.getJSONObject(1).getString("response_code"));
	}

	@Test
	public void jsonEscapesQuotesAndLineBreaks() throws Exception {
		// The message mixes quotes, a backslash, a newline, a tab and a carriage return; reading
		// it back unchanged shows the row's JSON escapes each one.
		String message = "say \"hi\"\\\nnext\tline\r";
		LocalPushNotificationPlugin.setPushNotificationOnce("a", message, null, "60", null);
		JSONObject row = registered().getJSONObject(0);
		assertEquals(message, row.getString("message"));
		// A null title reads back as the string "null".
		assertEquals("null", row.getString("title"));
	}

	@Test
	public void versionOneDatabaseIsUpgradedWithItsRowsKept() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Constants.DB_NAME), null);
		db.execSQL("CREATE TABLE " + Constants.TABLE_NAME + " (notification_id TEXT, notification_type INTEGER,"
				+ " notification_message TEXT, notification_title TEXT, notification_duration INTEGER,"
				+ " notification_time INTEGER, notification_request_code INTEGER)");
		db.execSQL("INSERT INTO " + Constants.TABLE_NAME + " VALUES ('old', 0, 'm', 't', 0, 1, 5)");
		// Builds the table as it was before the sound column, at DEFAULT_DB_VERSION and with one
		// row, before the plugin first opens the database.
		db.setVersion(Constants.DEFAULT_DB_VERSION);
		db.close();

		// Opening the database through the plugin upgrades the table: the old row survives, and
		// its sound reads back as "null".
		JSONObject row = registered().getJSONObject(0);
		assertEquals("old", row.getString("id"));
		assertEquals("null", row.getString("sound_file_name"));
		// Cancel still finds the upgraded row by its id.
		LocalPushNotificationPlugin.cancelPushNotification("old");
		assertEquals(0, registered().length());
	}
}
