/*
 * Creates and upgrades the SQLite table that holds one row for each scheduled local push
 * notification. SQLiteOpenHelper calls onCreate for a new database, which builds the current
 * eight-column schema. It calls onUpgrade when the stored version is lower than the one passed in,
 * and onUpgrade brings an older table up to that schema without dropping its rows.
 */
package jp.jalbevia.common.android.plugin.localpush.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.jalbevia.common.android.plugin.localpush.data.Constants;

/**
 * ローカルプッシュ通知の管理テーブルを持つDB.
 */
public class LocalPushNotificationSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * The version passed here is compared with the stored one to decide whether onUpgrade runs.
	 */
	public LocalPushNotificationSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// notification_sound is already in the fresh schema, so a new database needs no ALTER from
		// onUpgrade.
		db.execSQL("CREATE TABLE " + Constants.TABLE_NAME + " ("
				+ "notification_id TEXT, "
				+ "notification_type INTEGER, "
				+ "notification_message TEXT, "
				+ "notification_title TEXT, "
				+ "notification_duration INTEGER, "
				+ "notification_time INTEGER, "
				+ "notification_request_code INTEGER, "
				+ "notification_sound TEXT)");
	}

	/**
	 * Tables made before ADD_NOTIFICATION_SOUND_VERSION get the sound column; their rows stay.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The guard stops the ALTER from running on a table that already has the column, because
		// SQLite rejects adding a duplicate column.
		if (oldVersion < Constants.ADD_NOTIFICATION_SOUND_VERSION) {
			db.execSQL("ALTER TABLE " + Constants.TABLE_NAME + " ADD COLUMN notification_sound TEXT");
		}
	}
}
