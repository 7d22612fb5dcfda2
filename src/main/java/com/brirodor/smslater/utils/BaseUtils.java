package com.brirodor.smslater.utils;

/**
 * Empty abstract base with no members.
 */
public abstract class BaseUtils {
}
