package com.brirodor.smslater.ui.timing;

import static com.brirodor.smslater.AlarmHost.alarmFor;
import static com.brirodor.smslater.AlarmHost.app;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.events;
import static com.brirodor.smslater.AlarmHost.fire;
import static com.brirodor.smslater.AlarmHost.fireWhenDue;
import static com.brirodor.smslater.AlarmHost.soon;
import static com.brirodor.smslater.AlarmHost.inMinutes;
import static com.brirodor.smslater.AlarmHost.rule;
import static com.brirodor.smslater.AlarmHost.runStartedService;
import static com.brirodor.smslater.AlarmHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.RadioStandIn;
import com.brirodor.smslater.db.DatabaseManager;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.receivers.AlarmReceiver;
import com.brirodor.smslater.receivers.TimingRuleContinuationReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A run's progress per target, retry of an uncertain target, and its continuation alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class TimingExecutionProgressActivityTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void progressShowsEachTargetsStatusAndRetryingTheUncertainOneSendsItFromItsContinuationAlarm() throws Exception {
        RadioStandIn.refused = "13800000000";
        TimingRule rule = save(rule(3, "10086 13800000000", "hello", soon()));
        fireWhenDue(alarmFor(AlarmReceiver.class));
        runStartedService();
        await("the run's end", () -> events().contains("completed"));
        assertEquals(1, RadioStandIn.SENT.size());

        TimingExecutionProgressActivity activity = Robolectric.buildActivity(TimingExecutionProgressActivity.class,
                new Intent(app(), TimingExecutionProgressActivity.class).putExtra("ruleId", rule.getId())).setup().get();
        ListView list = activity.findViewById(R.id.progressListView);
        await("two rows", () -> list.getAdapter().getCount() == 3);
        assertEquals("10086 " + activity.getString(R.string.timing_target_status_submitted), row(list, 1));
        assertEquals("13800000000 " + activity.getString(R.string.timing_target_status_uncertain), row(list, 2));

        // The radio is back; the user taps the uncertain target and confirms the retry.
        RadioStandIn.refused = null;
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the continuation alarm", () -> alarmFor(TimingRuleContinuationReceiver.class) != null);

        fire(alarmFor(TimingRuleContinuationReceiver.class));
        await("the resent text", () -> RadioStandIn.SENT.size() == 2 && AlarmHost.count("completed") == 2);
        assertEquals("13800000000", RadioStandIn.SENT.get(1).to);
        assertEquals("hello", RadioStandIn.SENT.get(1).text());
        assertTrue(events().contains("resumed"));
        activity.findViewById(R.id.btnProgressAction).performClick();
        await("the row updated", () -> row(list, 2).endsWith(activity.getString(R.string.timing_target_status_submitted)));
    }

    @Test
    public void aRunOutsideItsTimeRangePausesUntilTheRangeOpensAndAnEarlyContinuationWaitsAgain() throws Exception {
        // The alarm's own time lies in the range (one minute, three minutes ahead); now does not.
        Calendar at = inMinutes(3);
        TimingRule rule = onlyInTheMinuteOf(rule(3, "10086 10010", "later", at), at);
        save(rule);
        fire(alarmFor(AlarmReceiver.class));
        runStartedService();
        await("the pause", () -> events().contains("paused"));
        assertTrue(RadioStandIn.SENT.isEmpty());

        ShadowAlarmManager.ScheduledAlarm continuation = alarmFor(TimingRuleContinuationReceiver.class);
        assertNotNull(continuation);
        assertEquals(at.getTimeInMillis(), continuation.getTriggerAtMs());
        long executionId = shadowOf(continuation.operation).getSavedIntent().getLongExtra("timing_execution_id", -1);
        TimingRuleExecution paused = TimingRuleExecutionDao.getInstance(app()).getById(executionId);
        assertEquals(4, paused.getStatus());
        assertEquals("10086 10010", paused.getRemainingTargets());

        // Fired before the range opens, the continuation sends nothing and waits for the range again.
        AlarmHost.alarmManager().cancel(continuation.operation);
        fire(continuation);
        Thread.sleep(300);
        AlarmHost.idle();
        assertTrue(RadioStandIn.SENT.isEmpty());
        assertEquals(4, TimingRuleExecutionDao.getInstance(app()).getById(executionId).getStatus());
        assertEquals(at.getTimeInMillis(), alarmFor(TimingRuleContinuationReceiver.class).getTriggerAtMs());
    }

    @Test
    public void aRepeatingRulesContinuationSendsItsUntriedTargetsAfterAnEarlierFailure() throws Exception {
        // A daily rule pauses before its range opens; its row then holds one earlier failure.
        Calendar at = inMinutes(3);
        TimingRule rule = rule(3, "10086 10010", "later", at);
        rule.setDaily(true);
        rule.setEndDate(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 7 * 86_400_000L)));
        rule.setEndTime("2359");
        save(onlyInTheMinuteOf(rule, at));
        fire(alarmFor(AlarmReceiver.class));
        runStartedService();
        await("the pause", () -> events().contains("paused"));
        ShadowAlarmManager.ScheduledAlarm continuation = alarmFor(TimingRuleContinuationReceiver.class);
        long executionId = shadowOf(continuation.operation).getSavedIntent().getLongExtra("timing_execution_id", -1);
        TimingRule snapshot = new Gson().fromJson(TimingRuleExecutionDao.getInstance(app()).getById(executionId).getRuleSnapshot(), TimingRule.class);
        snapshot.setTimeRangeJsonString(null);
        ContentValues failedBefore = new ContentValues();
        failedBefore.put("processed_count", 1);
        failedBefore.put("failed_count", 1);
        failedBefore.put("failed_targets", "13800000000");
        failedBefore.put("rule_snapshot", new Gson().toJson(snapshot));
        DatabaseManager.getInstance(app()).openWritable().update("timing_rule_executions", failedBefore,
                "_id=?", new String[]{String.valueOf(executionId)});

        AlarmHost.alarmManager().cancel(continuation.operation);
        fire(continuation);
        await("both untried targets sent", () -> RadioStandIn.SENT.size() == 2);
        assertEquals("10086", RadioStandIn.SENT.get(0).to);
        assertEquals("10010", RadioStandIn.SENT.get(1).to);
    }

    /** The rule may send only within the minute of at, every day, and keeps to that while it runs. */
    private static TimingRule onlyInTheMinuteOf(TimingRule rule, Calendar at) {
        rule.setApplyTimeRangeDuringExecution(true);
        rule.setTimeRangeJsonString("[{\"timeFromHour\":" + at.get(Calendar.HOUR_OF_DAY) + ",\"timeFromMin\":"
                + at.get(Calendar.MINUTE) + ",\"timeToHour\":" + at.get(Calendar.HOUR_OF_DAY) + ",\"timeToMin\":"
                + at.get(Calendar.MINUTE) + ",\"weekDays\":[1,2,3,4,5,6,7]}]");
        return rule;
    }

    /** A row's target and the first line of its body (the status), as the screen draws it. */
    private static String row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        android.view.View view = adapter.getView(position, null, list);
        String body = ((TextView) view.findViewById(android.R.id.text2)).getText().toString();
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + " " + body.split("[\\n·]")[0].trim();
    }
}
