package com.brirodor.smslater.domain;

/**
 * Replaces the content matched by the wildcard fromPattern with to (Gson).
 */
public class ReplaceDynamicRule {

    private String fromPattern;
    private String to;

    public String getFromPattern() {
        return fromPattern;
    }

    public String getTo() {
        return to;
    }
}
