/*
 * Listener with two hooks: one receives a success flag, the other takes no arguments.
 */
package com.brirodor.base.utils;

public interface ResultCallback {
    void onResult(boolean success);
    void onComplete();
}
