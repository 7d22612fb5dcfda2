package com.brirodor.smslater.utils;

import android.app.AlarmManager;
import android.content.Context;

import com.brirodor.smslater.App;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;

import java.util.List;

public class AlarmUtils {

    private static TimingRuleManager ruleDao;

    public static TimingRule resolveRule(Context context, TimingRule rule) {
        return null;
    }

    public static void rescheduleAllRules(Context context) {
        try {
            AppLog.logInfo("rescheduleTimingRules");
            if (ruleDao == null) {
                ruleDao = new TimingRuleManager();
            }

            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            List<TimingRule> allRules = ruleDao.getAllRules(context);
            App app = (App) context.getApplicationContext();

            if (allRules != null) {
                for (TimingRule rule : allRules) {
                    if (!rule.isEnable()) {
                        continue;
                    }
                    rule.set(context, alarmManager);
                    AppLog.logInfo("timing rule " + rule.getName()
                            + " rescheduled ok");
                }
            }
            TimingRuleExecutionDao execDao = TimingRuleExecutionDao.getInstance(context);
            List<TimingRuleExecution> resumableExecutions = execDao.getResumable();
            for (TimingRuleExecution execution : resumableExecutions) {
                if (execution.getResumeAt() > 0) {
                    ContinuationAlarms.scheduleContinuation(context, execution.getId(), execution.getResumeAt());
                }
            }
        } catch (Exception ex) {
        }
    }

}
