package com.zhaocw.wozhuan3.common.domain;

import java.util.Map;

/**
 * VIP activation / unregister request.
 */
public class VipRequest {

    private String vp;
    private String deviceId;
    private long theTime;
    private String reg3ReqJson;
    private Map<String, String> otherProps;

    public void setVp(String vp) {
        this.vp = vp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTheTime(long theTime) {
        this.theTime = theTime;
    }

    public void setReg3ReqJson(String reg3ReqJson) {
        this.reg3ReqJson = reg3ReqJson;
    }

    public Map<String, String> getOtherProps() {
        return otherProps;
    }

    public void setOtherProps(Map<String, String> otherProps) {
        this.otherProps = otherProps;
    }
}
