package com.zhaocw.wozhuan3.common.domain;

import java.util.Properties;

/**
 * Device and user data sent with a registration.
 */
public class User {

    private String osVersion;
    private String osApiLevel;
    private String device;
    private String brand;
    private String hardware;
    private String manu;
    private String model;
    private String product;
    private String deviceId;
    private int fwdCount;
    private int ruleCount;
    private long createTime;
    private long lastLoginTime;
    private String version;
    private Properties otherProps;
    private String mobileNumber;
    private String userName;

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsApiLevel(String osApiLevel) {
        this.osApiLevel = osApiLevel;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setManu(String manu) {
        this.manu = manu;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFwdCount(int fwdCount) {
        this.fwdCount = fwdCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOtherProps(Properties otherProps) {
        this.otherProps = otherProps;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
