/*
 * Holds a process-wide foreground flag, written by the plugin and read when an alarm fires.
 */
package jp.jalbevia.common.android.plugin.localpush.data;

public class ListenerData {

	/** フォアグランドか否か */
	private static boolean sIsForeground;

	public static void setIsForeground(boolean isForeground) {

		sIsForeground = isForeground;
	}

	public static boolean isForeground() {

		return sIsForeground;
	}
}
