/*
 * Carries one request to forward a received SMS by mail: sender, bodies, recipient, subject and
 * delivery flags are plain fields filled through setters. Identity rests on a key string made of
 * smsKey followed by the recipient address. equals and hashCode therefore treat two requests with
 * the same smsKey and to as the same, whatever their bodies or dates. getKey hashes that string
 * through HashUtils, and getKey2 hashes a second string built from receive time, sender and real
 * body.
 */
package com.brirodor.smslater.domain;

import app.text.HashUtils;

import java.io.Serializable;
import java.util.Map;

//发送短信到Mail的请求
public class SendMailRequest implements Serializable {

    private String smsKey;
    private String body;
    private boolean sendViaSMTP;
    private String deviceId;
    private String date;
    private String smsId;
    private String smsFrom;
    private long smsRecvDate;
    private String reqId;

    private Map<String, String> props;

    private String realBody;
    private String to;

    private String subject;

    /**
     * Hashes smsKey+to with the HashUtils singleton. If hashing throws any exception, it returns
     * the decimal String.hashCode of the same text, so a key still comes back, only in a different
     * form.
     */
    private static String getKey(SendMailRequest request) {
        try {
            String s = request.getKeyString();
            return HashUtils.getInstance().hash(s);
        } catch (Exception e) {
            // 哈希失败时退回字符串自身的hashCode
            return String.valueOf(request.getKeyString().hashCode());
        }
    }

    private String getKeyString() {
        // String concatenation turns a null smsKey or to into the text "null": smsKey "k1" with to
        // unset gives "k1null".
        return getSmsKey() + getTo();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SendMailRequest request = (SendMailRequest) o;

        // Compares the hashed keys rather than the raw strings, so each call hashes both requests.
        if (!getKey(this).equals(getKey(request))) return false;
        return true;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public String getKey2() {
        // The long is appended as decimal digits with no separator. Receive date 1000, sender
        // "95588" and real body "hi" give "100095588hi" before hashing.
        String s = getSmsRecvDate() + getSmsFrom() + getRealBody();
        try {
            return HashUtils.getInstance().hash(s);
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }

    public Map<String, String> getProps() {
        return props;
    }

    public String getRealBody() {
        return realBody;
    }

    public String getReqId() {
        return reqId;
    }

    public boolean getSendViaSMTP() {
        return sendViaSMTP;
    }

    public String getSmsFrom() {
        return smsFrom;
    }

    public String getSmsId() {
        return smsId;
    }

    public String getSmsKey() {
        return smsKey;
    }

    public long getSmsRecvDate() {
        return smsRecvDate;
    }

    public String getSubject() {
        return subject;
    }

    public String getTo() {
        return to;
    }


    @Override
    public int hashCode() {
        // Uses the unhashed key string; equal key strings give equal hash codes, in line with what
        // equals compares.
        return getKeyString().hashCode();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public void setRealBody(String realBody) {
        this.realBody = realBody;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setSendViaSMTP(boolean sendViaSMTP) {
        this.sendViaSMTP = sendViaSMTP;
    }

    public void setSmsFrom(String smsFrom) {
        this.smsFrom = smsFrom;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public void setSmsKey(String smsKey) {
        this.smsKey = smsKey;
    }

    public void setSmsRecvDate(long smsRecvDate) {
        this.smsRecvDate = smsRecvDate;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * Public entry to the static key builder; the hash is recomputed on every call.
     */
    public String getKey() {
        return getKey(this);
    }
}
