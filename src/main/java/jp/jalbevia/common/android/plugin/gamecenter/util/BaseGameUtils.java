package jp.jalbevia.common.android.plugin.gamecenter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * サインイン失敗の解決とダイアログ表示.
 */
public class BaseGameUtils {

	public static Dialog makeSimpleDialog(Activity activity, String message) {
		return new AlertDialog.Builder(activity).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * Starts the resolution of the failure for requestCode and answers true. Where there is none,
	 * or it can't start, shows an error dialog (Play services' own, else fallbackErrorMessage) and
	 * answers false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The resolution could not start; fall through to the error dialog.
			}
		}

		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
		if (dialog == null) {
			dialog = makeSimpleDialog(activity, fallbackErrorMessage);
		}
		dialog.show();
		return false;
	}
}
