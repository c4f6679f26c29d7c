/*
 * Static accessors over one private SharedPreferences file named settings. Each enum setting is
 * stored as its protobuf number and restored with forNumber, while booleans are stored directly.
 * Every call fetches the preferences from the Context again, and every write uses apply.
 */
package viewer;

import android.content.Context;
import android.content.SharedPreferences;

import viewer.ProtoBufSettings.AspectRatio;
import viewer.ProtoBufSettings.PTZSpeed;
import viewer.ProtoBufSettings.PbOption;
import viewer.ProtoBufSettings.StreamType;

/**
 * The viewer settings, kept in SharedPreferences; enums are stored by number.
 */
public class PrefsHelper {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static int getInt(Context context, String key) {
		// A missing key reads as 0, so an unset enum comes back as its value numbered 0.
		return prefs(context).getInt(key, 0);
	}

	private static void putInt(Context context, String key, int value) {
		// apply updates the in-memory copy at once and writes to disk in the background, so a read
		// right afterwards already sees the new value.
		prefs(context).edit().putInt(key, value).apply();
	}

	public static StreamType getStreamType(Context context) {
		// forNumber returns null for a number the enum does not define, so getters can return
		// null.
		return StreamType.forNumber(getInt(context, "streamType"));
	}

	public static void setStreamType(Context context, StreamType value) {
		putInt(context, "streamType", value.getNumber());
	}

	public static AspectRatio getAspectRatio(Context context) {
		return AspectRatio.forNumber(getInt(context, "aspectRatio"));
	}

	public static void setAspectRatio(Context context, AspectRatio value) {
		putInt(context, "aspectRatio", value.getNumber());
	}

	public static PbOption getPbOption(Context context) {
		return PbOption.forNumber(getInt(context, "pbOption"));
	}

	public static void setPbOption(Context context, PbOption value) {
		putInt(context, "pbOption", value.getNumber());
	}

	public static PTZSpeed getPtzSpeed(Context context) {
		return PTZSpeed.forNumber(getInt(context, "ptzSpeed"));
	}

	public static void setPtzSpeed(Context context, PTZSpeed value) {
		putInt(context, "ptzSpeed", value.getNumber());
	}

	public static boolean getAudioOn(Context context) {
		// Audio and OSD default to on when they have never been set.
		return prefs(context).getBoolean("audioOn", true);
	}

	public static void setAudioOn(Context context, boolean value) {
		prefs(context).edit().putBoolean("audioOn", value).apply();
	}

	public static boolean getOsdOn(Context context) {
		return prefs(context).getBoolean("osdOn", true);
	}

	public static void setOsdOn(Context context, boolean value) {
		prefs(context).edit().putBoolean("osdOn", value).apply();
	}
}
