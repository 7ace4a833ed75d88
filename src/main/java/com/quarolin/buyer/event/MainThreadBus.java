package com.quarolin.buyer.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto bus that delivers every post on the main thread. Posts from the main thread go straight
 * through; posts from other threads (IntentService, AsyncTask, Timer) are handed to the main
 * looper, since the wrapped bus enforces the main thread.
 */
public class MainThreadBus extends Bus {

    private final Bus mBus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus(Bus bus) {
        this.mBus = bus;
    }

    @Override
    public void register(Object object) {
        mBus.register(object);
    }

    @Override
    public void unregister(Object object) {
        mBus.unregister(object);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBus.post(event);
                }
            });
        }
    }
}
