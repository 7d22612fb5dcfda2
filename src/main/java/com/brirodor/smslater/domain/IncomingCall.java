/*
 * Represents one call-log entry as an IncomingObject: caller number, time, call id, call type,
 * duration and received or missed flags. Identity uses only callId, while getKey returns a hash of
 * time, caller and call type that is cached on first success. The static setCallType stores the
 * type and derives the flags, so duration must be set before it.
 */
package com.brirodor.smslater.domain;

import android.provider.CallLog;

import app.text.HashUtils;

import com.brirodor.base.utils.StringUtils;

import java.io.Serializable;

/**
 * 一个来电记录
 */
public class IncomingCall implements Serializable, IncomingObject {

    /*******************************************
     * 来电电话号码
     */
    private String fromAddress;

    private long occurTime;
    /*******************************************
     * 来电ID
     */
    private String callId;
    /*******************************************
     * 接听
     */
    private boolean received;
    /*******************************************
     * 未接
     */
    private boolean missed;

    private int callType;

    private int duration;

    private String key;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IncomingCall that = (IncomingCall) o;

        // This object's callId must be non-null or this line throws; a null callId on the other
        // side simply compares unequal.
        if (!callId.equals(that.callId)) return false;

        return true;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallType() {
        return callType;
    }

    public int getDuration() {
        return duration;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    @Override
    public String getKey() {
        // The cached key wins, so fields changed after the first successful call no longer affect
        // it.
        if(StringUtils.isNotEmpty(this.key)) {
            return this.key;
        }
        String strValue = "";
        try {
            // The chained assignment caches the hash in key and returns it in one step.
            this.key = strValue = HashUtils.getInstance().hash(getKeyString());
        } catch (Exception e) {
            // On failure the callId hash is returned but not cached, so the next call tries
            // HashUtils again.
            strValue = String.valueOf(this.hashCode());
        }
        return strValue;
    }

    @Override
    public long getOccurTime() {
        return occurTime;
    }

    @Override
    public String getSourceNumber() {
        return fromAddress;
    }

    @Override
    public int hashCode() {
        // Matches equals by using only callId, which therefore must be set before the call goes
        // into a hash-based collection.
        return callId.hashCode();
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean isReceived() {
        return received;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Private, so outside code sets the type only through the static overload, which also sets the
     * flags.
     */
    private void setCallType(int callType) {
        this.callType = callType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }

    public void setOccurTime(long occurTime) {
        this.occurTime = occurTime;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    /**
     * 设置通话类型
     */
    public static void setCallType(IncomingCall incomingCall, int callType) {
        // Flags are only set to true here, never cleared: INCOMING_TYPE with duration 45 marks
        // received, with duration 0 marks missed, and a type not listed, such as OUTGOING_TYPE,
        // sets neither.
        incomingCall.setCallType(callType);
        // 未接听
        if (callType == CallLog.Calls.MISSED_TYPE) {
            incomingCall.setMissed(true);
        } else if (callType == CallLog.Calls.INCOMING_TYPE && incomingCall.getDuration() > 0) {
            incomingCall.setReceived(true);
        } else if (callType == CallLog.Calls.INCOMING_TYPE) {
            incomingCall.setMissed(true);
        } else if(callType == CallLog.Calls.REJECTED_TYPE || callType == CallLog.Calls.BLOCKED_TYPE) {
            //拒接和黑名单
            incomingCall.setMissed(true);
        }
    }

    @Override
    public String toString() {
        return "IncomingCall{" +
                "fromAddress='" + fromAddress + '\'' +
                ", occurTime=" + occurTime +
                ", callId='" + callId + '\'' +
                ", received=" + received +
                ", missed=" + missed +
                ", callType = " + callType +
                '}';
    }

    private String getKeyString() {
        StringBuilder strBuilder = new StringBuilder();
        // With time 1000, caller "555" and type 3 the text is "10005553", fields joined with no
        // separator.
        strBuilder.append(getOccurTime()).append(getFromAddress()).append(getCallType());
        return strBuilder.toString();
    }
}
