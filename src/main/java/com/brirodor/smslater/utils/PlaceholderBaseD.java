/*
 * An empty abstract class with no members and no behaviour.
 */
package com.brirodor.smslater.utils;

public abstract class PlaceholderBaseD {
}
