/*
 * When a broadcast arrives with the package's notification action, the receiver may post a
 * notification built from the intent's id, message, title and sound extras. It posts only when
 * ListenerData says the app is not in the foreground, and it may also play a raw sound resource.
 * It then reads the stored row for the id and deletes it only when its type is one-shot. The sound
 * step depends on the ringer mode and on a raw resource whose name matches the stored file name.
 */
package jp.jalbevia.common.android.plugin.localpush.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import jp.jalbevia.common.android.plugin.localpush.data.ListenerData;
import jp.jalbevia.common.android.plugin.localpush.toolbox.Util;

/**
 * Handles fired alarms: shows the notification unless in the foreground, then deletes the row for
 * its id unless the alarm repeats.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Broadcasts carrying any other action are ignored.
		if (action.equals(
				Util.getLocalPushNotificationAction(context))) {

			showNotification(context, intent);
			// A repeating alarm (type "1") keeps its row, so it can still be listed and cancelled
			// by id.
			String id = intent.getStringExtra("id");
			if(id != null){
				Map<String, String> record = Util.selectPushNotificationRecord(context.getApplicationContext(), id);
				// The type column holds the integer 0 or 1; getString returns it as text, so a
				// one-shot row compares equal to "0".
				if(record != null && "0".equals(record.get("type"))){
					Util.deletePushNotificationRecord(context.getApplicationContext(), id);
				}
			}
		}
	}

	/**
	 * アプリがフォアグラウンドでなければ通知を行う
	 */
	private void showNotification(Context context, Intent intent) {

		// In the foreground nothing is shown or played, but a one-shot alarm's row is still deleted.
		if (!ListenerData.isForeground()) {

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Tapping the notification opens the app's launcher activity.
			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

			// Request code 0 and no flags, so every notification posted here uses the same content
			// PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
					.setSmallIcon(
							context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
					.setTicker(intent.getStringExtra("message") == null ? "" : intent.getStringExtra("message"))
					.setWhen(System.currentTimeMillis())
                    .setContentTitle(intent.getStringExtra("title") == null ? context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())) : intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("message")  == null ? "" : intent.getStringExtra("message"))
					.setContentIntent(contentIntent)
					.build();

			// Removes every notification this app is showing, leaving only the one posted next.
			notificationManager.cancelAll();

			// The current time cast to int gives each firing its own notification id; truncation
			// can make it negative.
			notificationManager.notify(
					(int)System.currentTimeMillis(),
					notification);

			playSound(context, intent.getStringExtra("sound_file_name"));
		}
	}

	/**
	 * 指定の音を再生する
	 */
	private void playSound(Context context, String assetFileName){

		// Sound plays only in normal ringer mode; silent and vibrate modes skip it.
		if(!isPossibleToPlaySound(context)) return ;

		// isEmpty also treats the literal "null" as empty, and Util stores "" when there is no
		// sound.
		if(Util.isEmpty(assetFileName)) return ;

		int soundResourceID = getSoundResourceID(context, assetFileName);

		if(soundResourceID == -1) return ;

		// load is asynchronous, so playback starts from the load-complete callback rather than
		// right after load.
		SoundPool sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sound.setOnLoadCompleteListener(
			new SoundPool.OnLoadCompleteListener(){
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// Plays once at full left and right volume, priority 0, no loop, normal rate.
					soundPool.play(sampleId, 1.0F, 1.0F, 0, 0 ,1.0F);
				}
			}
		);
		sound.load(context, soundResourceID, 1);
	}

	/**
	 * rawリソースからサウンドのリソースIDを取得する（拡張子.mp3は除く）
	 * @param context
	 * @param assetFileName
	 * @return
	 */
	private int getSoundResourceID(Context context, String assetFileName){

		int id = -1;

		String tempAssetFileName = null;
		// For example, "chime.mp3" becomes the resource name "chime"; replace removes every ".mp3"
		// in the name.
		if(assetFileName.indexOf(".mp3") == -1){
			tempAssetFileName = assetFileName;
		}else{
			tempAssetFileName = assetFileName.replace(".mp3", "");
		}

		try{
			id = context.getResources().getIdentifier(
					tempAssetFileName,
					"raw",
					context.getPackageName());
		} catch (Exception e) {

		}
		// getIdentifier returns 0 when nothing is found; this maps it to -1, which playSound
		// checks.
		if(id == 0){
			id = -1;
		}

		return id;
	}

	/**
	 *　音が鳴るモードか否かを取得する
	 * @param context
	 * @return
	 */
	private boolean isPossibleToPlaySound(Context context){

		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		return (
			audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
		);
	}
}
