package org.galvivo.foundation;

/**
 * Unity side sender, linked to the GameObject that receives its messages.
 */
public interface UnityMessageSender {
	String getGameObjectName();
}
