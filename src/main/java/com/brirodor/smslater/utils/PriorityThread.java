package com.brirodor.smslater.utils;

import android.os.Process;

public class PriorityThread extends Thread {
    public PriorityThread(Runnable runnable) {
        super(runnable);
    }

    /**
     * The background priority is set on this thread when it runs, not on the thread that made it.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
