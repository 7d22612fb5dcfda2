package com.brirodor.smslater.utils;

/**
 * 模块基类
 */
public abstract class UtilsBase {
}
