package org.galvivo.foundation;

import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Waits for the permission result of one request code, then removes itself and hands the handler
 * a PERMISSION_STATE_ value per permission.
 */
public class RequestPermissionsListener implements ActivityLifecycleListener {

	private final int requestCode;
	private final RequestPermissionsHandler handler;

	public RequestPermissionsListener(int requestCode, RequestPermissionsHandler handler) {
		this.requestCode = requestCode;
		this.handler = handler;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode != this.requestCode) {
			return;
		}

		Foundation.removeActivityLifecycleListener(this);

		if (handler == null) {
			return;
		}

		int[] permissionStates = new int[permissions.length];

		// A denied permission the app may still ask for is unauthorized; once the system no longer
		// shows the rationale, it is denied.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				permissionStates[i] = Foundation.PERMISSION_STATE_GRANTED;
			} else if (Foundation.shouldShowRequestPermissionRationale(permissions[i])) {
				permissionStates[i] = Foundation.PERMISSION_STATE_UNAUTHORIZED;
			} else {
				permissionStates[i] = Foundation.PERMISSION_STATE_DENIED;
			}
		}

		handler.onComplete(permissions, grantResults, permissionStates);
	}
}
