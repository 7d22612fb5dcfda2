package com.brirodor.smslater.domain;

/**
 * An SMS forwarding rule, read with Gson from the "user.rules" list.
 */
public class Rule {

    private boolean enable;
    private int type;
    private String description;
    private String from;
    private int fromNumberMatchType;
    private String fromContent;
    private int fromContentMatchType;
    private boolean fromContentCaseInsensitive;
    private String excludeNumbers;
    private String excludeKeywords;
    private long ruleTime;
    private long createTime;
    private long updateTime;
    private String timeRangeJsonString;
    private boolean onlyFwdContacts;
    private boolean onlyFwdContactGroups;
    private String groups;
    private String replaceRuleJsonString;
    private String replaceRuleDynamicJsonString;
    private String to;
    private String toEmailAddresses;
    private String fwdWxNumbersJson;
    private String fwdByNetNumberJson;
    private String fwdTelegramTargetUsernames;
    private boolean fwdByNet;
    private boolean fwdWx;
    private boolean toWeb;
    private boolean onlyFwdUnRead;
    private boolean readAfterFwd;
    private boolean deleteOriginSMS;

    public boolean isEnable() {
        return enable;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getFrom() {
        return from;
    }

    public int getFromNumberMatchType() {
        return fromNumberMatchType;
    }

    public String getFromContent() {
        return fromContent;
    }

    public int getFromContentMatchType() {
        return fromContentMatchType;
    }

    public boolean isFromContentCaseInsensitive() {
        return fromContentCaseInsensitive;
    }

    public String getExcludeNumbers() {
        return excludeNumbers;
    }

    public String getExcludeKeywords() {
        return excludeKeywords;
    }

    public long getRuleTime() {
        return ruleTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getTimeRangeJsonString() {
        return timeRangeJsonString;
    }

    public boolean isOnlyFwdContacts() {
        return onlyFwdContacts;
    }

    public boolean isOnlyFwdContactGroups() {
        return onlyFwdContactGroups;
    }

    public String getGroups() {
        return groups;
    }

    public String getReplaceRuleJsonString() {
        return replaceRuleJsonString;
    }

    public String getReplaceRuleDynamicJsonString() {
        return replaceRuleDynamicJsonString;
    }

    public String getTo() {
        return to;
    }

    public String getToEmailAddresses() {
        return toEmailAddresses;
    }

    public String getFwdWxNumbersJson() {
        return fwdWxNumbersJson;
    }

    public String getFwdByNetNumberJson() {
        return fwdByNetNumberJson;
    }

    public String getFwdTelegramTargetUsernames() {
        return fwdTelegramTargetUsernames;
    }

    public boolean isFwdByNet() {
        return fwdByNet;
    }

    public boolean isFwdWx() {
        return fwdWx;
    }

    public boolean isToWeb() {
        return toWeb;
    }

    public boolean isOnlyFwdUnRead() {
        return onlyFwdUnRead;
    }

    public boolean isReadAfterFwd() {
        return readAfterFwd;
    }

    public boolean isDeleteOriginSMS() {
        return deleteOriginSMS;
    }
}
