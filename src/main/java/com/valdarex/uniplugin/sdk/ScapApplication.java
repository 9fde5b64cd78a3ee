/*
 * Application subclass that stores itself in a static field for ApplicationProvider and installs
 * LeakCanary leak detection.
 */
package com.valdarex.uniplugin.sdk;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;

public class ScapApplication extends Application {
    public static ScapApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LeakCanary.install(this);
    }
}
