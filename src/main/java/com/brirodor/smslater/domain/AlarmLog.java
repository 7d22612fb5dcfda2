/*
 * Holds one forwarding log entry as a plain mutable record: a timestamp, the rule name, the
 * outcome, message fields, targets and an execution key, all filled through setters and read back
 * through getters.
 */
package com.brirodor.smslater.domain;

/**
 * 转发日志
 */
public class AlarmLog {

    private long datetime;
    private String ruleName;
    /**
     * A new entry counts as successful, and message type, message and event type start as "", ""
     * and "completed" until a setter replaces them.
     */
    private boolean success = true;
    private String messageType = "";
    private String messageContent;
    private String message = "";
    private String targets;
    private String eventType = "completed";
    private String executionKey;

    public long getDatetime() {
        return datetime;
    }

    public String getEventType() {
        // Reads back "completed" even after setEventType(null), so callers never see a null event
        // type.
        return eventType == null ? "completed" : eventType;
    }

    public String getExecutionKey() {
        return executionKey;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getMessageType() {
        // Likewise maps a null type to "", whereas getMessage returns whatever was set, null
        // included.
        return messageType == null ? "" : messageType;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getTargets() {
        return targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setExecutionKey(String executionKey) {
        this.executionKey = executionKey;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }
}
