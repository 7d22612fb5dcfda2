/*
 * Shared view of received items: a key, an occurrence time and a sender number.
 */
package com.brirodor.smslater.domain;

/**
 * 接收来的，如短信和通话记录
 */
public interface IncomingObject {

    /**
     * 通过信息时间和内容产生一个key
     */
    String getKey();

    long getOccurTime();

    /**
     * 发件地址
     */
    public String getSourceNumber();
}
