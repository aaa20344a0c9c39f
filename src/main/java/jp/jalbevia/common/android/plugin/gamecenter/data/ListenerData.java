/*
 * Holds, in one static field, the GameObject name that Util sends every Unity message to. The
 * field stays null until set.
 */
package jp.jalbevia.common.android.plugin.gamecenter.data;

/**
 * 通知先のGameObjectを保持するBean.
 * 
 */
public class ListenerData {

	private static String sListenerGameObjectName;

	public static void setListenerGameObjectName(String listenerGameObjectName) {
		sListenerGameObjectName = listenerGameObjectName;
	}

	public static String getListenerGameObjectName() {
		return sListenerGameObjectName;
	}
}
