// Stand-in for the LTV ad SDK's LtvManager (the ad SDK and its server can't be had here): keeps
// the added parameters and logs each conversion (tag LtvManager) with its sale number, identifier
// and parameters instead of sending it.
package jp.peldeVan.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {

	private final AdManager mAdManager;
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public LtvManager(AdManager adManager) {
		mAdManager = adManager;
	}

	public void addParam(String key, String value) {
		mParams.put(key, value);
	}

	public void clearParam() {
		mParams.clear();
	}

	public void sendLtvConversion(int saleNum) {
		sendLtvConversion(saleNum, null);
	}

	public void sendLtvConversion(int saleNum, String identifier) {
		Log.i("LtvManager", "conversion " + saleNum + " identifier:" + identifier + " params:" + mParams
				+ " package:" + mAdManager.getContext().getPackageName());
	}
}
