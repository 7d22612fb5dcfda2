package com.brirodor.smslater.domain;

/**
 * 定时短信任务状态
 */
public enum SmsTaskStatus {
    /**
     * Reordering these changes ordinal() and compareTo results.
     */
    PENDING,   // 待执行
    DOING,     // 正在执行
    PAUSED,    // 暂停
    DONE,      // 已完成
    FAILED     // 执行失败
}
