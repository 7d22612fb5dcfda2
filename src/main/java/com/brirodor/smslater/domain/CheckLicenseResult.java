package com.brirodor.smslater.domain;

/**
 * Outcome of LicenseManager.checkLicense. valid starts true: only an expiry found by the
 * check turns it false.
 */
public class CheckLicenseResult {

    private boolean valid = true;
    private boolean warning;
    private String message;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
