package com.brirodor.smslater.domain;

/**
 * One forwarded SMS (row of fwd_logs). The sent result is one field, written by setSentResult
 * and read by getMsgSentResult.
 */
public class SMSForwardLog {

    private int id;
    private String from;
    private String to;
    private String msg;
    private long time;
    private boolean autoForward;
    private String deviceId;
    private String msgSentResult;
    private String msgId;
    private String ext1;
    private String ext2;
    private String ext3;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isAutoForward() {
        return autoForward;
    }

    public void setAutoForward(boolean autoForward) {
        this.autoForward = autoForward;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMsgSentResult() {
        return msgSentResult;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public void setSentResult(String sentResult) {
        this.msgSentResult = sentResult;
    }
}
