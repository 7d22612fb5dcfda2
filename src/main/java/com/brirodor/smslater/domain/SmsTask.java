/*
 * Describes one scheduled SMS: the recipient number, the text, the send time in milliseconds and a
 * status from SmsTaskStatus, identified by taskId. The class only stores these values. toString
 * prints the send time through TimeUtils.formatDateTime instead of the raw millisecond count.
 */
package com.brirodor.smslater.domain;

import com.brirodor.smslater.utils.TimeUtils;

public class SmsTask {

    /**
     * taskId defaults to 0, and status stays null until setStatus is called.
     */
    private long taskId;
    private String phone;   // 接收号码
    private String content; // 短信内容
    private long executeAtMillis; // 定时发送时间（毫秒）
    private SmsTaskStatus status; // 任务状态

    public String getContent() {
        return content;
    }

    public long getExecuteAtMillis() {
        return executeAtMillis;
    }

    public String getPhone() {
        return phone;
    }

    public SmsTaskStatus getStatus() {
        return status;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExecuteAtMillis(long executeAtMillis) {
        this.executeAtMillis = executeAtMillis;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(SmsTaskStatus status) {
        this.status = status;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        return "SmsTask{" +
                "taskId=" + taskId +
                ", phone='" + phone + '\'' +
                ", content='" + content + '\'' +
                ", executeAtMillis=" + TimeUtils.formatDateTime(executeAtMillis) +
                ", status=" + status +
                '}';
    }
}
