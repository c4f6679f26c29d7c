/*
 * Drives the PTZ mode of the live screen and checks, through the request lines the device logs,
 * that arrow and zoom buttons repeat while held and stop on release, that the chosen preset and
 * speed reach later commands, and that quitting PTZ goes back to the live menu. Every test starts
 * with enterPtz.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.winguard.viewer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PtzTest extends DisplayTestBase {
	/**
	 * Channel 2 is the zero-based index that setChannelLayout(1, 1, 2) picks, which is the third
	 * channel.
	 */
	private static final String PTZ = "MODE_PTZF channel: 2 cmd: ";

	/** Live on 4 channels, then PTZ on channel 3 alone. */
	private void enterPtz() throws Exception {
		launchLive("admin", 4, 4, 0);
		activity.findViewById(R.id.btn_ptz).performClick();
		// PTZ is refused while the 4-channel grid is shown, so only the error toast appears.
		assertEquals(activity.getString(R.string.str_err_ptzmode), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.ptzleft).isShown());

		activity.setChannelLayout(1, 1, 2);
		activity.findViewById(R.id.btn_ptz).performClick();
		assertTrue(activity.findViewById(R.id.ptzleft).isShown());
		assertEquals(activity.getString(R.string.str_quit_ptz), ((TextView) activity.findViewById(R.id.btn_disconnect_port)).getText());
	}

	@Test
	public void arrowRepeatsWhilePressedAndStopsOnRelease() throws Exception {
		enterPtz();
		View left = activity.findViewById(R.id.ptzleft);
		touch(left, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// At least two LEFT lines prove that the command repeats while the arrow is held, and the
		// release must then send one STOP.
		waitFor("repeated LEFT", () -> countLines(PTZ + "CMD_LEFT speed: 0") >= 2);
		touch(left, MotionEvent.ACTION_UP, 5, 5, 700);
		waitForLine(PTZ + "CMD_STOP speed: 0");

		activity.findViewById(R.id.btn_zoom).performClick();
		Dialog zoom = ShadowDialog.getLatestDialog();
		View in = zoom.findViewById(R.id.btn_msg_first);
		touch(in, MotionEvent.ACTION_DOWN, 5, 5, 0);
		waitForLine(PTZ + "CMD_ZOOM_IN speed: 0");
		touch(in, MotionEvent.ACTION_UP, 5, 5, 100);
		// There are two STOP lines in all, one per release, so the zoom release adds exactly one.
		waitFor("STOP after zoom", () -> countLines(PTZ + "CMD_STOP speed: 0") == 2);
		zoom.dismiss();

		activity.findViewById(R.id.btn_disconnect_port).performClick();
		assertFalse(activity.findViewById(R.id.ptzleft).isShown());
		assertTrue(activity.findViewById(R.id.liveMenuLayout).isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void onlyPresetCommandsCarryThePresetAndSpeedIsKept() throws Exception {
		enterPtz();
		activity.findViewById(R.id.btn_preset).performClick();
		AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
		// Picking item 4 and pressing OK sends a set command with preset 4 and the starting speed
		// 0.
		shadowOf(presets).clickOnItem(4);
		presets.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLine(PTZ + "CMD_PRESET_SET speed: 0 preset: 4");

		activity.findViewById(R.id.btn_speed).performClick();
		AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(speeds).clickOnItem(3);
		speeds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		activity.findViewById(R.id.btn_preset).performClick();
		// The neutral button goes to preset 4, which is still selected, with speed 3 from the
		// speed dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForLine(PTZ + "CMD_PRESET_GO speed: 3 preset: 4");
		activity.stopPtz();
		// The stop keeps speed 3 but, unlike the preset commands, carries no preset.
		waitForLine(PTZ + "CMD_STOP speed: 3");
	}
}
