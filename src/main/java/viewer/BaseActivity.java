/*
 * Gates two features behind runtime permissions: requestFeature and requestMic check the
 * permission first. The granted path, whether immediate or through onRequestPermissionsResult,
 * ends in onPermitted, which calls the hook that subclasses override.
 */
package viewer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for the permission a feature needs before it runs: storage for capture, the microphone
 * for talk-back.
 */
public class BaseActivity extends Activity {
	public static final int FEATURE_CAPTURE = 5;
	private static final int REQUEST_MIC = 6;

	/**
	 * Only FEATURE_CAPTURE is handled; any other feature number does nothing.
	 */
	public void requestFeature(int feature) {
		if (feature == FEATURE_CAPTURE) request(Manifest.permission.WRITE_EXTERNAL_STORAGE, feature);
	}

	public void requestMic() {
		request(Manifest.permission.RECORD_AUDIO, REQUEST_MIC);
	}

	private void request(String permission, int requestCode) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) onPermitted(requestCode);
		else requestPermissions(new String[] { permission }, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, because request asks for one permission at a time; a
		// denial calls no hook.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onPermitted(requestCode);
	}

	private void onPermitted(int requestCode) {
		if (requestCode == FEATURE_CAPTURE) onCaptureRequest();
		else if (requestCode == REQUEST_MIC) startMic();
	}

	/**
	 * Empty hooks that subclasses override to run the feature once its permission is held.
	 */
	public void onCaptureRequest() {
	}

	public void startMic() {
	}
}
