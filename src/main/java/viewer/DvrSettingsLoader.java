/*
 * Takes the relay count from the device response when there is one, then pads the stored relayName
 * list with empty names, or cuts it, to that count.
 */
package viewer;

import android.content.Context;

import cgi.CgiResponse;

import com.winguard.viewer.R;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The relay names of a device: one per relay that the device reports (the stored names' count
 * before it has reported). For picking, an unnamed relay shows a default name; for editing, the
 * stored text as it is.
 */
public class DvrSettingsLoader {
	public static List<String> load(Context context, DVRInfo dvrInfo, CgiResponse.DvrInfo dvrInfoResponse, boolean editing) {
		int count = dvrInfoResponse != null ? dvrInfoResponse.getRelayCount() : dvrInfo.getRelayNameCount();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String name = i < dvrInfo.getRelayNameCount() ? dvrInfo.getRelayName(i) : "";
			// With editing false and an empty stored name at index 0, the entry becomes
			// str_relay_default formatted with 1, because the numbering shown starts at one.
			if (!editing && name.isEmpty()) name = context.getString(R.string.str_relay_default, i + 1);
			names.add(name);
		}
		return names;
	}
}
