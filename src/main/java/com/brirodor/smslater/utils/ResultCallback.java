/*
 * Callback receiving either response text on success or an exception.
 */
package com.brirodor.smslater.utils;

public interface ResultCallback {
    public void onSuccess(String responseText);

    public void onError(Exception ex);
}
