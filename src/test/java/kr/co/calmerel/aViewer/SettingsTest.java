/*
 * Checks the settings dialog end to end. A device saved with auto login is opened from the list,
 * and the dialog changes a relay name, OSD and the stream type. The test then expects the titles
 * hidden, the stream restarted, the preference stored, and the new names returned to the list and
 * saved there. A second test checks the preference defaults on a fresh app.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.winguard.viewer.R;

import common.DvrListStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import viewer.PrefsHelper;
import viewer.ProtoBufSettings;

public class SettingsTest extends DisplayTestBase {
	@Test
	public void settingsApplyAtOnceAndRelayNamesReachTheList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DvrListStore store = new DvrListStore(context);
		store.dvrListBuilder.addDvrinfo(startDvr("admin", 4, 4, 2).toBuilder().setAutoLogin(true));
		store.save();
		// With auto login set, setting up the list must start the display activity, and that
		// intent is launched here so the list can later receive its result.
		DVRListActivity list = Robolectric.buildActivity(DVRListActivity.class).setup().get();
		Intent started = shadowOf(list).getNextStartedActivity();
		launch(started);
		waitFor("first frame", () -> title(0) != null && title(0).getText().length() > 0);

		activity.findViewById(R.id.btn_settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		LinearLayout names = dialog.findViewById(R.id.layout_relay_names);
		// There are two name fields, one per relay, from the last argument 2 to startDvr.
		assertEquals(2, names.getChildCount());
		((EditText) names.getChildAt(0)).setText("Gate");
		((CheckBox) dialog.findViewById(R.id.check_osd)).setChecked(false);
		((Spinner) dialog.findViewById(R.id.spinner_stream_type)).setSelection(ProtoBufSettings.StreamType.STREAM_H264.getNumber());
		dialog.findViewById(R.id.btn_ok).performClick();

		// OSD off hides the titles; the new stream type restarts the stream
		waitFor("titles hidden", () -> title(0) != null && title(0).getText().length() == 0);
		waitForLine("MODE_LIVE codec: CODEC_DUAL");
		assertEquals(ProtoBufSettings.StreamType.STREAM_H264, PrefsHelper.getStreamType(context));
		assertEquals("Gate", openRelayNames().getItemAtPosition(0));

		// the list stores the names it gets back
		shadowOf(list).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// Reloading reads back what the list saved after taking the result; the untouched second
		// name is stored as an empty string.
		store.load();
		assertEquals("Gate", store.dvrListBuilder.getDvrinfo(0).getRelayName(0));
		assertEquals("", store.dvrListBuilder.getDvrinfo(0).getRelayName(1));
	}

	/**
	 * Opens the relay dialog, whose spinner lists the relay names now in use.
	 */
	private Spinner openRelayNames() {
		activity.findViewById(R.id.btn_relay_control).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.spinner_relay);
	}

	@Test
	public void preferencesDefaultToMainStreamWithAudioAndOsd() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(ProtoBufSettings.StreamType.STREAM_MAIN, PrefsHelper.getStreamType(context));
		assertTrue(PrefsHelper.getAudioOn(context));
		assertTrue(PrefsHelper.getOsdOn(context));
		assertEquals(ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL, PrefsHelper.getAspectRatio(context));
		assertEquals(ProtoBufSettings.PbOption.PB_NORMAL, PrefsHelper.getPbOption(context));
	}
}
