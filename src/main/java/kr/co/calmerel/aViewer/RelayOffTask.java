package kr.co.calmerel.aViewer;

import java.util.TimerTask;

abstract class RelayOffTask extends TimerTask {
	protected int seconds;
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
