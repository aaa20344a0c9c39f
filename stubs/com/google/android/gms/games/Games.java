// Stand-in for Google Play games (Play services can't be had here). The signed-in player's ID is
// made from the app's package; unlocked and incremented achievements and submitted scores are kept
// in this process; the achievements and leaderboards screens are plain intents to Play services.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {

	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	/** The games calls need a connected client, as the real service does. */
	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	private static Intent screen(String action) {
		return new Intent(action).setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
	}

	public static void signOut(GoogleApiClient client) {
		checkConnected(client);
	}

	public static final class Players {

		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.isConnected() ? new Player("player." + client.getContext().getPackageName()) : null;
		}
	}

	public static final class Achievements {

		private static final Set<String> sUnlocked = new HashSet<String>();
		private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();

		public static void unlock(GoogleApiClient client, String id) {
			checkConnected(client);
			sUnlocked.add(id);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			checkConnected(client);
			sSteps.put(id, getSteps(id) + numSteps);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			checkConnected(client);
			return screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static boolean isUnlocked(String id) {
			return sUnlocked.contains(id);
		}

		public static int getSteps(String id) {
			Integer steps = sSteps.get(id);
			return steps == null ? 0 : steps;
		}
	}

	public static final class Leaderboards {

		private static final Map<String, Long> sBestScores = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			checkConnected(client);
			Long best = sBestScores.get(leaderboardId);
			if (best == null || score > best) {
				sBestScores.put(leaderboardId, score);
			}
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			checkConnected(client);
			return screen("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		/** The best score submitted to the leaderboard, or null when none was. */
		public static Long getBestScore(String leaderboardId) {
			return sBestScores.get(leaderboardId);
		}
	}
}
