/*
 * Exposes static methods that Unity calls to sign in to and out of Google Play Games, read the
 * player ID, unlock or increment achievements, submit scores and open the achievement and
 * leaderboard screens. One static GoogleApiClient is built lazily by initGoogleApiClient, with
 * shared callbacks, the first time any of these methods needs it. Connection results go to Unity
 * as messages through Util. When a sign-in fails, the failure listener starts a resolution under
 * RC_SIGN_IN, and its result returns to onActivityResult, which reconnects or reports the error.
 * setListenerGameObject should be called first, or those messages are dropped.
 */
package jp.jalbevia.common.android.plugin.gamecenter.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.BillingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.gamecenter.data.Consts;
import jp.jalbevia.common.android.plugin.gamecenter.data.ListenerData;
import jp.jalbevia.common.android.plugin.gamecenter.toolbox.Util;
import jp.jalbevia.common.android.plugin.gamecenter.util.BaseGameUtils;

/**
 * Game CenterのAPIを提供するActivity.
 * 
 */
public class GamecenterUnityPlayerActivity extends BillingUnityPlayerActivity {

	/** ログ出力のタグ名 */
	private static final String TAG = GamecenterUnityPlayerActivity.class
			.getSimpleName();
	/** リクエストコードサインイン */
	private static final int RC_SIGN_IN = 9001;
	/** リクエストコード(用途未設定) */
	private static final int RC_UNUSED = 5001;

	/** サインインまたはサインアウト情報を管理するクライアント */
	private static GoogleApiClient sGoogleApiClient;

	/** サインインまたはサインアウト情報のクライアントの状態をリスンするクラス */
	private static GoogleApiClient.ConnectionCallbacks sConnectionCallbacks;
	/** サインインまたはサインアウト情報の失敗をリスンするクラス */
	private static GoogleApiClient.OnConnectionFailedListener sOnConnectionFailedListener;

	/** 接続失敗の解決中かどうかを表す */
	private static boolean sResolvingConnectionFailure = false;
	/** 自動サインインかどうかを表す */
	private static boolean sAutoStartSignInFlow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * 各種アクテビティ終了後の実行内容を記述
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Util.d(TAG, "onActivityResult", "requestCode:" + requestCode,
				"resultCode:" + resultCode, "intent:" + intent);
		// Every result goes to the superclass first. Only RC_SIGN_IN is handled below, so results
		// from screens opened with RC_UNUSED are ignored here.
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == RC_SIGN_IN) {
			// Clearing the flag lets the next sign-in request start a new resolution if it fails
			// again.
			sResolvingConnectionFailure = false;

			if (resultCode == RESULT_OK) {
				// Reconnecting after the user resolves the problem ends in onConnected, which
				// sends OnSignIn. A second failure is only logged, because sAutoStartSignInFlow is
				// already false.
				sGoogleApiClient.connect();
			} else if (resultCode == RESULT_CANCELED) {
				// ユーザのキャンセル操作
				Util.sendErrorMessage(Consts.ERROR_CODE_USER_CANCEL,
						"User canceled.");
			} else {
				// 失敗
				Util.sendErrorMessage(Consts.ERROR_CODE_SIGN_IN_OTHER_ERROR,
						"There was an issue with sign in.  Please try again later.");
			}
		}
	}

	// /////////////////////////////////////////////
	// UNITY側から呼び出す公開API
	// /////////////////////////////////////////////
	/**
	 * サインインまたはサインアウト、達成状況などが通知されるGameObject名を設定.<br>
	 * 本メソッドの引数エラーチェックは行われないため、メッセージが受け取れない場合は設定値自体を確認すると良い.
	 * 
	 * @param gameObjectName 通知先GameObject
	 */
	public static void setListenerGameObject(String gameObjectName) {
		// Util.sendMessage reads this name on every send. While it is null, nothing reaches Unity.
		ListenerData.setListenerGameObjectName(gameObjectName);
	}

	/**
	 * GameCenterへサインインする.
	 */
	public static void signInGamecenter() {
		// The client is built once and reused, but connect is called on every sign-in request, and
		// each request may start the resolution flow again if it fails.
		initGoogleApiClient();
		sAutoStartSignInFlow = true;
		// connect returns at once. The outcome arrives later in onConnected or onConnectionFailed.
		sGoogleApiClient.connect();
	}

	/**
	 * GameCenterからサインアウトする.
	 */
	public static void signOutGamecenter() {
		// When the client is not connected, nothing happens and no OnSignOut message is sent.
		if (isSignedIn()) {
			// signOut runs before disconnect because it needs a connected client.
			Games.signOut(sGoogleApiClient);
			if (sGoogleApiClient.isConnected()) {
				sGoogleApiClient.disconnect();
			}
			Util.sendSignOutMessage();
		}
	}

	/**
	 * サインイン状態を返却.
	 * @return true:サインイン済 / false:非サインイン
	 */
	public static boolean isSignedIn() {
		// A client built by this call has not connected yet, so the first call returns false until
		// a sign-in completes.
		initGoogleApiClient();
		return sGoogleApiClient != null && sGoogleApiClient.isConnected();
	}

	/**
	 * GamecenterのユーザIDを返却.
	 * 
	 * @return ユーザID
	 */
	public static String getGamecenterPlayerID() {

		// The result is an empty string when the user is not signed in or there is no current
		// player. onConnected forwards this value in OnSignIn.
		if (isSignedIn()) {
			Player currentUser = Games.Players
					.getCurrentPlayer(sGoogleApiClient);
			if (currentUser != null) {
				return currentUser.getPlayerId();
			}
		}
		return "";
	}

	/**
	 * アチーブメントを解除する.
	 * @param achievementID アチーブメントID
	 */
	public static void unlockAchievement(String achievementID) {
		if (isSignedIn()) {
			// When the user is not signed in, the call does nothing and sends no error, unlike the
			// show methods.
			Games.Achievements.unlock(sGoogleApiClient, achievementID);
		}
	}

	/**
	 * アチーブメントを増加する.
	 * @param achievementID アチーブメントID
	 * @param step 加算する量
	 */
	public static void incrementAchievement(String achievementID, int step) {
		if (isSignedIn()) {
			// step is added to the achievement's current progress, not set as its total.
			Games.Achievements.increment(sGoogleApiClient, achievementID,
					step);
		}
	}

	/**
	 * GameCenterのアチーブメント一覧を表示する.
	 */
	public static void showAchivements() {
		if (isSignedIn()) {
			// The screen's result is not needed, so RC_UNUSED keeps it out of the sign-in branch
			// in onActivityResult.
			UnityPlayer.currentActivity.startActivityForResult(Games.Achievements
							.getAchievementsIntent(sGoogleApiClient),
					RC_UNUSED);
		} else {
			Util.sendErrorMessage(
					Consts.ERROR_CODE_REQUEST_SHOW_ACHIEVEMENTS_NO_SIGN_IN,
					"You must request show achivements after sign-in.");
		}
	}

	/**
	 * ハイスコアを送信.
	 * @param leaderboardID リーダーボードID
	 * @param score スコア
	 */
	public static void submitScore(String leaderboardID,
			long score) {
		if (isSignedIn()) {
			Games.Leaderboards.submitScore(sGoogleApiClient,
					leaderboardID, score);
		}
	}

	/**
	 * GameCenterのリーダーボード一覧を表示する.
	 */
	public static void showLeaderBoards() {
		if (isSignedIn()) {
			UnityPlayer.currentActivity.startActivityForResult(Games.Leaderboards
							.getAllLeaderboardsIntent(sGoogleApiClient),
					RC_UNUSED);
		} else {
			Util.sendErrorMessage(
					Consts.ERROR_CODE_REQUEST_SHOW_LEADERBOARDS_NO_SIGN_IN,
					"You must request show leaderboards after sign-in.");
			// Besides the error message to Unity, the leaderboard request also shows a dialog, on the
			// UI thread, since Unity calls from its own. The achievements request does not.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BaseGameUtils.makeSimpleDialog(
							UnityPlayer.currentActivity,"リーダーボードを表示するにはログインしてください。")
							.show();
				}
			});
		}
	}

	/*
	 * =========================
	 * 
	 * 以下、プライベートレベルのメソッド
	 */
	/**
	 * GoogleApiClientの存在を保証するメソッド.
	 */
	private static void initGoogleApiClient() {
		// The client is built once and reused. Callbacks are created only if absent, so every
		// client shares the same listeners.
		if (sGoogleApiClient == null) {
			if (sConnectionCallbacks == null) {
				initConnectionCallbacks();
			}
			if (sOnConnectionFailedListener == null) {
				initOnConnectionFailedListener();
			}

			// UnityPlayer.currentActivity must be set on first use. Both the Plus and Games APIs
			// and their scopes are requested in the same sign-in.
			sGoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
					.addConnectionCallbacks(sConnectionCallbacks)
					.addOnConnectionFailedListener(sOnConnectionFailedListener)
					.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		}
	}

	/**
	 * ConnectionCallbacksの存在を保証するメソッド.
	 */
	private static void initConnectionCallbacks() {
		sConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
				Util.d(TAG, "onConnectionSuspended", "index:" + cause);
				// After a suspension the same client connects again. Success is reported through
				// onConnected as a new OnSignIn.
				initGoogleApiClient();
				sGoogleApiClient.connect();
			}

			@Override
			public void onConnected(Bundle bundle) {
				Util.d(TAG, "onConnected", "bundle:" + bundle);
				// The client is connected at this point, so the player ID is normally present
				// rather than empty.
				Util.sendSignInMessage(getGamecenterPlayerID());
			}
		};
	}

	/**
	 * OnConnectionFailedListener の存在を保証するメソッド.
	 */
	private static void initOnConnectionFailedListener() {
		sOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				Util.e(TAG, "onConnectionFailed", "connectionResult:"
						+ connectionResult, "sResolvingConnectionFailure:"
						+ sResolvingConnectionFailure);
				// A resolution is tried only on the first failure after a sign-in request, because
				// only signInGamecenter sets sAutoStartSignInFlow back to true. Later failures are
				// only logged.
				if (!sResolvingConnectionFailure&&sAutoStartSignInFlow) {
					sAutoStartSignInFlow = false;
					// Set before the resolution starts, so further failures that arrive while it
					// is open are ignored until onActivityResult clears the flag.
					sResolvingConnectionFailure = true;
					// 解決できない場合はエラーダイアログ表示
					boolean resolved = BaseGameUtils.resolveConnectionFailure(
							UnityPlayer.currentActivity, sGoogleApiClient,
							connectionResult, RC_SIGN_IN,
							"サインインに関する問題がありました。後でもう一度試してください。");
					// If no resolution could be started, the flag is reset here because
					// onActivityResult will not run. Unity receives code 1000.
					if (!resolved) {
						sResolvingConnectionFailure = false;
						Util.sendErrorMessage(
								Consts.ERROR_CODE_SIGN_IN_OTHER_ERROR,
								"There was an issue with sign in.  Please try again later.");
					}
				}
			}
		};
	}
}
