/*
 * Builds a dialog whose date and time pickers start at the given Calendar and whose spinner offers
 * all channels or one of channels 1 to 16. The search button turns the spinner position into a
 * channel bit mask and passes it, with the picked time, to DisplayActivity.startPlayback, then
 * dismisses. Any other registered button only dismisses.
 */
package viewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.winguard.viewer.R;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.calmerel.aViewer.DisplayActivity;

/**
 * Chooses the playback start: date, time and one channel or all of them.
 */
public class SearchDialog extends Dialog implements View.OnClickListener {
	/**
	 * Kept so that onClick can reach the DisplayActivity. The dialog must be built with one as its
	 * context, or the cast there throws.
	 */
	private final Context context;
	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private final Spinner channelSpinner;

	public SearchDialog(Context context, DVRInfo dvrInfo, Calendar time) {
		super(context);
		this.context = context;
		setTitle(dvrInfo.getName());
		setContentView(R.layout.search_dialog);

		datePicker = (DatePicker) findViewById(R.id.picker_date);
		// Calendar.MONTH and DatePicker both count months from 0, so the value passes straight
		// through.
		datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		timePicker = (TimePicker) findViewById(R.id.picker_time);
		timePicker.setIs24HourView(true);
		timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(time.get(Calendar.MINUTE));

		// entry 0 is all channels, entry n channel n
		List<String> channels = new ArrayList<String>();
		channels.add(context.getString(R.string.str_all_channels));
		// There are always 16 channel entries; the count is not taken from dvrInfo.
		for (int i = 1; i <= 16; i++) channels.add("CH " + i);
		channelSpinner = (Spinner) findViewById(R.id.spinner_channel);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, channels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);

		findViewById(R.id.btn_search_start).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public Calendar getSelectedTime() {
		Calendar time = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the result falls exactly on the picked
		// minute in the default time zone.
		time.clear();
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute(), 0);
		return time;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_search_start) {
			int channel = channelSpinner.getSelectedItemPosition();
			// Position 0 ("all") selects the low 16 bits, 0xffff. Position n selects bit n-1, so
			// "CH 2" at position 2 gives 1 << 1 = 2.
			int mask = channel <= 0 ? 0xffff : 1 << (channel - 1);
			((DisplayActivity) context).startPlayback(getSelectedTime(), mask);
		}
		dismiss();
	}
}
