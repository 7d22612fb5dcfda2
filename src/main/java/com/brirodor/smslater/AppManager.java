/*
 * Lazily created singleton: getInstance builds the one AppManager on the first call and returns
 * that same object on every later call.
 */
package com.brirodor.smslater;

import android.content.Context;

import com.brirodor.smslater.utils.HttpRequester;

public final class AppManager {
    private static AppManager instance;
    private static HttpRequester helper = new HttpRequester();

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }

        return instance;
    }


    public void init(Context context) {

    }
}
