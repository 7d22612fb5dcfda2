/*
 * Holds a private static monitor object and a static TimingRuleManager instance.
 */
package com.brirodor.smslater.utils;

import com.brirodor.smslater.db.TimingRuleManager;

public class Locks {
    private static Object lock = new Object();
    private static TimingRuleManager dbHelper = new TimingRuleManager();
}
