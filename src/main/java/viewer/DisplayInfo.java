/*
 * Value object carrying one channel's frame from HttpConnect's decoder to the renderer.
 */
package viewer;

import android.graphics.Bitmap;

/** One decoded frame of a channel, filled by the stream reader. */
public class DisplayInfo {
	public int channel;
	public boolean videoLoss;
	public String bottomOSD;
	public Bitmap bitmap; // decoded JPEG frame, may be null
}
