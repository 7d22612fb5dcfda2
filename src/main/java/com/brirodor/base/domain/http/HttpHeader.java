package com.brirodor.base.domain.http;

/**
 * HTTP header names.
 */
public enum HttpHeader {
    ContentType("Content-Type");

    private final String name;

    HttpHeader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
