/*
 * Empty abstract class with no members, so it gives subclasses nothing to inherit.
 */
package com.brirodor.smslater;

public abstract class AbstractBase {
}
