package com.zhaocw.wozhuan3.common.domain;

/**
 * Envelope of an encrypted VipResponse.
 */
public class VipResponseWrapper {

    private String vipResponseEncrypted;

    public String getVipResponseEncrypted() {
        return vipResponseEncrypted;
    }
}
