package com.brirodor.smslater.domain;

/**
 * Replaces the text from with to in a forwarded message (Gson).
 */
public class ReplaceRule {

    private String from;
    private String to;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
