/*
 * Drives the capture and microphone buttons of a live screen. Capture must first ask for storage
 * permission and write nothing. Once the grant is delivered, it writes one JPEG under capture/
 * plus the device name, shows a toast and adds the file to the media store. The mic button toggles
 * on each press, shows red while on, and turns itself off after streaming fails.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;

import com.winguard.viewer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

public class CaptureMicTest extends DisplayTestBase {
	@Test
	public void captureAsksForStorageThenWritesAJpeg() throws Exception {
		launchLive("admin", 4, 4, 0);
		// Front is the name that startDvr gives the device.
		File folder = new File(Environment.getExternalStorageDirectory(), "capture/Front");
		activity.findViewById(R.id.btn_capture_port).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Nothing is written while the permission request is still pending.
		assertEquals(0, folder.exists() ? folder.list().length : 0);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivering the grant result is what performs the pending capture.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// FF D8 is the JPEG start-of-image marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 2));
		assertEquals(activity.getString(R.string.str_captured), ShadowToast.getTextOfLatestToast());
		// added to the gallery
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(files[0].getAbsolutePath(), values.getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void micStreamsToTheDeviceAndTurnsBackOnFailure() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the microphone gives 100 ms of silence per read, as a device's does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInBytes;
			}
		});
		launchLive("admin", 4, 4, 0);
		Button mic = activity.findViewById(R.id.btn_mic_port);
		int off = mic.getCurrentTextColor();
		// Each ACTION_DOWN toggles the mic on its own; no ACTION_UP is sent.
		touch(mic, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertEquals(Color.RED, mic.getCurrentTextColor());
		waitForLine("MODE_TALK bytes: ");
		touch(mic, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertEquals(off, mic.getCurrentTextColor());

		// the device goes away: the next talk-back fails and the button turns back
		dvr.stop();
		// With the server stopped, the mic still turns on at first; the failure only arrives
		// afterwards.
		touch(mic, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertEquals(Color.RED, mic.getCurrentTextColor());
		// Polls up to 10 seconds for micHandler to hold message 255, then waits for the text
		// colour to return to its off value.
		long end = System.currentTimeMillis() + 10000;
		while (!activity.micHandler.hasMessages(255) && System.currentTimeMillis() < end) Thread.sleep(20);
		waitFor("mic off", () -> mic.getCurrentTextColor() == off);
	}
}
