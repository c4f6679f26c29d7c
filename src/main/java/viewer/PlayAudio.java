/*
 * Queues audio buffers from the stream and feeds them to a streaming AudioTrack on this thread;
 * the constructor starts the thread, so a new PlayAudio plays at once. kill() ends the loop, which
 * then stops the track, and deinit() releases it.
 */
package viewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the stream's audio, 16-bit 8 kHz mono PCM, from its own thread.
 */
public class PlayAudio extends Thread {
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Hands buffers from the caller's thread to this one without any further locking.
	 */
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private final AudioTrack track;
	private volatile boolean running = true;

	public PlayAudio() {
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SAMPLE_RATE), AudioTrack.MODE_STREAM);
		start();
	}

	/** The stream models whose audio this player takes. */
	public static boolean isValidModel(int model) {
		// Models 4, 5 and 6 pass; every other value fails.
		return model >= 4 && model <= 6;
	}

	public void setAudioData(int model, byte[] data, int channel) {
		queue.offer(data);
	}

	@Override
	public void run() {
		track.play();
		try {
			while (running) {
				// The 200 ms time-out lets the loop see running go false even when no audio
				// arrives.
				byte[] data = queue.poll(200, TimeUnit.MILLISECONDS);
				if (data != null) track.write(data, 0, data.length);
			}
		} catch (InterruptedException e) {
			// killed
		}
		track.stop();
	}

	public void kill() {
		running = false;
		// The interrupt ends a wait in poll at once; running = false covers the case where the
		// thread is inside track.write.
		interrupt();
	}

	public void deinit() {
		track.release();
	}
}
