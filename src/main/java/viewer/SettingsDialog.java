/*
 * Shows the viewer preferences read from PrefsHelper, plus one editable field per relay name. On
 * OK it writes every widget back through PrefsHelper and then passes the relay names to
 * DisplayActivity.applyDvrSettings in their original order. The live stream is restarted only when
 * the stream type actually changed. Cancel, and any other registered button, just dismisses, so
 * nothing is written.
 */
package viewer;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.winguard.viewer.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.calmerel.aViewer.DisplayActivity;

import viewer.ProtoBufSettings.AspectRatio;
import viewer.ProtoBufSettings.PbOption;
import viewer.ProtoBufSettings.StreamType;

/**
 * The viewer settings and the device's relay names. OK stores and applies them; Cancel leaves
 * everything as it was.
 */
public class SettingsDialog extends Dialog implements View.OnClickListener {
	/**
	 * The owning screen: it is the context for PrefsHelper and it receives the applied relay names
	 * and any stream restart.
	 */
	private final DisplayActivity activity;
	private final List<EditText> relayEdits = new ArrayList<EditText>();

	public SettingsDialog(DisplayActivity activity, List<String> relayNames) {
		super(activity);
		this.activity = activity;
		setTitle(R.string.str_settings);
		setContentView(R.layout.settings_dialog);

		((Spinner) findViewById(R.id.spinner_stream_type)).setSelection(PrefsHelper.getStreamType(activity).getNumber());
		((CheckBox) findViewById(R.id.check_audio)).setChecked(PrefsHelper.getAudioOn(activity));
		((CheckBox) findViewById(R.id.check_osd)).setChecked(PrefsHelper.getOsdOn(activity));
		((Spinner) findViewById(R.id.spinner_aspect_ratio)).setSelection(PrefsHelper.getAspectRatio(activity).getNumber());
		((CheckBox) findViewById(R.id.check_pb_skip)).setChecked(PrefsHelper.getPbOption(activity) == PbOption.PB_SKIP);

		LinearLayout relayLayout = (LinearLayout) findViewById(R.id.layout_relay_names);
		// Creates one EditText per name, in list order. An empty list adds none, and OK then
		// passes an empty list. The hint uses the 1-based number, so index 0 gets relay 1.
		for (int i = 0; i < relayNames.size(); i++) {
			EditText edit = new EditText(activity);
			edit.setSingleLine();
			edit.setHint(activity.getString(R.string.str_relay_default, i + 1));
			edit.setText(relayNames.get(i));
			relayLayout.addView(edit);
			relayEdits.add(edit);
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			// Read before the new type is stored, so the comparison below still sees the previous
			// value.
			StreamType oldType = PrefsHelper.getStreamType(activity);
			// The spinner position is taken as the StreamType number, matching the constructor's
			// selection by number, so the spinner entries must follow the enum's numbering.
			StreamType newType = StreamType.forNumber(((Spinner) findViewById(R.id.spinner_stream_type)).getSelectedItemPosition());
			PrefsHelper.setStreamType(activity, newType);
			PrefsHelper.setAudioOn(activity, ((CheckBox) findViewById(R.id.check_audio)).isChecked());
			PrefsHelper.setOsdOn(activity, ((CheckBox) findViewById(R.id.check_osd)).isChecked());
			PrefsHelper.setAspectRatio(activity, AspectRatio.forNumber(((Spinner) findViewById(R.id.spinner_aspect_ratio)).getSelectedItemPosition()));
			PrefsHelper.setPbOption(activity, ((CheckBox) findViewById(R.id.check_pb_skip)).isChecked() ? PbOption.PB_SKIP : PbOption.PB_NORMAL);

			// Collects the text of every field, changed or not, in the order the fields were
			// created.
			List<String> names = new ArrayList<String>();
			for (EditText edit : relayEdits) names.add(edit.getText().toString());
			activity.applyDvrSettings(names);
			// Only a real type change restarts live; the other preferences are stored without a
			// restart.
			if (newType != oldType) activity.startLive(newType);
		}
		dismiss();
	}
}
