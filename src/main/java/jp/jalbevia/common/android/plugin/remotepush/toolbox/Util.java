/*
 * Static helpers for the remote push plugin, with no state of their own. The listener name is read
 * from ListenerData at every send, so setting it later takes effect at the next call. The four
 * load and save methods share one private preferences file. getBitmapFromURL and bitmapResize both
 * pass null through, so a failed download stays null after resizing.
 */
package jp.jalbevia.common.android.plugin.remotepush.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.jalbevia.common.android.plugin.remotepush.data.Constants;
import jp.jalbevia.common.android.plugin.remotepush.data.EnvironmentData;
import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;

public class Util {

	/** ログ出力のタグ名 */
	private static final String APPLICATION_NAME = "UnityAndroidRemotePushNotification";

	/**
	 * 登録IDを通知先のGameObjectへ送る（未設定なら何もしない）.
	 */
	public static void sendRegisterID(String registerID) {
		// With no listener set, the ID is dropped here, not kept for a later send.
		if (ListenerData.getListenerGameObjectName() != null) {
			// Unity calls OnRegisterID on that GameObject with registerID as its one string
			// argument.
			UnityPlayer.UnitySendMessage(ListenerData.getListenerGameObjectName(), "OnRegisterID", registerID);
		}
	}

	/**
	 * Debugログを出力（IS_DEBUGのときのみ）.
	 */
	public static void d(String... values) {
		if (EnvironmentData.IS_DEBUG) {
			StringBuilder log = new StringBuilder();
			// Each value gets a trailing space, so d("a", "b") logs "a b ", and a null value is
			// logged as "null".
			for (String value : values) {
				log.append(value).append(" ");
			}
			Log.d(APPLICATION_NAME, log.toString());
		}
	}

	/**
	 * All loads and saves share this file, so a key saved as a String and then read with the int
	 * overload makes SharedPreferences throw ClassCastException.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String loadPreference(Context context, String key, String defValue) {
		return getSharedPreferences(context).getString(key, defValue);
	}

	public static int loadPreference(Context context, String key, int defValue) {
		return getSharedPreferences(context).getInt(key, defValue);
	}

	public static void savePreferences(Context context, String key, String value) {
		// commit writes synchronously before returning; its boolean result is not passed back to
		// the caller.
		getSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static void savePreferences(Context context, String key, int value) {
		getSharedPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * アプリのバージョンコードを返却.
	 */
	public static int getAppVersion(Context context) {
		try {
			// Flag 0 asks for no extra package details; only versionCode is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * URLの画像を取得する（失敗時はnull）.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			try {
				InputStream input = connection.getInputStream();
				// decodeStream returns null for data that is not an image, so null covers both
				// that case and any thrown failure. The finally disconnects whether decoding
				// succeeded or threw.
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// The tag is also logged as the first value, and the exception turns into a null
			// result.
			d(APPLICATION_NAME, "getBitmapFromURL", "e:" + e);
			return null;
		}
	}

	/**
	 * 指定サイズに拡大縮小した画像を返却（nullはnull）.
	 */
	public static Bitmap bitmapResize(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		// Passing true for filter smooths the scaled image.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Whitespace is not trimmed, so isEmpty(" ") is false.
	 */
	public static boolean isEmpty(String str) {
		// The literal "null" also counts as empty, as in the localpush Util.
		return str == null || str.length() == 0 || str.equals("null");
	}
}
