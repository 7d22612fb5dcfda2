/*
 * Wraps a single template string, read from JSON with a shared Gson instance, and names the four
 * placeholder tokens a template may contain.
 */
package com.brirodor.smslater.domain;

import android.content.Context;

import com.google.gson.Gson;

/**
 * 自定义模板
 */
public class CustomTemplateRule {

    private String template;

    private static Gson gson = new Gson();

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public static final String KEY_CONTACTNAME = "{contactName}";
    public static final String KEY_CONTENT = "{SMSContent}";
    public static final String KEY_RECVDATETIME = "{recvDateTime}";
    public static final String KEY_PHONENUMBER = "{phoneNumber}";

    /**
     * Parses json into a rule and returns its template; it gives null when Gson yields no object,
     * and malformed JSON makes Gson throw its parse exception.
     */
    public static String toDesc(Context context, String json) {
        CustomTemplateRule customTemplateRule = gson.fromJson(json, CustomTemplateRule.class);
        if(customTemplateRule != null) {
            return customTemplateRule.getTemplate();
        }
        return null;
    }
}
