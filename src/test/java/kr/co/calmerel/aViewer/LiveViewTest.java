/*
 * Tests the live screen end to end: the tile grid and OSD, login and connection errors, a
 * disconnect racing a stream restart, landscape menus, and audio playback. Each test starts its
 * own server through DisplayTestBase and reads both the views and the lines the server prints.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.winguard.viewer.R;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import viewer.PrefsHelper;

public class LiveViewTest extends DisplayTestBase {
	@Test
	public void liveViewShowsTheGridAndDisconnectEndsTheStream() throws Exception {
		// Four channels but three cameras, so channel index 3 shows the video-loss icon while
		// index 0 keeps it hidden.
		launchLive("admin", 4, 3, 0);
		waitFor("tile OSD", () -> "CH 4".contentEquals(title(3).getText()));
		assertEquals("CH 1", title(0).getText().toString());
		// Video-loss icons have ids 0x8765 plus the channel index.
		assertEquals(View.INVISIBLE, activity.findViewById(0x8765).getVisibility());
		waitFor("video-loss icon", () -> activity.findViewById(0x8765 + 3).getVisibility() == View.VISIBLE);
		// 2x2: four tiles, nothing for channel 5
		assertTrue(title(4) == null);
		// The time text has the format yyyy - MM - dd  HH : mm : ss, with exactly those spaces.
		waitFor("device time", () -> ((android.widget.TextView) activity.findViewById(R.id.text_time)).getText().toString()
				.matches("\\d{4} - \\d\\d - \\d\\d  \\d\\d : \\d\\d : \\d\\d"));
		// 15 is bits 0 to 3, the four tiles of the 2x2 grid.
		waitForLine("MODE_CHANGE_STREAM_CHANNEL mode: MODE_LIVE stream_id: 1 vchmask: 15 achmask: 0");

		activity.findViewById(R.id.btn_disconnect_port).performClick();
		assertTrue(activity.isFinishing());
		waitForLine("MODE_STREAM_STOP stream_id: 1");
	}

	@Test
	public void connectionErrorsShowAMessageAndClose() throws Exception {
		// The server accepts 1234, so 9999 fails the login and the screen closes with the password
		// toast.
		launch(startDvr("admin", 4, 4, 0).toBuilder().setPassword("9999").build());
		waitFor("error", () -> activity.isFinishing());
		assertEquals(activity.getString(R.string.str_err_password_miss), ShadowToast.getTextOfLatestToast());

		// nothing listens on the port any more
		tearDown();
		// Cleared so that the next tearDown does not stop the server again.
		dvr = null;
		// The same DVRInfo from the closed screen now points at a port where nothing listens.
		launch(activity.getIntent().getSerializableExtra("dvrInfo", common.ProtoBufDVRInfo.DVRInfo.class));
		waitFor("error", () -> activity.isFinishing());
		assertEquals(activity.getString(R.string.str_connection_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChannelCountStillQueuedWhenTheScreenClosesIsDropped() throws Exception {
		launchLive("admin", 4, 4, 0);
		// a new stream begins; Disconnect comes before its messages are handled
		activity.startLive(PrefsHelper.getStreamType(activity));
		// Waits up to 500 × 20 ms for the second MODE_LIVE request (the first came from launch).
		// It then waits 300 ms more so the new stream's messages are queued before Disconnect.
		for (int i = 0; i < 500 && countLines("MODE_LIVE codec: CODEC_MAIN vchmask: 65535 achmask: 0 header_only_mask: 0") < 2; i++) Thread.sleep(20);
		Thread.sleep(300);
		activity.findViewById(R.id.btn_disconnect_port).performClick();
		// Draining the queue after Disconnect must not throw, and the screen must stay finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void landscapeHidesTheMenusUntilATap() throws Exception {
		launchLive("admin", 4, 4, 0);
		// Switches the resources to landscape and applies the configuration change to the running
		// activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		View menu = activity.findViewById(R.id.menuLayout);
		assertEquals(View.GONE, menu.getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		View surface = activity.findViewById(R.id.surfaceView);
		touch(surface, MotionEvent.ACTION_DOWN, 20, 20, 0);
		touch(surface, MotionEvent.ACTION_UP, 20, 20, 50);
		// 400 ms after the tap the menus are shown; after 5 more seconds they hide again.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topLayout_land).getVisibility());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void audioOfTheShownChannelPlaysInOneByOneUnlessTurnedOff() throws Exception {
		AtomicInteger played = new AtomicInteger();
		// Counts the bytes written to any AudioTrack across both launches, so the first phase must
		// leave the count at 0.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		PrefsHelper.setAudioOn(RuntimeEnvironment.getApplication(), false);
		launchLive("admin", 4, 4, 0);
		// 1x1 on channel index 1 sends bit 1 (value 2) as both the video and the audio mask.
		activity.setChannelLayout(1, 1, 1);
		waitForLine("MODE_CHANGE_STREAM_CHANNEL mode: MODE_LIVE stream_id: 1 vchmask: 2 achmask: 2");
		// Gives audio frames time to arrive, so the 0 below shows that nothing was played with
		// audio off.
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertEquals(0, played.get());

		tearDown();
		PrefsHelper.setAudioOn(RuntimeEnvironment.getApplication(), true);
		launchLive("admin", 4, 4, 0);
		activity.setChannelLayout(1, 1, 1);
		// At least 4000 bytes shows that sound reached the track.
		waitFor("audio", () -> played.get() >= 4000);
	}
}
