/*
 * Carries one device's forwarding count for one day together with the switch state, version, user
 * name and mobile number, as a plain bean with getters and setters and no logic.
 */
package com.brirodor.smslater.domain;

/**
 * 转发量统计消息
 */
public class MessageFwdDailyStat {

    private String deviceId;
    /**
     * The day is kept as a string in whatever format the caller supplies; nothing here parses or
     * checks it.
     */
    private String theday;
    /**
     * Starts at 0; the bean never counts anything itself, so callers set the total.
     */
    private int fwdcount;
    private String switchState;
    private String version;
    private String userName;
    private String mobileNumber;

    public String getDeviceId() {
        return deviceId;
    }

    public int getFwdcount() {
        return fwdcount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getSwitchState() {
        return switchState;
    }

    public String getTheday() {
        return theday;
    }

    public String getUserName() {
        return userName;
    }

    public String getVersion() {
        return version;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFwdcount(int fwdcount) {
        this.fwdcount = fwdcount;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setSwitchState(String switchState) {
        this.switchState = switchState;
    }

    public void setTheday(String theday) {
        this.theday = theday;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
