// Stand-in for Google Cloud Messaging's client (Play services can't be had here). register gives
// a registration ID made from the app's package and the sender ID; it fails as GCM does when Play
// services are missing or the sender ID is empty.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		StringBuilder id = new StringBuilder("reg.").append(mContext.getPackageName());
		for (String senderId : senderIds) {
			if (senderId == null || senderId.length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			id.append('.').append(senderId);
		}
		return id.toString();
	}
}
