package org.galvivo.foundation.callbacks;

/**
 * One-argument callback implemented by the Unity scripts.
 */
public interface AndroidCallbackProxy1<T> {
	void onCallback(T value);
}
