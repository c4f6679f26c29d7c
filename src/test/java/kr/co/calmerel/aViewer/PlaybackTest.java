/*
 * Starts playback from the search dialog and checks the speed label, the shown time and the
 * MODE_PB_CONTROL commands that the side buttons send on stream 2. The same two buttons send
 * faster or slower while playing, and single steps while paused. The Disconnect button reads Live
 * during playback and goes back to live streaming.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.winguard.viewer.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import viewer.SearchDialog;

public class PlaybackTest extends DisplayTestBase {
	/**
	 * Playback runs on stream_id 2, while live uses 1.
	 */
	private static final String CONTROL = "MODE_PB_CONTROL stream_id: 2 cmd: ";

	private String speed() {
		return ((TextView) activity.findViewById(R.id.text_pb_speed)).getText().toString();
	}

	private String time() {
		return ((TextView) activity.findViewById(R.id.text_time)).getText().toString();
	}

	/** Searches yesterday 10:00 on channel 2 and waits for the playback to report its speed. */
	private LocalDate startPlayback() throws Exception {
		launchLive("admin", 4, 4, 0);
		activity.findViewById(R.id.btn_search).performClick();
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		// DatePicker counts months from 0, hence getMonthValue() - 1.
		LocalDate day = LocalDate.now().minusDays(1);
		((DatePicker) dialog.findViewById(R.id.picker_date)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		((TimePicker) dialog.findViewById(R.id.picker_time)).setHour(10);
		((TimePicker) dialog.findViewById(R.id.picker_time)).setMinute(0);
		((Spinner) dialog.findViewById(R.id.spinner_channel)).setSelection(2);
		// Spinner position 2 is CH 2, which SearchDialog turns into the mask 1 << 1 = 2.
		dialog.findViewById(R.id.btn_search_start).performClick();

		// the device gets local wall-clock seconds
		long start = LocalDateTime.of(day.getYear(), day.getMonth(), day.getDayOfMonth(), 10, 0).toEpochSecond(ZoneOffset.UTC);
		// The start is the local date-time counted as if it were UTC. For example, 10:00 gives
		// that day's UTC-midnight seconds plus 36000.
		waitForLine("MODE_PLAYBACK start_time: " + start + " vchmask: 2 achmask: 2 skip_mode: false");
		waitFor("speed +1X", () -> speed().equals("+1X"));
		return day;
	}

	@Test
	public void searchStartsPlaybackAndFasterRaisesTheSpeed() throws Exception {
		LocalDate day = startPlayback();
		// The seconds must begin with 0, so the check passes within the first ten seconds after
		// 10:00.
		String date = String.format("%04d - %02d - %02d  10 : 00 : 0", day.getYear(), day.getMonthValue(), day.getDayOfMonth());
		waitFor("playback time", () -> time().startsWith(date));
		assertEquals(activity.getString(R.string.str_live), ((TextView) activity.findViewById(R.id.btn_disconnect_port)).getText());

		// While playing, opt2 sends CMD_FASTER, which doubles +1X to +2X.
		activity.findViewById(R.id.btn_pause_opt2).performClick();
		waitForLine(CONTROL + "CMD_FASTER");
		waitFor("speed +2X", () -> speed().equals("+2X"));

		// "Live" goes back to the live stream
		activity.findViewById(R.id.btn_disconnect_port).performClick();
		// A second identical MODE_LIVE line means live streaming was requested again.
		waitFor("live again", () -> countLines("MODE_LIVE codec: CODEC_MAIN vchmask: 65535 achmask: 0 header_only_mask: 0") == 2);
		assertEquals(activity.getString(R.string.str_disconnect), ((TextView) activity.findViewById(R.id.btn_disconnect_port)).getText());
	}

	@Test
	public void pauseTurnsTheSideButtonsIntoSteps() throws Exception {
		startPlayback();
		activity.findViewById(R.id.btn_pause).performClick();
		waitFor("Pause", () -> speed().equals("Pause"));

		// While paused, opt2 steps forward and opt1 steps back.
		activity.findViewById(R.id.btn_pause_opt2).performClick();
		waitForLine(CONTROL + "CMD_STEP_FORWARD");
		waitFor("Step>>", () -> speed().equals("Step>>"));
		activity.findViewById(R.id.btn_pause_opt1).performClick();
		waitForLine(CONTROL + "CMD_STEP_REVERSE");
		waitFor("<<Step", () -> speed().equals("<<Step"));

		activity.findViewById(R.id.btn_rplayback).performClick();
		waitFor("-1X", () -> speed().equals("-1X"));
		// While reversing, opt1 sends CMD_SLOWER.
		activity.findViewById(R.id.btn_pause_opt1).performClick();
		waitForLine(CONTROL + "CMD_SLOWER");
		// the shown time only moves backward while reversing
		String before = time();
		// The text is fixed-width and zero-padded, so string order follows time order.
		waitFor("time going back", () -> time().compareTo(before) < 0);
		// No state in this test sends CMD_FASTER, so its absence shows that the buttons changed
		// their role.
		assertTrue(dvr.lines().stream().noneMatch(l -> l.equals(CONTROL + "CMD_FASTER")));
	}
}
