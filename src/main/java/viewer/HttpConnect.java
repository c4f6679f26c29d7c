/*
 * Opens one HTTP connection and reads length-delimited StreamPacket messages until it is killed,
 * the stream ends or an ERROR packet arrives, turning each packet into a Handler message. Header
 * packets also store the client id and model for getters called from other threads. Frame packets
 * are JPEG-decoded here on the reader thread, with a sample size chosen from setDisplaySize.
 * kill() sets the flag and disconnects, so the blocking read throws and the flag suppresses the
 * error message that would follow.
 */
package viewer;

import android.graphics.BitmapFactory;
import android.os.Handler;

import cgi.CgiRequest.Mode;
import cgi.CgiResponse.StreamPacket;
import cgi.CgiResponse.VideoFrame;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads a live or playback stream and posts what it carries to the handler: 0 frame, 1 audio,
 * 2 error (255 when the device can't be reached, 5 on a read time-out), 3 channel count, 4 time,
 * 5 playback speed, 6 device information, 9 live status.
 */
public class HttpConnect extends Thread {
	private final Handler handler;
	private final URL url;
	private final Mode mode;
	/**
	 * Volatile because other threads read or change these while run() is working; run() sets conn,
	 * and disconnect() closes it from another thread.
	 */
	private volatile HttpURLConnection conn = null;
	private volatile boolean connected = false;
	private volatile boolean killed = false;
	private volatile int clientId = 0;
	private volatile int model = 0;
	private volatile int displayWidth = 0;
	private volatile int displayHeight = 0;
	/**
	 * Read-buffer size, which setNetworkBuffer can change while the stream is running.
	 */
	private volatile int networkBuffer = 131072;
	/**
	 * Time of the last frame in seconds, used on the reader thread only; -1 makes the first frame
	 * always post a time.
	 */
	private long lastTime = -1;

	public HttpConnect(Handler handler, String url, Mode mode) throws IOException {
		this.handler = handler;
		this.url = new URL(url);
		this.mode = mode;
	}

	@Override
	public void run() {
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// The size is copied so the loop can notice when setNetworkBuffer changes it.
			int bufferSize = networkBuffer;
			InputStream in = new BufferedInputStream(conn.getInputStream(), bufferSize);
			connected = true;
			while (!killed) {
				if (bufferSize != networkBuffer) {
					bufferSize = networkBuffer;
					in = new BufferedInputStream(in, bufferSize);
				}
				StreamPacket packet = StreamPacket.parseDelimitedFrom(in);
				// parseDelimitedFrom returns null at a clean end of stream, which ends the loop
				// without posting an error.
				if (packet == null || !handle(packet)) break;
			}
		} catch (SocketTimeoutException e) {
			// A time-out while connecting also lands here, so it posts 5 like a read time-out.
			if (!killed) handler.obtainMessage(2, 5, 0).sendToTarget();
		} catch (IOException e) {
			if (!killed) handler.obtainMessage(2, 255, 0).sendToTarget();
		} finally {
			// connected is reset on every exit path.
			connected = false;
		}
	}

	/** Returns false when the stream ends with an error. */
	private boolean handle(StreamPacket packet) {
		switch (packet.getBodyCase()) {
			case HEADER:
				clientId = packet.getHeader().getClientId();
				model = packet.getHeader().getModel();
				// The channel count travels in arg1; arg2 is 0.
				handler.obtainMessage(3, packet.getHeader().getChannelCount(), 0).sendToTarget();
				break;
			case DVR_INFO:
				handler.obtainMessage(6, packet.getDvrInfo()).sendToTarget();
				break;
			case FRAME:
				handler.obtainMessage(0, decode(packet.getFrame())).sendToTarget();
				// The time is posted once per distinct second, not once per frame; a value of 90
				// becomes a UTC Calendar 90000 ms past the epoch.
				if (packet.getFrame().getTime() != lastTime) {
					lastTime = packet.getFrame().getTime();
					Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					time.setTimeInMillis(lastTime * 1000);
					handler.obtainMessage(4, time).sendToTarget();
				}
				break;
			case AUDIO:
				handler.obtainMessage(1, packet.getAudio().toByteArray()).sendToTarget();
				break;
			case SPEED:
				handler.obtainMessage(5, packet.getSpeed(), 0).sendToTarget();
				break;
			case ERROR:
				handler.obtainMessage(2, packet.getError(), 0).sendToTarget();
				// Returning false stops the read loop after the error has been posted.
				return false;
			case LIVE_STATUS:
				handler.obtainMessage(9, packet.getLiveStatus()).sendToTarget();
				break;
			default:
				break;
		}
		return true;
	}

	/** Decodes the JPEG at the largest power-of-two reduction that still fills the tile. */
	private DisplayInfo decode(VideoFrame frame) {
		DisplayInfo info = new DisplayInfo();
		info.channel = frame.getChannel();
		info.videoLoss = frame.getVideoLoss();
		info.bottomOSD = frame.getOsd();
		byte[] jpeg = frame.getJpeg().toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only reads the dimensions into options and allocates no bitmap.
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int sample = 1;
		// Doubles the sample while half the current reduced size still covers the tile. For a
		// 1920x1080 frame in a 400x300 tile, 960x540 fits, so the sample becomes 2, but 480x270
		// does not, since 270 < 300. With no display size set, the frame decodes at full size.
		while (displayWidth > 0 && displayHeight > 0
				&& options.outWidth / (sample * 2) >= displayWidth && options.outHeight / (sample * 2) >= displayHeight) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		// decodeByteArray returns null for data it cannot decode; the bitmap is then null and the
		// renderer skips that tile.
		info.bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		return info;
	}

	public int getClientId() {
		return clientId;
	}

	public int getModel() {
		return model;
	}

	public Mode getConnectedMode() {
		return mode;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}

	public void setNetworkBuffer(int size) {
		networkBuffer = size;
	}

	/** Ends the stream: the blocked read fails and the thread stops without posting an error. */
	public void kill() {
		killed = true;
		disconnect();
	}

	public void disconnect() {
		if (conn != null) conn.disconnect();
	}
}
