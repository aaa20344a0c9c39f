// Stand-in for Adobe AIR's FREContext (the AIR runtime can't run here): an extension context whose
// functions ActionScript calls. The runtime, played here by the host, gives it its activity.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

	private Activity mActivity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return mActivity;
	}

	/** Called by the runtime (the host) with the activity that runs the AIR app. */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
}
