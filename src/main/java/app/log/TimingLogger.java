package app.log;

import android.content.Context;

import com.brirodor.smslater.R;
import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.domain.AlarmLog;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时规则执行时的日志写入
 */
public class TimingLogger {

    /**
     * Builds e.g. 目标数=5，成功=3，失败=2 for 5 targets, 3 successes and 2 failures. The pending count is
     * added only when positive, and failed numbers only when there are failures and a non-empty
     * list.
     */
    private static String buildSummary(int totalTargets, int successCount, int failCount, int pendingCount,
                                       List<String> filteredNumbers, String successLabel) {
        StringBuilder summary = new StringBuilder();
        summary.append("目标数=").append(totalTargets).append("，")
                .append(successLabel).append("=").append(successCount).append("，")
                .append("失败=").append(failCount);
        if (pendingCount > 0) {
            summary.append("，未执行=").append(pendingCount);
        }
        if (failCount > 0 && filteredNumbers != null && !filteredNumbers.isEmpty()) {
            summary.append("，失败号码=").append(joinNumbers(filteredNumbers));
            // The list may be shorter than the failure count, e.g. 150 failures with 100 numbers
            // listed adds 仅显示前100个.
            if (failCount > filteredNumbers.size()) {
                summary.append("（仅显示前").append(filteredNumbers.size()).append("个）");
            }
        }
        return summary.toString();
    }

    /**
     * Counts every target, without the cap of 100 that parseTargets applies.
     */
    public static int countTargets(String sendTargetJson) {
        return splitTargets(sendTargetJson).size();
    }

    public static List<String> parseTargets(String sendTargetJson) {
        List<String> targets = splitTargets(sendTargetJson);
        // Caps at 100 entries and returns a copy; shorter lists are returned as split.
        if (targets.size() > 100) {
            return new ArrayList<String>(targets.subList(0, 100));
        }
        return targets;

    }

    /**
     * A null target list makes it fall back to the rule's stored target list.
     */
    public static void logRule(Context context, TimingRule rule) {
        logRuleSubmitted(context, rule, null);
    }

    /**
     * Types 3, 4, 6 and 8 record targets and content, with type 6 prefixed by the email title.
     * Type 2 records targets only, and types 5 and 9 record the device as target. Other types
     * record neither. Any exception, a null rule included, is logged and swallowed.
     */
    public static void logRuleSubmitted(Context context, TimingRule rule, String sendTargetList) {
        try {
            AlarmLog alarmLog = new AlarmLog();
            alarmLog.setRuleName(rule.getName());
            if (rule.getType() == 3
                    || rule.getType() == 4
                    || rule.getType() == 8
                    || rule.getType() == 6) {
                alarmLog.setTargets(sendTargetList != null ? sendTargetList : rule.getSendTargetListJson());
                alarmLog.setMessageContent(rule.getRealContent());
                if (rule.getType() == 6) {
                    alarmLog.setMessageContent(rule.getEmailTitle() + ": " + alarmLog.getMessageContent());
                }
            } else if (rule.getType() == 2) {
                if (sendTargetList != null) {
                    alarmLog.setTargets(sendTargetList);
                } else {
                    alarmLog.setTargets(rule.getSendTargetListJson());
                }
            } else if (rule.getType() == 5) {
                alarmLog.setTargets(context.getString(R.string.device));
                alarmLog.setMessageContent(rule.getContentOfRing(context));
            } else if (rule.getType() == 9) {
                alarmLog.setTargets(context.getString(R.string.device));
                alarmLog.setMessageContent(context.getString(R.string.flash_light));
            }
            alarmLog.setMessageType(TimingRule.getRuleTypeString(context, rule.getType()));
            alarmLog.setDatetime(System.currentTimeMillis());
            alarmLog.setEventType("completed");
            alarmLog.setExecutionKey(rule.getKey(context, true));
            alarmLog.setMessage("动作已提交");
            AlarmLogDao.getInstance(context).insert(alarmLog);
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }
    }

    public static void logRuleLifecycle(Context context, TimingRule rule, String eventType, String executionKey,
                                        int totalTargets, int successCount, int failCount, int pendingCount,
                                        List<String> filteredNumbers, String message) {
        try {
            AlarmLog alarmLog = new AlarmLog();
            alarmLog.setRuleName(rule.getName());
            // Only type 3 labels successes 成功; all other types label them 已提交.
            alarmLog.setTargets(buildSummary(totalTargets, successCount, failCount, pendingCount, filteredNumbers,
                    rule.getType() == 3 ? "成功" : "已提交"));
            alarmLog.setMessageContent(rule.getRealContent());
            if (rule.getType() == 6) {
                alarmLog.setMessageContent(rule.getEmailTitle() + ": " + alarmLog.getMessageContent());
            }
            alarmLog.setMessageType(TimingRule.getRuleTypeString(context, rule.getType()));
            alarmLog.setDatetime(System.currentTimeMillis());
            alarmLog.setEventType(eventType);
            alarmLog.setExecutionKey(executionKey);
            // Success requires an event other than blocked or interrupted, plus zero failed and
            // zero pending targets.
            alarmLog.setSuccess(!"blocked".equals(eventType) && !"interrupted".equals(eventType) && failCount == 0 && pendingCount == 0);
            // An explicit message wins. Otherwise a default is set only for failed or pending
            // targets, and no message at all is set.
            if (message != null) {
                alarmLog.setMessage(message);
            } else if (failCount > 0 || pendingCount > 0) {
                alarmLog.setMessage("部分目标发送失败");
            }
            AlarmLogDao.getInstance(context).insert(alarmLog);
        } catch (Exception e) {
            AppLog.logErrorLocal("insert timing lifecycle log failed", e);
        }
    }

    private static String joinNumbers(List<String> numbers) {
        StringBuilder sb = new StringBuilder();
        for (String number : numbers) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(number);
        }
        return sb.toString();
    }

    /**
     * Splits on runs of whitespace, e.g. " 111  222\n333 " gives three entries. Null or blank
     * input gives an empty list.
     */
    private static List<String> splitTargets(String sendTargetJson) {
        List<String> targets = new ArrayList<String>();
        if (sendTargetJson == null || sendTargetJson.trim().isEmpty()) {
            return targets;
        }
        String[] split = sendTargetJson.trim().split("\\s+");
        for (String s : split) {
            if (!s.trim().isEmpty()) {
                targets.add(s.trim());
            }
        }
        return targets;
    }

}
