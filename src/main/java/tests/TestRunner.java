package tests;

import android.content.Context;

import com.brirodor.smslater.utils.AppLog;

import java.util.Date;

/**
 * Developer test hook started from the About screen's test action.
 */
public class TestRunner {

    /**
     * Writes a marker line to the app log, so a test run can be found in the debug log.
     */
    public static void test1(Context context) {
        AppLog.logDebug(context, "TestRunner.test1 ran at " + new Date());
    }
}
