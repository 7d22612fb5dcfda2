/*
 * Represents a named label with optional rules for tagging incoming messages by sender or by
 * content keywords. match tests a MessageIn against those rules, equals and hashCode go by name
 * alone, and compareTo puts system tags ahead of the rest. The other fields are plain values kept
 * through getters and setters.
 */
package com.brirodor.smslater.domain;

import com.brirodor.base.utils.StringUtils;

import java.io.Serializable;

//标签对象，带匹配规则
public class Tag implements Serializable, Comparable<Tag> {

    String name; //标签名
    String description;   //标签描述
    private long createTime;
    private long lastTagTime;

    boolean popupNew;
    int tempMessageCount;
    private boolean system;
    String ext1;
    String ext2;
    String ext3;
    boolean privacy;

    boolean tempSelected;

    private String ruleFromAddress; //匹配发件人
    private String ruleFromContent; //匹配内容规则，多个关键词用空格分割

    public Tag(String name) {
        this.name = name;
    }

    public Tag() {
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so any Tag subclass instance with the same name also counts as equal.
        // The other tag's name must not be null, or getName().equals throws.
        if (o != null && o instanceof Tag && ((Tag) o).getName().equals(this.name))
            return true;
        else
            return false;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public String getExt1() {
        return ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public long getLastTagTime() {
        return lastTagTime;
    }

    public String getName() {
        return name;
    }

    public String getRuleFromAddress() {
        return ruleFromAddress;
    }

    public String getRuleFromContent() {
        return ruleFromContent;
    }

    public int getTempMessageCount() {
        return tempMessageCount;
    }

    @Override
    public int hashCode() {
        // name must be set first, since a null name throws NullPointerException here.
        return this.name.hashCode();
    }

    public boolean isPopupNew() {
        return popupNew;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isTempSelected() {
        return tempSelected;
    }

    /**
     * Returns false for a null message or when neither rule is set. With both rules set both must
     * hit; with one set, that one alone decides. Example: address rule "95588" and content rule
     * "bill pay" against sender "1069595588" and body "your pay arrived" match, since the sender
     * contains "95588" and the body contains "pay".
     */
    public boolean match(MessageIn m) {
        boolean r = false;
        if (m != null) {
            boolean sameFrom = false;
            boolean sameTo = false;
            boolean p1 = false;//设置了发件人规则
            boolean p2 = false;//设置了内容规则

            // The address rule is trimmed before the substring test, so " 95588 " still matches a
            // sender containing "95588".
            if (StringUtils.isNotEmpty(getRuleFromAddress())) {
                p1 = true;
                if (m.getFromAddress().contains(getRuleFromAddress().trim())) {
                    sameFrom = true;
                }
            }
            if (StringUtils.isNotEmpty(getRuleFromContent())) {
                p2 = true;
                // Only spaces separate keywords: after trimming, "bill  pay" splits on the run of
                // spaces into "bill" and "pay", while text joined only by a tab stays one keyword.
                if (getRuleFromContent().trim().contains(" ")) {//多个关键词，包含任一即可
                    for (String s : getRuleFromContent().trim().split(" +")) {
                        if (m.getBody().contains(s)) {
                            sameTo = true;
                            break;
                        }
                    }
                } else if (!getRuleFromContent().trim().isEmpty() && m.getBody().contains(getRuleFromContent().trim())) {
                    // Reached only for a single keyword that is non-empty after trimming; a rule
                    // of spaces alone trims to "" and would otherwise match every body through
                    // contains("").
                    sameTo = true;
                }
            }

            if (p1 && p2) {
                if (sameFrom && sameTo) {
                    r = true;
                }
            } else {
                if (p1 && sameFrom) {
                    r = true;
                } else if (p2 && sameTo) {
                    r = true;
                }
            }
        }
        return r;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public void setLastTagTime(long lastTagTime) {
        this.lastTagTime = lastTagTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPopupNew(boolean popupNew) {
        this.popupNew = popupNew;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public void setRuleFromAddress(String ruleFromAddress) {
        this.ruleFromAddress = ruleFromAddress;
    }

    public void setRuleFromContent(String ruleFromContent) {
        this.ruleFromContent = ruleFromContent;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setTempMessageCount(int tempMessageCount) {
        this.tempMessageCount = tempMessageCount;
    }

    public void setTempSelected(boolean tempSelected) {
        this.tempSelected = tempSelected;
    }

    @Override
    public int compareTo(Tag rightTag) {
        // System tags sort ahead of the others. Among tags of the same kind, order follows the
        // hashCode of the names, not alphabetical order. Names with equal hash codes, such as "Aa"
        // and "BB" (both 2112), compare as 0.
        if (!system && rightTag.isSystem()) return 1;
        if (system && !rightTag.isSystem()) return -1;

        return Integer.compare(this.name.hashCode(), rightTag.getName().hashCode());
    }
}
