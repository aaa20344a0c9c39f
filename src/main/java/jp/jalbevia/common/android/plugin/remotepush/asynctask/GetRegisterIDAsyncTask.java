/*
 * Registers with GCM off the UI thread, stores the new ID together with the app version, and hands
 * the result to a callback on the UI thread. A failed registration reaches the callback as an
 * empty string.
 */
package jp.jalbevia.common.android.plugin.remotepush.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.jalbevia.common.android.plugin.remotepush.data.Constants;
import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

public class GetRegisterIDAsyncTask extends AsyncTask<Void, Void, String> {

	private Context mContext;
	private String mProjectID;
	private GetRegisterIDAsyncTaskCallback mCallback;


	public GetRegisterIDAsyncTask(Context context, String projectID, GetRegisterIDAsyncTaskCallback callback) {
		mContext = context;
		mProjectID = projectID;
		mCallback = callback;
	}


	@Override
	protected String doInBackground(Void... params) {
		String regID = null;

		try {
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
			// This is a blocking network call, which is why it runs in doInBackground.
			regID = gcm.register(mProjectID);
		} catch (IOException ex) {
			// A failed registration leaves the ID null.
		}

		if (regID == null) {
			return null;
		}

		// The ID is saved before returning, so the next getRegistrationId call finds it and skips
		// registration.
		saveRegisterIDAndApplicationVersion(regID);

		return regID;
	}


	@Override
	protected void onPostExecute(String regID) {
		Log.i("RemotePushNotificationPlugin", "RemotePushNotificationPlugin GetRegisterIDAsyncTask onPostExecute result:" + regID);
		// Null becomes "", matching the empty ID sent when Play services are missing.
		mCallback.onCompleteGetRegisterID(regID == null ? "" : regID);
	}


	/**
	 * The version is stored with the ID so that, after an app update, the cached ID no longer
	 * matches and registration runs again.
	 */
	private void saveRegisterIDAndApplicationVersion(String regID) {
		Util.savePreferences(mContext, Constants.PROPERTY_REGISTRATION_ID, regID);
		Util.savePreferences(mContext, Constants.PROPERTY_APP_VERSION, Util.getAppVersion(mContext));
	}


	public interface GetRegisterIDAsyncTaskCallback {
		void onCompleteGetRegisterID(String regID);
	}

}
