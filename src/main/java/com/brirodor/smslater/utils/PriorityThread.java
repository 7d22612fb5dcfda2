package com.brirodor.smslater.utils;

import android.os.Process;

public class PriorityThread extends Thread {
    public PriorityThread(Runnable runnable) {
        super(runnable);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
