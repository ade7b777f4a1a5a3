/*
 * Initializes ApiClient with the application at process start, before any activity is created.
 */
package com.velnevan.app;

import android.app.Application;

import com.velnevan.app.api.ApiClient;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
