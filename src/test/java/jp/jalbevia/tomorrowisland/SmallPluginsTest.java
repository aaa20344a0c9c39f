/*
 * Calls the AdWords, LINE and video plugins' static methods with the launcher activity running. It
 * checks what they leave behind: the AdWords log line, the activities started, and the video view
 * added over the content. LINE counts as installed only after install adds its package. The video
 * view is looked for as the first child of the last view added to the content.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.Collections;

import jp.jalbevia.common.android.plugin.googleadwords.GoogleAdwordsPlugin;
import jp.jalbevia.common.android.plugin.line.LinePlugin;
import jp.jalbevia.common.android.plugin.video.VideoPlayerPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** AdWords, LINE and the opening video, through their static calls with the launcher running. */
public class SmallPluginsTest extends UnityHostTestBase {

	@Test
	public void adwordsReportsTheConversion() {
		GoogleAdwordsPlugin.reportWithConversionId("987654321", "purchase");
		// The plugin passes only an ID and a label; value 0 and repeatable true are what it
		// supplies for the rest.
		assertEquals("conversion 987654321 label:purchase value:0 repeatable:true package:jp.jalbevia.tomorrowisland",
				ShadowLog.getLogsForTag("AdWordsConversion").get(0).msg);
	}

	@Test
	public void withoutLineOnlyTheStorePageOpens() {
		// No LINE package is installed here, so sendMessage must start nothing, and only the store
		// page may open.
		assertFalse(LinePlugin.isInstalledLine());
		LinePlugin.sendMessage("hello");
		assertNull(shadowOf(app).getNextStartedActivity());
		LinePlugin.launchGooglePlay();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/search?q=pname:jp.naver.line.android", store.getDataString());
	}

	@Test
	public void withLineTheMessageScreenOpens() {
		install("jp.naver.line.android");
		assertTrue(LinePlugin.isInstalledLine());
		LinePlugin.launchGooglePlay();
		assertNull(shadowOf(app).getNextStartedActivity());
		LinePlugin.sendMessage("hello");
		assertEquals("line://msg/text/hello", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/**
	 * Returns null while the content view is empty. Otherwise it returns the first child of the
	 * last view added, which the tests take to be the video's layout; a different layout would
	 * fail the casts.
	 */
	private VideoView videoView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		if (content.getChildCount() == 0) {
			return null;
		}
		return (VideoView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	@Test
	public void videoPlaysOverTheGameUntilItCompletes() {
		VideoPlayerPlugin.setListenerGameObject("Movie");
		VideoPlayerPlugin.setVideoViewAndPlay();
		idle();
		VideoView view = videoView();
		ShadowVideoView video = shadowOf(view);
		// The raw resource's ID is looked up by name, so the expected URI holds whatever ID the
		// build assigned.
		int raw = app.getResources().getIdentifier("island_op_iphone", "raw", app.getPackageName());
		assertEquals("android.resource://jp.jalbevia.tomorrowisland/" + raw, video.getVideoPath());
		// Calling the prepared listener by hand stands for the video becoming ready. Playback must
		// then be in the START state.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A second call while one plays does nothing.
		VideoPlayerPlugin.setVideoViewAndPlay();
		idle();
		assertSame(view, videoView());

		VideoPlayerPlugin.pause();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		// On completion the video's layout is removed and OnMovieEnd is sent to the listener set
		// above.
		video.getOnCompletionListener().onCompletion(null);
		assertNull(videoView());
		assertEquals(Arrays.asList("Movie.OnMovieEnd(movie end)"), unityMessages());
	}

	@Test
	public void stopAndReleaseFromUnitysThreadRemovesTheOnlyVideo() throws Exception {
		// Both calls run on one thread before idle, yet only one view is added; stopAndRelease
		// then removes it and sends Unity nothing.
		onUnityThread(() -> {
			VideoPlayerPlugin.setVideoViewAndPlay();
			VideoPlayerPlugin.setVideoViewAndPlay();
			return null;
		});
		assertNotNull(videoView());
		onUnityThread(() -> {
			VideoPlayerPlugin.stopAndRelease();
			return null;
		});
		assertNull(videoView());
		assertEquals(Collections.emptyList(), unityMessages());
	}
}
