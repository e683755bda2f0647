package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * Interfaces shared by LLActivity, its plug-ins and the Unity scripts.
 */
public class LLInterfaces {

    /**
     * Handler that LLActivity tells about its lifecycle and activity results. Returning true from
     * onActivityResult ends dispatch, except for request code 5000.
     */
    public interface ILLActivityListener {
        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Callback implemented by the Unity scripts, in the forms BeldaVelCallbackProxy forwards.
     */
    public interface ILLLibSetCallback {
        void OnCallback();

        void OnCallback(boolean value);

        void OnCallback(String value);
    }
}
