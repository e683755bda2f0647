package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.util.LLInterfaces.ILLLibSetCallback;

/**
 * Forwards calls to a callback that may not be set. With no callback every OnCallback does
 * nothing.
 */
public class BeldaVelCallbackProxy {

    /**
     * SaveThread: each call runs on the thread that set the callback, or directly when that thread
     * has no Looper.
     */
    public enum HandlerMode {
        SaveThread
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    public BeldaVelCallbackProxy() {
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode) {
        setCallback(callback, mode);
    }

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
        this.callback = callback;
        Looper looper = Looper.myLooper();
        handler = looper != null ? new Handler(looper) : null;
    }

    public void OnCallback() {
        final ILLLibSetCallback target = callback;
        run(new Runnable() {
            @Override
            public void run() {
                target.OnCallback();
            }
        });
    }

    public void OnCallback(final boolean value) {
        final ILLLibSetCallback target = callback;
        run(new Runnable() {
            @Override
            public void run() {
                target.OnCallback(value);
            }
        });
    }

    public void OnCallback(final String value) {
        final ILLLibSetCallback target = callback;
        run(new Runnable() {
            @Override
            public void run() {
                target.OnCallback(value);
            }
        });
    }

    private void run(Runnable call) {
        if (callback == null) {
            return;
        }
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
        }
    }
}
