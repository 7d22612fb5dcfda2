/*
 * Describes a shared tag by name, description, count and two flags. Equality and hashing use only
 * tagName, so tags with the same name collapse to one entry in sets and as map keys.
 */
package com.brirodor.smslater.domain;

public class ShareTag {

    private String tagName;
    private String tagDesc;
    private int count;
    private boolean vipOnly;

    private boolean hasNew;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShareTag tag = (ShareTag) o;
        // tagName must be set before comparing or hashing; a null name on this side throws
        // NullPointerException here and in hashCode.
        if (!this.tagName.equals(tag.tagName)) return false;
        return true;
    }

    public int getCount() {
        return count;
    }

    public String getTagDesc() {
        return tagDesc;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public int hashCode() {
        return this.tagName.hashCode();
    }

    public boolean isHasNew() {
        return hasNew;
    }

    public boolean isVipOnly() {
        return vipOnly;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setHasNew(boolean hasNew) {
        this.hasNew = hasNew;
    }

    public void setTagDesc(String tagDesc) {
        this.tagDesc = tagDesc;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setVipOnly(boolean vipOnly) {
        this.vipOnly = vipOnly;
    }
}
