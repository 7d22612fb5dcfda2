package com.zhaocw.wozhuan3.common.domain;

import java.util.Map;
import java.util.Objects;

/**
 * A Telegram bot message to its target usernames (space separated). Equal by key, so
 * copies read back from JSON match in list operations.
 */
public class WzBotTasks {

    private String key;
    private String messageContent;
    private String targetUsernames;
    private String deviceId;
    private Map<String, String> otherProps;
    private long firstTryTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getTargetUsernames() {
        return targetUsernames;
    }

    public void setTargetUsernames(String targetUsernames) {
        this.targetUsernames = targetUsernames;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Map<String, String> getOtherProps() {
        return otherProps;
    }

    public void setOtherProps(Map<String, String> otherProps) {
        this.otherProps = otherProps;
    }

    public void setFirstTryTime(long firstTryTime) {
        this.firstTryTime = firstTryTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(key, ((WzBotTasks) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
