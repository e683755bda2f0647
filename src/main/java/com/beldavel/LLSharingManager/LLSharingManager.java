/*
 * Runs a text-sharing flow and opens Instagram profile links for the host LLActivity, through
 * static entry points backed by one lazily built instance. A share call wraps the three callbacks,
 * fires the open callback at once, and starts LLSharingActivity with request code 5200. The
 * listener registered with LLActivity then gets that result and fires the share callback on
 * RESULT_OK or the dismiss callback on RESULT_CANCELED.
 */
package com.beldavel.LLSharingManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.util.LLInterfaces.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.safedk.android.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class LLSharingManager {

    private static final String TAG = "LLSharingManager";
    private BeldaVelCallbackProxy _callbackShare;
    private BeldaVelCallbackProxy _callbackOpen;
    private BeldaVelCallbackProxy _callbackDismiss;
    private boolean _wasPaused;
    /**
     * Registered with LLActivity in the constructor; only onPause and onActivityResult do any
     * work.
     */
    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {
        @Override
        public void onResume(){
        }
        @Override
        public void onPause(){
            // Records that the host paused at least once; nothing in this class resets it.
            _wasPaused = true;
        }
        @Override
        public void onStop(){
        }
        @Override
        public void onDestroy(){
        }
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // 5200 matches the code passed in share; any other resultCode leaves all callbacks
            // untouched.
            if(requestCode == 5200){
                if(resultCode == Activity.RESULT_OK){
                    _callbackShare.OnCallback("");
                }else if(resultCode == Activity.RESULT_CANCELED){
                    _callbackDismiss.OnCallback("");
                }
            }
            // Returns false for every request code, 5200 included.
            return false;
        }
    };

    /**
     * Holder class: the JVM builds the instance once, on the first getInstance call, with no
     * explicit locking.
     */
    private static class Singleton {
        private final static LLSharingManager instance = new LLSharingManager();

        private static LLSharingManager getInstance() {
            return instance;
        }
    }

    /**
     * The first call to any static entry point runs the constructor, so LLActivity.selfInstance
     * must already exist or the registration throws NullPointerException.
     */
    private static LLSharingManager getInstance() {
        return Singleton.getInstance();
    }

    public static void LLSharingManagerInit(){
        LLSharingManager.getInstance().initialize();
    }

    public static void LLSharingManagerShare(ILLLibSetCallback callbackShare,
                                              ILLLibSetCallback callbackOpen,
                                              ILLLibSetCallback callbackDismiss,
                                              String textToShare,
                                              String imagePath){
        LLSharingManager.getInstance().share(callbackShare, callbackOpen, callbackDismiss,
                textToShare, imagePath);
    }

    public static void LLSharingManagerShare(ILLLibSetCallback callbackShare,
                                             ILLLibSetCallback callbackOpen,
                                             ILLLibSetCallback callbackDismiss,
                                             byte[] textAsByteArray,
                                             String imagePath){
        LLSharingManager.getInstance().share(callbackShare, callbackOpen, callbackDismiss,
                textAsByteArray, imagePath);
    }

    public static void LLSharingOpenInstagramLink(String link){
        LLSharingManager.getInstance().openInstagramLink(link);
    }

    private LLSharingManager() {
        LLCustomDebug.logDebug(TAG, "Start LLSharingManager");
        LLActivity.selfInstance.AddHandler(_activityListener);
    }


    private void initialize(){
        LLCustomDebug.logDebug(TAG, "LLSharingManager initialize");
    }

    // Logs the call and skips a null intent.
    public static void safeActivityStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Logs the call and skips a null intent.
    public static void safeActivityStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private void share(ILLLibSetCallback callbackShare,
                       ILLLibSetCallback callbackOpen,
                       ILLLibSetCallback callbackDismiss,
                  String textToShare,
                  String imagePath){
        // Each share replaces the proxies, so a result from an earlier share goes to the newest
        // callbacks.
        _callbackShare = new BeldaVelCallbackProxy(callbackShare, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackOpen = new BeldaVelCallbackProxy(callbackOpen, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackDismiss = new BeldaVelCallbackProxy(callbackDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // The open callback fires before LLSharingActivity starts, and it gets a Boolean where the
        // other callbacks get an empty string.
        _callbackOpen.OnCallback(true);
        // Text and path are joined by the platform line separator, e.g. "hi" and "img.png" become
        // "hi\nimg.png" on Android; a null argument appears as "null".
        String messageToSend = textToShare + System.lineSeparator() + imagePath;
        Intent i = new Intent(getCurrentActivity(), LLSharingActivity.class);
        i.putExtra("message", messageToSend);
        // Cleared before the launch so a true left from an earlier share cannot turn a dismissal
        // into RESULT_OK.
        LLSharingActivity._isAppSelected = false;
        safeActivityStartActivityForResult(getCurrentActivity(), i, 5200);
    }

    private void share(ILLLibSetCallback callbackShare,
                       ILLLibSetCallback callbackOpen,
                       ILLLibSetCallback callbackDismiss,
                                       byte[] textAsByteArray,
                                       String imagePath){
        // UTF_16 reads a leading byte-order mark when there is one and big-endian otherwise, so
        // the bytes 0x00 0x48 decode to "H".
        share(callbackShare, callbackOpen, callbackDismiss,
                new String(textAsByteArray, StandardCharsets.UTF_16), imagePath);
    }


    private Activity getCurrentActivity(){
        return LLActivity.selfInstance;
    }

    public LLInterfaces.ILLActivityListener getActivityListener(){
        return _activityListener;
    }

    private boolean isInstagramIntentAvailable(Context context, Intent targetedIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(targetedIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones an implicit start would reach.
        return activities.size() > 0;
    }

    private Intent getInstagrammIntent(String link) {
        Intent instaIntent = new Intent(Intent.ACTION_VIEW);
        if (link.endsWith("/")) {
            link = link.substring(0, link.length() - 1);
        }
        instaIntent.setData(Uri.parse(
                "http://instagram.com/_u/" +
                        link.substring(link.lastIndexOf("/") + 1)
        ));
        instaIntent.setPackage("com.instagram.android");
        return instaIntent;
    }
    private void openInstagramLink(String link){
        Intent instagramIntent = getInstagrammIntent(link);
        if (!isInstagramIntentAvailable(getCurrentActivity(), instagramIntent)) {
            if (link.endsWith("/")) {
                link = link.substring(0, link.length() - 1);
            }
            instagramIntent = new Intent(Intent.ACTION_VIEW);
            instagramIntent.setData(Uri.parse("http://instagram.com/"
                    + link.substring(link.lastIndexOf("/") + 1)
            ));
        }
        try {
            safeActivityStartActivity(getCurrentActivity(), instagramIntent);
        } catch (ActivityNotFoundException ex) {
            LLCustomDebug.logDebug(TAG,ex.getMessage());
        }
    }
}
