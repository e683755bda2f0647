package com.beldavel.LLActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import com.beldavel.LLActivity.util.LLInterfaces.ILLLibSetCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galvivo.foundation.Foundation;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android does and answers for the system where a test needs it.
 */
public final class TestApp {

    /** The manifest's launcher intent, as a home screen builds it. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static ActivityController<LLActivity> launch(Intent intent) {
        return Robolectric.buildActivity(LLActivity.class, intent).setup();
    }

    public static LLActivity launch() {
        return launch(launchIntent()).get();
    }

    /** Launches LLActivity and starts Foundation in it the way the Unity scripts do. */
    public static ActivityController<LLActivity> startFoundation() throws Exception {
        ActivityController<LLActivity> controller = launch(launchIntent());
        freshProcess();
        Foundation.start();
        return controller;
    }

    /**
     * Foundation's fragment and FileProvider's paths are kept for the process, and each test has
     * a new app: a test drops those of an earlier one, as a new process starts without them.
     */
    public static void freshProcess() throws Exception {
        Field fragment = Foundation.class.getDeclaredField("fragment");
        fragment.setAccessible(true);
        fragment.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Answers the last permission request with these grant results, as the system's dialog does. */
    public static void answerPermissions(Activity activity, int... grantResults) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /** Installs another app's activity, <package>.Main, that takes what the filter names. */
    public static void installActivity(String packageName, String label, IntentFilter filter) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addOrUpdateActivity(info);
        shadowOf(packageManager).addIntentFilterForActivity(new ComponentName(packageName, info.name), filter);
    }

    /** What the Unity scripts' callback was called with, in order. */
    public static class Calls implements ILLLibSetCallback {
        public final List<Object> calls = new ArrayList<>();

        @Override
        public void OnCallback() {
            calls.add("OnCallback");
        }

        @Override
        public void OnCallback(boolean value) {
            calls.add(value);
        }

        @Override
        public void OnCallback(String value) {
            calls.add(value);
        }
    }
}
