/*
 * Base for the live-screen tests. It starts a DVR server with StandInDvr on port 0, points a
 * DisplayActivity at the port the server reports, and tears both down after each test. The wait
 * helpers poll a condition while draining the main looper, and subclasses share dvr, controller
 * and activity.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInDvr;

/** Runs DisplayActivity against the stand-in DVR in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class DisplayTestBase {
	protected StandInDvr dvr;
	protected ActivityController<DisplayActivity> controller;
	protected DisplayActivity activity;

	protected DVRInfo startDvr(String user, int channels, int cameras, int relays) throws Exception {
		// The server is started on port 0, and the activity gets the actual port from dvr.port().
		// Password 1234 is the one the server accepts.
		dvr = StandInDvr.start(0, user, "1234", channels, cameras, relays);
		return DVRInfo.newBuilder().setName("Front").setAddress("127.0.0.1").setPort(dvr.port())
				.setId(user).setPassword("1234").build();
	}

	protected DisplayActivity launch(DVRInfo info) {
		// Index 0 is passed as the list position.
		return launch(new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
				.putExtra("dvrInfo", info).putExtra("selectedItemIndex", 0));
	}

	protected DisplayActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(DisplayActivity.class, intent).setup();
		return activity = controller.get();
	}

	/** Live view of a stand-in with the given channels, once the first frames are shown. */
	protected DisplayActivity launchLive(String user, int channels, int cameras, int relays) throws Exception {
		launch(startDvr(user, channels, cameras, relays));
		// Ready means tile 0 exists and its title is non-empty.
		waitFor("first frame", () -> title(0) != null && title(0).getText().length() > 0);
		return activity;
	}

	protected android.widget.TextView title(int channel) {
		// Tile titles have ids 0x9876 plus the channel index. Null means that channel has no tile
		// in the current layout.
		return activity.findViewById(0x9876 + channel);
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Each pass tests the condition, drains the main looper so posted UI work runs, then
		// sleeps 20 ms so other threads can progress. After 10 seconds the test fails.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the stand-in has printed a line that starts with the given text. */
	protected void waitForLine(String start) {
		waitFor(start, () -> dvr.lines().stream().anyMatch(l -> l.startsWith(start)));
	}

	protected long countLines(String line) {
		// Uses an exact match, unlike waitForLine's prefix match, so repeats of one line can be
		// counted.
		return dvr.lines().stream().filter(line::equals).count();
	}

	protected static void touch(View view, int action, float x, float y, long time) {
		// Every event has a down time of 0, so the time argument alone spaces a gesture's events.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@After
	public void tearDown() {
		// The activity is stopped before the server.
		if (controller != null) controller.pause().stop().destroy();
		if (dvr != null) dvr.stop();
	}
}
