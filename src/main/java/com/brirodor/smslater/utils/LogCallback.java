package com.brirodor.smslater.utils;

/**
 * Result callback. onFailure carries the throwable along with its message.
 */
public interface LogCallback {
    void onSuccess(String msg);
    void onFailure(String msg, Throwable e);
}
