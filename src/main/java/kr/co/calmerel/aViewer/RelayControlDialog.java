/*
 * Dialog that switches relays on a DVR through the owning DisplayActivity's setRelay, so the
 * context must be a DisplayActivity. A relay can be turned on until turned off, turned off, or
 * turned on for keepSeconds. The duration buttons set keepSeconds, and a per-relay Timer switches
 * the relay off when it runs out. For the admin account the dialog also reads the device's relay
 * keep time on a background thread, and on OK writes the spinner's choice back into the device
 * configuration. relayTimers and dvrConf are shared between the UI thread and worker threads, and
 * work from those threads reaches the views through handler.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import cgi.CgiRequest.Mode;
import cgi.CgiRequest.NullMsg;
import cgi.CgiRequest.User;

import com.google.protobuf.InvalidProtocolBufferException;
import com.winguard.viewer.R;

import common.CgiRequestBuilder;
import common.ConfSetThread;
import common.ProtoBufDVRInfo.DVRInfo;

import config.DvrConfOuterClass.DvrConf;
import config.EventOuterClass.Event.Relay;

import viewer.HttpFetchThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class RelayControlDialog extends Dialog implements android.view.View.OnClickListener {
	private Context context;
	private DVRInfo dvrInfo;
	private ArrayList<ToggleButton> durationButtons;
	private int keepSeconds;
	private Timer[] relayTimers;
	/**
	 * Created in the constructor, so it posts to the constructing thread's looper; the timer and
	 * loader callbacks rely on this to reach the UI thread.
	 */
	private final Handler handler;
	private volatile DvrConf dvrConf;
	private ConfSetThread confSetThread;

	public RelayControlDialog(Context context, DVRInfo dvrInfo, List<String> relayNameList) {
		super(context);
		this.keepSeconds = 0;
		// One Timer slot per relay position; the relay spinner's position indexes it directly.
		relayTimers = new Timer[17];
		this.handler = new Handler();
		dvrConf = null;
		
		this.context = context;
		this.dvrInfo = dvrInfo;
		setTitle(R.string.str_relay_control);
		setContentView(R.layout.menu_relay_ctrl_dialog);
		getWindow().setGravity(Gravity.BOTTOM);
		
		// Create an array list of duration buttons
		durationButtons = new ArrayList<ToggleButton>();
        durationButtons.add((ToggleButton)findViewById(R.id.btn_off_5));
        durationButtons.add((ToggleButton)findViewById(R.id.btn_off_10));
        durationButtons.add((ToggleButton)findViewById(R.id.btn_off_20));
        durationButtons.add((ToggleButton)findViewById(R.id.btn_off_30));

		// Duration buttons select how long the relay stays on
		for (int i = 0; i < durationButtons.size(); i++) {
			durationButtons.get(i).setOnClickListener(this);
		}
		// Sets keepSeconds before any timed on can start.
		selectDuration(R.id.btn_off_5);

        findViewById(R.id.btn_auto_rc1).setOnClickListener(this);
        findViewById(R.id.btn_on_rc1).setOnClickListener(this);
        findViewById(R.id.btn_off_rc1).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.linearLayout_status).setVisibility(View.GONE);
		findViewById(R.id.textView_line).setVisibility(View.GONE);
		findViewById(R.id.textView_relayControl).setVisibility(View.GONE);
		
		// With no relay names the relay spinners are hidden and the configuration is never loaded.
		// dvrConf then stays null, so OK sends nothing, and selectedRelay returns 0.
		if (relayNameList.size() > 0) {
			Spinner spinner = (Spinner)findViewById(R.id.spinner_relay);
			ArrayAdapter<String> relayNameAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, relayNameList);
			relayNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(relayNameAdapter);

			spinner = (Spinner)findViewById(R.id.spinner_relayTime);
			ArrayAdapter<CharSequence> relayKeepTimeAdapter = ArrayAdapter.createFromResource(context, R.array.relayKeepTime, android.R.layout.simple_spinner_item);
			relayKeepTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(relayKeepTimeAdapter);
			// The configuration is fetched off the UI thread; its keep time is shown when it comes.
			final Spinner keepTimeSpinner = spinner;
			// loadKeepTimeIndex blocks on a network fetch, so it runs on its own thread and only
			// the spinner update is posted back through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final int index = loadKeepTimeIndex();
					handler.post(new Runnable() {
						@Override
						public void run() {
							keepTimeSpinner.setSelection(index);
						}
					});
				}
			}).start();
		} else {
            findViewById(R.id.textView_relay).setVisibility(View.GONE);
            findViewById(R.id.spinner_relay).setVisibility(View.GONE);
            findViewById(R.id.textView_relayTime).setVisibility(View.GONE);
            findViewById(R.id.spinner_relayTime).setVisibility(View.GONE);
		}
		
		if (!isAdmin()) {
            findViewById(R.id.textView_relayTime).setVisibility(View.GONE);
            findViewById(R.id.spinner_relayTime).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns the selected relay on and schedules it off after keepSeconds; with 10 seconds chosen,
	 * the task runs 10000 ms later. Any pending timer for the same relay is cancelled first, so
	 * only the newest off time counts.
	 */
	private void startTimedOn() {
		final int relay = selectedRelay();

		((DisplayActivity)context).setRelay(relay, true);
		
		ToggleButton btn = (ToggleButton)findViewById(R.id.btn_auto_rc1);
		btn.setChecked(true);
		
		Log.v("RelayControl class", "setCmdAuto");
		
		RelayOffTask timerTask = new RelayOffTask() {
            @Override
            public void run() {
				// Runs on the Timer's own thread; turnRelayOff moves its work to the UI thread.
				turnRelayOff(this.relay);
			}
		};
		timerTask.setRelay(relay);
		if (relayTimers[relay] != null)
			relayTimers[relay].cancel();
		relayTimers[relay] = new Timer();
		relayTimers[relay].schedule(timerTask, keepSeconds * 1000);
	}

	private void selectDuration(int id) {
	    for (int i=0; i<durationButtons.size(); i++) {
	    	durationButtons.get(i).setChecked(false);
	    }
	    
	    ToggleButton btn = (ToggleButton)findViewById(id);
	    btn.setChecked(true);

	    // The checked button's label must be a plain integer, which becomes the number of seconds.
	    keepSeconds = Integer.parseInt(btn.getText().toString());
	}

	/**
	 * Cancels the relay's pending timed off, so the relay stays on until it is turned off by hand.
	 */
	private void turnRelayOn() {
		ToggleButton btn = (ToggleButton) findViewById(R.id.btn_auto_rc1);
		btn.setChecked(false);

		int relay = selectedRelay();
		if (relayTimers[relay] != null) {
			relayTimers[relay].cancel();
			relayTimers[relay] = null;
		}
		((DisplayActivity)context).setRelay(relay, true);
	}

	/**
	 * Called from both the UI thread and a Timer thread, so the work is always posted to handler
	 * and touches views on the UI thread.
	 */
	private void turnRelayOff(final int relay) {
		Runnable runnable = new Runnable() {
			@Override
			@SuppressLint("DefaultLocale")
			public void run() {
				ToggleButton btn = (ToggleButton)findViewById(R.id.btn_auto_rc1);
		    	btn.setChecked(false);

		    	if (relayTimers[relay] != null) {
					relayTimers[relay].cancel();
					relayTimers[relay] = null;
				}
		    	((DisplayActivity)context).setRelay(relay, false);
            }
        };
    	handler.post(runnable);
	}

	private int selectedRelay() {
		Spinner spinner = (Spinner)findViewById(R.id.spinner_relay);
		int relay = spinner.getSelectedItemPosition();
		// getSelectedItemPosition gives -1 when nothing is selected, such as in an empty spinner,
		// and this is mapped to relay 0.
		if (relay < 0)
			relay = 0;
		return relay;
	}

	/**
	 * Builds a MODE_GET_CONF2 query with the entry's credentials and fetches it over HTTP from the
	 * device's webapp.cgi. It waits for the fetch with join, so it must not run on the UI thread.
	 * The parsed configuration is kept in dvrConf for saveKeepTime.
	 */
	private int loadKeepTimeIndex() {
		User.Builder u = User.newBuilder();
		u.setName(dvrInfo.getId());
		u.setPassword(dvrInfo.getPassword());
		String src = CgiRequestBuilder.makeQuery(dvrInfo, Mode.MODE_GET_CONF2, u.build(), NullMsg.newBuilder().build());
		String urlString =  "http://" + dvrInfo.getAddress() + ":" + dvrInfo.getPort() + "/cgi-bin/webapp.cgi?";
		HttpFetchThread fetchThread = new HttpFetchThread(urlString + src);
		fetchThread.start();
		try {
			fetchThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			dvrConf = DvrConf.parseFrom(fetchThread.getData());
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}

		fetchThread.close();
		fetchThread.interrupt();
		// A failed parse leaves dvrConf null, so the spinner falls back to its first entry.
		if (dvrConf == null)
			return 0;
		// The KeepTime enum number is used directly as the spinner position, so the relayKeepTime
		// array order must follow the enum numbering; saveKeepTime maps back the same way.
		return dvrConf.getEvent().getRelay().getKeepTime().getNumber();
	}
	
	private void saveKeepTime() {
		Spinner spinner = (Spinner)findViewById(R.id.spinner_relayTime);
		
		int keepTime = spinner.getSelectedItemPosition();

		User.Builder builder = User.newBuilder();
		builder.setName(dvrInfo.getId());
		builder.setPassword(dvrInfo.getPassword());

		// If no configuration was loaded, the chosen keep time is dropped and nothing is sent.
		if (dvrConf != null) {
			DvrConf.Builder newConf = dvrConf.toBuilder();
			Relay.Builder newRelay = dvrConf.getEvent().getRelay().toBuilder();
			newRelay.setKeepTime(Relay.KeepTime.valueOf(keepTime));
			newConf.setEvent(dvrConf.getEvent().toBuilder().setRelay(newRelay));
			// 이벤트 외의 항목은 비우고 전송한다.
			newConf.clearAccount();
			newConf.clearCamera();
			newConf.clearHdd();
			newConf.clearNetwork();
			newConf.clearRecord();
			newConf.clearSystem();
			
			// The send runs on ConfSetThread and is not awaited, so the dialog closes right away.
			String urlParam = CgiRequestBuilder.makeQuery(dvrInfo, Mode.MODE_SET_CONF, builder.build(), NullMsg.newBuilder().build());
			confSetThread = new ConfSetThread(dvrInfo, urlParam, newConf.build());
			confSetThread.start();
		}
		
	}

	/**
	 * Only the exact, case-sensitive id "admin" counts as an administrator.
	 */
	private boolean isAdmin() {
		if (dvrInfo.getId().equals("admin"))
			return true;
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_ok:
			if (isAdmin())
				saveKeepTime();
			// Dismissing does not cancel pending relay timers, so a timed relay still turns off
			// later.
			dismiss();
			break;

		case R.id.btn_set:
			((DisplayActivity)context).setSecurity(true);
			break;
		case R.id.btn_reset:
			((DisplayActivity)context).setSecurity(false);
			break;
			
		case R.id.btn_off_5:
		case R.id.btn_off_10:
		case R.id.btn_off_20:
		case R.id.btn_off_30:
			selectDuration(v.getId());			
			break;

        case R.id.btn_auto_rc1:
        	startTimedOn();
        	break;
        case R.id.btn_on_rc1:
        	turnRelayOn();
        	break;
        case R.id.btn_off_rc1:
        	turnRelayOff(selectedRelay());
        	break;
        	
		case R.id.btn_cancel:
		default:
			dismiss();
			break;
		}
	}
}
