/*
 * Holds the configuration for forwarding notification messages: an on switch, destination settings
 * in an IncludeTargetsBean, filter and exclude text, and five source flags (fwdAll, fwdWhatsApp,
 * fwdTelegram, fwdWx, fwdQQ). It is a plain bean with no logic; every flag starts false and every
 * reference null.
 */
package com.brirodor.smslater.domain;

/**
 * 转发通知消息配置
 */
public class FwdNotifSettings {

    private boolean switchOn;

    /**
     * Destination addresses and their on/off flags live in this nested object, which stays null
     * until setTargets is called.
     */
    private IncludeTargetsBean targets;

    private String filterContent;
    private String excludeContent;

    public String getExcludeContent() {
        return excludeContent;
    }

    public String getFilterContent() {
        return filterContent;
    }

    public IncludeTargetsBean getTargets() {
        return targets;
    }

    public boolean isFwdAll() {
        return fwdAll;
    }

    public boolean isFwdQQ() {
        return fwdQQ;
    }

    public boolean isFwdTelegram() {
        return fwdTelegram;
    }

    public boolean isFwdWhatsApp() {
        return fwdWhatsApp;
    }

    public boolean isFwdWx() {
        return fwdWx;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setExcludeContent(String excludeContent) {
        this.excludeContent = excludeContent;
    }

    public void setFilterContent(String filterContent) {
        this.filterContent = filterContent;
    }

    public void setFwdAll(boolean fwdAll) {
        this.fwdAll = fwdAll;
    }

    public void setFwdQQ(boolean fwdQQ) {
        this.fwdQQ = fwdQQ;
    }

    public void setFwdTelegram(boolean fwdTelegram) {
        this.fwdTelegram = fwdTelegram;
    }

    public void setFwdWhatsApp(boolean fwdWhatsApp) {
        this.fwdWhatsApp = fwdWhatsApp;
    }

    public void setFwdWx(boolean fwdWx) {
        this.fwdWx = fwdWx;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }

    public void setTargets(IncludeTargetsBean targets) {
        this.targets = targets;
    }

    /**
     * Declared after the accessors but ordinary instance fields like those above, each starting
     * false.
     */
    private boolean fwdAll;
    private boolean fwdWhatsApp;
    private boolean fwdTelegram;
    private boolean fwdWx;
    private boolean fwdQQ;
}
