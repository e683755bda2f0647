/*
 * Robolectric tests that drive Foundation's process-wide static state through TestApp helpers and
 * check what it binds to and hands back. Each test starts Foundation against an LLActivity or a
 * plain Activity, then exercises one area: permission round trips, key decoding, storage paths,
 * messages to Unity, and activity-result and lifecycle dispatch. The binding is static, so
 * TestApp.freshProcess is called before a test rebinds to a different activity. Several flows run
 * request, then shadowed system answer, then callback. Some callbacks arrive only after the main
 * looper is idled, so assertions before and after the idle show which ones are posted.
 */
package org.galvivo.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void startBindsToTheUnityActivity() throws Exception {
        LLActivity activity = TestApp.startFoundation().get();
        assertTrue(Foundation.isStarted());
        assertTrue(Foundation.isUnityPlayer());
        assertSame(activity, Foundation.getRootActivity());
        assertSame(activity.getApplication(), Foundation.getApplication());
        assertSame(activity.getApplicationContext(), Foundation.getApplicationContext());
        assertEquals("com.alrero.polyspherecoolgame", Foundation.getPackageName());

        // After the reset by TestApp.freshProcess, start(Activity) rebinds to this plain Activity.
        // Because it is not an LLActivity, isUnityPlayer then reports false.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        TestApp.freshProcess();
        Foundation.start(other);
        assertSame(other, Foundation.getRootActivity());
        assertFalse(Foundation.isUnityPlayer());
    }

    @Test
    public void startOnTheUnityThreadBindsThroughTheMainThread() throws Exception {
        // Foundation.start() takes no activity here, so it must find the already launched
        // LLActivity on its own.
        LLActivity activity = TestApp.launch();
        TestApp.freshProcess();
        HandlerThread unity = new HandlerThread("Unity");
        unity.start();
        LinkedBlockingQueue<String> threads = new LinkedBlockingQueue<>();
        // start() runs on a thread named "Unity", and UnityThreadHandler.post is expected to run
        // its task back on that same thread.
        new Handler(unity.getLooper()).post(() -> {
            Foundation.start();
            UnityThreadHandler.post(() -> threads.add(Thread.currentThread().getName()));
        });
        // poll returns null after five seconds if the task never runs, which fails the assertion
        // rather than hanging the test.
        assertEquals("Unity", threads.poll(5, TimeUnit.SECONDS));
        // The root activity is set through a task posted to the main thread, so it is visible only
        // after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, Foundation.getRootActivity());
        // Quitting stops the HandlerThread so it does not outlive the test.
        unity.quit();
    }

    @Test
    public void permissionsAreAskedAndAnswered() throws Exception {
        LLActivity activity = TestApp.startFoundation().get();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<int[]> states = new ArrayList<>();
        // With a rationale pending for RECORD_AUDIO, a denial of it maps to
        // PERMISSION_STATE_UNAUTHORIZED, as asserted just after.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Foundation.requestPermissions(permissions, (names, grantResults, permissionStates) -> states.add(permissionStates));
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertArrayEquals(permissions, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        int code = request.requestCode;
        // Answers go to the permissions in array order, so CAMERA is granted and RECORD_AUDIO is
        // denied. The array callback has already run by the next line, with no idle in between.
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new int[]{Foundation.PERMISSION_STATE_GRANTED, Foundation.PERMISSION_STATE_UNAUTHORIZED}, states.get(0));

        List<String> json = new ArrayList<>();
        // The rationale is turned off, so the same denial now maps to a different state.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        Foundation.requestPermissions(permissions, json::add);
        // Each request uses the previous request code plus one.
        assertEquals(code + 1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        TestApp.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // The string form of the callback is posted to the main looper, so it is still empty until
        // the idle below.
        assertEquals(0, json.size());
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON maps each name to its state number: the granted CAMERA gives 1, and the
        // RECORD_AUDIO denial without rationale gives 2.
        assertEquals("{\"android.permission.CAMERA\":1,\"android.permission.RECORD_AUDIO\":2}", json.get(0));
        // The first request's callback is not called again by the second answer; each callback
        // belongs to its own request.
        assertEquals(1, states.size());

        // Answering the request did not grant anything in the shadow application, so CAMERA stays
        // denied until it is granted directly.
        assertEquals(PackageManager.PERMISSION_DENIED, Foundation.checkPermission(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, Foundation.checkPermission(Manifest.permission.CAMERA));

        Foundation.openApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alrero.polyspherecoolgame", settings.getDataString());
    }

    @Test
    public void publicKeyIsJoinedFromItsChunks() {
        // Only the asserted decoding is relied on here. A null input and the shorter encoded
        // string both leave the key null.
        Foundation.setEncodedApplicationPublicKey("0201030002abcde");
        assertEquals("deabc", Foundation.getApplicationPublicKey());
        Foundation.setEncodedApplicationPublicKey(null);
        assertNull(Foundation.getApplicationPublicKey());
        Foundation.setEncodedApplicationPublicKey("0201030002ab");
        assertNull(Foundation.getApplicationPublicKey());
    }

    @Test
    public void storagePathsAndSharedFileUris() throws Exception {
        LLActivity activity = TestApp.startFoundation().get();
        File shared = Foundation.getSharedStorage();
        // The shared storage lives in a "shared" folder under the cache directory, and
        // getSharedStorage creates that folder.
        assertEquals(new File(activity.getCacheDir(), "shared"), shared);
        assertTrue(shared.isDirectory());
        assertEquals(shared.getAbsolutePath(), Foundation.getSharedStoragePath());
        assertEquals(activity.getFilesDir().getAbsolutePath(), Foundation.getInternalStoragePath());
        // External storage reports no path until its state is set to mounted.
        assertNull(Foundation.getExternalStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Foundation.getExternalStoragePath());

        // The authority must be set before getUriForSharedFile is called. The Uri it builds is
        // that authority followed by shared/ and the file name.
        Foundation.setSharedFileProviderAuthorities("com.alrero.polyspherecoolgame.fileprovider");
        assertEquals("content://com.alrero.polyspherecoolgame.fileprovider/shared/a.png",
                Foundation.getUriForSharedFile(new File(shared, "a.png")).toString());
    }

    @Test
    public void messagesReachUnityOnlyInUnityMode() throws Exception {
        TestApp.startFoundation();
        // With no message argument, an empty message is passed, logged as Obj.Method("").
        Foundation.unitySendMessage("Obj", "Method");
        assertEquals("Obj.Method(\"\")", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // A supplier that yields a null game object sends nothing to Unity; Foundation logs an
        // error instead.
        Foundation.unitySendMessage(() -> null, "Method", "m");
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("Foundation").get(1).type);

        TestApp.freshProcess();
        // When bound through start(activity) rather than TestApp.startFoundation, the message
        // below is not handed to UnityPlayer. The Unity log count stays 1, and Foundation only
        // logs the call.
        Foundation.start(TestApp.launch());
        Foundation.unitySendMessage(() -> "Obj", "Method", "m");
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("Call 'Obj.Method(\"m\")'", ShadowLog.getLogsForTag("Foundation").get(2).msg);
    }

    @Test
    public void activityResultsReachTheListeners() throws Exception {
        ActivityController<LLActivity> controller = TestApp.startFoundation();
        LLActivity activity = controller.get();
        Listener added = new Listener(), removed = new Listener();
        // The true flag marks the fullscreen variant that the immersive checks below depend on.
        Foundation.addActivityLifecycleListener(added, true);
        Foundation.addActivityLifecycleListener(removed);
        Foundation.removeActivityLifecycleListener(removed);

        Intent intent = new Intent(Intent.ACTION_PICK);
        Foundation.startActivityForResult(intent, 77);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(intent, started.intent);
        assertEquals(77, started.requestCode);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        // RESULT_OK is -1, so request 77 is recorded as "77:-1".
        assertEquals("77:-1", added.results.get(0));
        assertEquals(0, removed.results.size());

        // Coming back from another app, a fullscreen listener's game is immersive again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        // A pause and resume re-applies IMMERSIVE_STICKY while a fullscreen listener is
        // registered.
        controller.pause().resume();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Removing with the same flag means the next resume leaves the cleared flags at 0.
        Foundation.removeActivityLifecycleListener(added, true);
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Records each activity result as "requestCode:resultCode" and ignores permission results.
     */
    static class Listener implements ActivityLifecycleListener {
        final List<String> results = new ArrayList<>();

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + ":" + resultCode);
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
