/*
 * Checks the remote push plugin in both directions. Registration goes through its static calls,
 * with the replies read as messages to Unity. A pushed message is broadcast as GCM would send it,
 * and the service that the broadcast starts is then run. Play services count as present only after
 * install adds their package. Registration work waits on the base class's paused background
 * executor until idle runs it.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.jalbevia.common.android.plugin.remotepush.RemotePushNotificationPlugin;
import jp.jalbevia.common.android.plugin.remotepush.service.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class RemotePushTest extends UnityHostTestBase {

	/**
	 * The ID the tests expect registration to yield for project 1234; project 5678 yields the same
	 * form ending in 5678.
	 */
	private static final String ID = "reg.jp.jalbevia.tomorrowisland.1234";

	/**
	 * Sets the listener before calling, then idles so that the background registration and its
	 * reply finish before anything is asserted.
	 */
	private void getRegisterID(String projectID) {
		RemotePushNotificationPlugin.setListenerGameObject("Push");
		RemotePushNotificationPlugin.getRegisterID(projectID);
		idle();
	}

	/** GCM's broadcast to the manifest's receiver, then the service that it starts. */
	private List<Notification> push(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as key, value pairs, so an odd count would throw on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		// Clearing first makes getNextStartedService return the service this broadcast started,
		// not one left by an earlier push in the same test.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(message);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The service handles the intent on its own looper, so that looper must be idled before
		// any notification can be read.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void withoutPlayServicesShowsTheirDialogAndSendsEmpty() throws Exception {
		RemotePushNotificationPlugin.setListenerGameObject("Push");
		// The call runs on a thread that is not the main one, as Unity's calls do. Without Play
		// services the reply is empty and their dialog is shown.
		onUnityThread(() -> {
			RemotePushNotificationPlugin.getRegisterID("1234");
			return null;
		});
		assertEquals(Arrays.asList("Push.OnRegisterID()"), unityMessages());
		assertEquals("This app needs Google Play services, which is missing from this device.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void registersOffTheUiThreadThenReusesTheStoredId() {
		install("com.google.android.gms");
		RemotePushNotificationPlugin.setListenerGameObject("Push");
		RemotePushNotificationPlugin.getRegisterID("1234");
		// Only the main looper runs here, so the registration must still be queued on the
		// background executor; this shows it runs off the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(background.hasQueuedTasks());
		idle();
		assertEquals(Arrays.asList("Push.OnRegisterID(" + ID + ")"), unityMessages());

		// A stored ID is replied at once: nothing is queued, and the reply is already there
		// without idle, even though the project ID differs.
		RemotePushNotificationPlugin.getRegisterID("9999");
		assertFalse(background.hasQueuedTasks());
		assertEquals(Collections.nCopies(2, "Push.OnRegisterID(" + ID + ")"), unityMessages());
	}

	@Test
	public void storedIdIsReplacedAfterAnAppVersionChange() {
		install("com.google.android.gms");
		getRegisterID("1234");
		// Raising the versionCode to 2 makes the stored ID stale, so the call for 5678 registers
		// again, and its reply is the second message.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		getRegisterID("5678");
		assertEquals("Push.OnRegisterID(reg.jp.jalbevia.tomorrowisland.5678)", unityMessages().get(1));
	}

	@Test
	public void failedRegistrationSendsEmptyAndKeepsTheStoredId() {
		install("com.google.android.gms");
		// An empty project ID makes registration reply with an empty message. The next call with
		// 1234 still registers normally.
		getRegisterID("");
		getRegisterID("1234");
		assertEquals(Arrays.asList("Push.OnRegisterID()", "Push.OnRegisterID(" + ID + ")"), unityMessages());
	}

	@Test
	public void pushedMessageIsPosted() {
		Notification notification = push("message", "Ticker", "contenttitle", "News", "contenttext", "Body", "lights", "1").get(0);
		assertEquals("Ticker", notification.tickerText);
		assertEquals("News", shadowOf(notification).getContentTitle());
		assertEquals("Body", shadowOf(notification).getContentText());
		// Sending lights as "1" adds DEFAULT_LIGHTS to the vibrate and sound defaults.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
		assertNotNull(notification.getLargeIcon());
	}

	@Test
	public void titleFallsBackToTheAppName() {
		assertEquals("Tomorrow Island", shadowOf(push("message", "Ticker").get(0)).getContentTitle());
	}

	@Test
	public void nothingIsPostedWithoutMessageOrInTheForeground() {
		// A push without a message posts nothing, and neither does any push once
		// setIsForeground("1") has been called.
		assertTrue(push("contenttitle", "News").isEmpty());
		RemotePushNotificationPlugin.setIsForeground("1");
		assertTrue(push("message", "Ticker").isEmpty());
	}

	@Test
	public void iconAndBannerAreFetchedFromTheirUrls() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		// Port 0 lets the system pick a free port; the URLs below read it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The /missing path answers 404 but still sends the PNG body, so the plugin must go by
			// the status and not by whether an image arrived.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, png.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Notification notification = push("message", "Ticker", "icon", base + "/icon.png", "banner", base + "/banner.png").get(0);
			assertNotNull(shadowOf(notification).getBigPicture());
			assertNotNull(notification.getLargeIcon());

			// An icon or banner that can't be fetched is left out.
			notification = push("message", "Ticker", "icon", base + "/missing", "banner", base + "/missing").get(0);
			assertNull(shadowOf(notification).getBigPicture());
			assertNull(notification.getLargeIcon());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
