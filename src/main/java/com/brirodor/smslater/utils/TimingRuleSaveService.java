/*
 * Decides how an edited timing rule may be saved when an earlier execution of it may still be
 * running, then carries out the chosen save. inspect must run first: it compares the stored rule
 * with the edit and the latest execution, picks a Kind, and records target counts and the stored
 * rule's hash. save then accepts only the Choice values that match that Kind. It either runs the
 * rule again through the scheduler in CONTINUE or RESTART mode or reschedules it.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.TimingRuleRepository;
import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;

public final class TimingRuleSaveService {
    public enum Kind { NORMAL, CONTINUE_OR_RESTART, RESTART_ONLY, END_OLD_EXECUTION }
    public enum Choice { SAVE, CONTINUE, RESTART, END_AND_SAVE, CANCEL }
    /**
     * Built only by inspect; hasPendingRestart makes save repeat the future-start check and is
     * passed on to rescheduleRule.
     */
    public static final class SaveState {
        public final Kind kind;
        public final long executionId;
        public final String summary;
        public final int successCount;
        public final int failedCount;
        public final int pendingCount;
        public final int runningCount;
        public final int cancelledCount;
        public final boolean hasPendingRestart;
        // counts is indexed by target status
        private SaveState(Kind kind,long executionId,String summary,int[] counts,boolean restart){this.kind=kind;this.executionId=executionId;this.summary=summary;successCount=counts[2];failedCount=counts[3];pendingCount=counts[0];runningCount=counts[1];cancelledCount=counts[4];hasPendingRestart=restart;}
    }
    private final TimingRuleRepository database;
    private final TimingRuleScheduler executor;
    public TimingRuleSaveService(TimingRuleRepository database,TimingRuleScheduler executor){this.database=database;this.executor=executor;}
    /**
     * Builds the repository and the scheduler from the same context.
     */
    public static TimingRuleSaveService create(Context context){return new TimingRuleSaveService(TimingRuleRepository.create(context),TimingRuleScheduler.create(context));}

    /**
     * Throws when the stored rule is gone. An execution is active when the stored rule dedupes,
     * its status is neither 1 nor 6, and it has pending targets. Active with a changed type or a
     * non-deduping edit gives END_OLD_EXECUTION; otherwise per-target details decide between
     * CONTINUE_OR_RESTART and RESTART_ONLY. A restart also covers a status-1 execution of a
     * same-type edit and requires a future start. Counts come from target statuses, which must be
     * 0 to 4, or else from totals: 10 targets with 7 processed give 3 pending.
     */
    public SaveState inspect(TimingRule rule){TimingRule stored=database.getRule(rule.getId());if(stored==null)throw new IllegalStateException("Rule was deleted");TimingRuleExecution execution=database.getExecution(rule.getId());boolean dedupe=TimingRuleUtils.shouldDedupe(stored);boolean active=dedupe&&execution!=null&&execution.getStatus()!=1&&execution.getStatus()!=6&&database.hasPendingTargets(execution);boolean sameRuleType=TimingRuleUtils.shouldDedupe(rule)&&stored.getType()==rule.getType();boolean restart=dedupe&&execution!=null&&(active||(sameRuleType&&execution.getStatus()==1));Kind kind=!active?Kind.NORMAL:!sameRuleType?Kind.END_OLD_EXECUTION:database.hasTargetDetails(execution.getId())?Kind.CONTINUE_OR_RESTART:Kind.RESTART_ONLY;if(restart)TimingRuleScheduler.requireFutureStart(rule);int[] counts=new int[5];if(execution!=null&&database.hasTargetDetails(execution.getId()))for(TimingExecutionTarget target:database.getTargets(execution.getId()))counts[target.status]++;else if(execution!=null){counts[2]=execution.getSuccessCount();counts[3]=execution.getFailedCount();counts[0]=Math.max(0,execution.getTargetCount()-execution.getProcessedCount());}return new SaveState(kind,execution==null?0:execution.getId(),TimingRuleUtils.computeRuleHash(stored),counts,restart);}

    /**
     * CANCEL returns null before any check, and any other pair outside the four allowed Kind and
     * Choice pairs throws. The future-start check runs again for a pending restart. CONTINUE and
     * RESTART run the rule at once and return it reloaded from the repository; SAVE and
     * END_AND_SAVE go to rescheduleRule.
     */
    public TimingRule save(TimingRule rule,SaveState state,Choice choice)throws InterruptedException{if(choice==Choice.CANCEL)return null;if(state==null||choice==null)throw new IllegalArgumentException("Missing save choice");boolean valid=(state.kind==Kind.NORMAL&&choice==Choice.SAVE)||(state.kind==Kind.CONTINUE_OR_RESTART&&(choice==Choice.CONTINUE||choice==Choice.RESTART))||(state.kind==Kind.RESTART_ONLY&&choice==Choice.RESTART)||(state.kind==Kind.END_OLD_EXECUTION&&choice==Choice.END_AND_SAVE);if(!valid)throw new IllegalArgumentException("Invalid save choice");if(state.hasPendingRestart)TimingRuleScheduler.requireFutureStart(rule);if(choice==Choice.CONTINUE||choice==Choice.RESTART){executor.executeRule(rule,state.executionId,choice==Choice.CONTINUE?TimingRuleResumePlanner.Mode.CONTINUE:TimingRuleResumePlanner.Mode.RESTART,state.summary,true);return database.getRule(rule.getId());}return executor.rescheduleRule(rule,state.executionId,state.summary,state.hasPendingRestart);}
}
