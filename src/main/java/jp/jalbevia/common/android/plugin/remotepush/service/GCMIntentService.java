/*
 * Handles each incoming push intent. It builds a notification from the intent extras, posts it
 * only while the app is not in the foreground, and plays a custom raw sound when the ringer is in
 * normal mode. Afterwards it releases the receiver's wake lock. A push without a "message" extra
 * produces no notification and no sound. Icons, the sound and the fallback title are looked up as
 * resources by name at runtime.
 */
package jp.jalbevia.common.android.plugin.remotepush.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;
import jp.jalbevia.common.android.plugin.remotepush.receiver.GCMBroadcastReceiver;
import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

public class GCMIntentService extends IntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	private static final int NOTIFICATION_ID = 1;


	public GCMIntentService() {
		// The name is used for the worker thread.
		super("GcmIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Util.d(TAG, "onHandleIntent intent:" + intent);

		final NotificationCompat.Builder notificationCustomBuilder = makeNotificationCompatBuilder(intent);
		if (notificationCustomBuilder != null) {
			showNotification(notificationCustomBuilder);
			// The sound plays even when showNotification skips posting, because the foreground
			// check sits inside showNotification. The extras are non-null here, since a non-null
			// builder implies they exist.
			playSound(intent.getExtras().getString("sound_file_name"));
		}

		// Release the wake lock held by the receiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}


	private NotificationCompat.Builder makeNotificationCompatBuilder(Intent intent) {

		final Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}

		final String message = extras.getString("message");
		final String iconURL = extras.getString("icon");
		final String contentTitle = extras.getString("contenttitle");
		final String contentText = extras.getString("contenttext");
		final String bannerURL = extras.getString("banner");
		final String soundFileName = extras.getString("sound_file_name");
		final String lights = extras.getString("lights");

		Util.d(TAG, "makeNotificationCompatBuilder", "bundle:" + extras);
		Util.d(TAG, "makeNotificationCompatBuilder", "message:" + message, "iconURL:" + iconURL, "contentTitle:" + contentTitle,
			"contentText:" + contentText, "bannerURL:" + bannerURL, "soundFileName:" + soundFileName, "lights:" + lights);

		// The message is required because it becomes the ticker text.
		if (message == null) {
			return null;
		}

		// The small icon must be a drawable named notification_icon. getIdentifier returns 0 if no
		// such drawable exists.
		final NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(getResourceID("notification_icon", "drawable")) // 必須
				.setTicker(message)
				.setContentText(contentText)
				.setAutoCancel(true)
				.setLargeIcon(getLargeIcon(iconURL))
				.setDefaults(getDefaults(lights, soundFileName))
				.setContentTitle(getContentTitle(contentTitle));

		// The banner bitmap is resized to the display width and a height of 400, then shown as a
		// big picture. A failed download leaves the plain layout.
		if (hasValue(bannerURL)) {
			Bitmap large = Util.getBitmapFromURL(bannerURL);
			if (large != null) {
				large = Util.bitmapResize(large, getDisplayWidth(), 400);
				notificationCompatBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(large));
			}
		}

		return notificationCompatBuilder;
	}


	private String getContentTitle(String contentTitle) {
		if (!hasValue(contentTitle)) {
			// Falls back to the app_name string resource when no title was sent.
			contentTitle = getString(getResourceID("app_name", "string"));
		}
		return contentTitle;
	}


	private int getResourceID(String name, String defType) {
		return getResources().getIdentifier(name, defType, getPackageName());
	}


	// Vibrates always; adds the default sound when no custom sound can be played.
	private int getDefaults(String lights, String soundFileName) {
		// Example: lights "1", normal ringer and no matching raw sound give VIBRATE|SOUND|LIGHTS.
		// A matching sound in normal ringer mode leaves out DEFAULT_SOUND, because playSound plays
		// that sound separately.
		int tempDefault = Notification.DEFAULT_VIBRATE;
		if (!isPossibleToPlaySound() || getSoundResourceID(soundFileName) == -1) {
			tempDefault |= Notification.DEFAULT_SOUND;
		}
		if (hasValue(lights) && lights.equals("1")) {
			tempDefault |= Notification.DEFAULT_LIGHTS;
		}
		return tempDefault;
	}


	private Bitmap getLargeIcon(String iconURL) {
		Bitmap largeIcon;
		if (hasValue(iconURL)) {
			largeIcon = Util.getBitmapFromURL(iconURL);
			largeIcon = Util.bitmapResize(largeIcon, 100, 100);
		} else {
			// Without an icon URL, the app_icon drawable is used at its own size.
			largeIcon = BitmapFactory.decodeResource(getResources(), getResourceID("app_icon", "drawable"));
		}
		return largeIcon;
	}


	private void showNotification(NotificationCompat.Builder notificationCompBuilder) {
		if (notificationCompBuilder != null && !ListenerData.isForeground()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// Tapping the notification opens the app's launch activity. Request code 0 and flags 0
			// mean every notification shares the same PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notificationCompBuilder.setContentIntent(pendingIntent);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed ID 1 makes each new push replace the previous notification instead of
			// stacking.
			notificationManager.notify(NOTIFICATION_ID, notificationCompBuilder.build());
		}
	}


	private int getDisplayWidth() {
		// The default display's width in pixels sets the banner width.
		return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}


	private boolean hasValue(String value) {
		return value != null && value.length() > 0;
	}


	private void playSound(String soundFileName) {
		Util.d(TAG, "playSound", "soundFileName:" + soundFileName);

		// Custom sounds play only in normal ringer mode and only when a file name was sent.
		if (isPossibleToPlaySound() && !Util.isEmpty(soundFileName)) {
			int soundResourceID = getSoundResourceID(soundFileName);
			Util.d(TAG, "playSound", "soundResourceID:" + soundResourceID);
			if (soundResourceID != -1) {
				MediaPlayer mediaPlayer = MediaPlayer.create(this, soundResourceID);
				// create gives null when the sound can't be played. The player is released once
				// it has played.
				if (mediaPlayer != null) {
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mediaPlayer.start();
				}
			}
		}
	}


	// Returns -1 when no raw resource matches the file name.
	private int getSoundResourceID(String soundFileName) {
		int soundResourceID = -1;
		if (!Util.isEmpty(soundFileName)) {
			String tempFileName;
			// A name such as "alert.mp3" becomes "alert" and is looked up under res/raw. A name
			// without ".mp3" is used as is.
			if (soundFileName.indexOf(".mp3") == -1) {
				tempFileName = soundFileName;
			} else {
				tempFileName = soundFileName.replace(".mp3", "");
			}

			try {
				soundResourceID = getResources().getIdentifier(tempFileName, "raw", getPackageName());
			} catch (Exception e) {
			}
			// getIdentifier returns 0 when nothing matches, so 0 is turned into -1, the single
			// value callers check.
			if (soundResourceID == 0) {
				soundResourceID = -1;
			}
		}
		return soundResourceID;
	}


	private boolean isPossibleToPlaySound() {
		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate modes return false, which suppresses custom sound playback and adds
		// DEFAULT_SOUND in getDefaults.
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}


}
