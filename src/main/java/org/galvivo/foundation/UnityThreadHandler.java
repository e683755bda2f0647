/*
 * Runs calls on the thread of one Looper: setLooper builds the shared static Handler, and each
 * post overload wraps a JSON message or a callback value in a Runnable queued on it, so setLooper
 * has to run before any post.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Runs work on the Unity thread, the thread whose Looper Foundation.start() set.
 */
public final class UnityThreadHandler {

	/**
	 * Shared by every caller and null until setLooper runs; a later setLooper replaces it.
	 */
	private static Handler handler;

	public static void setLooper(Looper looper) {
		handler = new Handler(looper);
	}

	public static void post(Runnable runnable) {
		handler.post(runnable);
	}

	public static void post(final UnityMessageHandler messageHandler, final JsonObject message) {
		post(new Runnable() {
			@Override
			public void run() {
				messageHandler.onMessage(message.toString());
			}
		});
	}

	public static <T> void post(final AndroidCallbackProxy1<T> callback, final T value) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onCallback(value);
			}
		});
	}
}
