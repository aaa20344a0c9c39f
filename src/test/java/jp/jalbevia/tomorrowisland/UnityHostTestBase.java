package jp.jalbevia.tomorrowisland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part: binds the stand-in billing store, starts the manifest's launcher activity,
 * and reads what the plugins send to Unity. Robolectric keeps the plugins' statics from one test
 * to the next, so they start from their first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTestBase {

	protected Application app;
	protected StandInBillingStore store;
	protected Activity activity;
	/** AsyncTasks wait here until idle() runs them. */
	protected final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startLauncher() throws Exception {
		resetStatics();
		ShadowPausedAsyncTask.overrideExecutor(background);
		app = RuntimeEnvironment.getApplication();
		store = new StandInBillingStore(app);
		bindStore(store);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		idle();
	}

	/** The store that the next billing activity binds. */
	protected void bindStore(StandInBillingStore billingStore) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StandInBillingStore.BIND_ACTION).setPackage(StandInBillingStore.STORE_PACKAGE),
				new ComponentName(StandInBillingStore.STORE_PACKAGE, StandInBillingStore.class.getName()), billingStore);
	}

	/** Runs the main looper and the background work that it starts, until both are idle. */
	protected void idle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** Makes the calls on a thread of their own, as Unity's C# does, then lets the main looper run. */
	protected <T> void onUnityThread(Callable<T> calls) throws Exception {
		FutureTask<T> task = new FutureTask<T>(calls);
		new Thread(task).start();
		task.get();
		idle();
	}

	/** Each message sent to Unity so far, as "gameObject.method(message)". */
	protected static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static void resetStatics() throws Exception {
		String plugin = "jp.jalbevia.common.android.plugin.";
		reset("com.unity3d.player.BillingUnityPlayerActivity", "sListenerGameObject", null, "LastOrderHistoryId", null);
		for (String gamecenter : new String[] {plugin + "gamecenter.GamecenterPlugin",
				plugin + "gamecenter.activity.GamecenterUnityPlayerActivity"}) {
			reset(gamecenter, "sGoogleApiClient", null, "sResolvingConnectionFailure", false, "sAutoStartSignInFlow", true);
		}
		reset(plugin + "gamecenter.data.ListenerData", "sListenerGameObjectName", null);
		reset(plugin + "localpush.LocalPushNotificationPlugin", "sContext", null);
		reset(plugin + "localpush.data.ListenerData", "sIsForeground", false);
		reset(plugin + "remotepush.RemotePushNotificationPlugin", "sContext", null);
		reset(plugin + "remotepush.data.ListenerData", "sListenerGameObjectName", null, "sIsForeground", false);
		reset(plugin + "line.LinePlugin", "sContext", null);
		reset(plugin + "video.VideoPlayerPlugin", "sVideoView", null, "sVideoLayout", null, "sListenerGameObjectName", null);
		reset("jp.peldeVan.android.ane.ltv.LtvBridge", "ltvManager", null);
		reset("jp.peldeVan.android.ane.ltv.AdManagerHolder", "adManager", null);
	}

	private static void reset(String className, Object... namesAndValues) throws Exception {
		Class<?> type = Class.forName(className);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			ReflectionHelpers.setStaticField(type, (String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}
}
