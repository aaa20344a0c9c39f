package jp.jalbevia.common.android.plugin.gamecenter.data;

/**
 * 端末・環境依存のデータを保持する.
 * 
 */
public class EnvironmentData {

	/**
	 * デバッグモードかどうか.<br>
	 * 
	 * true:デバッグモード false:リリースモード
	 */
	public static final boolean IS_DEBUG = false;
}
