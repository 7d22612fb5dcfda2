package com.zhaocw.wozhuan3.common.domain;

/**
 * Decrypted VIP reply.
 */
public class VipResponse {

    private String regResponseJson;
    private String vipResult;

    public String getRegResponseJson() {
        return regResponseJson;
    }

    public String getVipResult() {
        return vipResult;
    }
}
