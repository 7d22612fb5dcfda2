package com.brirodor.smslater.utils;

/**
 * Empty abstract base class; it declares no members.
 */
public abstract class AbstractEntity {

}
