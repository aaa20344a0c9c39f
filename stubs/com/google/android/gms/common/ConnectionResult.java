// Stand-in for Google Play services' ConnectionResult (Play services can't be had here): the
// outcome of a GoogleApiClient connection, with the resolution that can fix it, if any.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mStatusCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** Starts the resolution's screen; its result reaches the activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mStatusCode + ", resolution=" + mResolution + "}";
	}
}
