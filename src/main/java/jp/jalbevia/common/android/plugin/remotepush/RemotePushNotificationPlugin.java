/*
 * Takes calls from Unity scripts and reports a push registration ID back through
 * Util.sendRegisterID. getRegisterID first checks Google Play services; if they are unavailable it
 * reports an empty ID. Otherwise it reuses a stored ID that was saved under the current app
 * version, or starts GetRegisterIDAsyncTask on the UI thread, whose callback reports the new ID.
 * The listener object name and foreground flag are kept in ListenerData for the push service. The
 * application context is cached from UnityPlayer.currentActivity on first use, so an activity must
 * exist before any call.
 */
package jp.jalbevia.common.android.plugin.remotepush;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.remotepush.asynctask.GetRegisterIDAsyncTask;
import jp.jalbevia.common.android.plugin.remotepush.data.Constants;
import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;
import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

public class RemotePushNotificationPlugin {
	static final String TAG = RemotePushNotificationPlugin.class.getSimpleName();

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static Context sContext;


	public static void setListenerGameObject(String gameObjectName) {
		ListenerData.setListenerGameObjectName(gameObjectName);
	}


	public static void setIsForeground(String isForegroundFlag) {
		// Only the exact string "1" marks the app as foreground, and any other value marks it
		// background. A null argument throws NullPointerException.
		ListenerData.setIsForeground(isForegroundFlag.equals("1"));
	}


	public static void getRegisterID(final String projectID) {
		if (!isSupportedGooglePlayService()) {
			// An empty string tells the listener that no ID can be obtained on this device.
			Util.sendRegisterID("");
		} else {
			final String registerID = getRegistrationId();

			if (registerID == null) {
				register(projectID);
			} else {
				Util.d(TAG, "getRegisterID", "registerID:" + registerID);
				Util.sendRegisterID(registerID);
			}
		}
	}


	private static void register(final String projectID) {
		// AsyncTask must be created and executed on the UI thread, and Unity calls arrive on
		// another thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new GetRegisterIDAsyncTask(getApplicationContext(),
					projectID,
					new GetRegisterIDAsyncTask.GetRegisterIDAsyncTaskCallback() {
						@Override
						public void onCompleteGetRegisterID(String regID) {
							Util.d(TAG, "getRegisterID", "registerID:" + regID);
							Util.sendRegisterID(regID);
						}
					}).execute();
			}
		});
	}



	// Returns the stored ID only if it was saved by the current app version.
	private static String getRegistrationId() {
		// The empty default lets a missing key and an empty stored value both count as not
		// registered.
		final String registrationId = Util.loadPreference(getApplicationContext(), Constants.PROPERTY_REGISTRATION_ID, "");

		if (registrationId == null || registrationId.equals("")) {
			return null;
		}

		// The sentinel default stands in for a missing saved version, so the stored ID is rejected
		// unless it equals the current version.
		int registeredVersion = Util.loadPreference(getApplicationContext(), Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		final int currentVersion = Util.getAppVersion(getApplicationContext());

		if (registeredVersion != currentVersion) {
			return null;
		}

		return registrationId;
	}


	private static boolean isSupportedGooglePlayService() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		if (resultCode != ConnectionResult.SUCCESS) {
			// The dialog is shown only for errors the user can fix, on the UI thread, since Unity
			// calls from its own. Either way this returns false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(resultCode, UnityPlayer.currentActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
				});
			}
			return false;
		}
		return true;
	}


	/**
	 * Caches the context lazily. The first call needs a non-null currentActivity.
	 */
	static Context getApplicationContext() {
		if (sContext == null) {
			sContext = UnityPlayer.currentActivity.getApplicationContext();
		}

		return sContext;
	}
}
