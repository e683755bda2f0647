package org.galvivo.foundation.dialogs;

/**
 * Gets 1 when the storage permissions are granted, otherwise 0 or 2.
 */
public interface GalleryPermissionsCallback {
    void onComplete(int result);
}
