/*
 * Holds the details of one SIM card, read and written through getters and setters and printed in
 * full by toString. Only the carrier name and ICC id carry Gson names, mapping to the JSON keys
 * carrier_name and icc_id. The other four fields are package-private and have no explicit JSON
 * name.
 */
package com.brirodor.smslater.domain;

import com.google.gson.annotations.SerializedName;

//simcard信息
public final class SimcardInfo {



    @SerializedName("carrier_name")
    private String mCarrierName = null;

    @SerializedName("icc_id")
    private String mIccId = null;

    /**
     * Until set, the ints stay 0 and the strings null, so an unfilled record reports slot 0 and
     * subscription id 0.
     */
    int mSimSlotIndex = 0;
    String mNumber = null;
    String mCountryIso = null;
    int mSubscriptionId = 0;

    public String getmCarrierName() {
        return mCarrierName;
    }

    public String getmCountryIso() {
        return mCountryIso;
    }

    public String getmIccId() {
        return mIccId;
    }

    public String getmNumber() {
        return mNumber;
    }

    public int getmSimSlotIndex() {
        return mSimSlotIndex;
    }

    public int getmSubscriptionId() {
        return mSubscriptionId;
    }

    public void setmCarrierName(String mCarrierName) {
        this.mCarrierName = mCarrierName;
    }

    public void setmCountryIso(String mCountryIso) {
        this.mCountryIso = mCountryIso;
    }

    public void setmIccId(String mIccId) {
        this.mIccId = mIccId;
    }

    public void setmNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public void setmSimSlotIndex(int mSimSlotIndex) {
        this.mSimSlotIndex = mSimSlotIndex;
    }

    public void setmSubscriptionId(int mSubscriptionId) {
        this.mSubscriptionId = mSubscriptionId;
    }

    @Override
    public String toString() {
        return "SimcardInfo{" +
                "mCarrierName='" + mCarrierName + '\'' +
                ", mIccId='" + mIccId + '\'' +
                ", mSimSlotIndex=" + mSimSlotIndex +
                ", mNumber='" + mNumber + '\'' +
                ", mCountryIso='" + mCountryIso + '\'' +
                ", mSubscriptionId=" + mSubscriptionId +
                '}';
    }
}
