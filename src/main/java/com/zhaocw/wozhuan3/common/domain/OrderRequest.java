package com.zhaocw.wozhuan3.common.domain;

/**
 * A VIP order: sent to the backend, and its reply (with the codes in lcKey).
 */
public class OrderRequest {

    private int orderCount;
    private String orderNo;
    private String subject;
    private String subjectCode;
    private String subjectType;
    private String buyerAppBuild;
    private String buyerAppName;
    private String buyerAppVersion;
    private String buyerDeviceId;
    private String buyerEmail;
    private String buyerUsername;
    private int platform;
    private int ipnResult;
    private String lcKey;

    public int getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public void setBuyerAppBuild(String buyerAppBuild) {
        this.buyerAppBuild = buyerAppBuild;
    }

    public void setBuyerAppName(String buyerAppName) {
        this.buyerAppName = buyerAppName;
    }

    public void setBuyerAppVersion(String buyerAppVersion) {
        this.buyerAppVersion = buyerAppVersion;
    }

    public void setBuyerDeviceId(String buyerDeviceId) {
        this.buyerDeviceId = buyerDeviceId;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public void setBuyerUsername(String buyerUsername) {
        this.buyerUsername = buyerUsername;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getIpnResult() {
        return ipnResult;
    }

    public String getLcKey() {
        return lcKey;
    }
}
