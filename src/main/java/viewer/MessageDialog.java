/*
 * Dialog with two press-and-hold buttons for one lens function; the title resource chooses which
 * pair of PTZ commands the buttons send, and zoom applies for any other title. Pressing calls
 * DisplayActivity.sendPtzCmd and releasing calls stopPtz, so the movement lasts as long as the
 * touch.
 */
package viewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cgi.CgiRequest.Ptzf;

import com.winguard.viewer.R;

import kr.co.calmerel.aViewer.DisplayActivity;

/**
 * The zoom, focus or iris control: two buttons that send their PTZ command while pressed.
 */
public class MessageDialog extends Dialog {
	private final DisplayActivity activity;

	public MessageDialog(Context context, int titleResId) {
		super(context);
		// The context must be a DisplayActivity, otherwise this cast throws ClassCastException.
		activity = (DisplayActivity) context;
		setTitle(titleResId);
		setContentView(R.layout.message_dialog);

		if (titleResId == R.string.str_focus) {
			bind(R.id.btn_msg_first, R.string.str_near, Ptzf.Cmd.CMD_FOCUS_NEAR);
			bind(R.id.btn_msg_second, R.string.str_far, Ptzf.Cmd.CMD_FOCUS_FAR);
		} else if (titleResId == R.string.str_iris) {
			bind(R.id.btn_msg_first, R.string.str_open, Ptzf.Cmd.CMD_IRIS_OPEN);
			bind(R.id.btn_msg_second, R.string.str_close, Ptzf.Cmd.CMD_IRIS_CLOSE);
		} else {
			bind(R.id.btn_msg_first, R.string.str_in, Ptzf.Cmd.CMD_ZOOM_IN);
			bind(R.id.btn_msg_second, R.string.str_out, Ptzf.Cmd.CMD_ZOOM_OUT);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bind(int buttonId, int textResId, final Ptzf.Cmd cmd) {
		Button button = (Button) findViewById(buttonId);
		button.setText(textResId);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getAction is not masked, so only plain down and up events match; every other
				// event is consumed without a command.
				if (event.getAction() == MotionEvent.ACTION_DOWN) activity.sendPtzCmd(cmd);
				else if (event.getAction() == MotionEvent.ACTION_UP) activity.stopPtz();
				// Returning true consumes the touch, so the button never performs a click.
				return true;
			}
		});
	}
}
