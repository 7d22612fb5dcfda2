/*
 * Stores where a forwarded message goes: an on/off flag for SMS, Wx, web, email and net
 * destinations, and a target string for each of them except web. getKey folds every field into one
 * hashed string, so two beans with identical settings produce the same key.
 */
package com.brirodor.smslater.domain;

import app.text.HashUtils;

/**
 * 转发目标地址配置
 */
public class IncludeTargetsBean {

    /*******************************************
     * fwdToSMS
     */
    private boolean fwdToSMS;
    /*******************************************
     * fwdToSMSTargets
     */
    private String fwdToSMSTargets;
    /*******************************************
     * fwdToWx
     */
    private boolean fwdToWx;
    /*******************************************
     * fwdToWxTargets
     */
    private String fwdToWxTargets;
    /*******************************************
     * fwdToWeb
     */
    private boolean fwdToWeb;
    /*******************************************
     * fwdToEmail
     */
    private boolean fwdToEmail;

    /*******************************************
     * fwdToEmailTargets
     */
    private String fwdToEmailTargets;

    /*******************************************
     * fwdToNet
     */
    private boolean fwdToNet;
    /*******************************************
     * fwdToNetTargets
     */
    private String fwdToNetTargets;

    public String getFwdToEmailTargets() {
        return fwdToEmailTargets;
    }

    public String getFwdToNetTargets() {
        return fwdToNetTargets;
    }

    public String getFwdToSMSTargets() {
        return fwdToSMSTargets;
    }

    public String getFwdToWxTargets() {
        return fwdToWxTargets;
    }

    public boolean isFwdToEmail() {
        return fwdToEmail;
    }

    public boolean isFwdToNet() {
        return fwdToNet;
    }

    public boolean isFwdToSMS() {
        return fwdToSMS;
    }

    public boolean isFwdToWeb() {
        return fwdToWeb;
    }

    public boolean isFwdToWx() {
        return fwdToWx;
    }

    public void setFwdToEmail(boolean fwdToEmail) {
        this.fwdToEmail = fwdToEmail;
    }

    public void setFwdToEmailTargets(String fwdToEmailTargets) {
        this.fwdToEmailTargets = fwdToEmailTargets;
    }

    public void setFwdToNet(boolean fwdToNet) {
        this.fwdToNet = fwdToNet;
    }

    public void setFwdToNetTargets(String fwdToNetTargets) {
        this.fwdToNetTargets = fwdToNetTargets;
    }

    public void setFwdToSMS(boolean fwdToSMS) {
        this.fwdToSMS = fwdToSMS;
    }

    public void setFwdToSMSTargets(String fwdToSMSTargets) {
        this.fwdToSMSTargets = fwdToSMSTargets;
    }

    public void setFwdToWeb(boolean fwdToWeb) {
        this.fwdToWeb = fwdToWeb;
    }

    public void setFwdToWx(boolean fwdToWx) {
        this.fwdToWx = fwdToWx;
    }

    public void setFwdToWxTargets(String fwdToWxTargets) {
        this.fwdToWxTargets = fwdToWxTargets;
    }

    @Override
    public String toString() {
        // Covers the same nine fields in the same order as getKey.
        return "IncludeTargetsBean{" +
                "fwdToSMS=" + fwdToSMS +
                ", fwdToSMSTargets='" + fwdToSMSTargets + '\'' +
                ", fwdToWx=" + fwdToWx +
                ", fwdToWxTargets='" + fwdToWxTargets + '\'' +
                ", fwdToWeb=" + fwdToWeb +
                ", fwdToEmail=" + fwdToEmail +
                ", fwdToEmailTargets='" + fwdToEmailTargets + '\'' +
                ", fwdToNet=" + fwdToNet +
                ", fwdToNetTargets='" + fwdToNetTargets + '\'' +
                '}';
    }

    /**
     * 获取关键值
     */
    public String getKey() {
        // Concatenates the nine fields in a fixed order with no separators; with only SMS on and
        // target "123" the text is "true123falsenullfalsefalsenullfalsenull", null targets reading
        // as "null".
        StringBuilder strBuilder = new StringBuilder();

        // The order is part of the key: reordering these appends changes every key, so keys
        // computed earlier would no longer match.
        strBuilder.append(fwdToSMS).append(fwdToSMSTargets)
                .append(fwdToWx).append(fwdToWxTargets)
                .append(fwdToWeb)
                .append(fwdToEmail).append(fwdToEmailTargets)
                .append(fwdToNet).append(fwdToNetTargets);
        String strVal = strBuilder.toString();
        String strResult = null;
        try {
            HashUtils hashUtils = HashUtils.getInstance();
            // Hashes the text through HashUtils, whose instance is fetched anew on each call.
            strResult = hashUtils.hash(strVal);
        } catch (Exception e) {
            // If getting or using HashUtils throws, the key falls back to String.hashCode of the
            // same text written in decimal, which may carry a minus sign.
            strResult = String.valueOf(strVal.hashCode());
        }
        return strResult;
    }
}
