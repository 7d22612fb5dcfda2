/*
 * Describes one text message by body, addresses, id, thread, type and time, and is Serializable.
 */
package com.brirodor.smslater.domain;

import java.io.Serializable;

/**
 * 一条短信的接口，包含逻辑信息和具体的短信内容信息
 */
public interface ISMS extends Serializable{

    String getBody();

    String getFromAddress();

    String getMessageId();

    public long getOccurTime();

    int getThreadId();

    String getToAddress();

    int getType();

}
