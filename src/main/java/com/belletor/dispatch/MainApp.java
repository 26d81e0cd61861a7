package com.belletor.dispatch;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for code that has no Context of its own.
 */
public class MainApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
