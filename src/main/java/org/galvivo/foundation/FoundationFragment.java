package org.galvivo.foundation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Headless fragment bound to the host activity. It starts activities and asks for permissions for
 * Foundation, and hands the results to the lifecycle listeners.
 */
public class FoundationFragment extends Fragment {

	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	// A copy-on-write list lets a listener remove itself while it is being called.
	private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();
	private int fullscreenListeners;

	// On the main thread the fragment is bound at once. From Unity's own thread the transaction is
	// left to the main thread, which the fragment manager requires.
	public void bindToActivity(Activity activity) {
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction().add(this, "Foundation");
		if (Looper.myLooper() == Looper.getMainLooper()) {
			transaction.commitNow();
		} else {
			transaction.commit();
		}
	}

	public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
		addActivityLifecycleListener(listener, false);
	}

	// A fullscreen listener comes back to an immersive game, so while one is registered the
	// activity's immersive flags are put back when it resumes.
	public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean fullscreen) {
		listeners.add(listener);
		if (fullscreen) {
			fullscreenListeners++;
		}
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
		removeActivityLifecycleListener(listener, false);
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean fullscreen) {
		if (listeners.remove(listener) && fullscreen) {
			fullscreenListeners--;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (fullscreenListeners > 0) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityLifecycleListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityLifecycleListener listener : listeners) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
