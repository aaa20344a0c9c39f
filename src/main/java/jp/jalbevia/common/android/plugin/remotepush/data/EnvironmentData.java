package jp.jalbevia.common.android.plugin.remotepush.data;

/**
 * Holds a compile-time debug flag, set to false here.
 */
public class EnvironmentData {
	// ログ表示用
	public static final boolean IS_DEBUG = false;

}
