/*
 * Helpers shared by the plugin and the receiver: SQLite reads and writes on the notification
 * table, a request-code counter kept in SharedPreferences, JSON output for rows, and the broadcast
 * action string. Each database method opens its own connection and closes it before returning.
 * Rows travel as maps of strings with short keys such as id, message, title, response_code,
 * sound_file_name and type, taken from the notification_* columns. The plugin and the receiver
 * read exactly those keys.
 */
package jp.jalbevia.common.android.plugin.localpush.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.data.Constants;
import jp.jalbevia.common.android.plugin.localpush.db.LocalPushNotificationSQLiteOpenHelper;

public class Util {

	private static final String PREFERENCES_NAME = "preferences_name";
	/**
	 * The request-code counter wraps back to 1 after passing this value.
	 */
	private static final int MAX_REQUEST_CODE = 200000000;

	/**
	 * List<Map<String, String>> を JSONの形でStringで取得する
	 *
	 * @param list
	 * @return
	 */
	public static String makeJSONString(List<Map<String, String>> list) {

		StringBuilder b = new StringBuilder();

		b.append("[");

		// A comma goes before every object except the first; an empty list gives "[]".
		boolean firstEnter = false;

		for(Map<String, String> map: list) {

			if (firstEnter) {
				b.append(",");
			} else {
				firstEnter = true;
			}

			b.append("{");

			boolean namedFirstEnter = false;

			// HashMap iteration order is unspecified, so the order of keys inside each object can
			// vary.
			for(String key: map.keySet()) {

				if (namedFirstEnter) {
					b.append(",");
				} else {
					namedFirstEnter = true;
				}

				// Every value is quoted as a JSON string, numbers included; keys are written
				// without escaping.
				b
					.append("\"").append(key).append("\"")
						.append(":")
							.append("\"").append(escapeJSON(map.get(key))).append("\"");
			}

			b.append("}");
		}

		b.append("]");

		return b.toString();
	}

	/**
	 * JSON文字列値として埋め込めるようにエスケープする（nullは"null"）
	 */
	private static String escapeJSON(String value) {

		// A null becomes the text null inside quotes, so a null message serialises as
		// "message":"null", not as JSON null.
		if (value == null) return "null";

		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again; for example, a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}


	/**
	 * ローカルプッシュ通知を行うためのActionの文字列を返す
	 *
	 * @return
	 */
	public static String getLocalPushNotificationAction(Context context) {

		// The result is the package name followed by ".MESSAGE"; the scheduling side and the
		// receiver must build the same string.
		return getApplicationPackageName(context) + Constants.LOCAL_PUSH_ACTION;
	}

	private static String getApplicationPackageName(Context context) {

		return context.getPackageName();
	}

	/**
	 * ローカルプッシュ通知を登録する
	 *
	 * @param context
	 * @param id
	 * @param message
	 * @param title
	 * @param duration
	 * @param time
	 * @param requestCode
	 * @param soundFileName
	 */
	public static void insertPushNotificationRecord(
			Context context,
			String id,
			String message,
			String title,
			long duration,
			long time,
			int requestCode,
			String soundFileName) {
		SQLiteDatabase database = getSQLiteWritableDatabase(context);

		database.insert(Constants.TABLE_NAME, null,
				getInsertValues(id, message, title, duration, time, requestCode,soundFileName));
		database.close();
	}

	private static ContentValues getInsertValues(String id, String message, String title, long duration, long time, int requestCode,String soundFileName) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("notification_id", id);
		// Type 0 marks a one-shot alarm and type 1 a repeating one, judged from the millisecond
		// duration.
		contentValues.put("notification_type", ((duration == 0) ? 0 : 1));
		contentValues.put("notification_message", message);
		contentValues.put("notification_title", title);
		// Both branches store the duration itself, in milliseconds.
		contentValues.put("notification_duration", ((duration == 0) ? 0 : duration));
		contentValues.put("notification_time", time);
		contentValues.put("notification_request_code", requestCode);
		// An empty or "null" sound name is stored as "".
		contentValues.put("notification_sound", isEmpty(soundFileName) ? "" : soundFileName);
		return contentValues;
	}

	/**
	 * プッシュ通知をデータベースから削除する。
	 *
	 * @param context
	 * @param id
	 */
	public static void deletePushNotificationRecord(Context context, String id) {

		SQLiteDatabase database = getSQLiteWritableDatabase(context);

		// Removes every row with this id, duplicates included.
		database.delete(Constants.TABLE_NAME, "notification_id = ?", new String[]{id});
		database.close();
	}

	/**
	 * プッシュ通知をデータベースから削除する。
	 *
	 * @param context
	 * @param list
	 */
	public static void deletePushNotificationRecord(Context context, List<Map<String, String>> list) {

		SQLiteDatabase database = getSQLiteWritableDatabase(context);

		for(Map<String, String> map: list) {

			String id = map.get("id");

			// Maps without an id are skipped.
			if (null != id) {

				database.delete(Constants.TABLE_NAME, "notification_id = ?", new String[]{id});
			}
		}

		database.close();
	}

	/**
	 * プッシュ通知を取得する
	 *
	 * @param context
	 * @param id
	 * @return
	 */
	public static Map<String, String> selectPushNotificationRecord(Context context, String id) {

		SQLiteDatabase database = getSQLiteReadableDatabase(context);

		// Reads only the columns the single-row map needs; neither id nor time is returned here.
		Cursor cursor = database.query(Constants.TABLE_NAME,
			new String[]{
				"notification_message",
				"notification_title",
				"notification_request_code",
				"notification_sound",
				"notification_type"
			}, "notification_id = ?", new String[]{id}, null, null, null);


		Map<String, String> map = null;

		// Each row replaces the map, so several rows with the same id yield the last one read, and
		// no rows yields null.
		while(cursor.moveToNext()) {

			map = new HashMap<String, String>();
			map.put("message", cursor.getString(cursor.getColumnIndex("notification_message")));
			map.put("title", cursor.getString(cursor.getColumnIndex("notification_title")));
			// The "response_code" key carries the request code column, which the plugin parses
			// with Integer.parseInt.
			map.put("response_code", cursor.getString(cursor.getColumnIndex("notification_request_code")));
			map.put("sound_file_name", cursor.getString(cursor.getColumnIndex("notification_sound")));
			map.put("type", cursor.getString(cursor.getColumnIndex("notification_type")));
		}
		cursor.close();
		database.close();

		return map;
	}

	/**
	 * 全てのプッシュ通知を取得する
	 *
	 * @param context
	 * @return
	 */
	public static List<Map<String, String>> selectPushNotificationRecord(Context context) {

		SQLiteDatabase database = getSQLiteReadableDatabase(context);

		// Reads all columns of all rows with no ordering, so the list order is unspecified.
		Cursor cursor = database.query(Constants.TABLE_NAME, null, null, null, null, null, null);

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		while(cursor.moveToNext()) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("id", cursor.getString(cursor.getColumnIndex("notification_id")));
			map.put("message", cursor.getString(cursor.getColumnIndex("notification_message")));
			map.put("title", cursor.getString(cursor.getColumnIndex("notification_title")));
			// Integer columns read through getString come back as decimal text.
			map.put("duration", cursor.getString(cursor.getColumnIndex("notification_duration")));
			map.put("time", cursor.getString(cursor.getColumnIndex("notification_time")));
			map.put("type", cursor.getString(cursor.getColumnIndex("notification_type")));
			map.put("response_code", cursor.getString(cursor.getColumnIndex("notification_request_code")));
			map.put("sound_file_name", cursor.getString(cursor.getColumnIndex("notification_sound")));

			list.add(map);
		}
		cursor.close();
		database.close();

		return list;
	}

	private static SQLiteDatabase getSQLiteWritableDatabase(Context context) {

		// A new helper is built for each call with the shared database name and version.
		return new LocalPushNotificationSQLiteOpenHelper(context,
				Constants.DB_NAME,
				null,
				Constants.DB_VERSION)
				.getWritableDatabase();
	}

	private static SQLiteDatabase getSQLiteReadableDatabase(Context context) {

		return new LocalPushNotificationSQLiteOpenHelper(context,
				Constants.DB_NAME,
				null,
				Constants.DB_VERSION)
				.getReadableDatabase();
	}

	/**
	 *
	 * RequestCodeを取得する（MAX_REQUEST_CODEを超えたら巻き戻す）
	 *
	 * @return
	 */
	public static int getRequestCode(Context context) {

		// The stored counter starts at 0, so the first code is 1. A stored 200000000 gives
		// 200000001, which wraps to 1.
		int requestCode =
			loadPreferences(context, "response_code", 0) + 1;

		if (requestCode > MAX_REQUEST_CODE) {
			requestCode -= MAX_REQUEST_CODE;
		}

		// commit writes synchronously, so the new value is saved before the code is returned.
		savePreferences(context, "response_code", requestCode);

		return requestCode;
	}

	private static SharedPreferences getSharedPreferences(Context context) {

		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static void savePreferences(Context context, String key, int value) {

		getSharedPreferences(context).edit().putInt(key, value).commit();
	}

	private static int loadPreferences(Context context, String key, int defValue) {

		return getSharedPreferences(context).getInt(key, defValue);
	}

	/**
	 * Stringが空文字か否かを判定する
	 *
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {

		// The literal string "null" also counts as empty; the length check alone already covers
		// "".
		return ((str == null || str.length() == 0) || str.equals("") || str.equals("null"));
	}
}
