package com.zhaocw.wozhuan3.common.domain;

/**
 * Generic backend reply.
 */
public class IFaceResponse {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
