/*
 * Holds a received SMS to be pushed to the web, with extra values kept as strings in the
 * otherProps map. smsKey, realBody, abortWx and webUserName live in that map, which their setters
 * create on first use; body, sender and ids are ordinary fields. The identity key hashes the
 * smsKey when one is available and otherwise hashes receive time, sender and real body. equals,
 * hashCode and toString all go through that key.
 */
package com.brirodor.smslater.domain;

import app.text.HashUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SendWebRequest implements Serializable {

    private String body;
    private Map<String, String> otherProps;
    private String deviceId;

    private String smsId;
    private String smsFrom;
    private long smsRecvTime;

    private String smsFromName;


    /**
     * Takes the smsKey path only when getSmsKey yields a non-empty string, either the otherProps
     * "smsKey" entry or smsId. Without one, receive time 1000, sender "95588" and real body "hi"
     * hash as "100095588hi". If hashing throws, the fallback returns the decimal hashCode of the
     * time/sender/body string, even for a request that had a smsKey.
     */
    private static String getKey(SendWebRequest request) {
        try {
            String smsKey = request.getSmsKey();
            if (StringUtils.isNotEmpty(smsKey)) {
                return HashUtils.getInstance().hash(smsKey);
            }
            String s = request.getSmsRecvTime() + request.getSmsFrom() + request.getRealBody();
            return HashUtils.getInstance().hash(s);
        } catch (Exception e) {
            // 哈希失败时退回字符串自身的hashCode
            String s = request.getSmsRecvTime() + request.getSmsFrom() + request.getRealBody();
            return String.valueOf(s.hashCode());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SendWebRequest request = (SendWebRequest) o;

        if (!getKey(this).equals(getKey(request))) return false;
        return true;
    }


    public String getBody() {
        return body;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public Map<String, String> getOtherProps() {
        return otherProps;
    }

    /**
     * 获取otherProps中的realBody
     */
    public String getRealBody() {
        // Null when otherProps is unset or lacks a "realBody" entry; such a null then appears as
        // "null" inside the key string.
        if (getOtherProps() != null) {
            return getOtherProps().get("realBody");
        }
        return null;
    }

    public String getSmsFrom() {
        return smsFrom;
    }

    public String getSmsId() {
        return smsId;
    }

    /**
     * 优先取otherProps中的smsKey，没有时使用smsId
     */
    public String getSmsKey() {
        // An empty or null map entry falls through to smsId, so after setSmsKey("") smsId decides
        // the key.
        if (getOtherProps() != null) {
            String s = getOtherProps().get("smsKey");
            if (StringUtils.isNotEmpty(s)) {
                return s;
            }
        }
        return smsId;
    }

    public long getSmsRecvTime() {
        return smsRecvTime;
    }



    public String getKey() {
        // Holds this instance's monitor while building the key, so the work cannot overlap with
        // other code synchronized on the same request.
        synchronized (this) {
            return getKey(this);
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the hashed key, so requests with equal keys get equal hash codes.
        return getKey().hashCode();
    }

    public void setAbortWx(boolean isAbort) {
        // The map is created on first use; a later setOtherProps call replaces it and drops the
        // value stored here.
        if (getOtherProps() == null) {
            setOtherProps(new HashMap<>());
        }
        getOtherProps().put("abortWx", String.valueOf(isAbort));
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOtherProps(Map<String, String> otherProps) {
        // Replaces the whole map, discarding smsKey, realBody and any other entries put earlier
        // through the other setters.
        this.otherProps = otherProps;

    }

    public void setRealBody(String realBody) {

        if (getOtherProps() == null) {
            setOtherProps(new HashMap<>());
        }
        getOtherProps().put("realBody", realBody);
    }

    public void setSmsFrom(String smsFrom) {
        this.smsFrom = smsFrom;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public void setSmsKey(String smsKey) {
        if (getOtherProps() == null) {
            setOtherProps(new HashMap<>());
        }
        getOtherProps().put("smsKey", smsKey);
    }

    public void setSmsRecvTime(long smsRecvTime) {
        this.smsRecvTime = smsRecvTime;
    }

    public void setUserName(String userName) {
        if (getOtherProps() == null) {
            setOtherProps(new HashMap<>());
        }
        // String.valueOf stores a null user name as the text "null".
        getOtherProps().put("webUserName", String.valueOf(userName));
    }

    @Override
    public String toString() {
        // Builds the key on each call, so every log line that prints a request hashes it again.
        return "SendWebRequest{" +
                "key=" + getKey(this) +
                "smsKey='" + getSmsKey() + '\'' +
                ", smsFrom='" + smsFrom + '\'' +
                ", body='" + body + '\'' +
                '}';
    }


    public String getSmsFromName() {
        return smsFromName;
    }

    public void setSmsFromName(String smsFromName) {
        this.smsFromName = smsFromName;
    }
}
