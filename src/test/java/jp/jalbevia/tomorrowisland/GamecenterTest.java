/*
 * Runs every Games job through each class in ENTRIES by reflection, so one test body checks that
 * the activity's static API and GamecenterPlugin behave alike. signIn sets the "Gamecenter"
 * listener before signing in, so the outcomes come back as messages to that GameObject. Whether
 * com.google.android.gms is installed decides the sign-in result: success and the player ID, or a
 * dialog plus error 1000. The last two tests drive the sign-in screen's result codes on the
 * activity and call BaseGameUtils.resolveConnectionFailure directly.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin;
import jp.jalbevia.common.android.plugin.gamecenter.activity.GamecenterUnityPlayerActivity;
import jp.jalbevia.common.android.plugin.gamecenter.util.BaseGameUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Each job through both entry classes, the launcher activity's static API and GamecenterPlugin. */
public class GamecenterTest extends UnityHostTestBase {

	/**
	 * Order matters where a test reads a combined message list: the activity's API runs first,
	 * then the plugin's.
	 */
	private static final Class<?>[] ENTRIES = {GamecenterUnityPlayerActivity.class, GamecenterPlugin.class};
	/**
	 * The player ID that a successful sign-in sends and that getGamecenterPlayerID returns.
	 */
	private static final String PLAYER = "player.jp.jalbevia.tomorrowisland";

	/**
	 * Takes the first public method with that name in getMethods, which returns them in no set
	 * order, so overloads are not told apart. It invokes the method with a null receiver, so only
	 * static methods can be called.
	 */
	private static Object call(Class<?> entry, String name, Object... args) throws Exception {
		for (Method method : entry.getMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(null, args);
			}
		}
		// Fails the test when an entry has no method of that name.
		throw new NoSuchMethodException(name);
	}

	private void signIn(Class<?> entry) throws Exception {
		call(entry, "setListenerGameObject", "Gamecenter");
		call(entry, "signInGamecenter");
	}

	private static String lastDialogMessage() {
		// The message text of the latest AlertDialog shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInSendsThePlayerId() throws Exception {
		// Installing the Play services package is what lets sign-in succeed; the next test leaves
		// it out.
		install("com.google.android.gms");
		for (Class<?> entry : ENTRIES) {
			signIn(entry);
			assertEquals(true, call(entry, "isSignedIn"));
			assertEquals(PLAYER, call(entry, "getGamecenterPlayerID"));
		}
		// Both entries sign in, so the same OnSignIn message arrives twice.
		assertEquals(Collections.nCopies(2, "Gamecenter.OnSignIn(" + PLAYER + ")"), unityMessages());
	}

	@Test
	public void signInWithoutPlayServicesShowsTheErrorDialogAndSends1000() throws Exception {
		for (Class<?> entry : ENTRIES) {
			signIn(entry);
			// Without that package, Play services' own error dialog shows rather than the fallback
			// message, and the player ID reads back empty.
			assertEquals("This app needs Google Play services, which is missing from this device.", lastDialogMessage());
			assertEquals(false, call(entry, "isSignedIn"));
			assertEquals("", call(entry, "getGamecenterPlayerID"));
		}
		assertEquals(Collections.nCopies(2, "Gamecenter.OnErrorGamecenter(1000##TF##There was an issue with sign in.  Please try again later.)"),
				unityMessages());
	}

	@Test
	public void signOutSendsOnSignOut() throws Exception {
		install("com.google.android.gms");
		for (Class<?> entry : ENTRIES) {
			signIn(entry);
			call(entry, "signOutGamecenter");
			assertEquals(false, call(entry, "isSignedIn"));
			// Checked after each entry in turn, so each entry must send its own OnSignOut.
			assertEquals("Gamecenter.OnSignOut(sign out)", unityMessages().get(unityMessages().size() - 1));
		}
	}

	@Test
	public void achievementsAndScoresReachTheGamesService() throws Exception {
		install("com.google.android.gms");
		for (Class<?> entry : ENTRIES) {
			// Each entry uses its own IDs, so the first entry's results cannot satisfy the second
			// entry's checks.
			String id = entry.getSimpleName();
			signIn(entry);
			call(entry, "unlockAchievement", "first_" + id);
			call(entry, "incrementAchievement", "fish_" + id, 3);
			call(entry, "incrementAchievement", "fish_" + id, 4);
			// 1200L makes the boxed argument a Long for the long score parameter.
			call(entry, "submitScore", "high_" + id, 1200L);
			assertTrue(Games.Achievements.isUnlocked("first_" + id));
			// Steps add up across calls: 3 then 4 give 7.
			assertEquals(7, Games.Achievements.getSteps("fish_" + id));
			assertEquals(Long.valueOf(1200), Games.Leaderboards.getBestScore("high_" + id));
		}
	}

	@Test
	public void showScreensStartTheGamesScreensWhenSignedIn() throws Exception {
		install("com.google.android.gms");
		for (Class<?> entry : ENTRIES) {
			signIn(entry);
			call(entry, "showAchivements");
			// The screens start as activities carrying the Games view actions.
			assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(app).getNextStartedActivity().getAction());
			call(entry, "showLeaderBoards");
			assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(app).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void callsWhileSignedOutChangeNothingAndSendNoMessage() throws Exception {
		for (Class<?> entry : ENTRIES) {
			String id = "signed_out_" + entry.getSimpleName();
			// Only the listener is set, with no sign-in, so none of the calls below may change the
			// Games state, send a message or show a dialog.
			call(entry, "setListenerGameObject", "Gamecenter");
			call(entry, "unlockAchievement", id);
			call(entry, "incrementAchievement", id, 1);
			call(entry, "submitScore", id, 10L);
			call(entry, "signOutGamecenter");
			assertFalse(Games.Achievements.isUnlocked(id));
			assertEquals(0, Games.Achievements.getSteps(id));
			assertNull(Games.Leaderboards.getBestScore(id));
		}
		assertEquals(Collections.emptyList(), unityMessages());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void showScreensWhileSignedOutSend1001And1002FromUnitysThread() throws Exception {
		for (Class<?> entry : ENTRIES) {
			call(entry, "setListenerGameObject", "Gamecenter");
			onUnityThread(() -> call(entry, "showAchivements"));
			onUnityThread(() -> call(entry, "showLeaderBoards"));
			// Each call goes through onUnityThread. The leaderboard call also shows a dialog, with
			// a Japanese message asking the player to log in.
			assertEquals("リーダーボードを表示するにはログインしてください。", lastDialogMessage());
		}
		// The two entries word their messages differently, which pins the order: the activity's
		// pair first, then the plugin's.
		assertEquals(Arrays.asList(
				"Gamecenter.OnErrorGamecenter(1001##TF##You must request show achivements after sign-in.)",
				"Gamecenter.OnErrorGamecenter(1002##TF##You must request show leaderboards after sign-in.)",
				"Gamecenter.OnErrorGamecenter(1001##TF##You mast request show achivements after sign-in.)",
				"Gamecenter.OnErrorGamecenter(1002##TF##You mast request show leaderboards after sign-in.)"),
				unityMessages());
		// None of the four calls started a Games screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void eachSignInRequestThatFailsIsReported() throws Exception {
		for (Class<?> entry : ENTRIES) {
			signIn(entry);
			call(entry, "signInGamecenter");
		}
		// Without Play services, each of the four sign-in requests, two per entry, fails
		// separately: four messages and four dialogs.
		assertEquals(4, unityMessages().size());
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void signInScreenResultReconnectsOrReportsTheCancel() throws Exception {
		signIn(GamecenterUnityPlayerActivity.class);
		// The first message is the failed sign-in. RESULT_CANCELED then adds 1003 User canceled,
		// and RESULT_FIRST_USER retries and fails again with 1000. After Play services are
		// installed, RESULT_OK retries and signs in.
		shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
		shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_FIRST_USER, null);
		install("com.google.android.gms");
		shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(
				"Gamecenter.OnErrorGamecenter(1000##TF##There was an issue with sign in.  Please try again later.)",
				"Gamecenter.OnErrorGamecenter(1003##TF##User canceled.)",
				"Gamecenter.OnErrorGamecenter(1000##TF##There was an issue with sign in.  Please try again later.)",
				"Gamecenter.OnSignIn(" + PLAYER + ")"), unityMessages());
	}

	@Test
	public void failureWithResolutionStartsItForTheRequestCode() {
		PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
		// Error code 4 with a resolution: the resolution starts under request code 9001, the call
		// answers true, and no dialog shows.
		assertTrue(BaseGameUtils.resolveConnectionFailure(activity, null, new ConnectionResult(4, resolution), 9001, "fallback"));
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// From here sending throws, so the catch falls through to the dialog path.
		shadowOf(activity).setThrowIntentSenderException(true);
		// It can't start, and Play services have no dialog for the code: the fallback message shows.
		assertFalse(BaseGameUtils.resolveConnectionFailure(activity, null, new ConnectionResult(0, resolution), 9001, "fallback"));
		assertEquals("fallback", lastDialogMessage());
	}
}
