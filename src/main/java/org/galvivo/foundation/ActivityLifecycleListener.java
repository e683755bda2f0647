package org.galvivo.foundation;

import android.content.Intent;

/**
 * Receives the activity and permission results that reach the FoundationFragment.
 */
public interface ActivityLifecycleListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
