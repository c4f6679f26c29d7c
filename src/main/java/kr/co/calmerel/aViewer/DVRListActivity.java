/*
 * Shows the stored devices by name and routes every change through child activities: a tap opens
 * DisplayActivity, a long press opens DVRInfoActivity to edit, and the add button opens it to
 * create. Each accepted result is written into the DvrListStore builder and saved, and the adapter
 * is refilled from that builder, so the list on screen and the file stay in step. On a fresh start
 * the first device marked for auto login opens at once.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.winguard.viewer.R;

import common.DvrListStore;
import common.ProtoBufDVRInfo.DVRInfo;
import common.ProtoBufDVRInfo.DVRList;

import java.util.ArrayList;

/**
 * 장치 목록 클래스 (the app's start)
 */
public class DVRListActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to decide how the returned data changes the list.
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;
	private static final int REQUEST_DISPLAY = 3;

	private DvrListStore storage;
	private ArrayAdapter<String> adapter;
	/**
	 * Position of the entry being edited, remembered between the long press and the REQUEST_EDIT
	 * result, so setDvrinfo replaces the right element.
	 */
	private int editIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrlist);

		storage = new DvrListStore(this);
		storage.load();

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getNames());
		ListView list = (ListView) findViewById(R.id.list_dvr);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDisplay(position);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				editIndex = position;
				Intent intent = new Intent(DVRListActivity.this, DVRInfoActivity.class);
				intent.putExtra("dvrInfo", storage.dvrListBuilder.getDvrinfo(position));
				intent.putStringArrayListExtra("dvrNameList", getNames());
				intent.putExtra("selectedItem", position);
				startActivityForResult(intent, REQUEST_EDIT);
				// Returning true consumes the long press, so it does not also count as a tap that
				// would open the display.
				return true;
			}
		});
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DVRListActivity.this, DVRInfoActivity.class);
				intent.putStringArrayListExtra("dvrNameList", getNames());
				startActivityForResult(intent, REQUEST_ADD);
			}
		});

		// 자동 로그인: only when the app starts, not when the list is recreated
		if (savedInstanceState == null) {
			// Only the first marked entry opens: if entries 2 and 5 both have auto login, break
			// stops after 2.
			for (int i = 0; i < storage.dvrListBuilder.getDvrinfoCount(); i++) {
				if (storage.dvrListBuilder.getDvrinfo(i).getAutoLogin()) {
					openDisplay(i);
					break;
				}
			}
		}
	}

	private ArrayList<String> getNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (DVRInfo info : storage.dvrListBuilder.getDvrinfoList()) names.add(info.getName());
		return names;
	}

	private void openDisplay(int index) {
		Intent intent = new Intent(this, DisplayActivity.class);
		intent.putExtra("dvrInfo", storage.dvrListBuilder.getDvrinfo(index));
		intent.putExtra("selectedItemIndex", index);
		startActivityForResult(intent, REQUEST_DISPLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child, or one with no data, leaves both the list and the file untouched.
		if (resultCode != RESULT_OK || data == null) return;

		switch (requestCode) {
			case REQUEST_ADD:
				storage.dvrListBuilder.addDvrinfo((DVRInfo) data.getSerializableExtra("dvrInfo"));
				break;
			case REQUEST_EDIT:
				storage.dvrListBuilder.setDvrinfo(editIndex, (DVRInfo) data.getSerializableExtra("dvrInfo"));
				break;
			case REQUEST_DISPLAY:
				// The display returns the whole list, which replaces the builder outright instead
				// of being merged into it.
				storage.dvrListBuilder = ((DVRList) data.getSerializableExtra("dvrList")).toBuilder();
				break;
		}
		// Every accepted result is saved before the adapter is rebuilt, so the file matches what
		// the list shows.
		storage.save();
		adapter.clear();
		adapter.addAll(getNames());
	}
}
