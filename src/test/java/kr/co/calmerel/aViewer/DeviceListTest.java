/*
 * Drives the device list and its editor through Robolectric and checks both the screen and what
 * DvrListStore persisted. Adding or editing starts DVRInfoActivity; the helpers run that editor by
 * hand and pass its result back to the list. Item clicks open DisplayActivity with the stored
 * DVRInfo and its index. On launch, the first auto-login device opens by itself.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.winguard.viewer.R;

import common.DvrListStore;
import common.ProtoBufDVRInfo.DVRInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * setup() takes the activity through create, start and resume.
	 */
	private DVRListActivity startList() {
		return Robolectric.buildActivity(DVRListActivity.class).setup().get();
	}

	/** Fills the editor that the list started and presses Apply; returns the editor. */
	private DVRInfoActivity apply(Intent started, String name, String address, String port, boolean autoLogin) {
		// Only the editor's own fields are set here. The caller decides whether the editor's
		// result goes back to the list.
		DVRInfoActivity editor = Robolectric.buildActivity(DVRInfoActivity.class, started).setup().get();
		((EditText) editor.findViewById(R.id.edit_name)).setText(name);
		((EditText) editor.findViewById(R.id.edit_address)).setText(address);
		((EditText) editor.findViewById(R.id.edit_port)).setText(port);
		((EditText) editor.findViewById(R.id.edit_id)).setText("admin");
		((EditText) editor.findViewById(R.id.edit_password)).setText("1234");
		((CheckBox) editor.findViewById(R.id.check_auto_login)).setChecked(autoLogin);
		// Apply either finishes the editor with a result or keeps it open after a toast; callers
		// read which through isFinishing.
		editor.findViewById(R.id.btn_apply).performClick();
		return editor;
	}

	/**
	 * The list's started intent builds a new editor. The editor's result code and intent then go
	 * back through receiveResult, which completes the add.
	 */
	private void add(DVRListActivity list, String name, String port, boolean autoLogin) {
		list.findViewById(R.id.btn_add).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		DVRInfoActivity editor = apply(started, name, "127.0.0.1", port, autoLogin);
		shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/**
	 * Loads a fresh store from the application, so the assertions see what was saved.
	 */
	private static DvrListStore stored() {
		DvrListStore store = new DvrListStore(RuntimeEnvironment.getApplication());
		store.load();
		return store;
	}

	@Test
	public void addAndEditAreStored() {
		DVRListActivity list = startList();
		add(list, "Front", "8080", true);
		add(list, "Back", "8080", false);
		ListView view = list.findViewById(R.id.list_dvr);
		assertEquals(2, view.getCount());
		assertEquals("Back", view.getItemAtPosition(1));

		// A long click on position 1 opens the editor for that entry, prefilled.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
		Intent started = shadowOf(list).getNextStartedActivity();
		DVRInfoActivity editor = Robolectric.buildActivity(DVRInfoActivity.class, started).setup().get();
		assertEquals("8080", ((EditText) editor.findViewById(R.id.edit_port)).getText().toString());
		((EditText) editor.findViewById(R.id.edit_port)).setText("8081");
		editor.findViewById(R.id.btn_apply).performClick();
		// RESULT_OK is passed directly here, not read from the editor.
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		DVRInfo back = stored().dvrListBuilder.getDvrinfo(1);
		assertEquals("Back", back.getName());
		// The edited port is saved and the untouched password is kept. Together with the count
		// staying at 2, this shows that an edit replaces the entry.
		assertEquals(8081, back.getPort());
		assertEquals("1234", back.getPassword());
		assertEquals(2, stored().dvrListBuilder.getDvrinfoCount());

		view.performItemClick(null, 1, 1);
		Intent display = shadowOf(list).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
		// The intent carries the stored DVRInfo and the list index.
		assertEquals(back, display.getSerializableExtra("dvrInfo"));
		assertEquals(1, display.getIntExtra("selectedItemIndex", -1));
	}

	@Test
	public void editorRefusesEmptyFieldsAndDuplicateNames() {
		DVRListActivity list = startList();
		add(list, "Front", "8080", false);
		add(list, "Back", "8080", false);

		list.findViewById(R.id.btn_add).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		// With an empty address, the editor stays open with the input-error toast. The same
		// started intent is reused for each new editor.
		assertFalse(apply(started, "Side", "", "8080", false).isFinishing());
		assertEquals(list.getString(R.string.errinputvalue), ShadowToast.getTextOfLatestToast());
		assertFalse(apply(started, "Front", "127.0.0.1", "8080", false).isFinishing());
		assertEquals(list.getString(R.string.str_err_dvr_name), ShadowToast.getTextOfLatestToast());

		// editing: its own name is allowed, another device's is not
		ListView view = list.findViewById(R.id.list_dvr);
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
		started = shadowOf(list).getNextStartedActivity();
		// Editing entry 1 accepts its own name, Back, but refuses Front, which belongs to entry 0.
		assertTrue(apply(started, "Back", "127.0.0.1", "8080", false).isFinishing());
		assertFalse(apply(started, "Front", "127.0.0.1", "8080", false).isFinishing());
		assertEquals(list.getString(R.string.str_err_dvr_name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginOpensTheFirstSuchDeviceOnlyAtLaunch() {
		// The devices are written straight to the store before the list starts. Back and Side both
		// have auto-login, and only the first, Back at index 1, opens.
		DvrListStore store = stored();
		store.dvrListBuilder.addDvrinfo(DVRInfo.newBuilder().setName("Front").setAutoLogin(false));
		store.dvrListBuilder.addDvrinfo(DVRInfo.newBuilder().setName("Back").setAutoLogin(true));
		store.dvrListBuilder.addDvrinfo(DVRInfo.newBuilder().setName("Side").setAutoLogin(true));
		store.save();

		ActivityController<DVRListActivity> controller = Robolectric.buildActivity(DVRListActivity.class).setup();
		Intent display = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("Back", ((DVRInfo) display.getSerializableExtra("dvrInfo")).getName());
		assertEquals(1, display.getIntExtra("selectedItemIndex", -1));

		// Recreating the activity does not open the device a second time.
		controller.recreate();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
