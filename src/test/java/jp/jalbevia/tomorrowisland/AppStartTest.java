/*
 * Checks that the launched activity is a GamecenterUnityPlayerActivity, that it runs inside an
 * IslandApp, and that it is the activity Unity's static currentActivity holds.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.gamecenter.activity.GamecenterUnityPlayerActivity;
import jp.jalbevia.ep.island.IslandApp;

import org.junit.Test;

public class AppStartTest extends UnityHostTestBase {

	@Test
	public void launcherComesUpInIslandAppAsUnitysActivity() {
		assertTrue(activity instanceof GamecenterUnityPlayerActivity);
		assertTrue(activity.getApplication() instanceof IslandApp);
		// assertSame checks identity, so a different instance of the same class would fail.
		assertSame(activity, UnityPlayer.currentActivity);
	}
}
