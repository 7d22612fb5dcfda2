/*
 * Stand-in for the keep-alive SDK com.gyf.cactus (Cactus), which is not served here: only the
 * broadcast action names CactusReceiver compares against. a_4 is the "work" broadcast that
 * carries the int extra "times".
 */
package com.gyf.cactus;

public class Cactus {
    public static final String a_4 = "com.gyf.cactus.work";
    public static final String b = "com.gyf.cactus.stop";
    public static final String c = "com.gyf.cactus.background";
    public static final String d = "com.gyf.cactus.foreground";
}
