/*
 * Talk-back sender: connect() starts a thread that opens a chunked POST to webapp.cgi in talk mode
 * and writes microphone PCM into it until disconnect() clears running. The query carries the
 * device's login in the user field and an empty NullMsg as the message. disconnect only sets the
 * flag; the loop sees it after its current read, then closes the body and reads the response code.
 */
package viewer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import cgi.CgiRequest.Mode;
import cgi.CgiRequest.NullMsg;
import cgi.CgiRequest.User;

import common.CgiRequestBuilder;
import common.CgiRequestThread;
import common.ProtoBufDVRInfo.DVRInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talk-back: streams microphone audio, 16-bit 8 kHz mono PCM, to the device. A failure sends
 * 255 to the handler.
 */
public class Mic {
	private static final int SAMPLE_RATE = 8000;
	private final DVRInfo dvrInfo;
	/**
	 * Set true before the thread starts and false by disconnect; volatile so the worker thread
	 * sees the change.
	 */
	private volatile boolean running = false;

	public Mic(DVRInfo dvrInfo) {
		this.dvrInfo = dvrInfo;
	}

	public void connect(final Handler handler) {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				stream(handler);
			}
		}).start();
	}

	private void stream(Handler handler) {
		AudioRecord record = null;
		HttpURLConnection conn = null;
		try {
			User user = User.newBuilder().setName(dvrInfo.getId()).setPassword(dvrInfo.getPassword()).build();
			String query = CgiRequestBuilder.build(dvrInfo, Mode.MODE_TALK, user, NullMsg.getDefaultInstance());
			conn = (HttpURLConnection) new URL(CgiRequestThread.requestUrl(dvrInfo, query)).openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoOutput(true);
			// Chunk length 0 selects the default chunk size, so audio is sent as it is written
			// instead of being held for a Content-Length.
			conn.setChunkedStreamingMode(0);
			OutputStream out = conn.getOutputStream();

			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SAMPLE_RATE));
			record.startRecording();
			// 1600 bytes = 800 samples = 100 ms of audio per read.
			byte[] buffer = new byte[1600];
			while (running) {
				int n = record.read(buffer, 0, buffer.length);
				if (n > 0) {
					out.write(buffer, 0, n);
					out.flush();
				}
			}
			out.close();
			// Reading the response code completes the request after the body has been closed.
			conn.getResponseCode();
		} catch (Exception e) {
			// Errors after disconnect are not reported, because running is already false.
			if (running) handler.sendEmptyMessage(255);
		} finally {
			// The recorder and the connection are released on every exit path.
			if (record != null) record.release();
			if (conn != null) conn.disconnect();
		}
	}

	public void disconnect() {
		running = false;
	}
}
