/*
 * Sends the plugin's results to Unity and routes logging. The sign-in, sign-out and error helpers
 * each pass a fixed handler name to sendMessage, which forwards it through UnitySendMessage. d and
 * e both lead to outputLog.
 */
package jp.jalbevia.common.android.plugin.gamecenter.toolbox;

import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.gamecenter.data.ListenerData;

public class Util {

	/** ログ出力のタグ名 */
	private static final String APPLICATION_NAME = "UnityAndroidRemotePushNotification";

	public static void sendSignInMessage(String gamecenterId) {
		sendMessage("OnSignIn", gamecenterId);
	}

	public static void sendSignOutMessage() {
		sendMessage("OnSignOut", "sign out");
	}

	public static void sendErrorMessage(int errorCode, String errorMessage) {
		// For example, code 1003 with "User canceled." is sent as "1003##TF##User canceled.".
		sendMessage("OnErrorGamecenter", errorCode + "##TF##" + errorMessage);
	}

	/**
	 * SendMessageを実行.
	 * 
	 * @param unityHandlerName
	 *            ハンドラ名（メソッド・関数名）
	 * @param sendMessage
	 *            送信メッセージ
	 */
	private static void sendMessage(String unityHandlerName, String sendMessage) {
		// With no listener name set, the message is dropped without any error.
		if (ListenerData.getListenerGameObjectName() != null) {
			UnityPlayer.UnitySendMessage(
					ListenerData.getListenerGameObjectName(), unityHandlerName,
					sendMessage);
		}
	}

	/**
	 * Debugログを出力.
	 * 
	 * @param values
	 *            ログメッセージ
	 */
	public static void d(String... values) {
		outputLog(false, values);
	}

	/**
	 * Errorログを出力.
	 * 
	 * @param values
	 *            ログメッセージ
	 */
	public static void e(String... values) {
		outputLog(true, values);
	}

	/**
	 * ログ出力の入口.<br>
	 * 現在は何も出力しない
	 * 
	 * @param isError
	 *            true:Error false:Debug
	 * @param values
	 *            ログメッセージ
	 */
	private static void outputLog(boolean isError, String[] values) {
	}

	/**
	 * 先頭(タグ)を除く値を空白区切りで連結して返却.
	 * 
	 * @param values
	 *            ログメッセージ
	 * @return ログ出力メッセージ
	 */
	private static String getLog(String[] values) {
		StringBuilder stringBuilder = new StringBuilder();
		// Starts at index 1 to skip the tag. For example, ("TAG", "a", "b") gives "a b".
		for (int i = 1; i < values.length; i++) {
			if (i != 1)
				stringBuilder.append(" ");
			stringBuilder.append(values[i]);
		}
		return stringBuilder.toString();
	}
}
