// Stand-in for Google Play services' GoogleApiClient (sign-in can't be had here). connect()
// reports onConnected when the device has Play services (GooglePlayServicesUtil), else
// onConnectionFailed with SERVICE_MISSING, which has no resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the context and listener lists in the builder, then connect() calls every listener
 * before it returns, unlike Play services, where connect() returns at once and the outcome reaches
 * the callbacks later.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = builder.mCallbacks;
		mFailedListeners = builder.mFailedListeners;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		if (mConnected) {
			return;
		}
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (status == ConnectionResult.SUCCESS) {
			mConnected = true;
			for (ConnectionCallbacks callbacks : mCallbacks) {
				callbacks.onConnected(null);
			}
		} else {
			for (OnConnectionFailedListener listener : mFailedListeners) {
				listener.onConnectionFailed(new ConnectionResult(status, null));
			}
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public static final class Builder {

		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/** The stand-in serves every API and scope alike. */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
