/*
 * Receives the push broadcast and hands the same intent to GCMIntentService in this app through
 * startWakefulService, which holds a wake lock while the work is passed on.
 */
package jp.jalbevia.common.android.plugin.remotepush.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.jalbevia.common.android.plugin.remotepush.service.GCMIntentService;

/**
 * GCMのメッセージを受け取り、WakeLockを保持したままGCMIntentServiceへ渡す.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component points the intent at the service in this app's own package.
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// setComponent changes the received intent and returns it, so the message's extras reach
		// the service unchanged.
		startWakefulService(context, intent.setComponent(service));
	}
}
