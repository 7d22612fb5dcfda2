package com.zhaocw.wozhuan3.common.domain;

/**
 * Registration envelope holding the encrypted request JSON.
 */
public class Reg3Req {

    private String reqJson;

    public void setReqJson(String reqJson) {
        this.reqJson = reqJson;
    }
}
