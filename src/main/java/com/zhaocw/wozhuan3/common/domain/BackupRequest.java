package com.zhaocw.wozhuan3.common.domain;

/**
 * Cloud backup of the settings, posted to the backend.
 */
public class BackupRequest {

    private long backupDate;
    private String backupString;
    private String deviceId;
    private String username;

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public void setBackupString(String backupString) {
        this.backupString = backupString;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
