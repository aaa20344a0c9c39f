// Stand-in for Google Play services' availability check (Play services can't be had here). Play
// services count as present when the device has the package com.google.android.gms.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** A missing Play services app is fixed by installing it. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** A dialog that tells of the error; null for SUCCESS. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		String message = errorCode == ConnectionResult.SERVICE_MISSING
				? "This app needs Google Play services, which is missing from this device."
				: "Google Play services error " + errorCode + ".";
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
