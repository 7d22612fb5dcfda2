/*
 * Declares an empty abstract class with no members of its own.
 */
package com.brirodor.smslater.ui.timing;

public abstract class TimingRuleBaseA {
}
