package com.zhaocw.wozhuan3.common.domain.wx;

import app.text.HashUtils;
import java.util.Map;

/**
 * A WeChat message to one wx number. Its key is derived like SendMailRequest's: the hash of
 * smsKey followed by wxNumber; equal by that key.
 */
public class SendWxRequest {

    private String smsKey;
    private String wxNumber;
    private String body;
    private String realBody;
    private String deviceId;
    private String smsFrom;
    private String smsFromName;
    private long smsRecvTime;
    private long firstTryTime;
    private Map<String, String> otherProps;

    public String getSmsKey() {
        return smsKey;
    }

    public void setSmsKey(String smsKey) {
        this.smsKey = smsKey;
    }

    public String getWxNumber() {
        return wxNumber;
    }

    public void setWxNumber(String wxNumber) {
        this.wxNumber = wxNumber;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRealBody() {
        return realBody;
    }

    public void setRealBody(String realBody) {
        this.realBody = realBody;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSmsFrom() {
        return smsFrom;
    }

    public void setSmsFrom(String smsFrom) {
        this.smsFrom = smsFrom;
    }

    public void setSmsFromName(String smsFromName) {
        this.smsFromName = smsFromName;
    }

    public long getSmsRecvTime() {
        return smsRecvTime;
    }

    public long getFirstTryTime() {
        return firstTryTime;
    }

    public void setFirstTryTime(long firstTryTime) {
        this.firstTryTime = firstTryTime;
    }

    public Map<String, String> getOtherProps() {
        return otherProps;
    }

    public void setOtherProps(Map<String, String> otherProps) {
        this.otherProps = otherProps;
    }

    public String getKey() {
        String s = getSmsKey() + getWxNumber();
        try {
            return HashUtils.getInstance().hash(s);
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return getKey().equals(((SendWxRequest) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return "SendWxRequest{" +
                "key=" + getKey() +
                ", smsKey='" + smsKey + '\'' +
                ", wxNumber='" + wxNumber + '\'' +
                ", smsFrom='" + smsFrom + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
