package org.galvivo.foundation.dialogs;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Waits for the share chooser's result, then removes itself and posts one SHARE_DIALOG_RESULT
 * code to the callback.
 */
final class ShareDialogListener implements ActivityLifecycleListener {

    private final int requestCode;
    private final boolean ignoreCancelledResult;
    private final AndroidCallbackProxy1<Integer> callback;

    ShareDialogListener(int requestCode, File file, boolean ignoreCancelledResult, AndroidCallbackProxy1<Integer> callback) {
        this.requestCode = requestCode;
        this.ignoreCancelledResult = ignoreCancelledResult;
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode)
            return;

        Foundation.removeActivityLifecycleListener(this);

        // A chooser answers RESULT_CANCELED even after a share, so where that is ignored the
        // outcome is undefined.
        int result = ShareDialog.SHARE_DIALOG_RESULT_UNDEFINED;
        if (resultCode == Activity.RESULT_OK)
            result = ShareDialog.SHARE_DIALOG_RESULT_OK;
        else if (resultCode == Activity.RESULT_CANCELED && !ignoreCancelledResult)
            result = ShareDialog.SHARE_DIALOG_RESULT_CANCELLED;
        UnityThreadHandler.post(callback, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
