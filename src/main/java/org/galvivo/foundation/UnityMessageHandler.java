package org.galvivo.foundation;

/**
 * Unity side receiver of a JSON text.
 */
public interface UnityMessageHandler {
	void onMessage(String message);
}
