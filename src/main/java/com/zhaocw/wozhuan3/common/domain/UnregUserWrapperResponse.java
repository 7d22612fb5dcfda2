package com.zhaocw.wozhuan3.common.domain;

/**
 * Envelope of an encrypted UnRegResponse.
 */
public class UnregUserWrapperResponse {

    private String response;

    public String getResponse() {
        return response;
    }
}
