/*
 * A static hub that ties native helpers to one host activity through a FoundationFragment bound in
 * start(). start() must run first, on a thread with a Looper: it gives that Looper to
 * UnityThreadHandler, picks the activity, and creates the fragment that most other methods use, so
 * before it runs they throw NullPointerException. Permission requests take a fresh request code
 * and a lifecycle listener that waits for the fragment's result; before API 23 they complete at
 * once as granted. Messages reach Unity only in Unity player mode.
 */
package org.galvivo.foundation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class Foundation {

	/**
	 * These states go to permission handlers and into the Unity JSON; they differ from
	 * PackageManager codes, where PERMISSION_GRANTED is 0.
	 */
	public final static int PERMISSION_STATE_UNAUTHORIZED = 0;
	public final static int PERMISSION_STATE_GRANTED = 1;
	public final static int PERMISSION_STATE_DENIED = 2;

	/**
	 * Shared counter for request codes: getNextRequestCode returns the current value and then adds
	 * one, so the first caller gets 1024 and the next 1025.
	 */
	private static int requestCode = 1024;
	private static FoundationFragment fragment;
	private static boolean unityPlayerMode;
	
	private static String encodedApplicationPublicKey;
	private static String sharedFileProviderAuthorities;

	@TargetApi(Build.VERSION_CODES.M)
	private static int checkSelfPermissionInternal(String permission) {
		return getApplicationContext().checkSelfPermission(permission);
	}
	
	/**
	 * The listener is registered before the request is sent, so it is in place when the fragment
	 * reports the result for this code.
	 */
	private static void requestPermissionsFromFragment(String[] permissions, RequestPermissionsHandler handler) {
		
		int requestCode = getNextRequestCode();
		
		RequestPermissionsListener listener = new RequestPermissionsListener(requestCode, handler);
		
		addActivityLifecycleListener(listener);
		
		fragment.requestPermissions(permissions, requestCode);
	}
	
	public static void addActivityLifecycleListener(ActivityLifecycleListener listener) {
		fragment.addActivityLifecycleListener(listener);
	}

	public static void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean fullscreen) {
		fragment.addActivityLifecycleListener(listener, fullscreen);
	}
	
	/**
	 * Returns PackageManager codes, not PERMISSION_STATE_* values; below API 23 permissions are
	 * granted at install, so it reports PERMISSION_GRANTED.
	 */
	public static int checkPermission(String permission) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return PackageManager.PERMISSION_GRANTED;
		}
		
		return checkSelfPermissionInternal(permission);
	}

	public static Application getApplication() {
		return getRootActivity().getApplication();
	}
	
	public static Context getApplicationContext() {
		return getRootActivity().getApplicationContext();
	}
	
	// The encoded key starts with a two-digit chunk count, followed by a four-digit header per chunk
	// (two-digit target index, two-digit length), followed by the chunks themselves.
	public static String getApplicationPublicKey() {
		
		if (encodedApplicationPublicKey == null || encodedApplicationPublicKey.isEmpty()) {
			Log.d("Foundation", "application public key is not specified");
			return null;
		}
		
		try {

			// Example: "02" "0102" "0003" "XY" "ABC" gives a count of 2 and chunk data from offset
			// 10; the first header puts the 2 chars "XY" at index 1, the second puts the 3 chars
			// "ABC" at index 0, and the key is "ABCXY".
			int length = Integer.parseInt(encodedApplicationPublicKey.substring(0, 2));
		
			int[] indexes = new int[length + 1];
			String[] headers = new String[length];
		
			// Chunk data starts right after the two count digits and the four-digit headers.
			int headersOffset = 2 + (length * 4);
		
			int offsetBegin = headersOffset;
			int offsetEnd;
			int headerLength;
			int headerIndex;
		
			for (int i = 0; i < length; i++) {
			
				headerIndex = 2 + (i * 4);
			
				indexes[i] = Integer.parseInt(encodedApplicationPublicKey.substring(headerIndex, headerIndex + 2));
			
				offsetEnd = offsetBegin + Integer.parseInt(encodedApplicationPublicKey.substring(headerIndex + 2, headerIndex + 4));
			
				// A target index of the count or more, non-digit header text, or a string too
				// short throws, and the catch returns null.
				headers[indexes[i]] = encodedApplicationPublicKey.substring(offsetBegin, offsetEnd);
			
				offsetBegin = offsetEnd;
			}
		
			String key = "";
		
			for (int i = 0; i < length; i++) {
				key += headers[i];
			}
		
			return key;

		} catch (Throwable t) {

			Log.e("Foundation", "failed to get the application public key");
			
			return null;
		}
	}

	public static String getExternalStoragePath() {

		try {

			String state = Environment.getExternalStorageState();
			
	        // Returns null when storage is not mounted or when any exception is thrown.
	        if (state.equals(Environment.MEDIA_MOUNTED)) {
	        	
	        	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	        	
	        	if (path == null || path.length() == 0) {
	        		Log.e("Foundation", "Failed to get path to external storage");
	        		return null;
	        	}
	        	
	        	return path;
			}

		} catch (Throwable t) {
			
			Log.e("Foundation", "Failed to get path to external storage");
		}
		
		return null;
	}
	
	public static String getInternalStoragePath() {
	
		Activity activity = getRootActivity();
		
		if (activity == null) {
			return null;
		}
		
		try {
			
			return activity.getApplicationContext().getFilesDir().getAbsolutePath();
			
		} catch (Throwable t) {
			
			Log.e("Foundation", "Failed to get path to internal storage");
		}
		
		return null;
	}
	
	public static int getNextRequestCode() {
		return requestCode++;
	}
	
	public static String getPackageName() {
		return getRootActivity().getPackageName();
	}

	public static Activity getRootActivity() {
		return fragment.getActivity();
	}
	
	public static File getSharedStorage() {
		
		// Calls mkdirs every time and ignores its result; a folder that already exists is returned
		// as it is.
		File storage = new File(getApplicationContext().getCacheDir(), "shared");
		
		storage.mkdirs();
		
		return storage;
	}
	
	public static String getSharedStoragePath() {
		return getSharedStorage().getAbsolutePath();
	}
	
	public static Uri getUriForSharedFile(File file) {
		// Needs setSharedFileProviderAuthorities called first with the provider's authority;
		// FileProvider throws IllegalArgumentException for a file outside its configured paths.
		return FileProvider.getUriForFile(getApplicationContext(), sharedFileProviderAuthorities, file);
	}
	
	public static boolean isStarted() {
		return fragment != null;
	}
	
	public static boolean isUnityPlayer() {
		return unityPlayerMode;
	}
	
	public static void openApplicationSettings() {
		
		Intent intent =  new Intent();

		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		intent.setData(Uri.fromParts("package", getPackageName(), null));
		
		safeStartActivity(intent);
	}
	
	public static void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
		fragment.removeActivityLifecycleListener(listener);
	}

	public static void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean fullscreen) {
		fragment.removeActivityLifecycleListener(listener, fullscreen);
	}
	
	/**
	 * From API 23 on, the handler is called later through the lifecycle listener; before that
	 * every permission is reported granted at once, and a null handler means nothing is reported.
	 */
	public static void requestPermissions(String[] permissions, RequestPermissionsHandler handler) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissionsFromFragment(permissions, handler);
			return;
		}
		
		if (handler == null) {
			return;
		}
		
		int[] grantResults = new int[permissions.length];
		int[] permissionStates = new int[permissions.length];
		
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = PackageManager.PERMISSION_GRANTED;
			permissionStates[i] = PERMISSION_STATE_GRANTED;
		}
		
		handler.onComplete(permissions, grantResults, permissionStates);
	}
	
	public static void requestPermissions(String[] permissions, final UnityMessageHandler unityHandler) {
		
		requestPermissions(permissions, new RequestPermissionsHandler() {
			
			@Override
			public void onComplete(String[] permissions, int[] grantResults, int[] permissionStates) {
				
				JsonObject jsonobject = new JsonObject();
				
				// Maps each permission name to its PERMISSION_STATE_* value, e.g.
				// {"android.permission.CAMERA":1}; a null or empty array sends {}.
				if (permissions != null && permissions.length > 0) {
				
					int i = 0;
			
					for (String permission : permissions) {
						jsonobject.addProperty(permission, permissionStates[i++]);
					}
				}
				
				UnityThreadHandler.post(unityHandler, jsonobject);
			}
		});
	}

	// Logs the call and skips a null intent.
	public static void safeFragmentStartActivityForResult(FoundationFragment fragment, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/FoundationFragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}

	// Logs the call and skips a null intent.
	public static void safeFragmentStartActivity(FoundationFragment fragment, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/FoundationFragment;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent);
	}

	// Logs the call and skips a null intent.
	public static void safeFragmentStartActivityWithOptions(FoundationFragment fragment, Intent intent, Bundle options) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/FoundationFragment;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
		if (intent == null) {
			return;
		}
		fragment.startActivity(intent, options);
	}

	// Logs the call and skips a null intent.
	public static void safeStartActivity(Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lorg/galvivo/foundation/Foundation;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		startActivity(intent);
	}

	public static boolean shouldShowRequestPermissionRationale(String permission) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return shouldShowRequestPermissionRationaleInternal(permission);
		}
		
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean shouldShowRequestPermissionRationaleInternal(String permission) {
		return getRootActivity().shouldShowRequestPermissionRationale(permission);
	}
	
	public static void start() {
		start(null);
	}
	
	public static void start(Activity activity) {
		
		// Calls after a successful start are ignored, and nothing here clears fragment, so the
		// first bound activity stays in use.
		if (isStarted()) {
			return;
		}
		
		// Looper.myLooper returns null on a thread without a Looper, so start must run on the
		// thread that will get UnityThreadHandler posts.
		Looper looper = Looper.myLooper();
		
		if (looper == null) {
			throw new RuntimeException("Failed to start Foundation module because unity thread Looper is not defined");
		}
		
		UnityThreadHandler.setLooper(looper);
		
		unityPlayerMode = false;
		
		if (activity == null) {
		
			try {
			
				activity = UnityPlayer.currentActivity;
			
				// Player mode is on only when no activity was passed and
				// UnityPlayer.currentActivity was non-null; passing an activity keeps it off.
				unityPlayerMode = activity != null;
			
			} catch (Throwable e) {
			
				e.printStackTrace();
			
				throw new RuntimeException(e);
			}
		}

		// The fragment is created last, so if any step above throws, isStarted stays false and
		// start can be called again.
		fragment = new FoundationFragment();
		fragment.bindToActivity(activity);
	}
	
	public static void startActivity(Intent intent) {
		safeFragmentStartActivity(fragment, intent);
	}
	
	public static void startActivity(Intent intent, Bundle options) {
		safeFragmentStartActivityWithOptions(fragment, intent, options);
	}

	public static void startActivityForResult(Intent intent, int requestCode) {
		safeFragmentStartActivityForResult(fragment, intent, requestCode);
	}
	
	public static void unitySendMessage(String receiver, String method) {
		unitySendMessage(receiver, method, null);
	}
	
	public static void unitySendMessage(String receiver, String method, String message) {
		
		// A null message goes to Unity as ""; the call is always logged but reaches Unity only in
		// player mode.
		if (message == null) {
			message = "";
		}
		
		Log.d("Foundation", "Call '%s.%s(\"%s\")'", receiver, method, message);
		
		if (!unityPlayerMode) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(receiver, method, message);
	}
	
	public static void unitySendMessage(UnityMessageSender sender, String method) {
		unitySendMessage(sender, method, null);
	}
	
	public static void unitySendMessage(UnityMessageSender sender, String method, String message) {
				
		String receiver = sender.getGameObjectName();
		
		// A sender not linked to a GameObject gets an error log, and no message is sent.
		if (receiver == null) {
			Log.e("Foundation", "Failed to call '%s.%s(\"%s\")'\nSender is not linked to Unity GameObject", sender.getClass().toString(), method, message);
			return;
		}
		
		unitySendMessage(receiver, method, message);
	}

	/**
	 * getApplicationPublicKey returns null until this is set to a non-empty value.
	 */
	public static void setEncodedApplicationPublicKey(String key) {
		encodedApplicationPublicKey = key;
	}
	
	public static void setSharedFileProviderAuthorities(String authorities) {
		sharedFileProviderAuthorities = authorities;
	}
}
