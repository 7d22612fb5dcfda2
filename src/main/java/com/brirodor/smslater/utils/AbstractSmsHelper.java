/*
 * Empty abstract base class; it declares no members for subclasses to inherit.
 */
package com.brirodor.smslater.utils;

public abstract class AbstractSmsHelper {
}
