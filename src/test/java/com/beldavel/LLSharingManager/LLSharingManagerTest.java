/*
 * Robolectric tests of the sharing plug-in. LLSharingManager starts LLSharingActivity for a
 * result; the picker lists the installed apps it allows for the text and starts the tapped one;
 * and the link opener targets an installed app or falls back to the web. Results come back through
 * the manager's ActivityListener on LLActivity and reach TestApp.Calls recorders through posted
 * calls, so the main Looper is idled before asserting. Other apps are installed with
 * TestApp.installActivity so the package manager can resolve them.
 */
package com.beldavel.LLSharingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.TestApp;
import com.beldavel.LLActivity.TestApp.Calls;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LLSharingManagerTest {

    @Test
    public void shareOpensThePickerAndReportsItsResult() throws Exception {
        LLActivity activity = TestApp.launch();
        // The manager lives for the process and listens to the first LLActivity; this test's
        // activity stands in for that one.
        Method getInstance = LLSharingManager.class.getDeclaredMethod("getInstance");
        // getInstance is private, so reflection opens it to reach the process-wide manager.
        getInstance.setAccessible(true);
        LLSharingManager manager = (LLSharingManager) getInstance.invoke(null);
        // Removing before adding leaves the listener registered exactly once on this activity,
        // whether or not it was already there.
        activity.RemoveHandler(manager.getActivityListener());
        activity.AddHandler(manager.getActivityListener());

        LLSharingManager.LLSharingManagerInit();
        Calls share = new Calls(), open = new Calls(), dismiss = new Calls();
        LLSharingManager.LLSharingManagerShare(share, open, dismiss, "hi", "p.png");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5200, picker.requestCode);
        assertEquals(LLSharingActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The message extra is the text and the path joined by the platform line separator.
        assertEquals("hi" + System.lineSeparator() + "p.png", picker.intent.getStringExtra("message"));
        // RESULT_OK gives open true and share an empty string once the posted calls run.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), open.calls);
        assertEquals(Arrays.asList(""), share.calls);

        // The byte-array overload builds the same text-then-path message; share is reused, so its
        // single earlier entry shows that this share was not reported to it.
        LLSharingManager.LLSharingManagerShare(share, open, dismiss, new byte[]{0x00, 0x41}, "p.png");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("A" + System.lineSeparator() + "p.png", picker.intent.getStringExtra("message"));
        // A cancel reaches dismiss with an empty string and adds nothing to share.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(""), dismiss.calls);
        assertEquals(1, share.calls.size());
    }

    @Test
    public void pickerShowsAllowedAppsAndStartsTheTappedOne() throws Exception {
        // Both apps accept plain-text ACTION_SEND, yet the grid holds only the first package's
        // cell.
        TestApp.installActivity("com.whatsapp", "Chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        TestApp.installActivity("com.example.notes", "Notes", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LLSharingActivity.class).putExtra("message", "hi");
        LLSharingActivity picker = Robolectric.buildActivity(LLSharingActivity.class, intent).setup().get();

        GridView grid = picker.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        // The adapter's cell shows the app's label and its icon.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Chat", ((TextView) cell.findViewById(R.id.appNameText)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.appIcon)).getDrawable());

        // A tap starts ACTION_SEND for a result, aimed at that exact component, with the message
        // as EXTRA_TEXT.
        grid.performItemClick(cell, 0, 0);
        ShadowActivity.IntentForResult target = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(5201, target.requestCode);
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Main"), target.intent.getComponent());
        assertEquals(Intent.ACTION_SEND, target.intent.getAction());
        assertEquals("hi", target.intent.getStringExtra(Intent.EXTRA_TEXT));
        // Even a cancelled result from the target app finishes the picker with RESULT_OK.
        shadowOf(picker).receiveResult(target.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        picker = Robolectric.buildActivity(LLSharingActivity.class, intent).setup().get();
        // Tapping the background instead finishes the picker with RESULT_CANCELED.
        picker.findViewById(R.id.sharingBackground).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void instagramLinkOpensTheAppOrTheWeb() throws Exception {
        LLActivity activity = TestApp.launch();
        // With no app that takes the link, the opener starts a web ACTION_VIEW with no package;
        // https becomes http and the trailing slash is dropped.
        LLSharingManager.LLSharingOpenInstagramLink("https://instagram.com/name/");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://instagram.com/name", web.getDataString());
        assertNull(web.getPackage());

        // Once an activity that views http links is installed, the opener targets its package and
        // puts _u before the name in the path.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        TestApp.installActivity("com.instagram.android", "Instagram", links);
        LLSharingManager.LLSharingOpenInstagramLink("https://instagram.com/name/");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/name", app.getDataString());
        assertEquals("com.instagram.android", app.getPackage());
    }
}
