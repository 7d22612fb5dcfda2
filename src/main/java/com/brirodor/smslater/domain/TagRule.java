/*
 * Stores one tag rule: sender and content patterns, the name of the tag it points to, an enabled
 * flag, a creation time and a system flag. compareTo gives the order used when a list of rules is
 * sorted.
 */
package com.brirodor.smslater.domain;

public class TagRule implements Comparable<TagRule> {

    private int type;
    private String fromAddress;
    private String fromContent;
    /**
     * New rules start enabled and are switched off only through setEnabled(false).
     */
    private boolean enabled = true;
    private String targetTagName;
    private long createTime;
    private boolean system;

    public long getCreateTime() {
        return createTime;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromContent() {
        return fromContent;
    }

    public String getTargetTagName() {
        return targetTagName;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSystem() {
        return system;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setFromContent(String fromContent) {
        this.fromContent = fromContent;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setTargetTagName(String targetTagName) {
        this.targetTagName = targetTagName;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Disabled rules sort first. Rules in the same state go newest first: createTime 200 comes
     * before 100.
     */
    @Override
    public int compareTo(TagRule rule) {
        if (enabled != rule.isEnabled()) return enabled ? 1 : -1;
        // Passing the other rule's time first reverses Long.compare's ascending result.
        // Long.compare also avoids the overflow that subtracting two long times could hit.
        return Long.compare(rule.getCreateTime(), createTime);  //按创建时间排序
    }
}
