package jp.jalbevia.common.android.plugin.remotepush.data;

/**
 * Holds static state set from Unity: the listener game object name, and a foreground flag that
 * GCMIntentService reads to skip posting notifications.
 */
public class ListenerData {

	private static String sListenerGameObjectName;
	private static boolean sIsForeground;


	public static void setListenerGameObjectName(String name) {
		sListenerGameObjectName = name;
	}


	public static String getListenerGameObjectName() {
		return sListenerGameObjectName;
	}


	public static void setIsForeground(boolean isForeground) {
		sIsForeground = isForeground;
	}


	public static boolean isForeground() {
		return sIsForeground;
	}


}
