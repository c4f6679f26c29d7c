/*
 * Checks how the live grid's layout and page reach the device, using the channel masks in the
 * MODE_CHANGE_STREAM_CHANNEL lines the server prints. Each mask has one bit per shown channel. On
 * 16 channels in 2x2, page 1 is bits 0 to 3 (15) and page 2 is bits 4 to 7 (240).
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.winguard.viewer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import viewer.GLDisplayView;

public class ChannelLayoutTest extends DisplayTestBase {
	private static final String CHANGE = "MODE_CHANGE_STREAM_CHANNEL mode: MODE_LIVE stream_id: 1 ";

	@Test
	public void displayDialogPicksTheLayout() throws Exception {
		launchLive("admin", 16, 16, 0);
		// 16 channels start as 4x4, the stream's own mask: no change is sent
		assertNotNull(title(15));
		assertFalse(dvr.lines().stream().anyMatch(l -> l.startsWith("MODE_CHANGE_STREAM_CHANNEL")));

		activity.findViewById(R.id.btn_display).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_layout_4).performClick();
		assertFalse(dialog.isShowing());
		waitForLine(CHANGE + "vchmask: 15 achmask: 0");
		assertNotNull(title(3));
		assertNull(title(4));
	}

	/**
	 * A leftward drag, such as 250 to 50, moves forward. The down, move and up events are 20 ms
	 * apart.
	 */
	private void swipe(GLDisplayView view, float fromX, float toX) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, 50, 0);
		touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 20);
		touch(view, MotionEvent.ACTION_UP, toX, 50, 40);
	}

	/**
	 * Two down-up pairs at the tile centre, 100 ms apart, make the double tap.
	 */
	private void doubleTap(GLDisplayView view, int channel) {
		Rect r = view.getDisplayRect(channel);
		for (int t = 0; t < 200; t += 100) {
			touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), t);
			touch(view, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), t + 50);
		}
	}

	@Test
	public void swipesPageAndDoubleTapTogglesOneChannel() throws Exception {
		launchLive("admin", 16, 16, 0);
		activity.setChannelLayout(2, 2, 0);
		GLDisplayView view = activity.findViewById(R.id.surfaceView);

		swipe(view, 250, 50);
		waitForLine(CHANGE + "vchmask: 240 achmask: 0");
		assertNotNull(title(7));
		swipe(view, 50, 250);
		// The first 15 came from setChannelLayout, so a second such line means the backward swipe
		// sent it again.
		waitFor("back to the first page", () -> countLines(CHANGE + "vchmask: 15 achmask: 0") == 2);
		// backward from the first page wraps to the last
		swipe(view, 50, 250);
		// 61440 is bits 12 to 15, the fourth and last page.
		waitForLine(CHANGE + "vchmask: 61440 achmask: 0");
		assertNull(title(0));

		doubleTap(view, 13);
		// 8192 is 1 << 13. In 1x1 the shown channel's audio bit is sent too.
		waitForLine(CHANGE + "vchmask: 8192 achmask: 8192");
		assertTrue(view.getDisplayRect(13).width() > view.getWidth() - 2);
		// in 1x1 a swipe goes to the next channel
		swipe(view, 250, 50);
		waitForLine(CHANGE + "vchmask: 16384 achmask: 16384");
		doubleTap(view, 14);
		// Leaving 1x1 returns to the page holding channel 14, which sends 61440 a second time.
		waitFor("back to 2x2", () -> countLines(CHANGE + "vchmask: 61440 achmask: 0") == 2);
	}
}
