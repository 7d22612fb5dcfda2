/*
 * Holds the options for what a forwarded message carries: flags for the source number, the source
 * contact name and the local number, plus an optional custom suffix. Instances come from JSON
 * through the shared Gson instance, either as an object from getInstance or, after a parse check,
 * as the original JSON text from toDesc.
 */
package com.brirodor.smslater.domain;

import android.content.Context;

import com.google.gson.Gson;

/**
 * 转发内容设置
 */
public final class FwdContentSettingsRule {

    /*******************************************
     * includeSourcePhoneNumber
     */
    private boolean includeSourcePhoneNumber = false;
    /*******************************************
     * includeSourceContactName
     */
    private boolean includeSourceContactName = false;
    /*******************************************
     * useCustomSuffix
     */
    private boolean useCustomSuffix = false;
    /*******************************************
     * customSuffix
     */
    private String customSuffix;
    /*******************************************
     * includeLocalPhoneNumber
     */
    private boolean includeLocalPhoneNumber = false;

    /**
     * One static parser is shared by getInstance and toDesc.
     */
    private static Gson gson = new Gson();

    public String getCustomSuffix() {
        return customSuffix;
    }

    public boolean isIncludeLocalPhoneNumber() {
        return includeLocalPhoneNumber;
    }

    public boolean isIncludeSourceContactName() {
        return includeSourceContactName;
    }

    public boolean isIncludeSourcePhoneNumber() {
        return includeSourcePhoneNumber;
    }

    public boolean isUseCustomSuffix() {
        return useCustomSuffix;
    }

    public void setCustomSuffix(String customSuffix) {
        this.customSuffix = customSuffix;
    }

    public void setIncludeLocalPhoneNumber(boolean includeLocalPhoneNumber) {
        this.includeLocalPhoneNumber = includeLocalPhoneNumber;
    }

    public void setIncludeSourceContactName(boolean includeSourceContactName) {
        this.includeSourceContactName = includeSourceContactName;
    }

    public void setIncludeSourcePhoneNumber(boolean includeSourcePhoneNumber) {
        this.includeSourcePhoneNumber = includeSourcePhoneNumber;
    }

    public void setUseCustomSuffix(boolean useCustomSuffix) {
        this.useCustomSuffix = useCustomSuffix;
    }

    public static FwdContentSettingsRule getInstance(String content) {
        // Gives null when Gson finds no object in content; flags missing from the JSON keep their
        // false defaults and customSuffix stays null.
        return gson.fromJson(content, FwdContentSettingsRule.class);
    }

    public static String toDesc(Context context, String json) {
        // Parsing only checks that json forms a rule object; the parsed object is discarded and
        // the input string itself is returned, while malformed JSON makes Gson throw its parse
        // exception.
        FwdContentSettingsRule customTemplateRule = gson.fromJson(json, FwdContentSettingsRule.class);
        if (customTemplateRule != null) {
            return json;
        }
        return null;
    }
}
