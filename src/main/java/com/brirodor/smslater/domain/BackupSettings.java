/*
 * Carries the settings read back from a backup as one Serializable value: the rule list and the
 * number lists as strings, the lock password, email and phone, and two switches. Each field has a
 * plain getter and setter, so callers fill it field by field and read it back the same way.
 */
package com.brirodor.smslater.domain;

import java.io.Serializable;

/**
 * 备份查询的结果类
 */
public class BackupSettings implements Serializable {
    /**
     * Kept as one unparsed string; nothing in this class turns it into rule objects or checks its
     * content.
     */
    private String strRuleList;
    private String netNumbers;
    private String wxNumbersJson;
    private String lockPasswd;
    private String lockEmail;
    private String lockPhone;
    /**
     * Both switches are false on a new instance until their setters are called.
     */
    private boolean lockSwitchOn;
    private boolean masterSwitch;

    public String getLockEmail() {
        return lockEmail;
    }

    public String getLockPasswd() {
        return lockPasswd;
    }

    public String getLockPhone() {
        return lockPhone;
    }

    public String getNetNumbers() {
        return netNumbers;
    }

    public String getStrRuleList() {
        return strRuleList;
    }

    public String getWxNumbersJson() {
        return wxNumbersJson;
    }

    public boolean isLockSwitchOn() {
        return lockSwitchOn;
    }

    public boolean isMasterSwitch() {
        return masterSwitch;
    }

    public void setLockEmail(String lockEmail) {
        this.lockEmail = lockEmail;
    }

    public void setLockPasswd(String lockPasswd) {
        this.lockPasswd = lockPasswd;
    }

    public void setLockPhone(String lockPhone) {
        this.lockPhone = lockPhone;
    }

    public void setLockSwitchOn(boolean lockSwitchOn) {
        this.lockSwitchOn = lockSwitchOn;
    }

    public void setMasterSwitch(boolean masterSwitch) {
        this.masterSwitch = masterSwitch;
    }

    public void setNetNumbers(String netNumbers) {
        this.netNumbers = netNumbers;
    }

    public void setStrRuleList(String strRuleList) {
        this.strRuleList = strRuleList;
    }

    public void setWxNumbersJson(String wxNumbersJson) {
        this.wxNumbersJson = wxNumbersJson;
    }
}
