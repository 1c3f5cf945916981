// Stand-in for React Native's Java bridge: the app's Context as native modules see it, with the
// current Activity, the activity result listeners and the JS modules that the host hands in.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /** Called by the host when an Activity comes to the front. */
    public void onHostResume(Activity activity) {
        // Only stores it; React Native also calls lifecycle listeners.
        mCurrentActivity = activity;
    }

    public void startActivityForResult(Intent intent, int code, Bundle bundle) {
        mCurrentActivity.startActivityForResult(intent, code, bundle);
    }

    /** Called by the host with the result of an activity that was started for one. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void runOnUiQueueThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }

    /** Called by the host with the JS side of a JS module interface. */
    public <T> void registerJSModule(Class<T> moduleInterface, T module) {
        mJSModules.put(moduleInterface, module);
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        // Unregistered interfaces give null here, unlike React Native's forwarding proxy.
        return moduleInterface.cast(mJSModules.get(moduleInterface));
    }
}
