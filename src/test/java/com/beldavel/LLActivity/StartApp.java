package com.beldavel.LLActivity;

import com.beldavel.LLSharingManager.LLSharingManager;

import org.galvivo.foundation.Foundation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: Android launches LLActivity from the manifest's launcher entry, then the
 * Unity scripts call the plug-ins, and this prints what comes back. It is left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        LLActivity activity = TestApp.launch(TestApp.launchIntent()).get();
        System.out.println("Launched: " + activity.getComponentName().flattenToShortString());

        Foundation.start();
        System.out.println("Foundation started: " + Foundation.isStarted() + ", Unity mode: " + Foundation.isUnityPlayer()
                + ", package: " + Foundation.getPackageName());
        Foundation.setEncodedApplicationPublicKey("0201030002abcde");
        System.out.println("Application public key: " + Foundation.getApplicationPublicKey());
        System.out.println("Shared storage: " + Foundation.getSharedStoragePath());

        LLSharingManager.LLSharingManagerInit();
        LLActivity.LLActivityShowToast("Hello from Unity");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        LLActivity.LLActivityProcessReferrer();
        System.out.println("Referrer: " + LLActivity.LLActivityGetReferrerString());
        System.out.println("Update needed: " + LLActivity.LLActivityIsNeedToUpdate());
    }
}
