/*
 * Lays the display screen out on a 411x891 dp phone with native graphics and compares window
 * positions. The 8-channel grid and the PTZ arrows must end above the menu, and every visible menu
 * word must stay on one line in live, PTZ and playback. In landscape, the grid must end within the
 * window.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.winguard.viewer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The display screen laid out on a phone, with real text measurement. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFitTest extends DisplayTestBase {
	/**
	 * Returns the y position of the view's top edge relative to the window. Bottom adds the
	 * laid-out height, so both are only meaningful after layout.
	 */
	private static int top(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		return xy[1];
	}

	private static int bottom(View view) {
		return top(view) + view.getHeight();
	}

	private View view(int id) {
		// Runs pending main-thread work first, so that layout is current before the view is
		// measured.
		ShadowLooper.idleMainLooper();
		return activity.findViewById(id);
	}

	private void assertOneLine(int layoutId) {
		ViewGroup layout = (ViewGroup) view(layoutId);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView && layout.getChildAt(i).isShown()) {
				TextView text = (TextView) layout.getChildAt(i);
				// On failure this reports the text that wraps; hidden children and views that are
				// not text are skipped.
				assertEquals(text.getText().toString(), 1, text.getLineCount());
			}
		}
	}

	@Test
	public void gridArrowsAndWordsFitAPhoneScreen() throws Exception {
		launch(startDvr("admin", 8, 8, 0).toBuilder().setName("Warehouse").build());
		waitFor("first frame", () -> title(7) != null && title(7).getText().length() > 0);
		View menu = view(R.id.menuLayout);
		assertTrue(bottom(title(7)) + " > " + top(menu), bottom(title(7)) <= top(menu));
		assertOneLine(R.id.liveMenuLayout);

		activity.setChannelLayout(1, 1, 0);
		activity.findViewById(R.id.btn_ptz).performClick();
		assertTrue(bottom(view(R.id.ptzdown)) + " > " + top(menu), bottom(view(R.id.ptzdown)) <= top(menu));
		assertOneLine(R.id.ptzMenuLayout);
		activity.findViewById(R.id.btn_disconnect_port).performClick();

		activity.findViewById(R.id.btn_search).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_start).performClick();
		waitFor("playback", () -> activity.findViewById(R.id.playbackMenuLayout).isShown());
		assertOneLine(R.id.playbackMenuLayout);
		assertOneLine(R.id.topLayout_port);

		// Switching to landscape changes the configuration, and the grid must then end within the
		// height of the decor view.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		View grid = view(R.id.displayViewLayout);
		int screen = activity.getWindow().getDecorView().getHeight();
		assertTrue(bottom(grid) + " > " + screen, bottom(grid) <= screen);
	}
}
