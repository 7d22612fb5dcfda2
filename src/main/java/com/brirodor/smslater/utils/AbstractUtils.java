/*
 * Declares an empty abstract class with no members or behavior of its own.
 */
package com.brirodor.smslater.utils;

public abstract class AbstractUtils {
}
