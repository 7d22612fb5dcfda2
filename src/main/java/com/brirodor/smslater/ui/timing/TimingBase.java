/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.brirodor.smslater.ui.timing;

public abstract class TimingBase {
}
