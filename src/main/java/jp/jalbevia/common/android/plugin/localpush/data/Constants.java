/*
 * Shared values for the notification store and the broadcast: database name, table name, schema
 * versions, and the suffix that forms the action after the package name.
 */
package jp.jalbevia.common.android.plugin.localpush.data;

public class Constants {

	/** DBバージョン */
	public static final int DB_VERSION = 2;

	/** 通知音カラムを追加したDBバージョン */
	public static final int ADD_NOTIFICATION_SOUND_VERSION = 2;

	/** プッシュ通知のactionの後半部分に付与される文字列 */
	public static final String LOCAL_PUSH_ACTION = ".MESSAGE";

	/** 初期のDBバージョン */
	public static final int DEFAULT_DB_VERSION = 1;

	/** DB名 */
	public static final String DB_NAME = "localPushNotification.db";
	/** テーブル名 */
	public static final String TABLE_NAME = "local_push_notification_manage_table";
}
