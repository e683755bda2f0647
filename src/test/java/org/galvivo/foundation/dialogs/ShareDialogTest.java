/*
 * Robolectric tests of ShareDialog's text and file sharing, its Instagram path and its gallery
 * saves, run against a Foundation started before each test. The file provider authority is also
 * set up front, so shared files get content Uris. Shares open a chooser for result; answerChooser
 * plays back the system's reply and idles the main looper, since results reach callbacks through
 * it. Gallery saves are observed through AnsweringScanner, a shadow enabled per test with @Config.
 * It records the scanned path and replies with a set Uri. Callbacks are kept as numbers or as
 * "result path" strings for list comparisons.
 */
package org.galvivo.foundation.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galvivo.foundation.Foundation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * TestApp.answerPermissions answers in this order, so the first answer always applies to
     * READ_EXTERNAL_STORAGE.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final List<Integer> results = new ArrayList<>();
    private final List<String> gallery = new ArrayList<>();
    /**
     * A null or missing path shows as an empty string after the space, as in "3 ".
     */
    private final GalleryCallback recordGallery = (result, path) -> gallery.add(result + " " + path);
    private LLActivity activity;

    @Before
    public void startFoundation() throws Exception {
        activity = TestApp.startFoundation().get();
        Foundation.setSharedFileProviderAuthorities("com.alrero.polyspherecoolgame.fileprovider");
    }

    /**
     * Takes the next chooser started for result and replies to it with the given code. The main
     * looper is then idled so the posted callback runs before the caller checks results.
     */
    private ShadowActivity.IntentForResult answerChooser(int resultCode) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    @Test
    public void shareTextOpensAChooserAndReportsItsResult() throws Exception {
        // Registering one text/plain handler makes the query at the end find exactly one match.
        TestApp.installActivity("com.example.notes", "Notes", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        ShareDialog.shareText("t", "hello", results::add);
        ShadowActivity.IntentForResult chooser = answerChooser(Activity.RESULT_CANCELED);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, activity.getPackageManager().queryIntentActivities(send, 0).size());
        // A cancelled plain-text chooser is reported as SHARE_DIALOG_RESULT_UNDEFINED.
        assertEquals(Arrays.asList(ShareDialog.SHARE_DIALOG_RESULT_UNDEFINED), results);

        File file = new File(Foundation.getSharedStorage(), "a.png");
        Files.write(file.toPath(), new byte[]{1});
        ShareDialog.shareTextAndFileAtPath("t", "hello", file.getPath(), "image/png", results::add);
        send = answerChooser(Activity.RESULT_CANCELED).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Foundation.getUriForSharedFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read-grant flag lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // For a share that carries a file, the same cancel is reported as
        // SHARE_DIALOG_RESULT_CANCELLED.
        assertEquals(ShareDialog.SHARE_DIALOG_RESULT_CANCELLED, (int) results.get(1));

        ShareDialog.shareTextAndImageData("t", "hello", new byte[]{2}, results::add);
        answerChooser(Activity.RESULT_OK);
        assertEquals(ShareDialog.SHARE_DIALOG_RESULT_OK, (int) results.get(2));

        // Null text and a missing file both report FAILED. The reports arrive only once the main
        // looper idles.
        ShareDialog.shareText("t", null, results::add);
        ShareDialog.shareTextAndFileAtPath("t", "hello", "/missing.png", null, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ShareDialog.SHARE_DIALOG_RESULT_FAILED, ShareDialog.SHARE_DIALOG_RESULT_FAILED),
                results.subList(3, 5));
    }

    @Test
    public void instagramGetsTheSharedImage() throws Exception {
        assertFalse(ShareDialog.canShareToInstagram());
        TestApp.installActivity("com.instagram.android", "Instagram", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        assertTrue(ShareDialog.canShareToInstagram());

        // The bytes are written to shared.png in shared storage, and the app is started directly,
        // not for result.
        assertTrue(ShareDialog.shareImageDataToInstagram(new byte[]{1, 2}));
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(file.toPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android.Main", share.getComponent().getClassName());
        assertEquals(Foundation.getUriForSharedFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A missing source file makes the share return false.
        assertFalse(ShareDialog.shareImageFileToInstagram("/missing.png"));
    }

    @Test
    @Config(shadows = AnsweringScanner.class)
    public void gallerySavesIntoPicturesOnceAllowed() throws Exception {
        // With storage already granted, the save goes straight to writing and scanning without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        AnsweringScanner.answer = Uri.parse("content://media/external/images/media/7");
        ShareDialog.saveImageDataToGallery(new byte[]{3}, "Dir", "a.png", recordGallery);
        // The file lands under the public Pictures folder, in the given subfolder with the given
        // name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dir/a.png");
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), AnsweringScanner.scanned);

        // A null scanner answer makes the save report 3 with an empty path, the same result as a
        // missing source file.
        AnsweringScanner.answer = null;
        ShareDialog.saveImageDataToGallery(new byte[]{3}, "Dir", "a.png", recordGallery);
        ShareDialog.saveImageFileToGallery("/missing.png", "Dir", recordGallery);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful save reports 1 and the path part of the scanner's Uri.
        assertEquals(Arrays.asList("1 /external/images/media/7", "3 ", "3 "), gallery);

        AnsweringScanner.answer = Uri.parse("content://media/external/images/media/8");
        File photo = new File(Foundation.getSharedStorage(), "photo");
        Files.write(photo.toPath(), new byte[]{4});
        ShareDialog.saveImageFileToGallery(photo.getPath(), "Dir", recordGallery);
        // A saved file gets a name of img_ followed by digits.
        assertTrue(new File(AnsweringScanner.scanned).getName().matches("img_\\d+"));
        ShareDialog.saveVideoFileToGallery(photo.getPath(), "Dir", recordGallery);
        // The video save copies the same bytes into the scanned file.
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(AnsweringScanner.scanned).toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1 /external/images/media/8", "1 /external/images/media/8"), gallery.subList(3, 5));
    }

    @Test
    public void galleryReportsRefusedPermissions() throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        ShareDialog.saveImageDataToGallery(new byte[]{3}, "Dir", "a.png", recordGallery);
        // With a rationale pending, READ denied and WRITE granted is reported as 102. The repeat
        // without a rationale is reported as 103.
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        ShareDialog.saveImageDataToGallery(new byte[]{3}, "Dir", "a.png", recordGallery);
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("102 ", "103 "), gallery);
    }

    @Test
    public void requestPermissionsAnswersAtOnceOrAfterTheSystem() throws Exception {
        assertFalse(ShareDialog.checkPermissions());
        // Both permissions are granted in the answer, so the callback gets 1. The shadow
        // application still holds neither permission, which is why the next line grants them
        // directly.
        ShareDialog.requestPermissions(results::add);
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertTrue(ShareDialog.checkPermissions());
        // Once the permissions are held, the call answers 1 without starting a permission request,
        // as the null on the last line shows.
        ShareDialog.requestPermissions(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 1), results);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Android's media scanner, which Robolectric leaves unanswered: it answers with a set Uri. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        /**
         * These static fields are shared by every scan in a test. Each test sets answer before
         * saving.
         */
        static Uri answer;
        static String scanned;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is recorded and answered.
            scanned = paths[0];
            callback.onScanCompleted(paths[0], answer);
        }
    }
}
