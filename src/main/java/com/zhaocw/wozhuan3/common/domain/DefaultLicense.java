package com.zhaocw.wozhuan3.common.domain;

/**
 * The licence stored (Base64 JSON) under the setting "LC".
 */
public class DefaultLicense implements ILicense {

    private int type;
    private int status;
    private long activateTime;
    private long validateDays;

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getActivateTime() {
        return activateTime;
    }

    public long getValidateDays() {
        return validateDays;
    }

    /**
     * Summary of a licence sent with a registration; "" without a licence.
     */
    public static String getLcKeyInfo(ILicense license) {
        if (license == null) {
            return "";
        }
        return license.getType() + "," + license.getStatus() + "," + license.getActivateTime() + ","
                + license.getValidateDays();
    }
}
