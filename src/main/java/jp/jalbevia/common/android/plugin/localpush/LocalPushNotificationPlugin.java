/*
 * Public static methods that take string arguments schedule, cancel and list local notifications.
 * They pair AlarmManager broadcast alarms with rows in a SQLite table that Util manages.
 * Scheduling first cancels any alarm already held for the id, then takes a fresh request code,
 * sets a one-shot or repeating RTC alarm and inserts the row. Cancelling rebuilds the same
 * broadcast PendingIntent from the stored request code so AlarmManager can match it. Every method
 * uses an application context taken lazily from UnityPlayer.currentActivity and cached in a static
 * field.
 */
package jp.jalbevia.common.android.plugin.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.data.ListenerData;
import jp.jalbevia.common.android.plugin.localpush.toolbox.Util;

public class LocalPushNotificationPlugin {

	private static Context sContext;

	private LocalPushNotificationPlugin() {}

	public static void setIsForeground(String isForeground) {
		// Only the exact string "1" sets the flag; any other value clears it, and a null argument
		// throws NullPointerException.
		ListenerData.setIsForeground(isForeground.equals("1"));
	}

	public static void setPushNotificationOnce(String id, String message, String title, String second, String assetFileName) {

		// A null duration makes getIntervalMillSecond return 0, so this path sets only a one-shot
		// alarm.
		setAlarmManager(id, message, title, second, null, assetFileName);
	}

	public static void setPushNotificationRepeat(String id, String message, String title, String second, String duration, String assetFileName) {

		// Duration is in seconds. A non-numeric value parses to 0 and falls back to a one-shot
		// alarm, while "30" gives 30000 ms, which setAlarmManager rejects.
		setAlarmManager(id, message, title, second, duration, assetFileName);
	}

	public static void cancelPushNotification(String id) {

		// The rebuilt PendingIntent matches the live alarm because matching uses the action and
		// request code and ignores extras.
		PendingIntent operation = getCurrentAlarmManagerOperationPendingIntent(id);

		if (null != operation) {

			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

			alarmManager.cancel(operation);

			// A row is deleted only when one existed; an unknown id changes nothing.
			Util.deletePushNotificationRecord(getApplicationContext(), id);
		}
	}

	public static void cancelAllPushNotification() {

		List<Map<String, String>> list = Util.selectPushNotificationRecord(getApplicationContext());

		for(Map<String, String> map: list) {

			// Each row's stored request code rebuilds the exact PendingIntent that was registered
			// for it.
			PendingIntent operation = getAlarmManagerOperationPendingIntent(
					map.get("id"),
					map.get("message"),
					map.get("title"),
					Integer.parseInt(map.get("response_code")),
					map.get("sound_file_name"));

			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

			alarmManager.cancel(operation);

		}

		// Rows are removed in one pass, after all their alarms have been cancelled, using the same
		// list.
		Util.deletePushNotificationRecord(getApplicationContext(), list);
	}

	public static String getAllRegisteredLocalPushNotification() {

		List<Map<String, String>> list = Util.selectPushNotificationRecord(getApplicationContext());

		// Yields a JSON array with one object per stored row; every value is a string.
		return Util.makeJSONString(list);
	}

	/**
	 * アラームをセットし、DBに登録する。
	 * 繰り返し間隔が0（1回のみ）か1分以上の場合のみ登録する。
	 */
	private static void setAlarmManager(String id, String message, String title, String second, String duration, String assetFileName) {

		// A null or empty id schedules nothing and leaves existing alarms alone.
		if (id == null || id.length() == 0) {
			return;
		}

		long atTime = getTriggerAtTime(second);

		// A non-numeric or null delay gives 0, so this returns before anything is cancelled.
		if (atTime == 0) {
			return;
		}

		long interval = getIntervalMillSecond(duration);

		// This runs before the interval check, so an interval that is then rejected still leaves
		// the id's previous alarm and row removed.
		cancelPushNotification(id);

		// For example, duration "60" gives 60000 ms and is registered, while "59" gives 59000 ms
		// and registers nothing.
		if (interval == 0 || interval >= 60 * 1000) {

			// A new code for each registration keeps alarms for different ids from sharing one
			// PendingIntent under FLAG_UPDATE_CURRENT.
			int requestCode = Util.getRequestCode(getApplicationContext());

			if (interval == 0) {

				setAlarmManager(
						atTime,
						getAlarmManagerOperationPendingIntent(
								id,
								message,
								title,
								requestCode,
								assetFileName));

			} else {
				setAlarmManager(
						atTime,
						getAlarmManagerOperationPendingIntent(
								id,
								message,
								title,
								requestCode,
								assetFileName),
						interval);
			}

			// The row keeps the request code that cancellation needs. Util derives the type column
			// from the interval: 0 for one-shot, 1 for repeating.
			Util.insertPushNotificationRecord(
					getApplicationContext(),
					id,
					message,
					title,
					interval,
					atTime,
					requestCode,
					assetFileName
					);
		}

	}

	private static void setAlarmManager(long atTime, PendingIntent pendingIntent) {

		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock milliseconds and does not wake a sleeping device.
		alarmManager.set(
				AlarmManager.RTC,
				atTime,
				pendingIntent);
	}

	private static void setAlarmManager(long atTime, PendingIntent pendingIntent, long interval) {

		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// Fires first at atTime, then every interval milliseconds.
		alarmManager.setRepeating(
				AlarmManager.RTC,
				atTime,
				interval,
				pendingIntent);
	}

	/**
	 * 通知用のPendingIntentを生成する。
	 */
	private static PendingIntent getAlarmManagerOperationPendingIntent(String id, String message, String title, int requestCode, String assetFileName) {

		// The intent has only an action and extras, with no component, so it reaches whatever
		// receiver handles that action.
		Intent intent = new Intent();
		intent.setAction(Util.getLocalPushNotificationAction(getApplicationContext()))
			.putExtra("id", id)
			.putExtra("message", message)
			.putExtra("title", title)
			.putExtra("sound_file_name", assetFileName);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
		// action and request code.
		PendingIntent operation =
            PendingIntent.getBroadcast(
                    getApplicationContext(),
                    requestCode,
                    intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		return operation;
	}

	/**
	 * DBに登録済みの通知からPendingIntentを生成する。未登録ならnull。
	 */
	private static PendingIntent getCurrentAlarmManagerOperationPendingIntent(String id) {

		// With no row this returns null. If several rows share the id, Util returns the last one
		// read.
		Map<String, String> map = Util.selectPushNotificationRecord(getApplicationContext(), id);

		if (null == map) return null;

		return getAlarmManagerOperationPendingIntent(
				id,
				map.get("message"),
				map.get("title"),
				Integer.parseInt(map.get("response_code")),
				map.get("sound_file_name"));
	}

	/**
	 * 現在時刻から指定秒数後の時刻を取得する。数値でなければ0。
	 */
	private static long getTriggerAtTime(String second) {

		// 0 is the invalid marker. Integer.parseInt also throws NumberFormatException for null, so
		// a null argument ends here too.
		long triggerAtTime = 0;

		try {
			Calendar calendar = Calendar.getInstance();
			// For example, "3600" gives the current time plus one hour in milliseconds.
			calendar.add(Calendar.SECOND, Integer.parseInt(second));
			triggerAtTime = calendar.getTimeInMillis();
		} catch (NumberFormatException e) {

		}

		return triggerAtTime;
	}

	/**
	 * 繰り返し間隔（秒）をミリ秒で取得する。nullや数値でなければ0。
	 */
	private static long getIntervalMillSecond(String interval) {

		long triggerInterval = 0;

		if (null == interval) return 0;

		try {
			// For example, "86400" gives 86,400,000 ms.
			triggerInterval = Long.parseLong(interval) * 1000;
		} catch (NumberFormatException e) {

		}

		return triggerInterval;
	}

	private static Context getApplicationContext() {

		// The context is cached on first use, so UnityPlayer.currentActivity must be set by then.
		if (sContext == null) {

			sContext = UnityPlayer.currentActivity.getApplicationContext();
		}

		return sContext;
	}
}
