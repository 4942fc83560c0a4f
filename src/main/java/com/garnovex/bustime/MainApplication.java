/*
 * Holds package-level constants for host, path, background colour and a self-signed flag; onCreate
 * adds nothing beyond Application's own.
 */
package com.garnovex.bustime;

import android.app.Application;


public class MainApplication extends Application {

    static final String HOST = "https://bustime.example/";
    static final String URLPATH = "home/";
    static final int backgroundcolor = 0x415680;
    static final Boolean ALLOW_SELF_SIGNED = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
