/*
 * Plays a bundled raw video full-screen over the Unity activity and tells a Unity game object when
 * it ends. setVideoViewAndPlay builds a VideoView inside a black FrameLayout on the UI thread,
 * adds it as an extra content view, and starts playback once the player is prepared. On
 * completion, everything is torn down and "OnMovieEnd" is sent to the object named via
 * setListenerGameObject. The static fields hold at most one live view and layout, and releaseAll
 * nulls them so a later call can create a new one.
 */
package jp.jalbevia.common.android.plugin.video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

public class VideoPlayerPlugin {

    private static String TAG = VideoPlayerPlugin.class.getSimpleName();

    static VideoView sVideoView;
    static FrameLayout sVideoLayout;
    /**
     * This is the target of UnitySendMessage on completion, so it must be set before the video
     * ends.
     */
    static String sListenerGameObjectName;

    public static void setListenerGameObject(String gameObject) {
        sListenerGameObjectName = gameObject;
    }

    public static void stopAndRelease() {
        // Unity calls from its own thread, and views may only be changed on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                releaseAll();
            }
        });
    }

    /**
     * Acts on the view directly from the caller's thread, and does nothing if no video exists.
     */
    public static void pause() {
        if (sVideoView != null) {
            sVideoView.pause();
        }
    }

    public static void setVideoViewAndPlay() {
        // This quick check can miss a view that a pending UI-thread task has yet to create.
        if (sVideoView != null) {
            Log.w(TAG + ":setVideoView", "video already exists.");
            return;
        }

        final Activity ac = UnityPlayer.currentActivity;

        ac.runOnUiThread(new Runnable() {
            public void run() {

                // A second call made before this ran finds the first call's view here.
                if (sVideoView != null) {
                    return;
                }

                sVideoView = new VideoView(ac);

                // 動画のパスを指定（res/raw/もこの形で指定して大丈夫です）
                int videoResourceId = ac.getResources().getIdentifier("island_op_iphone", "raw", ac.getPackageName());
                sVideoView.setVideoPath("android.resource://" + ac.getPackageName() + "/" + videoResourceId);

                sVideoLayout = new FrameLayout(ac);

                // Playback starts only after the player has prepared the source.
                sVideoView.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        sVideoView.start();
                    }
                });

                sVideoView.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releasing before messaging means an OnMovieEnd handler sees the fields
                        // cleared and can start another video.
                        releaseAll();
                        UnityPlayer.UnitySendMessage(sListenerGameObjectName, "OnMovieEnd", "movie end");
                    }
                });

                sVideoLayout.setBackgroundColor(Color.BLACK);
                sVideoLayout.addView(sVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
                // addContentView layers the layout over the existing content rather than replacing
                // it.
                ac.addContentView(sVideoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));

                // Places the video surface above other media surfaces in the window.
                sVideoView.setZOrderMediaOverlay(true);
            }
        });
    }

    /**
     * Removes views, so it must run on the UI thread, as both stopAndRelease and the completion
     * callback arrange. Null fields skip their step, so repeated calls do nothing further.
     */
    public static void releaseAll() {
        if (sVideoView != null) {
            sVideoView.setVideoURI(null);
            sVideoView = null;
        }

        if (sVideoLayout != null) {
            sVideoLayout.removeAllViews();
            ViewParent parent = sVideoLayout.getParent();
            // The parent is null when the layout was never attached; then only a warning is
            // logged.
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(sVideoLayout);
            } else {
                Log.w(TAG + ":releaseAll", "view cannot remove.");

            }
            sVideoLayout = null;
        }
    }
}
