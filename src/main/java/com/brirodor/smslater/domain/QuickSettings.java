package com.brirodor.smslater.domain;

/**
 * Choices of the quick setup screen.
 */
public class QuickSettings {

    private boolean sendEmail;
    private String content;
    private String targetEmailAddress;

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTargetEmailAddress() {
        return targetEmailAddress;
    }

    public void setTargetEmailAddress(String targetEmailAddress) {
        this.targetEmailAddress = targetEmailAddress;
    }
}
