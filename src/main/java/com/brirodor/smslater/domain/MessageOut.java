package com.brirodor.smslater.domain;

/**
 * An SMS in the sent box.
 */
public class MessageOut {

    private String messageId;
    private long sentDate;
    private String toAddress;
    private String body;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSentDate(long sentDate) {
        this.sentDate = sentDate;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
