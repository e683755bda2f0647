package org.galvivo.foundation;

/**
 * Formats its arguments into the message, then writes it to android.util.Log.
 */
public final class Log {

	public static void d(String tag, String format, Object... args) {
		android.util.Log.d(tag, String.format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		android.util.Log.e(tag, String.format(format, args));
	}
}
