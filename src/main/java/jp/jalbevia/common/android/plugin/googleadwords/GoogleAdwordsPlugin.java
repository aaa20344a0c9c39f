/*
 * Reports an AdWords conversion for the given ID and label, using the application context of
 * Unity's current activity.
 */
package jp.jalbevia.common.android.plugin.googleadwords;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

public class GoogleAdwordsPlugin {

	public static void reportWithConversionId(String conversionId,String conversionLabel){
		AdWordsConversionReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(),
				conversionId, conversionLabel, "0", true);
	}
}
