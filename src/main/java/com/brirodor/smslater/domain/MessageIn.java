/*
 * Represents one received text message and implements both ISMS and IncomingObject. Its identity
 * text is recvDate, fromAddress and body joined with no separator; equals, hashCode and getKey all
 * derive from it, and getKey caches the hash in the key field. A static getKey builds the same key
 * from raw values, and a list records the destinations the message has been forwarded to.
 */
package com.brirodor.smslater.domain;

import app.text.HashUtils;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.utils.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 接收来的消息
 */
public class MessageIn implements ISMS, IncomingObject {

    /*******************************************
     * body
     */
    private String body;
    /*******************************************
     * tempBody
     */
    private String tempBody;
    /*******************************************
     * fromAddress
     */
    private String fromAddress;
    /*******************************************
     * key
     */
    private String key;
    /*******************************************
     * threadId
     */
    private int threadId;
    /*******************************************
     * messageId
     */
    private String messageId;
    /*******************************************
     * type
     */
    private int type;
    /*******************************************
     * 短信内容所接收的时间
     */
    private long recvDate;

    /**
     * Separate from recvDate, which getOccurTime and every key use; this value takes part in
     * neither.
     */
    private long myRecvDate;

    /******************************************
     * 作为一个附件放点东西
     * states
     */
    private Map<String, Object> states;
    /*******************************************
     * unRead
     */
    private boolean unRead;

    /*******************************************
     * 已转发给
     */
    private List<String> forwaredToList = new ArrayList<String>();

    /**
     * Gives the same key as the instance getKey for equal recvDate, fromAddress and body: on
     * success both hash the same text, and on failure both fall back to that text's
     * String.hashCode, since recvDate + fromAddress concatenates as a string.
     */
    public static String getKey(long recvDate, String fromAddress, String body) {
        String strKey = null;
        try {
            strKey = HashUtils.getInstance().hash(getKeyString(recvDate, fromAddress, body));
        } catch (Exception e) {
            strKey = String.valueOf((recvDate + fromAddress + body).hashCode());
        }
        return strKey;
    }

    private String getKeyString() {
        return getKeyString(getRecvDate(), getFromAddress(), getBody());
    }

    public void addForwardedTo(String forwardedTo) {
        // Duplicates are kept; isForwardedTo only asks whether the value appears at least once.
        forwaredToList.add(forwardedTo);
    }

    /**
     * The instanceof test, rather than a class check, lets a subclass instance with the same three
     * fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        // Equal when recvDate, fromAddress and body match, the same text hashCode comes from.
        if (o != null && o instanceof MessageIn) {
            MessageIn mis = (MessageIn) o;
            if (mis.getKeyString().equals(this.getKeyString())) {
                return true;
            }
        }
        return false;
    }

    public String getAddressAndBodyMD5() {
        return Md5Utils.md5(fromAddress + body);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getFromAddress() {
        return fromAddress;
    }

    @Override
    public String getKey() {
        String strKey = null;

        // A key given by setKey or stored by an earlier call is returned even if body, address or
        // date changed since.
        if(StringUtils.isNotEmpty(key)) {
            return key;
        }

        try {
            key = strKey = HashUtils.getInstance().hash(getKeyString());
        } catch (Exception e) {
            // hashCode is getKeyString().hashCode(), so this fallback agrees with the static
            // getKey fallback; it is not cached, so the next call tries HashUtils again.
            strKey = String.valueOf(this.hashCode());
        }
        return strKey;
    }

    public String getKey2() {
        String strKey = null;
        try {
            // Leaves out recvDate, so the same text from the same sender gets the same key at any
            // time.
            strKey = HashUtils.getInstance().hash(getFromAddress() + getBody());
        } catch (Exception e) {
            strKey = String.valueOf((getFromAddress() + getBody()).hashCode());
        }
        return strKey;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    public String getMessageSignature() {
        // Appends recvDate last, unlike the key text, which starts with it; "555", "hi" and 1000
        // give "555hi1000" as the text passed to Md5Utils.md5.
        return Md5Utils.md5(fromAddress + body + recvDate);
    }

    public long getMyRecvDate() {
        return myRecvDate;
    }

    @Override
    public long getOccurTime() {
        return recvDate;
    }

    public long getRecvDate() {
        return recvDate;
    }

    @Override
    public String getSourceNumber() {
        return fromAddress;
    }

    @Override
    public String getToAddress() {
        // Always null here, so callers going through ISMS must handle a missing recipient.
        return null;
    }

    public Map<String, Object> getStates() {
        return states;
    }

    public String getTempBody() {
        return tempBody;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return getKeyString().hashCode();
    }

    public boolean isForwardedTo(String forwardedTo) {
        if (forwaredToList.contains(forwardedTo)) {
            return true;
        }
        return false;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMyRecvDate(long myRecvDate) {
        this.myRecvDate = myRecvDate;
    }

    public void setRecvDate(long recvDate) {
        this.recvDate = recvDate;
    }

    public void setStates(Map<String, Object> states) {
        this.states = states;
    }

    public void setTempBody(String tempBody) {
        this.tempBody = tempBody;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("MessageIn(key=%s,recvDate=%s,from=%s,body=%s)",
                getKey(), recvDate + "", fromAddress, body));
        return sb.toString();
    }

    private static String getKeyString(long recvDate, String fromAddress, String body) {
        StringBuilder strVal = new StringBuilder();
        // With recvDate 1000, fromAddress "555" and body "hi" this gives "1000555hi"; a null
        // address or body appears as "null".
        strVal.append(recvDate).append(fromAddress).append(body);

        return strVal.toString();
    }
}
