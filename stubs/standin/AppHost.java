// Stand-in for the Android host (the app is not run on a device here): starts the launcher activity under
// Robolectric and prints the devices its list shows. Run by the README's start command; not part of the tests.
package standin;

import android.widget.ListView;

import com.winguard.viewer.R;

import kr.co.calmerel.aViewer.DVRListActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		DVRListActivity activity = Robolectric.buildActivity(DVRListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_dvr);
		System.out.println("DVRListActivity shows " + list.getCount() + " devices");
		for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
	}
}
