package org.galvivo.foundation;

/**
 * Gets the system's grant results and, by position, the Foundation.PERMISSION_STATE_ values.
 */
public interface RequestPermissionsHandler {
	void onComplete(String[] permissions, int[] grantResults, int[] permissionStates);
}
