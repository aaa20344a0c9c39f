// Stand-in for the LTV ad SDK's AdManager (the ad SDK can't be had here): holds the context that
// the SDK's managers report from.
package jp.peldeVan.android;

import android.content.Context;

public class AdManager {

	private final Context mContext;

	public AdManager(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
