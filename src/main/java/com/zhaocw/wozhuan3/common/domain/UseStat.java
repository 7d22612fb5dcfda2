package com.zhaocw.wozhuan3.common.domain;

/**
 * Usage statistics of this device.
 */
public class UseStat {

    private String deviceId;
    private String mobileNumber;
    private String webUsername;
    private String version;
    private String osVersion;
    private String manu;
    private int inboxTotalCount;
    private boolean en;
    private int fwdCountThisMonth;
    private int fwdEmailCountThisMonth;
    private int fwdWebCountThisMonth;
    private int fwdWxCountThisMonth;
    private int fwdNetCountThisMonth;
    private int fwdWzbotCountThisMonth;
    private int fwdCountTotal;
    private int ruleCount;
    private boolean ruleGlobalSwitch;
    private String statMonth;
    private int ruleType0Count;
    private int ruleType1Count;
    private int ruleType2Count;
    private int ruleType3Count;
    private boolean ruleOnlyTargetPhone;
    private int ruleTargetPhoneCount;
    private int ruleTargetEmailCount;
    private int ruleTargetWxCount;
    private int ruleTargetNetCount;
    private boolean ruleTargetWeb;
    private boolean ruleTargetNet;
    private boolean ruleUseX;
    private boolean ruleUseReplace;
    private boolean ruleUseRange;
    private boolean ruleUseSetRead;
    private boolean ruleUseDel;
    private boolean emailSmtpSet;
    private boolean emailWifiSet;
    private String emailSmtpServer;
    private boolean emailSmtpTested;
    private boolean webAllFwd;
    private boolean webWifiSet;
    private boolean wxSwitchSet;
    private int wxTargetCount;
    private boolean wzBotOn;
    private int wzBotTargetCount;
    private boolean saveMoneyModeOpen;
    private boolean retryModeOpen;
    private boolean popupOn;
    private boolean lowBatteryOn;
    private int lowBatteryLevel;
    private int lowBatteryInterval;
    private boolean missedCallOn;
    private boolean missedCallOnlyInContacts;
    private boolean netRemoteControlOn;
    private boolean smsRemoteControlOn;
    private boolean lockOn;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setWebUsername(String webUsername) {
        this.webUsername = webUsername;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setManu(String manu) {
        this.manu = manu;
    }

    public void setInboxTotalCount(int inboxTotalCount) {
        this.inboxTotalCount = inboxTotalCount;
    }

    public void setEn(boolean en) {
        this.en = en;
    }

    public void setFwdCountThisMonth(int fwdCountThisMonth) {
        this.fwdCountThisMonth = fwdCountThisMonth;
    }

    public void setFwdEmailCountThisMonth(int fwdEmailCountThisMonth) {
        this.fwdEmailCountThisMonth = fwdEmailCountThisMonth;
    }

    public void setFwdWebCountThisMonth(int fwdWebCountThisMonth) {
        this.fwdWebCountThisMonth = fwdWebCountThisMonth;
    }

    public void setFwdWxCountThisMonth(int fwdWxCountThisMonth) {
        this.fwdWxCountThisMonth = fwdWxCountThisMonth;
    }

    public void setFwdNetCountThisMonth(int fwdNetCountThisMonth) {
        this.fwdNetCountThisMonth = fwdNetCountThisMonth;
    }

    public void setFwdWzbotCountThisMonth(int fwdWzbotCountThisMonth) {
        this.fwdWzbotCountThisMonth = fwdWzbotCountThisMonth;
    }

    public void setFwdCountTotal(int fwdCountTotal) {
        this.fwdCountTotal = fwdCountTotal;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public void setRuleGlobalSwitch(boolean ruleGlobalSwitch) {
        this.ruleGlobalSwitch = ruleGlobalSwitch;
    }

    public void setStatMonth(String statMonth) {
        this.statMonth = statMonth;
    }

    public void setRuleType0Count(int ruleType0Count) {
        this.ruleType0Count = ruleType0Count;
    }

    public void setRuleType1Count(int ruleType1Count) {
        this.ruleType1Count = ruleType1Count;
    }

    public void setRuleType2Count(int ruleType2Count) {
        this.ruleType2Count = ruleType2Count;
    }

    public void setRuleType3Count(int ruleType3Count) {
        this.ruleType3Count = ruleType3Count;
    }

    public void setRuleOnlyTargetPhone(boolean ruleOnlyTargetPhone) {
        this.ruleOnlyTargetPhone = ruleOnlyTargetPhone;
    }

    public void setRuleTargetPhoneCount(int ruleTargetPhoneCount) {
        this.ruleTargetPhoneCount = ruleTargetPhoneCount;
    }

    public void setRuleTargetEmailCount(int ruleTargetEmailCount) {
        this.ruleTargetEmailCount = ruleTargetEmailCount;
    }

    public void setRuleTargetWxCount(int ruleTargetWxCount) {
        this.ruleTargetWxCount = ruleTargetWxCount;
    }

    public void setRuleTargetNetCount(int ruleTargetNetCount) {
        this.ruleTargetNetCount = ruleTargetNetCount;
    }

    public void setRuleTargetWeb(boolean ruleTargetWeb) {
        this.ruleTargetWeb = ruleTargetWeb;
    }

    public void setRuleTargetNet(boolean ruleTargetNet) {
        this.ruleTargetNet = ruleTargetNet;
    }

    public void setRuleUseX(boolean ruleUseX) {
        this.ruleUseX = ruleUseX;
    }

    public void setRuleUseReplace(boolean ruleUseReplace) {
        this.ruleUseReplace = ruleUseReplace;
    }

    public void setRuleUseRange(boolean ruleUseRange) {
        this.ruleUseRange = ruleUseRange;
    }

    public void setRuleUseSetRead(boolean ruleUseSetRead) {
        this.ruleUseSetRead = ruleUseSetRead;
    }

    public void setRuleUseDel(boolean ruleUseDel) {
        this.ruleUseDel = ruleUseDel;
    }

    public void setEmailSmtpSet(boolean emailSmtpSet) {
        this.emailSmtpSet = emailSmtpSet;
    }

    public void setEmailWifiSet(boolean emailWifiSet) {
        this.emailWifiSet = emailWifiSet;
    }

    public void setEmailSmtpServer(String emailSmtpServer) {
        this.emailSmtpServer = emailSmtpServer;
    }

    public void setEmailSmtpTested(boolean emailSmtpTested) {
        this.emailSmtpTested = emailSmtpTested;
    }

    public void setWebAllFwd(boolean webAllFwd) {
        this.webAllFwd = webAllFwd;
    }

    public void setWebWifiSet(boolean webWifiSet) {
        this.webWifiSet = webWifiSet;
    }

    public void setWxSwitchSet(boolean wxSwitchSet) {
        this.wxSwitchSet = wxSwitchSet;
    }

    public void setWxTargetCount(int wxTargetCount) {
        this.wxTargetCount = wxTargetCount;
    }

    public boolean isWzBotOn() {
        return wzBotOn;
    }

    public void setWzBotOn(boolean wzBotOn) {
        this.wzBotOn = wzBotOn;
    }

    public void setWzBotTargetCount(int wzBotTargetCount) {
        this.wzBotTargetCount = wzBotTargetCount;
    }

    public void setSaveMoneyModeOpen(boolean saveMoneyModeOpen) {
        this.saveMoneyModeOpen = saveMoneyModeOpen;
    }

    public void setRetryModeOpen(boolean retryModeOpen) {
        this.retryModeOpen = retryModeOpen;
    }

    public void setPopupOn(boolean popupOn) {
        this.popupOn = popupOn;
    }

    public void setLowBatteryOn(boolean lowBatteryOn) {
        this.lowBatteryOn = lowBatteryOn;
    }

    public void setLowBatteryLevel(int lowBatteryLevel) {
        this.lowBatteryLevel = lowBatteryLevel;
    }

    public void setLowBatteryInterval(int lowBatteryInterval) {
        this.lowBatteryInterval = lowBatteryInterval;
    }

    public void setMissedCallOn(boolean missedCallOn) {
        this.missedCallOn = missedCallOn;
    }

    public void setMissedCallOnlyInContacts(boolean missedCallOnlyInContacts) {
        this.missedCallOnlyInContacts = missedCallOnlyInContacts;
    }

    public void setNetRemoteControlOn(boolean netRemoteControlOn) {
        this.netRemoteControlOn = netRemoteControlOn;
    }

    public void setSmsRemoteControlOn(boolean smsRemoteControlOn) {
        this.smsRemoteControlOn = smsRemoteControlOn;
    }

    public void setLockOn(boolean lockOn) {
        this.lockOn = lockOn;
    }
}
