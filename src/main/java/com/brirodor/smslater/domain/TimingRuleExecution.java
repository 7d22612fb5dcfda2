/*
 * Mutable record of one run of a timing rule: which rule, when it fired, target counters,
 * remaining and failed targets as strings, a status code and a resume time. The STATUS_ constants
 * list the values stored in status. The class assigns none of them itself and keeps no link
 * between the counters.
 */
package com.brirodor.smslater.domain;

/**
 * 定时规则执行记录。
 */
public class TimingRuleExecution {

    /**
     * A fresh record has status 0, which reads as STATUS_RUNNING until setStatus assigns another
     * code.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_STOPPED_OUTSIDE_TIME_RANGE = 3;
    public static final int STATUS_PENDING_CONTINUATION = 4;
    public static final int STATUS_SCHEDULED = 5;
    public static final int STATUS_SUPERSEDED = 6;
    public static final int STATUS_CANCELLED = 7;

    /**
     * id and the counters default to 0 and the strings to null. The setters store counts as given,
     * with no check against targetCount or processedCount.
     */
    private long id;
    private String ruleId;
    private long triggerTime;
    private int targetCount;
    private int successCount;
    private int failedCount;
    private int processedCount;
    /**
     * The snapshot and the target lists are kept as plain strings; this class neither parses nor
     * validates them.
     */
    private String ruleSnapshot;
    private String remainingTargets;
    private String failedTargets;
    private int status;
    private long resumeAt;
    private String executionKey;
    /**
     * isNewExecution returns false unless setNewExecution(true) was called.
     */
    private boolean newExecution;

    public String getExecutionKey() {
        return executionKey;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public String getFailedTargets() {
        return failedTargets;
    }

    public long getId() {
        return id;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    public String getRemainingTargets() {
        return remainingTargets;
    }

    public long getResumeAt() {
        return resumeAt;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getRuleSnapshot() {
        return ruleSnapshot;
    }

    public int getStatus() {
        return status;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public boolean isNewExecution() {
        return newExecution;
    }

    public void setExecutionKey(String executionKey) {
        this.executionKey = executionKey;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void setFailedTargets(String failedTargets) {
        this.failedTargets = failedTargets;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNewExecution(boolean newExecution) {
        this.newExecution = newExecution;
    }

    public void setProcessedCount(int processedCount) {
        this.processedCount = processedCount;
    }

    public void setRemainingTargets(String remainingTargets) {
        this.remainingTargets = remainingTargets;
    }

    public void setResumeAt(long resumeAt) {
        this.resumeAt = resumeAt;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setRuleSnapshot(String ruleSnapshot) {
        this.ruleSnapshot = ruleSnapshot;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setTargetCount(int targetCount) {
        this.targetCount = targetCount;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }
}
