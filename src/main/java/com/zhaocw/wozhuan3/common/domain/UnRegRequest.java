package com.zhaocw.wozhuan3.common.domain;

/**
 * Request to delete the user on the server.
 */
public class UnRegRequest {

    private String time;
    private String userName;
    private String deviceId;
    private String userPasswd;

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserPasswd(String userPasswd) {
        this.userPasswd = userPasswd;
    }
}
