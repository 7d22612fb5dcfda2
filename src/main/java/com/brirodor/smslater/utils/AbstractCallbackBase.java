/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.brirodor.smslater.utils;

public abstract class AbstractCallbackBase {
}
