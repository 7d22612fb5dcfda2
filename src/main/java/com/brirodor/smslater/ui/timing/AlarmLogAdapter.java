/*
 * Shows alarm log entries as rows of item_alarm_log in a RecyclerView. setLogs copies the given
 * list and refreshes every row, and getItemCount reports zero until that first call.
 * onBindViewHolder hands each row to fillHolder, which picks the target and content labels by
 * comparing the entry's message type with localized strings. It then sets the status line through
 * getEventText and isErrorEvent. The Context passed to the constructor is kept for every string
 * lookup and for date formatting.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.AlarmLog;
import com.brirodor.smslater.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw adapter type: onCreateViewHolder always returns a LogViewHolder, so onBindViewHolder casts
 * back to it.
 */
public class AlarmLogAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Null until setLogs is called, after which it holds the adapter's own copy of the caller's
     * entries.
     */
    private List logs;
    public AlarmLogAdapter(Context context) {
        this.context = context;
    }
    /**
     * Looks up the six TextViews of a row once when the row is inflated, so binding only sets
     * text, colour and visibility.
     */
    class LogViewHolder extends RecyclerView.ViewHolder {

        protected TextView typeText;
        protected TextView ruleText;
        protected TextView targetsText;
        protected TextView contentText;
        protected TextView timeText;
        protected TextView statusText;


        public LogViewHolder(View v) {
            super(v);
            typeText = v.findViewById(R.id.tvLogMsgType);
            ruleText = v.findViewById(R.id.tvLogRuleName);
            targetsText = v.findViewById(R.id.tvLogTargets );
            contentText = v.findViewById(R.id.tvLogMsgContent);
            timeText = v.findViewById(R.id.tvLogTime);
            statusText = v.findViewById(R.id.tvLogStatus);
        }
    }
    /**
     * 获取事件描述文本
     */
    private String getEventText(String eventType) {
        // Constant-first equals means a null eventType matches nothing and falls through to the
        // null result.
        if ("triggered".equals(eventType)) {
            return context.getString(R.string.alarm_log_triggered);
        } else if ("blocked".equals(eventType)) {
            return context.getString(R.string.alarm_log_blocked);
        } else if ("started".equals(eventType)) {
            return context.getString(R.string.alarm_log_started);
        } else if ("paused".equals(eventType)) {
            return context.getString(R.string.alarm_log_paused);
        } else if ("resumed".equals(eventType)) {
            return context.getString(R.string.alarm_log_resumed);
        } else if ("interrupted".equals(eventType)) {
            return context.getString(R.string.alarm_log_interrupted);
        } else if ("completed".equals(eventType)) {
            return context.getString(R.string.alarm_log_completed);
        }
        // Null means the entry has no known intermediate event, and fillHolder then falls back to
        // the isSuccess flag.
        return null;
    }

    /**
     * 判断事件是否为错误事件（显示红色）
     */
    private boolean isErrorEvent(String eventType) {
        // Blocked and interrupted are drawn in red; fillHolder also draws a completed run with
        // failed or pending targets in red.
        return "blocked".equals(eventType) || "interrupted".equals(eventType);
    }

    /**
     * Each view that any branch changes must be set again in every branch, because rows are
     * recycled and would otherwise keep an earlier entry's values.
     */
    public void fillHolder(LogViewHolder l, int pos){
        // Cast needed because logs is a raw List; pos comes from RecyclerView and stays below
        // getItemCount.
        AlarmLog log = (AlarmLog) logs.get(pos);
        // The stored message type is TimingRule.getRuleTypeString (what TimingLogger writes), so it
        // is compared with those same event strings. A type that matches none of these leaves
        // targets and content as they were last bound in this recycled holder.
        if (log.getMessageType().equals(context.getString(R.string.event_email))) {
            l.targetsText.setText(String.format(context.getString(R.string.msg_target_format), log.getTargets()));
            l.contentText.setText(String.format(context.getString(R.string.msg_content_format), log.getMessageContent()));
            l.contentText.setVisibility(View.VISIBLE);
        } else if (log.getMessageType().equals(context.getString(R.string.event_sms))
                || log.getMessageType().equals(context.getString(R.string.event_call))){
            l.targetsText.setText(String.format(context.getString(R.string.msg_targetsms_format), log.getTargets()));
            // SMS and call rows hide the content line, which is why every branch that shows
            // content sets VISIBLE again.
            l.contentText.setVisibility(View.GONE);
        } else if (log.getMessageType().equals(context.getString(R.string.event_mms))){
            l.targetsText.setText(String.format(context.getString(R.string.msg_targetwx_format), log.getTargets()));
            l.contentText.setText(String.format(context.getString(R.string.msg_content_format), log.getMessageContent()));
            l.contentText.setVisibility(View.VISIBLE);
        } else if (log.getMessageType().equals(context.getString(R.string.event_hangout_chat))){
            l.targetsText.setText(String.format(context.getString(R.string.msg_targetwxacc_format), log.getTargets()));
            l.contentText.setText(String.format(context.getString(R.string.msg_content_format), log.getMessageContent()));
            l.contentText.setVisibility(View.VISIBLE);
        } else if(log.getMessageType().equals(context.getString(R.string.event_ring))
                || log.getMessageType().equals(context.getString(R.string.lock_screen))){
            l.targetsText.setText(String.format(context.getString(R.string.msg_targetalarm_format), log.getTargets()));
            l.contentText.setText(String.format(context.getString(R.string.msg_content_format), log.getMessageContent()));
            l.contentText.setVisibility(View.VISIBLE);
        } else if(log.getMessageType().equals(context.getString(R.string.msg_type_niuliao))){
            // This type shows a fixed label with no target list filled in and hides the content
            // line.
            l.targetsText.setText(context.getString(R.string.msg_targetniuliao_format));
            l.contentText.setVisibility(View.GONE);
        }
        // Rule name and type line are set for every entry, whichever branch matched above.
        l.ruleText.setText(String.format(context.getString(R.string.alarm_rule_name_format), log.getRuleName()));
        l.typeText.setText(String.format(context.getString(R.string.msg_type_format), log.getMessageType()));
        
        // 处理中间事件的显示（使用统一的事件描述方法）
        String eventText = getEventText(log.getEventType());
        if (eventText != null) {
            // The message is appended after a full-width colon only when non-empty; e.g. "paused"
            // with message "" shows only the paused label. getMessage must not return null here,
            // since isEmpty is called on it.
            l.statusText.setText(eventText + (log.getMessage().isEmpty() ? "" : "：" + log.getMessage()));
            // Red for blocked or interrupted, and for completed when isSuccess is false. E.g.
            // "completed" with success false is red, while "triggered" with success false stays
            // black.
            l.statusText.setTextColor(isErrorEvent(log.getEventType())
                    || ("completed".equals(log.getEventType()) && !log.isSuccess()) ? Color.RED : Color.BLACK);
        } else if (log.isSuccess()) {
            l.statusText.setText(context.getString(R.string.alarm_log_success_prefix) + context.getString(R.string.alarm_log_success));
            l.statusText.setTextColor(Color.BLACK);
        } else {
            // Failure reuses the same prefix string, followed by the stored message, in red.
            l.statusText.setText(context.getString(R.string.alarm_log_success_prefix) + log.getMessage());
            l.statusText.setTextColor(Color.RED);
        }
        // The stored datetime goes through TimeUtils with this Context before being placed into
        // the trigger-time format.
        l.timeText.setText(String.format(context.getString(R.string.msg_trigger_time_format),
                TimeUtils.formatDateTimeInContext(context, log.getDatetime())));

    }
    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Inflating with a null parent means the layout_ attributes on the XML root are not
        // applied to the row.
        View layout = inf.inflate(R.layout.item_alarm_log, null);
        LogViewHolder v = new LogViewHolder(layout);
        return v;
    }
    /**
     * Copying means later changes to the caller's list do not reach the adapter until setLogs is
     * called again. A null list fails at addAll.
     */
    public void setLogs(List list) {
        this.logs =new ArrayList();
        this.logs.addAll(list);
        // Full refresh: every visible row is rebound rather than individual changes being
        // reported.
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        // Zero rows before the first setLogs, so the list can be attached before data arrives.
        if(logs!=null){
            return logs.size();
        }else
            return 0;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates LogViewHolder instances.
        fillHolder((LogViewHolder)holder,position);
    }
}
