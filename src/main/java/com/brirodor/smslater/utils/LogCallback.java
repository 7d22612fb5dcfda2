package com.brirodor.smslater.utils;

/**
 * Log sink callback. onError carries the throwable along with its message.
 */
public interface LogCallback {
    void onLog(String msg);
    void onError(String msg, Throwable e);
}
