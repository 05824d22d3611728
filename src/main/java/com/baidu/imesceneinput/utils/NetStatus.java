/*
 * Keeps one process-wide connectivity state, as a single enum constant, and fans changes out to
 * registered watchers. Three paths all end in updateConnected: the broadcast receiver, the post
 * made at startup and the first-activity callback. updateConnected compares the reading with
 * mLastConnected and uses mReported to let the very first reading through. The static check
 * helpers ask ConnectivityManager afresh on every call and never use the cached state.
 */
package com.baidu.imesceneinput.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's network state, read from ConnectivityManager. After init() it listens to
 * CONNECTIVITY_ACTION and tells the watchers, on the main thread, when the connected state changes.
 * The first state is reported once, to the watchers added while the application starts
 * (SINetWorkHelper needs it): on the first turn of the main loop after init, or when the first
 * activity is created if that comes sooner, so that no activity's watcher gets it. After that only
 * real changes are reported.
 */
public enum NetStatus {
    INSTANCE;

    public enum State {
        CONNECTED,
        NOT_CONNECTED
    }

    public interface OnNetStatusWatcher {
        void onConnectedChanged(boolean isConnected);
    }

    private static final String TAG = "NetStatus";

    private Context mContext;
    /** Held strongly: a watcher stays until removeNetStatusWatcher. */
    private final List<OnNetStatusWatcher> mWatchers = new CopyOnWriteArrayList<>();
    /**
     * While this is false, updateConnected sends whatever it reads, even a value equal to
     * mLastConnected.
     */
    private boolean mReported = false;
    /**
     * This value only counts once mReported is true.
     */
    private boolean mLastConnected = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast, even one that changes nothing, goes through the same
            // comparison, so watchers only hear real flips.
            updateConnected();
        }
    };

    public static NetStatus getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is used so the receiver and callbacks outlive any single
        // activity.
        final Application app = (Application) context.getApplicationContext();
        mContext = app;
        // Resetting the flag means a repeated init reports the first state again.
        mReported = false;
        app.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Posting delays the report until the current startup work, where the first watchers are
        // added, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reportFirstState();
            }
        });
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                reportFirstState();
                // The callback removes itself after the first creation, so only one activity ever
                // triggers it. reportFirstState does nothing if the posted report already ran.
                app.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void addNetStatusWatcher(OnNetStatusWatcher watcher) {
        mWatchers.add(watcher);
    }

    public void removeNetStatusWatcher(OnNetStatusWatcher watcher) {
        mWatchers.remove(watcher);
    }

    public State getState() {
        // This reads the live state rather than mLastConnected, so it is right even before the
        // first report; it needs init to have set mContext.
        return checkIsConnected(mContext) ? State.CONNECTED : State.NOT_CONNECTED;
    }

    private void reportFirstState() {
        if (!mReported) {
            updateConnected();
        }
    }

    /** Runs on the main thread. */
    private void updateConnected() {
        boolean connected = checkIsConnected(mContext);
        // Example: after reporting connected, a broadcast while still connected returns here. A
        // broadcast after Wi-Fi drops gets past this check, sets mLastConnected to false and calls
        // every watcher with false.
        if (mReported && connected == mLastConnected) {
            return;
        }
        mReported = true;
        mLastConnected = connected;
        BDLog.i(TAG, "connected: %b", connected);
        // The copy-on-write list is iterated over a snapshot, so a watcher may remove itself
        // inside onConnectedChanged without a ConcurrentModificationException.
        for (OnNetStatusWatcher watcher : mWatchers) {
            watcher.onConnectedChanged(connected);
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /** Whether the device has a connected network of any type. */
    public static boolean checkIsConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Whether the active network is Wi-Fi (connected or still connecting). */
    public static boolean checkIsWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the active network is Wi-Fi and connected. */
    public static boolean checkIsWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * The active network when it is connected, else null. Its type name is "WIFI" or "MOBILE"; for
     * Wi-Fi its extra info is the quoted network name.
     */
    public static NetworkInfo isNetworkConnected() {
        // This uses the context saved by init, unlike the other static checks, which take one as a
        // parameter.
        NetworkInfo info = getActiveNetworkInfo(INSTANCE.mContext);
        if (info != null && info.isConnected()) {
            return info;
        }
        return null;
    }
}
