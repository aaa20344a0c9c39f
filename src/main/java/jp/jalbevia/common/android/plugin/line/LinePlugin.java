/*
 * Lets Unity check whether the LINE app is installed, open LINE's text-message screen with the
 * given text, or open LINE's store listing when the app is missing. Installation is detected by
 * asking PackageManager for LINE's application info. The application context is cached in a static
 * field on first use.
 */
package jp.jalbevia.common.android.plugin.line;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * LINEアプリとのやり取りを行う.
 */
public class LinePlugin {

	/**	LINESchemeの基底(末尾にテキストを付ける) */
	private static final String LINE_SCHEME = "line://msg/text/";
	/**	LINEパッケージ名 */
	private static final String LINE_PACKAGE = "jp.naver.line.android";

	private static Context sContext;

	/**
	 * Googleプレイストアのリンク.
	 */
	private static final String MARKET_LINK_BASE = "http://market.android.com/search?q=pname:";

	/**
	 * LINEがインストールされているか.
	 * 
	 * @return true=インストール済 false=未インストール
	 */
	public static boolean isInstalledLine() {
		boolean installed = false;
		try {
			PackageManager pm = getApplicationContext().getPackageManager();
			// This throws NameNotFoundException when LINE is absent, which skips the assignment
			// below and leaves installed false.
			pm.getApplicationInfo(LINE_PACKAGE,
					PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	/**
	 * LINEがインストールされていない場合、Googleプレイストアを起動する.
	 */
	public static void launchGooglePlay() {
		// Does nothing when LINE is already installed.
		if (!isInstalledLine()) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(MARKET_LINK_BASE + LINE_PACKAGE));
			UnityPlayer.currentActivity.startActivity(myIntent);
		}
	}

	/**
	 * LINEアプリを起動してメッセージ投稿画面を表示.<br>
	 * *LINEアプリがインストールされていない場合は何もしない.
	 * 
	 * @param message
	 *            投稿するテキストメッセージ
	 */
	public static void sendMessage(String message) {
		if (isInstalledLine()) {
			Intent intent = new Intent()
			 	.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse(LINE_SCHEME + message));
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}

	/**
	 * アプリケーションコンテキストを取得する.
	 * 
	 * @return コンテキスト
	 */
	private static Context getApplicationContext() {
		if (sContext == null) {
			// Taken from UnityPlayer.currentActivity on the first call, which must be set by then,
			// and reused afterwards.
			sContext = UnityPlayer.currentActivity.getApplicationContext();
		}
		return sContext;
	}
}
