package com.brirodor.smslater.domain;

import java.util.Map;

/**
 * Server reply to a registration (Gson).
 */
public class RegResponse {

    private boolean disabled;
    private boolean backup;
    private boolean uploadDebugInfo;
    private String popupMessage;
    private Map<String, String> otherProps;

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isBackup() {
        return backup;
    }

    public boolean isUploadDebugInfo() {
        return uploadDebugInfo;
    }

    public String getPopupMessage() {
        return popupMessage;
    }

    public Map<String, String> getOtherProps() {
        return otherProps;
    }
}
