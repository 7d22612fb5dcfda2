package com.zhaocw.wozhuan3.common.domain;

/**
 * Envelope of an encrypted UnRegRequest.
 */
public class UnregUserWrapperRequest {

    private String request;

    public void setRequest(String request) {
        this.request = request;
    }
}
