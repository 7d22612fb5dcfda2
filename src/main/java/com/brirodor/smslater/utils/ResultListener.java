/*
 * Callback contract with a start notice, an error carrying the exception, and a text result
 * delivered along with a Context.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

public interface ResultListener {
    void onStart();
    void onError(Exception e);

    void onResult(Context context, String response);
}
