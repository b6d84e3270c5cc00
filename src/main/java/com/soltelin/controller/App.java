package com.soltelin.controller;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;

/**
 * Application object: holds the assets the web server serves and the state shared by the
 * activities.
 */
public class App extends Application {
    static boolean flagSettingsActivityCreated = false;
    static AssetManager assets;

    @Override
    public void onCreate() {
        super.onCreate();
        assets = getAssets();
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
