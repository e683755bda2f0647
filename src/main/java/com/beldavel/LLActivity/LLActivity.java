/*
 * Unity player activity that exposes static LLActivity* entry points, which reach the instance
 * stored in onCreate. Through them callers show toasts and dialogs, check for a newer store
 * version and read the launch referrer. Lifecycle events and activity results are passed to a list
 * of registered listeners. onStop and onRestart also report moves between background and
 * foreground through a callback proxy. Most entry points do nothing until onCreate has run.
 */
package com.beldavel.LLActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.LLInterfaces.ILLActivityListener;
import com.beldavel.LLActivity.util.LLInterfaces.ILLLibSetCallback;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Vector;

import org.jsoup.Jsoup;

public class LLActivity extends UnityPlayerActivity {

    private static final String TAG = LLActivity.class.getSimpleName();

    /**
     * Set in onCreate to the most recently created instance; every static entry point goes through
     * it.
     */
    public static LLActivity selfInstance;
    /**
     * Set in onStop when the process has left the foreground and cleared in onRestart, so each
     * transition fires the visibility callback only once.
     */
    boolean isBackground;

    /**
     * Url scheme of app referrers.
     */
    private static final String ANDROID_APP_SCHEME = "android-app";

    /**
     * Constant url scheme.
     */
    private static final String HTTP_SCHEME = "http";

    /**
     * Constant url scheme.
     */
    private static final String HTTPS_SCHEME = "https";

    /**
     * Constant google quick search app referrer package name.
     */
    private static final String GOOGLE_QUICK_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";

    /**
     * Constant app crawler package name.
     */
    private static final String APP_CRAWLER_PACKAGE = "com.google.appcrawler";

    /**
     * Returns false when no instance exists yet.
     */
    public static boolean LLActivityIsNeedToUpdate() {
        if (getSelfInstance() != null) {
            return getSelfInstance().isNeedToUpdate();
        }
        return false;
    }

    public static void LLActivityShowToast(String message) {
        if (getSelfInstance() != null) {
            getSelfInstance().showToast(message);
        }
    }

    public static void LLActivitySetDebugEnable(boolean enable) {
        LLCustomDebug.setEnable(enable);
    }

    public static void LLActivitySetCallbackChangeVisibleState(ILLLibSetCallback callback) {
        // The proxy is created in onCreate, so this must be called after it. A later onCreate
        // replaces the proxy and drops the callback set here.
        callbackChangeVisibleState.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public static void LLActivityShowPopup(String title, String message, boolean cancelable,
                                           String[] buttonNames,
                                           LLInterfaces.ILLLibSetCallback callbackPositive,
                                           LLInterfaces.ILLLibSetCallback callbackNegative,
                                           LLInterfaces.ILLLibSetCallback callbackNeutral,
                                           boolean isBoldAcceptButton) {
        if (getSelfInstance() != null) {
            // The array order matches the LLButtonOnPopup indices 0, 1 and 2 used by
            // getDialogClickListener.
            LLInterfaces.ILLLibSetCallback[] callbacks =
                    new LLInterfaces.ILLLibSetCallback[]{callbackPositive, callbackNegative, callbackNeutral};
            getSelfInstance().showPopup(title, message, cancelable, buttonNames, callbacks, isBoldAcceptButton);
        }
    }

    /**
     * This and the referrer getters below call through the instance without a null check, so they
     * require onCreate to have run.
     */
    public static void LLActivityProcessReferrer() {
        getSelfInstance().ProcessReferrer();
    }

    public static String LLActivityGetReferrerString() {
        return getSelfInstance().referrerString;
    }

    public static String LLActivityGetReferrerInfo() {
        return getSelfInstance().referrerInfo;
    }

    public static boolean LLActivityGetIsReferrerInfoValid() {
        return getSelfInstance().isReferrerInfoValid;
    }

    public static String LLActivityGetReferrerScheme() {
        return getSelfInstance().referrerScheme;
    }

    /**
     * Created in onCreate as a Vector, so handlers can only be added after that; each new onCreate
     * starts an empty list.
     */
    private List<ILLActivityListener> handlers;
    private static BeldaVelCallbackProxy callbackChangeVisibleState;
    /**
     * An empty string means the value is not fetched yet; once set, later calls reuse it.
     */
    String currentAppVersion = "";
    String onlineAppVersion = "";

    String referrerString = "";
    String referrerInfo = "";
    String referrerScheme = "";
    boolean isReferrerInfoValid = false;

    /**
     * On failure it returns "1.0" without caching it, so the next call tries the package manager
     * again.
     */
    private String getCurrentAppVersion() {
        if (currentAppVersion.isEmpty()) {
            try {
                currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online current app version: " + e.getMessage());
                return "1.0";
            }
        }

        LLCustomDebug.logDebug(TAG, "Current version: " + currentAppVersion);
        return currentAppVersion;
    }

    private String getOnlineAppVersion() {
        if (onlineAppVersion.isEmpty()) {
            try {
                // Scrapes the store page with a blocking request of up to 3000 ms. If the selector
                // matches nothing, first() yields null and the exception lands in the catch. The
                // method then returns the current version, so isNeedToUpdate gives false.
                onlineAppVersion = Jsoup
                        .connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en")
                        .timeout(3000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first()
                        .ownText();
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Fail to get online app version: " + e.getMessage());
                return getCurrentAppVersion();
            }
        }

        LLCustomDebug.logDebug(TAG, "Online version: " + onlineAppVersion);
        return onlineAppVersion;
    }

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(ActivityListener handler) {
        handlers.add(handler);
    }

    public void AddHandler(ILLActivityListener handler) {
        handlers.add(handler);
    }

    public void RemoveHandler(ILLActivityListener handler) {
        handlers.remove(handler);
    }

    /**
     * Forwards the activity result to the registered handlers.
     *
     * @param requestCode Request code from request intent.
     * @param resultCode  Result code from sender.
     * @param data        Result data.
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        for (ILLActivityListener handler : handlers) {
            // Stops at the first handler that reports it handled the result, except for request
            // code 5000. That code goes to every handler and then to super; an unhandled result
            // also reaches super.
            if (handler.onActivityResult(requestCode, resultCode, data) && requestCode != 5000) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isNeedToUpdate() {
        // Compares the dot-separated parts, numbers by value: "1.9" against "1.10" gives true.
        return compareVersions(getCurrentAppVersion(), getOnlineAppVersion()) < 0;
    }

    /**
     * Numeric parts compare by value, any other part by string order, and equal prefixes leave the
     * longer version greater. For example, "1.2.3" against "1.2" gives 3 - 2 = 1. "1.2a" against
     * "1.10" compares "2a" with "10" as text, giving a positive result. A numeric part beyond the
     * long range makes parseLong throw.
     */
    private static int compareVersions(String version, String otherVersion) {
        String[] parts = version.split("\\."), otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            int compare = parts[i].matches("\\d+") && otherParts[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(parts[i]), Long.parseLong(otherParts[i]))
                    : parts[i].compareTo(otherParts[i]);
            if (compare != 0) {
                return compare;
            }
        }
        return parts.length - otherParts.length;
    }

    private void showToast(String message) {
        Toast.makeText(LLActivity.selfInstance, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one listener shared by all three buttons. Callbacks are matched by array index,
     * entries past index 2 are ignored, and a short or null array leaves the remaining proxies
     * unset.
     */
    private DialogInterface.OnClickListener getDialogClickListener(ILLLibSetCallback[] callbacks) {
        final BeldaVelCallbackProxy _callbackPositive = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy _callbackNeutral = new BeldaVelCallbackProxy();
        final BeldaVelCallbackProxy _callbackNegative = new BeldaVelCallbackProxy();

        int length = callbacks != null ? callbacks.length : 0;

        for (int i = 0; i < length; i++) {
            switch (i) {
                case LLButtonOnPopup.Positive:
                    _callbackPositive.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Negative:
                    _callbackNegative.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
                case LLButtonOnPopup.Neutral:
                    _callbackNeutral.setCallback(callbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
                    break;
            }
        }

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which holds the DialogInterface button constants, not the LLButtonOnPopup
                // indices, so the mapping is done here.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_POSITIVE click");
                        _callbackPositive.OnCallback();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEGATIVE click");
                        _callbackNegative.OnCallback();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        LLCustomDebug.logDebug(TAG, "BUTTON_NEUTRAL click");
                        _callbackNeutral.OnCallback();
                        break;
                }
            }
        };
    }

    /**
     * Indices into the buttonNames and callbacks arrays passed to showPopup.
     */
    static class LLButtonOnPopup {

        public static final int
                Positive = 0,
                Negative = 1,
                Neutral = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The immersive flags are ORed into the current flags, so any flags already set are kept.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);

        // These are set after super.onCreate, and each new instance replaces the shared instance,
        // handler list and visibility proxy.
        selfInstance = this;
        handlers = new Vector<>();
        callbackChangeVisibleState = new BeldaVelCallbackProxy();

        LLCustomDebug.logDebug(TAG, "Start LLActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (ILLActivityListener handler : handlers) {
            handler.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Handlers are told before super.onPause, the reverse of the onResume order, where super
        // runs first.
        for (ILLActivityListener handler : handlers) {
            handler.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        for (ILLActivityListener handler : handlers) {
            handler.onDestroy();
        }
        // Cleared only after every handler has been told of the destroy.
        handlers.clear();

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Reports visibility only if a previous onStop flagged the app as backgrounded.
        if (isBackground) {
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
            isBackground = false;
            callbackChangeVisibleState.OnCallback(true);
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        for (ILLActivityListener handler : handlers) {
            handler.onStop();
        }

        // onStop also runs when another activity of this app covers this one; the process check
        // keeps that case from being reported as background.
        if (isBackgroundRunning(this)) {
            LLCustomDebug.logDebug(TAG, "isBackgroundRunning: true");
            isBackground = true;
            callbackChangeVisibleState.OnCallback(false);
        }

        super.onStop();
    }

    /**
     * Returns false only when a foreground process lists this package. A missing ActivityManager,
     * a null process list or no match all count as background.
     */
    private static boolean isBackgroundRunning(Context context) {
        ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE));

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                    .getRunningAppProcesses();
            if (runningProcesses == null) {
                return true;
            }

            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND) {
                    if (processInfo.pkgList != null) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    void showPopup(String title, String message, boolean cancelable, String[] buttonNames, ILLLibSetCallback[] callbacks, boolean isBoldAcceptButton) {
        DialogInterface.OnClickListener dialogClickListener = getDialogClickListener(callbacks);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(cancelable);
        if (message != null) {
            builder.setMessage(message);
        }

        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        int length = buttonNames != null ? buttonNames.length : 0;

        for (int i = 0; i < length; i++) {
            // Buttons with null or empty names are skipped, so the dialog may have no buttons at
            // all.
            if (buttonNames[i] != null && !buttonNames[i].isEmpty()) {
                switch (i) {
                    case LLButtonOnPopup.Negative:
                        builder.setNegativeButton(buttonNames[i], dialogClickListener);
                        break;
                    case LLButtonOnPopup.Positive:
                        builder.setPositiveButton(buttonNames[i], dialogClickListener);
                        break;
                    case LLButtonOnPopup.Neutral:
                        builder.setNeutralButton(buttonNames[i], dialogClickListener);
                        break;
                }
            }
        }

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // getButton returns a button only once the dialog is shown, hence this listener.
                // Clearing the transformation method keeps the label's own case.
                Button acceptButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (acceptButton != null) {
                    int typefaceStyle = Typeface.NORMAL;

                    if (isBoldAcceptButton) {
                        typefaceStyle = Typeface.BOLD;
                    }

                    acceptButton.setTransformationMethod(null);
                    acceptButton.setTypeface(Typeface.DEFAULT, typefaceStyle);
                }
            }
        });

        dialog.show();
    }

    public void ProcessReferrer(){
        Uri referrerUri = getReferrer();
        referrerScheme="";
        isReferrerInfoValid=false;
        if (referrerUri != null) {
            referrerString = referrerUri.toString();
            isReferrerInfoValid=true;
            if (HTTP_SCHEME.equals(referrerUri.getScheme()) || HTTPS_SCHEME.equals(referrerUri.getScheme())) {
                referrerInfo = referrerUri.getHost();
                referrerScheme=referrerUri.getScheme();
            } else if (ANDROID_APP_SCHEME.equals(referrerUri.getScheme())) {
                referrerInfo = referrerUri.getHost();
                referrerScheme=referrerUri.getScheme();
                String referrerPackage = referrerUri.getAuthority();
                // In case the app referrer url scheme is android-app, returns the app
                // package if it's exists.
                if (GOOGLE_QUICK_SEARCH_PACKAGE.equals(referrerPackage)) {
                    // The quick search package leads to the same values as the general branch
                    // below.
                    referrerInfo = referrerPackage;
                    referrerScheme=referrerUri.getScheme();
                    return;
                } else {
                    if (APP_CRAWLER_PACKAGE.equals(referrerPackage)) {
                        // For the crawler, the string, host and scheme set above remain, but the
                        // flag marks the referrer as invalid.
                        isReferrerInfoValid=false;
                        return;
                    } else {
                        referrerInfo = referrerPackage;
                        referrerScheme=referrerUri.getScheme();
                        return;
                    }
                }
            }
        }
    }

    public Uri getReferrer() {
        // From API 22 the platform supplies the referrer; older versions read it from the launch
        // intent's extras.
        if (Build.VERSION.SDK_INT >= 22) {
            // Referrer provided by the platform since API 22.
            return super.getReferrer();
        }

        // Try to find referrer uri manually.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        // A Uri extra is preferred; the string name is parsed only when it is absent.
        Uri referrer = (Uri) extras.get("android.intent.extra.REFERRER");
        if (referrer != null) {
            return referrer;
        }

        String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException parseException) {
                // Malformed referrer name.
                LLCustomDebug.logDebug(TAG, "Uri parsing error: " + parseException.getMessage());
                return null;
            }
        }

        return null;
    }
}
