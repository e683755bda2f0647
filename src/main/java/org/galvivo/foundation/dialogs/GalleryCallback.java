package org.galvivo.foundation.dialogs;

/**
 * Gets a SHARE_DIALOG_RESULT code and the saved file's path ("" when there is none).
 */
public interface GalleryCallback {
    void onComplete(int result, String path);
}
