/*
 * Keeps the application context in a static field, so code without a Context, such as Settings,
 * can reach assets.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return sAppContext;
    }
}
