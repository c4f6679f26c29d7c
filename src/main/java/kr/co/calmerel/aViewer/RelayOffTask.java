/*
 * TimerTask that remembers which relay position to switch off when it fires.
 */
package kr.co.calmerel.aViewer;

import java.util.TimerTask;

abstract class RelayOffTask extends TimerTask {
	protected int relay;
	public void setRelay(int relay) {
		this.relay = relay;
	}
}
