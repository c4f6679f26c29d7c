/*
 * Checks the relay dialog against the device's logged requests. On, off and timed on must reach
 * the relay picked in the spinner, and the keep time is shown and saved for admin only. The dialog
 * must also open at once when the device stays silent, and the security and action switches must
 * be sent.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.winguard.viewer.R;

import common.ProtoBufDVRInfo.DVRInfo;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class RelayControlTest extends DisplayTestBase {
	private Dialog openRelays() {
		activity.findViewById(R.id.btn_relay_control).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void relayOnOffAndTimedOnReachTheDevice() throws Exception {
		launchLive("admin", 4, 4, 4);
		Dialog dialog = openRelays();
		Spinner relays = dialog.findViewById(R.id.spinner_relay);
		// The last argument 4 to launchLive gives four entries, and the second one, labelled Relay
		// 2, is sent as relay 1.
		assertEquals(4, relays.getCount());
		assertEquals("Relay 2", relays.getItemAtPosition(1));
		relays.setSelection(1);

		dialog.findViewById(R.id.btn_on_rc1).performClick();
		waitForLine("MODE_RELAY_PORT relay: 1 cmd: CMD_ON");
		dialog.findViewById(R.id.btn_off_rc1).performClick();
		waitForLine("MODE_RELAY_PORT relay: 1 cmd: CMD_OFF");

		// no duration picked: 5 s, so the relay stays on at first
		dialog.findViewById(R.id.btn_auto_rc1).performClick();
		waitFor("timed ON", () -> countLines("MODE_RELAY_PORT relay: 1 cmd: CMD_ON") == 2);
		// After about 1.3 s and a run of the main looper, only the earlier manual OFF is logged,
		// so the timed on has not switched off yet.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		assertEquals(1, countLines("MODE_RELAY_PORT relay: 1 cmd: CMD_OFF"));
		dialog.findViewById(R.id.btn_off_5).performClick();
		dialog.findViewById(R.id.btn_auto_rc1).performClick();
		waitFor("timed ON", () -> countLines("MODE_RELAY_PORT relay: 1 cmd: CMD_ON") == 3);
		// With btn_off_5 picked, the third ON must be followed by a second OFF within the time
		// limit of waitFor.
		waitFor("OFF after 5 s", () -> countLines("MODE_RELAY_PORT relay: 1 cmd: CMD_OFF") == 2);
	}

	@Test
	public void keepTimeIsSavedForAdminOnly() throws Exception {
		launchLive("admin", 4, 4, 2);
		Dialog dialog = openRelays();
		Spinner keepTime = dialog.findViewById(R.id.spinner_relayTime);
		// This is waited for rather than asserted, because the selection may change after the
		// dialog shows; position 3 then saves as KEEP_TIME_30S.
		waitFor("keep time", () -> keepTime.getSelectedItemPosition() == 1);
		keepTime.setSelection(3);
		dialog.findViewById(R.id.btn_ok).performClick();
		waitForLine("MODE_SET_CONF event { relay { keep_time: KEEP_TIME_30S } }");
		// Reopening the dialog must show position 3 again.
		Spinner saved = openRelays().findViewById(R.id.spinner_relayTime);
		waitFor("saved keep time", () -> saved.getSelectedItemPosition() == 3);

		tearDown();
		launchLive("guest", 4, 4, 2);
		dialog = openRelays();
		assertEquals(View.GONE, dialog.findViewById(R.id.spinner_relayTime).getVisibility());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		// The 300 ms pause gives a stray MODE_SET_CONF request time to be logged before the guest
		// check.
		Thread.sleep(300);
		assertFalse(dvr.lines().stream().anyMatch(l -> l.startsWith("MODE_SET_CONF")));
	}

	@Test
	public void dialogOpensAtOnceWhileTheDeviceIsSilent() throws Exception {
		// An open socket that is never read stands for a device that never answers, and port 0
		// takes any free port.
		ServerSocket silent = new ServerSocket(0);
		launch(DVRInfo.newBuilder().setName("Front").setAddress("127.0.0.1").setPort(silent.getLocalPort())
				.setId("admin").setPassword("1234").addRelayName("Gate").build());
		long start = System.currentTimeMillis();
		assertTrue(openRelays().isShowing());
		assertTrue(System.currentTimeMillis() - start < 2000);
		silent.close();
	}

	@Test
	public void securityAndActionRequestsAreSent() throws Exception {
		launchLive("admin", 4, 4, 0);
		activity.setSecurity(true);
		waitForLine("MODE_SET_SECURITY security_mode: true");
		activity.setAction(false);
		waitForLine("MODE_SET_ACTION action_mode: false");
	}
}
