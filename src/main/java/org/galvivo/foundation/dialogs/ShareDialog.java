/*
 * Shares text, images and files through the system share chooser or straight to Instagram, and
 * saves bitmaps, raw image bytes and existing image or video files into the public Pictures
 * directory so they show up in the gallery. A gallery save runs in a fixed order: it checks or
 * requests storage permissions, creates a target file, writes or copies into it, then runs a media
 * scan. Each outcome is posted to the Unity thread as a result code plus a path. A chooser share
 * registers a lifecycle listener under a fresh request code, handing it the file and the caller's
 * callback, and then launches the chooser. An Instagram share builds a send intent pinned to that
 * app and returns synchronously whether it could be launched, and generated images are staged in
 * one fixed file in shared storage.
 */
package org.galvivo.foundation.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.RequestPermissionsHandler;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Static-only utility with no mutable fields; the private constructor keeps it from being
 * instantiated, so all state lives in the callbacks and the files it writes.
 */
public final class ShareDialog {

    // Public constants
    public static final int SHARE_DIALOG_RESULT_UNDEFINED = 0;
    /**
     * Gallery callbacks get OK with the scanned path, FAILED when a file cannot be created,
     * written, copied or scanned, and EMPTY_REQUEST when a scan is asked for with no file.
     */
    public static final int SHARE_DIALOG_RESULT_OK = 1;
    public static final int SHARE_DIALOG_RESULT_CANCELLED = 2;
    public static final int SHARE_DIALOG_RESULT_FAILED = 3;
    public static final int SHARE_DIALOG_RESULT_NOT_SUPPORTED = 100;
    public static final int SHARE_DIALOG_RESULT_EMPTY_REQUEST = 101;
    /**
     * UNAUTHORIZED and PERMISSION_DENIED are what the gallery save methods report after
     * translating any permission outcome other than OK.
     */
    public static final int SHARE_DIALOG_RESULT_UNAUTHORIZED = 102;
    public static final int SHARE_DIALOG_RESULT_PERMISSION_DENIED = 103;

    // Private methods
    private ShareDialog() {
    }

    /**
     * A null file skips both the existence check and the stream extra, which lets
     * canShareToInstagram use this lookup as a pure availability probe; a non-null file that does
     * not exist yields null at once.
     */
    private static Intent createInstagramIntent(File file, String type) {
        // Validate file existence
        if (file != null && !file.exists())
            return null;

        // Create sharing intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type != null ? type : "*/*");
        if (file != null)
            shareIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));
        // Restricting the package makes the query below return only activities from that app.
        shareIntent.setPackage("com.instagram.android");

        // Query for Instagram activities
        PackageManager manager = Foundation.getApplication().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit launch; an empty list
        // means the app is absent or cannot take this type, and the method returns null.
        List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Target Instagram, if found
        boolean hasInstagram = false;
        for (ResolveInfo info : list) {
            // The first matching activity wins and its explicit component is set, so the launch
            // goes straight to it without a disambiguation dialog.
            if (info.activityInfo.packageName.startsWith("com.instagram.android")) {
                shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                hasInstagram = true;
                break;
            }
        }
        return hasInstagram ? shareIntent : null;
    }

    /**
     * Resolves a public directory such as Pictures, optionally nested by dir; a null or empty dir
     * keeps the base directory, while dir "MyGame" gives Pictures/MyGame.
     */
    private static File getPublicStorageDirectory(String type, String dir) {
        // Retrieve public storage directory
        File externalDir = Environment.getExternalStoragePublicDirectory(type);
        if (dir != null && !dir.isEmpty())
            externalDir = new File(externalDir, dir);
        // The mkdirs result is ignored, so a directory that could not be made only shows up later,
        // when the file is created or written.
        externalDir.mkdirs();
        return externalDir;
    }

    /**
     * A supplied name is used as is, so an existing file with that name is truncated and
     * overwritten by the writer; otherwise a new, uniquely named empty file is created on disk
     * from the prefix, random digits and the suffix, such as img_ plus digits plus .png.
     */
    private static File createFileInDirectory(String fileName, String prefix, String suffix, File dir) {
        // Append the given file name
        if (fileName != null && !fileName.isEmpty())
            return new File(dir, fileName);

        // Or generate new file name
        try {
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            // Failure is reported as null, which every caller turns into a FAILED result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers the file with the media scanner so it appears in the gallery; completion arrives
     * asynchronously through the listener, while the null-file branch posts EMPTY_REQUEST
     * immediately.
     */
    private static void scanFileToGallery(File file, GalleryCallback callback) {
        // Do scan
        if (file != null)
            MediaScannerConnection.scanFile(Foundation.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    // A null uri means the scan did not add the file; on success the reported path
                    // is the path component of the content uri, not the file system path.
                    if (uri != null)
                        postGalleryResult(callback, SHARE_DIALOG_RESULT_OK, uri.getPath());
                    else
                        postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
                }
            });
        else
            postGalleryResult(callback, SHARE_DIALOG_RESULT_EMPTY_REQUEST, null);
    }

    /**
     * The lifecycle listener is registered before the chooser starts, so it is in place when a
     * result arrives under the same request code; ignoreCancelledResult passes through unchanged,
     * true for text-only and generated-image shares and false for a file shared by path.
     */
    private static void startShareChooser(String subject, String text, File file, String type, boolean ignoreCancelledResult, AndroidCallbackProxy1<Integer> callback) {
        // Create share intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // setTypeAndNormalize lower-cases the MIME type and strips parameters, so "Image/PNG"
        // becomes "image/png".
        sendIntent.setTypeAndNormalize(type);
        if (text != null)
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (file != null) {
            // The read grant lets the receiving app open the uri from getUriForSharedFile; it is
            // only added when a file is attached.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));
        }

        // Obtain new request code
        int requestCode = Foundation.getNextRequestCode();

        // Setup lifecycle listeners
        Foundation.addActivityLifecycleListener(new ShareDialogListener(requestCode, file, ignoreCancelledResult, callback));

        // Open share chooser
        safeFoundationStartActivityForResult(Intent.createChooser(sendIntent, subject), requestCode);
    }

    /**
     * Resolves to OK immediately when both storage permissions are already held; otherwise it
     * requests them and reports one aggregated result. A null callback is allowed and simply
     * discards the outcome.
     */
    private static void ensureStoragePermissions(GalleryPermissionsCallback callback) {
        // Check permissions
        if (checkPermissions()) {
            if (callback != null)
                callback.onComplete(SHARE_DIALOG_RESULT_OK);
            return;
        }

        // Request permissions and call the given callback
        Foundation.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new RequestPermissionsHandler() {
            public void onComplete(String[] permissions, int[] originalResults, int[] results) {
                // Check permissions: 1 if all granted, otherwise 0, or 2 as soon as any result is 2
                int result = SHARE_DIALOG_RESULT_OK;
                // A denial ends the scan at once, while an unauthorized result is remembered and
                // can still be overridden by a later denial; unauthorized then denied gives
                // denied, and denied then unauthorized also gives denied.
                for (int i = 0; i < permissions.length; ++i)
                    if (results[i] == Foundation.PERMISSION_STATE_UNAUTHORIZED)
                        result = Foundation.PERMISSION_STATE_UNAUTHORIZED;
                    else if (results[i] == Foundation.PERMISSION_STATE_DENIED) {
                        result = Foundation.PERMISSION_STATE_DENIED;
                        break;
                    }
                if (callback != null)
                    callback.onComplete(result);
            }
        });
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument has no effect; a null bitmap or
     * any I/O error is caught and reported as false.
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File file) {
        // Write bitmap data to file
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // compress can itself return false, which is passed through; try-with-resources closes
            // the stream on every path.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when both streams opened, the channel transfer ran without an exception,
     * and the output stream closed cleanly.
     */
    private static boolean copyFile(File src, File dest) {
        // Attempt to set up streams
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        boolean succeed;
        // If the input opens but the output does not, succeed is false and the copy is skipped,
        // but the open input stream is still closed below.
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dest);
            succeed = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            succeed = false;
        }

        // Attempt to copy file
        if (succeed)
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // Copies directly between channels, from position 0 for the source's current size.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
                succeed = false;
            }

        // Cleanup
        if (inStream != null)
            try {
                // A failure closing the input is ignored, since the copy has already finished or
                // been abandoned.
                inStream.close();
            } catch (IOException e) {
            }
        if (outStream != null)
            try {
                outStream.close();
            } catch (IOException e) {
                // A failure closing the output is reported as false even when the transfer itself
                // succeeded.
                return false;
            }
        return succeed;
    }

    /**
     * A null array throws inside the try and yields false, like any write error.
     */
    private static boolean writeBytesToFile(byte[] bytes, File file) {
        // Write byte data to file
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the bitmap as PNG into Pictures, or its dir subfolder, named fileName or a generated
     * img_ name; any failure before the scan posts FAILED.
     */
    private static void saveBitmapToPictures(Bitmap bitmap, String dir, String fileName, GalleryCallback callback) {
        // Create new file in Pictures directory
        File file = createFileInDirectory(fileName, "img_", ".png", getPublicStorageDirectory(Environment.DIRECTORY_PICTURES, dir));
        // Short-circuiting skips the write when no file could be created.
        boolean succeed = file != null && writeBitmapToFile(bitmap, file);

        // Scan file
        if (succeed)
            scanFileToGallery(file, callback);
        else
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * A null callback posts nothing, and a null path becomes an empty string, so the receiver
     * never gets null.
     */
    private static void postGalleryResult(GalleryCallback callback, int result, String path) {
        // Post to the callback
        if (callback != null)
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(result, path != null ? path : "");
                }
            });
    }

    /**
     * Same flow as the bitmap variant, but the bytes are written verbatim and generated names get
     * a .png suffix whatever the actual format.
     */
    private static void saveImageDataToPictures(byte[] bytes, String dir, String fileName, GalleryCallback callback) {
        // Create new file in Pictures directory
        File file = createFileInDirectory(fileName, "img_", ".png", getPublicStorageDirectory(Environment.DIRECTORY_PICTURES, dir));
        boolean succeed = file != null && writeBytesToFile(bytes, file);

        // Scan file
        if (succeed)
            scanFileToGallery(file, callback);
        else
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * Copies an existing image into Pictures under a fresh img_ name that keeps the source
     * extension; a missing source posts FAILED before any target file is created.
     */
    private static void copyImageFileToGallery(String path, String dir, GalleryCallback callback) {
        // Validate file existence
        File src = new File(path);
        if (!src.exists()) {
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }

        // Create target file in Pictures directory
        String name = src.getName();
        // The suffix is everything from the last dot, so "photo.v2.jpg" gives ".jpg" and
        // "snapshot", with no dot, gives an empty suffix.
        File file = createFileInDirectory(null, "img_", name.substring(name.contains(".") ? name.lastIndexOf(".") : name.length()), getPublicStorageDirectory(Environment.DIRECTORY_PICTURES, dir));
        boolean succeed = file != null && copyFile(src, file);

        // Scan file
        if (succeed)
            scanFileToGallery(file, callback);
        else
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    // Public methods
    public static boolean canShareToInstagram() {
        // Create Instagram intent
        Intent shareIntent = createInstagramIntent(null, null);

        // Check if Instagram is available
        return shareIntent != null;
    }

    /**
     * True only when both the read and the write storage permissions are granted;
     * ensureStoragePermissions uses it as its fast path.
     */
    public static boolean checkPermissions() {
        return Foundation.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Foundation.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mirrors copyImageFileToGallery with an mov_ prefix and writes into the same Pictures
     * directory used for images.
     */
    private static void copyVideoFileToGallery(String path, String dir, GalleryCallback callback) {
        // Validate file existence
        File src = new File(path);
        if (!src.exists()) {
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }

        // Create target file in Pictures directory
        String name = src.getName();
        File file = createFileInDirectory(null, "mov_", name.substring(name.contains(".") ? name.lastIndexOf(".") : name.length()), getPublicStorageDirectory(Environment.DIRECTORY_PICTURES, dir));
        boolean succeed = file != null && copyFile(src, file);

        // Scan file
        if (succeed)
            scanFileToGallery(file, callback);
        else
            postGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * Forwards the aggregated permission result unchanged to the Unity thread, so this callback
     * can get Foundation permission-state values rather than the UNAUTHORIZED and
     * PERMISSION_DENIED codes the gallery methods map to.
     */
    public static void requestPermissions(AndroidCallbackProxy1<Integer> callback) {
        // Check permission
        ensureStoragePermissions(new GalleryPermissionsCallback() {
            public void onComplete(int result) {
                UnityThreadHandler.post(callback, result);
            }
        });
    }

    /**
     * Logs a fixed debug message, then returns without launching anything when the intent is null.
     */
    public static void safeFoundationStartActivityForResult(Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/Foundation;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        Foundation.startActivityForResult(intent, requestCode);
    }

    /**
     * Same logging and null guard as the for-result variant; the Instagram share launches through
     * it and gets no result back.
     */
    public static void safeFoundationStartActivity(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/Foundation;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        Foundation.startActivity(intent);
    }

    /**
     * Only an OK permission result goes on to the save; a result equal to Foundation's
     * unauthorized state is posted as UNAUTHORIZED, and any other non-OK value as
     * PERMISSION_DENIED.
     */
    public static void saveBitmapToGallery(final Bitmap bitmap, final String dir, final String fileName, GalleryCallback callback) {
        // Check permission
        ensureStoragePermissions(new GalleryPermissionsCallback() {
            public void onComplete(int result) {
                // Check permission result
                if (result == SHARE_DIALOG_RESULT_OK)
                    saveBitmapToPictures(bitmap, dir, fileName, callback);
                else // Post permissions error directly
                    postGalleryResult(callback, result == Foundation.PERMISSION_STATE_UNAUTHORIZED ?
                                    SHARE_DIALOG_RESULT_UNAUTHORIZED : // Distinguish authorization issues
                                    SHARE_DIALOG_RESULT_PERMISSION_DENIED, // Treat all other issues as generic permission problems
                            null);
            }
        });
    }

    /**
     * Same permission gate and error mapping as saveBitmapToGallery, followed by the raw-bytes
     * save.
     */
    public static void saveImageDataToGallery(final byte[] bytes, final String dir, final String fileName, GalleryCallback callback) {
        // Check permission
        ensureStoragePermissions(new GalleryPermissionsCallback() {
            public void onComplete(int result) {
                // Check permission result
                if (result == SHARE_DIALOG_RESULT_OK)
                    saveImageDataToPictures(bytes, dir, fileName, callback);
                else // Post permissions error directly
                    postGalleryResult(callback, result == Foundation.PERMISSION_STATE_UNAUTHORIZED ?
                                    SHARE_DIALOG_RESULT_UNAUTHORIZED : // Distinguish authorization issues
                                    SHARE_DIALOG_RESULT_PERMISSION_DENIED, // Treat all other issues as generic permission problems
                            null);
            }
        });
    }

    /**
     * Same gate; the path is only checked once permissions are settled, and a missing file then
     * posts FAILED.
     */
    public static void saveImageFileToGallery(final String path, final String dir, GalleryCallback callback) {
        // Check permission
        ensureStoragePermissions(new GalleryPermissionsCallback() {
            public void onComplete(int result) {
                // Check permission result
                if (result == SHARE_DIALOG_RESULT_OK)
                    copyImageFileToGallery(path, dir, callback);
                else // Post permissions error directly
                    postGalleryResult(callback, result == Foundation.PERMISSION_STATE_UNAUTHORIZED ?
                                    SHARE_DIALOG_RESULT_UNAUTHORIZED : // Distinguish authorization issues
                                    SHARE_DIALOG_RESULT_PERMISSION_DENIED, // Treat all other issues as generic permission problems
                            null);
            }
        });
    }

    /**
     * Same gate as the image copy, ending in the video copy.
     */
    public static void saveVideoFileToGallery(final String path, final String dir, GalleryCallback callback) {
        // Check permission
        ensureStoragePermissions(new GalleryPermissionsCallback() {
            public void onComplete(int result) {
                // Check permission result
                if (result == SHARE_DIALOG_RESULT_OK)
                    copyVideoFileToGallery(path, dir, callback);
                else // Post permissions error directly
                    postGalleryResult(callback, result == Foundation.PERMISSION_STATE_UNAUTHORIZED ?
                                    SHARE_DIALOG_RESULT_UNAUTHORIZED : // Distinguish authorization issues
                                    SHARE_DIALOG_RESULT_PERMISSION_DENIED, // Treat all other issues as generic permission problems
                            null);
            }
        });
    }

    /**
     * Returns false for a null bitmap or a failed write without building an intent; otherwise the
     * result is whether an Instagram intent was found and handed to Foundation.startActivity.
     */
    public static boolean shareBitmapToInstagram(Bitmap bitmap) {
        // Validate data
        if (bitmap == null)
            return false;

        // Write bitmap file to shared storage
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        // The staging file has a fixed name, so it replaces whatever an earlier share wrote there.
        boolean succeed = writeBitmapToFile(bitmap, file);

        // Share resulting file
        return succeed && shareFileToInstagram(file, "image/*");
    }

    /**
     * Returns false when the file is missing or no Instagram activity matches; the launch reports
     * nothing back afterward.
     */
    public static boolean shareFileToInstagram(File file, String type) {
        // Create Instagram intent
        Intent shareIntent = createInstagramIntent(file, type);

        // Send share intent
        if (shareIntent != null)
            safeFoundationStartActivity(shareIntent);
        return shareIntent != null;
    }

    public static boolean shareImageDataToInstagram(byte[] bytes) {
        // Validate data
        if (bytes == null)
            return false;

        // Write image data to shared storage
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        boolean succeed = writeBytesToFile(bytes, file);

        // Share resulting file
        return succeed && shareFileToInstagram(file, "image/*");
    }

    /**
     * Only null is rejected here; an empty or nonexistent path is caught by the existence check in
     * createInstagramIntent.
     */
    public static boolean shareImageFileToInstagram(String path) {
        // Validate data
        if (path == null)
            return false;

        // Share resulting file
        return shareFileToInstagram(new File(path), "image/*");
    }

    /**
     * A null text posts FAILED without opening anything, while an empty string is still shared;
     * the chooser gets no attached file.
     */
    public static void shareText(String title, String text, AndroidCallbackProxy1<Integer> callback) {
        // Validate data
        if (text == null) {
            // Posts directly through UnityThreadHandler, because no lifecycle listener has been
            // registered at this point.
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }

        // Share text data
        startShareChooser(title, text, null, "text/plain", true, callback);
    }

    /**
     * A null bitmap falls back to text-only sharing, so a null text then still ends in FAILED.
     */
    public static void shareTextAndBitmap(String title, String text, Bitmap bitmap, AndroidCallbackProxy1<Integer> callback) {
        // Validate data
        if (bitmap == null) {
            shareText(title, text, callback);
            return;
        }

        // Write bitmap file to shared storage
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        // Writes into the same shared.png that the Instagram methods use.
        boolean succeed = writeBitmapToFile(bitmap, file);

        // Share resulting file together with text
        if (succeed)
            startShareChooser(title, text, file, "image/png", true, callback);
        else
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    /**
     * A null or empty path falls back to text-only sharing.
     */
    public static void shareTextAndFileAtPath(String title, String text, String path, String type, AndroidCallbackProxy1<Integer> callback) {
        // Validate path
        if (path == null || path.isEmpty()) {
            shareText(title, text, callback);
            return;
        }
        if (type == null)
            type = "*/*";

        // Retrieve the file
        File file = new File(path);
        // A missing file posts FAILED; otherwise the file is shared in place rather than staged,
        // with ignoreCancelledResult set to false.
        if (file.exists()) {
            // Share file together with text
            startShareChooser(title, text, file, type, false, callback);
        } else
            // Post not found error to callback
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    /**
     * An empty array is treated like null and falls back to text-only sharing.
     */
    public static void shareTextAndImageData(String title, String text, byte[] bytes, AndroidCallbackProxy1<Integer> callback) {
        // Validate data
        if (bytes == null || bytes.length == 0) {
            shareText(title, text, callback);
            return;
        }

        // Write bytes to shared storage
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        // The bytes are written verbatim and announced as image/png whatever their actual content.
        boolean succeed = writeBytesToFile(bytes, file);

        // Share resulting file together with text
        if (succeed)
            startShareChooser(title, text, file, "image/png", true, callback);
        else
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    public static boolean shareVideoFileToInstagram(String path) {
        // Validate data
        if (path == null)
            return false;

        // Share resulting file
        return shareFileToInstagram(new File(path), "video/*");
    }
}
