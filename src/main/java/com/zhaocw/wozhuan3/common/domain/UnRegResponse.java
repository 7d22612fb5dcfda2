package com.zhaocw.wozhuan3.common.domain;

/**
 * Reply to UnRegRequest.
 */
public class UnRegResponse {

    private boolean successful;
    private int code;

    public boolean isSuccessful() {
        return successful;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UnRegResponse{" +
                "successful=" + successful +
                ", code=" + code +
                '}';
    }
}
