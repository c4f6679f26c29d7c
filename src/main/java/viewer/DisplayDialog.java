/*
 * Dialog with four layout buttons; a tap calls DisplayActivity.setChannelLayout with equal column
 * and row counts and then closes the dialog.
 */
package viewer;

import android.app.Dialog;
import android.view.View;

import com.winguard.viewer.R;

import kr.co.calmerel.aViewer.DisplayActivity;

/**
 * Picks the channel layout: 1, 4, 9 or 16 tiles.
 */
public class DisplayDialog extends Dialog implements View.OnClickListener {
	private final DisplayActivity activity;

	public DisplayDialog(DisplayActivity activity) {
		super(activity);
		this.activity = activity;
		setTitle(R.string.str_display);
		setContentView(R.layout.display_dialog);
		findViewById(R.id.btn_layout_1).setOnClickListener(this);
		findViewById(R.id.btn_layout_4).setOnClickListener(this);
		findViewById(R.id.btn_layout_9).setOnClickListener(this);
		findViewById(R.id.btn_layout_16).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each button's count is the side of a square grid: btn_layout_9 passes 3 and 3, which
		// gives 3 × 3 = 9 tiles.
		switch (v.getId()) {
			case R.id.btn_layout_1: activity.setChannelLayout(1, 1, 0); break;
			case R.id.btn_layout_4: activity.setChannelLayout(2, 2, 0); break;
			case R.id.btn_layout_9: activity.setChannelLayout(3, 3, 0); break;
			case R.id.btn_layout_16: activity.setChannelLayout(4, 4, 0); break;
		}
		// Dismissal follows every click, so the dialog never stays open after a choice.
		dismiss();
	}
}
