/*
 * Loads and saves the device list as one serialized DVRList protobuf in a private app file;
 * callers edit dvrListBuilder directly and then call save() to persist it.
 */
package common;

import android.content.Context;

import common.ProtoBufDVRInfo.DVRList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The stored device list, kept in the app's private files.
 */
public class DvrListStore {
	private static final String FILE_NAME = "dvrlist.dat";
	private final Context context;
	public DVRList.Builder dvrListBuilder = DVRList.newBuilder();

	public DvrListStore(Context context) {
		this.context = context;
	}

	public void load() {
		// A fresh builder on every load means a second load never merges the file's entries onto
		// ones already held.
		dvrListBuilder = DVRList.newBuilder();
		try (FileInputStream in = context.openFileInput(FILE_NAME)) {
			dvrListBuilder.mergeFrom(in);
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void save() {
		try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			// Overwrites the whole file with the builder's current list each time.
			dvrListBuilder.build().writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
