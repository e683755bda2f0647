/*
 * Robolectric tests that launch LLActivity from the package's launcher intent through TestApp,
 * then drive its static entry points and check what the Unity side would get back. Callbacks are
 * TestApp.Calls recorders. BeldaVelCallbackProxy posts to the Looper of the thread that set the
 * callback, so tests idle the main Looper before reading what was recorded. Lifecycle steps go
 * through an ActivityController, so handler and visibility events follow the pause, stop, restart
 * and resume order that each test drives.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.beldavel.LLActivity.TestApp.Calls;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces.ILLActivityListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {

    @Test
    public void launcherStartsLLActivityImmersive() {
        assertEquals(LLActivity.class.getName(), TestApp.launchIntent().getComponent().getClassName());
        LLActivity activity = TestApp.launch();

        assertSame(activity, LLActivity.selfInstance);
        // IMMERSIVE_STICKY is left out of the mask, so ANDing it with the decor's flags checks
        // only these five bits, whatever else is set.
        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void showToastShowsTheMessage() {
        TestApp.launch();
        // The entry point is static; ShadowToast reports the text of the latest toast shown.
        LLActivity.LLActivityShowToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupButtonsFireTheirCallbacks() {
        TestApp.launch();
        Calls positive = new Calls(), negative = new Calls(), neutral = new Calls();
        // The three labels fill the positive, negative and neutral buttons, and with this call's
        // flags the positive button is bold.
        LLActivity.LLActivityShowPopup("Title", "Message", true, new String[]{"Yes", "No", "Later"},
                positive, negative, neutral, true);
        // Idling runs anything the call queued on the main thread before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Typeface.BOLD, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface().getStyle());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Clicks reach the recorders through posted runnables, so the queue is idled before
        // asserting; the neutral button was not clicked and stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnCallback"), positive.calls);
        assertEquals(Arrays.asList("OnCallback"), negative.calls);
        assertEquals(0, neutral.calls.size());

        // An empty second label hides the negative button, a null message is accepted, and these
        // flags leave the positive button in normal weight.
        LLActivity.LLActivityShowPopup("", null, false, new String[]{"Ok", "", "Later"},
                positive, negative, neutral, false);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Typeface.NORMAL, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface().getStyle());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The same neutral recorder now gets its first and only call.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnCallback"), neutral.calls);
    }

    @Test
    public void backgroundAndForegroundReachTheVisibilityCallback() {
        ActivityController<LLActivity> controller = TestApp.launch(TestApp.launchIntent());
        Calls visible = new Calls();
        LLActivity.LLActivitySetCallbackChangeVisibleState(visible);

        ActivityManager activityManager = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes reported, stopping counts as going to the background, so the
        // callback gets false, and the later resume gives true.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        controller.pause().stop();
        controller.restart().start().resume();
        // The visibility calls are posted, so the queue is run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), visible.calls);
    }

    @Test
    public void updateCheckComparesVersionNumbersAndIsFalseWithoutStorePage() {
        LLActivity activity = TestApp.launch();
        // Right after launch there is no store page, so the check is false.
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());

        // An online version on its own still gives false.
        activity.onlineAppVersion = "1.9";
        assertFalse(LLActivity.LLActivityIsNeedToUpdate());
        // Versions compare part by part as numbers: 10 > 9 makes 1.10 newer than 1.9, even though
        // as text 1.10 sorts before 1.9.
        activity.currentAppVersion = "1.9";
        activity.onlineAppVersion = "1.10";
        assertTrue(LLActivity.LLActivityIsNeedToUpdate());
    }

    @Test
    public void referrerIsReadFromTheLaunchIntent() {
        String search = "android-app://com.google.android.googlequicksearchbox/https/www.google.com";
        TestApp.launch(TestApp.launchIntent().putExtra(Intent.EXTRA_REFERRER, Uri.parse(search)));
        // ProcessReferrer is called after each launch, so the getters read the newest activity's
        // intent.
        LLActivity.LLActivityProcessReferrer();
        assertEquals(search, LLActivity.LLActivityGetReferrerString());
        // For an android-app referrer the host becomes the info, the scheme is android-app, and
        // the referrer counts as valid.
        assertEquals("com.google.android.googlequicksearchbox", LLActivity.LLActivityGetReferrerInfo());
        assertEquals("android-app", LLActivity.LLActivityGetReferrerScheme());
        assertTrue(LLActivity.LLActivityGetIsReferrerInfoValid());

        TestApp.launch(TestApp.launchIntent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://example.com/page")));
        LLActivity.LLActivityProcessReferrer();
        // A web referrer gives its host as info and https as scheme.
        assertEquals("example.com", LLActivity.LLActivityGetReferrerInfo());
        assertEquals("https", LLActivity.LLActivityGetReferrerScheme());

        TestApp.launch(TestApp.launchIntent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.google.appcrawler")));
        LLActivity.LLActivityProcessReferrer();
        // This android-app referrer is reported as not valid.
        assertFalse(LLActivity.LLActivityGetIsReferrerInfoValid());

        // With only EXTRA_REFERRER_NAME, the plain name is the referrer string and the scheme is
        // empty.
        TestApp.launch(TestApp.launchIntent().putExtra(Intent.EXTRA_REFERRER_NAME, "com.example.app"));
        LLActivity.LLActivityProcessReferrer();
        assertEquals("com.example.app", LLActivity.LLActivityGetReferrerString());
        assertEquals("", LLActivity.LLActivityGetReferrerScheme());
    }

    @Test
    public void handlersGetLifecycleAndResults() {
        ActivityController<LLActivity> controller = TestApp.launch(TestApp.launchIntent());
        // consuming returns true from onActivityResult, later returns false, and removed is taken
        // off before any event.
        Handler consuming = new Handler(true), later = new Handler(false), removed = new Handler(false);
        controller.get().AddHandler(consuming);
        controller.get().AddHandler(later);
        controller.get().AddHandler(removed);
        controller.get().RemoveHandler(removed);

        // Code 7 stops at consuming, so later never records it; code 5000 still goes on to later
        // even though consuming returned true.
        controller.get().onActivityResult(7, 1, null);
        controller.get().onActivityResult(5000, 2, null);
        // Lifecycle events reach both remaining handlers in the order the controller drives them.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("result 7", "result 5000", "pause", "resume", "pause", "stop", "destroy"), consuming.events);
        assertEquals(Arrays.asList("result 5000", "pause", "resume", "pause", "stop", "destroy"), later.events);
        assertEquals(0, removed.events.size());
    }

    @Test
    public void debugSwitchTurnsLoggingOnAndOff() {
        LLActivity.LLActivitySetDebugEnable(true);
        LLCustomDebug.logDebug("LLTest", "on");
        LLActivity.LLActivitySetDebugEnable(false);
        LLCustomDebug.logDebug("LLTest", "off");
        // Only the message logged while enabled reaches the log.
        assertEquals(1, ShadowLog.getLogsForTag("LLTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("LLTest").get(0).msg);
    }

    /**
     * Records each call in order; consumes is the value onActivityResult returns.
     */
    static class Handler implements ILLActivityListener {
        final List<String> events = new ArrayList<>();
        final boolean consumes;

        Handler(boolean consumes) {
            this.consumes = consumes;
        }

        public void onResume() {
            events.add("resume");
        }

        public void onPause() {
            events.add("pause");
        }

        public void onStop() {
            events.add("stop");
        }

        public void onDestroy() {
            events.add("destroy");
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode);
            return consumes;
        }
    }
}
