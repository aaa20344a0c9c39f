// Stand-in for Google's AdWords conversion tracking (the ad service can't be had here): logs each
// reported conversion (tag AdWordsConversion) instead of sending it.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

	public static void reportWithConversionId(Context context, String conversionId, String label,
			String value, boolean isRepeatable) {
		Log.i("AdWordsConversion", "conversion " + conversionId + " label:" + label + " value:" + value
				+ " repeatable:" + isRepeatable + " package:" + context.getPackageName());
	}
}
