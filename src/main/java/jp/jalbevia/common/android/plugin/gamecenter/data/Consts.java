/*
 * Numeric error codes that Util.sendErrorMessage puts before the text of OnErrorGamecenter
 * messages, joined by ##TF## so the Unity side can split code from message.
 */
package jp.jalbevia.common.android.plugin.gamecenter.data;

public class Consts {

	// ===============================================
	// 以下、通知先のエラーコードを用いる
	
	/** サインインで何らかの失敗 */
	public static final int ERROR_CODE_SIGN_IN_OTHER_ERROR = 1000;
	/** リクエストエラー(達成状況一覧)サインインしていない */
	public static final int ERROR_CODE_REQUEST_SHOW_ACHIEVEMENTS_NO_SIGN_IN = 1001;
	/** リクエストエラー(リーダーボード表示)サインインしていない */
	public static final int ERROR_CODE_REQUEST_SHOW_LEADERBOARDS_NO_SIGN_IN = 1002;
	/** ユーザ操作でキャンセル */
	public static final int ERROR_CODE_USER_CANCEL = 1003;
	/** 原因不明のエラー */
	public static final int ERROR_CODE_UNKNOWN = 1099;
}
