/*
 * Bridges Unity script calls to Google Play Games sign-in, achievements and leaderboards through
 * one GoogleApiClient kept in static fields. The client and its two listeners are built lazily by
 * initGoogleApiClient on the first signInGamecenter or isSignedIn call, using the Activity Unity
 * has current at that moment, and are reused afterwards. Achievement, score and UI calls first
 * check isSignedIn and, when not connected, either do nothing or report an error. Connection
 * outcomes arrive asynchronously in the listeners, which report to Unity through Util, while two
 * flags let a connection failure start the resolution flow at most once per sign-in request.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.gamecenter.data.Consts;
import jp.jalbevia.common.android.plugin.gamecenter.data.ListenerData;
import jp.jalbevia.common.android.plugin.gamecenter.toolbox.Util;
import jp.jalbevia.common.android.plugin.gamecenter.util.BaseGameUtils;

public class GamecenterPlugin {


    /**
     * Request code passed to BaseGameUtils.resolveConnectionFailure for the sign-in resolution.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements and leaderboards screens; nothing in this class reads
     * their results.
     */
    private static final int RC_UNUSED = 5001;
    private static final String TAG = GamecenterPlugin.class.getSimpleName();

    private static GoogleApiClient sGoogleApiClient;
    private static GoogleApiClient.ConnectionCallbacks sConnectionCallbacks;
    private static GoogleApiClient.OnConnectionFailedListener sOnConnectionFailedListener;

    /**
     * True while a resolution started by the failure listener is pending; it blocks further
     * resolution attempts until signInGamecenter resets it.
     */
    private static boolean sResolvingConnectionFailure = false;
    /**
     * Set to false once a failure has been handled, so repeated failures from the same sign-in
     * request do not start resolution again.
     */
    private static boolean sAutoStartSignInFlow = true;


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods.

    public static void setListenerGameObject(String gameObjectName) {
        ListenerData.setListenerGameObjectName(gameObjectName);
    }

    public static void signInGamecenter() {
        initGoogleApiClient();
        // Each sign-in request may start the resolution flow again. The resolution's result goes
        // to the activity, not here, so this is also where the resolving flag is cleared.
        sResolvingConnectionFailure = false;
        sAutoStartSignInFlow = true;
        // connect() returns at once and the outcome arrives later in onConnected or
        // onConnectionFailed, so isSignedIn can still be false right after this call.
        sGoogleApiClient.connect();
    }

    public static void signOutGamecenter() {
        if (isSignedIn()) {
            // Games.signOut needs the connected client, so it runs before disconnect, and Unity is
            // told of the sign-out only after both.
            Games.signOut(sGoogleApiClient);
            if (sGoogleApiClient.isConnected()) {
                sGoogleApiClient.disconnect();
            }
            Util.sendSignOutMessage();
        }
    }

    public static boolean isSignedIn() {
        // Builds the client as a side effect when needed, so even a plain status query creates it,
        // bound to the current Activity.
        initGoogleApiClient();
        return (sGoogleApiClient != null) && sGoogleApiClient.isConnected();
    }

    public static String getGamecenterPlayerID() {

        if (isSignedIn()) {
            Player player = Games.Players.getCurrentPlayer(sGoogleApiClient);
            if (player != null) {
                return player.getPlayerId();
            }
        }

        // An empty string, not null, stands for no signed-in player or no player object, so Unity
        // always receives a plain string.
        return "";
    }

    public static void unlockAchievement(String achievementID) {
        if (isSignedIn()) {
            // Like incrementAchievement and submitScore, this silently skips when not signed in;
            // no error reaches Unity, unlike the show methods.
            Games.Achievements.unlock(sGoogleApiClient, achievementID);
        }
    }

    public static void incrementAchievement(String achievementID, int step) {
        if ( isSignedIn() ) {
            Games.Achievements.increment(sGoogleApiClient, achievementID, step);
        }
    }

    public static void showAchivements() {

        if ( isSignedIn() ) {
            Activity ua = UnityPlayer.currentActivity;
            // Opens the Play Games screen on Unity's current Activity; its result comes back under
            // RC_UNUSED and is not handled here.
            ua.startActivityForResult(Games.Achievements.getAchievementsIntent(sGoogleApiClient), RC_UNUSED);
        } else {
            Util.sendErrorMessage(Consts.ERROR_CODE_REQUEST_SHOW_ACHIEVEMENTS_NO_SIGN_IN, "You mast request show achivements after sign-in.");
        }
    }

    public static void submitScore(String leaderBoardID, long score) {

        if (isSignedIn()) {
            Games.Leaderboards.submitScore(sGoogleApiClient, leaderBoardID, score);
        }
    }

    public static void showLeaderBoards() {

        if (isSignedIn()) {
            Activity ua = UnityPlayer.currentActivity;
            ua.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(sGoogleApiClient), RC_UNUSED);
        } else {
            Util.sendErrorMessage(Consts.ERROR_CODE_REQUEST_SHOW_LEADERBOARDS_NO_SIGN_IN, "You mast request show leaderboards after sign-in.");
            // Unlike showAchivements, this also shows a dialog to the user, on the UI thread, since
            // Unity calls from its own.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseGameUtils.makeSimpleDialog(UnityPlayer.currentActivity
                            , "リーダーボードを表示するにはログインしてください。").show();
                }
            });
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods.

    /**
     * Builds the GoogleApiClient and its listeners if not yet created.
     */
    private static void initGoogleApiClient() {

        // Only the first call builds the client; afterwards it keeps the Activity and listeners it
        // was built with, and the listener null checks mean they are created only once as well.
        if (sGoogleApiClient == null) {

            if (sConnectionCallbacks == null) {
                initConnectionCallbacks();
            }

            if (sOnConnectionFailedListener == null) {
                initOnConnectionFailedListener();
            }

            sGoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                    .addConnectionCallbacks(sConnectionCallbacks)
                    .addOnConnectionFailedListener(sOnConnectionFailedListener)
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    private static void initConnectionCallbacks() {

        sConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended(int cause) {
                Util.d(TAG, "onConnectionSuspended", "index:" + cause);
                // initGoogleApiClient does nothing here because the client already exists; the
                // same client reconnects at once with the listeners already attached.
                initGoogleApiClient();
                sGoogleApiClient.connect();
            }

            @Override
            public void onConnected(Bundle bundle) {
                Util.d(TAG, "onConnected", "bundle:" + bundle);
                // getGamecenterPlayerID checks isSignedIn, which holds inside onConnected, so the
                // message carries the player id.
                Util.sendSignInMessage(getGamecenterPlayerID());
            }
        };
    }

    private static void initOnConnectionFailedListener() {

        sOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {


            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

                Util.e(TAG, "onConnectionFailed", "connectionResult:" + connectionResult, "sResolvingConnectionFailure:" + sResolvingConnectionFailure);

                // Only the first failure after a sign-in request starts the resolution flow, because
                // only signInGamecenter sets sAutoStartSignInFlow back to true. Later failures are
                // only logged.
                if (!sResolvingConnectionFailure && sAutoStartSignInFlow) {

                    sAutoStartSignInFlow = false;
                    sResolvingConnectionFailure = true;

                    // When resolveConnectionFailure returns false, the resolving flag is cleared
                    // so it no longer reports a pending resolution, and Unity gets the generic
                    // sign-in error code.
                    if (!BaseGameUtils.resolveConnectionFailure(
                            UnityPlayer.currentActivity, sGoogleApiClient,
                            connectionResult, RC_SIGN_IN, "サインインに関する問題がありました。後でもう一度試してください。")) {
                        sResolvingConnectionFailure = false;
                        Util.sendErrorMessage(Consts.ERROR_CODE_SIGN_IN_OTHER_ERROR, "There was an issue with sign in.  Please try again later.");
                    }
                }
            }
        };
    }

}
