package com.brirodor.smslater.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.receivers.AlarmReceiver;
import com.brirodor.smslater.utils.AlarmUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimingRuleTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static Calendar at(String yyyyMMddHHmmss) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss));
        return c;
    }

    private static String fmt(Calendar c) {
        return c == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
    }

    private static TimingRule rule(String startDate, String startTime) {
        TimingRule rule = new TimingRule();
        rule.setType(3);
        rule.setName("rule " + startDate);
        rule.setContent("hello");
        rule.setSendTargetListJson("13800000001");
        rule.setStartDate(startDate);
        rule.setStartTime(startTime);
        return rule;
    }

    @Test
    public void savedRuleGetsItsAlarmAtTheNextTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.SECOND, 7);
        TimingRule rule = rule(new SimpleDateFormat("yyyyMMdd").format(next.getTime()),
                new SimpleDateFormat("HHmm").format(next.getTime()));
        rule.setStartSeconds("7");

        // As the rule editor saves a new rule: store it, then let the rule set its alarm.
        TimingRuleManager manager = new TimingRuleManager();
        manager.insert(app, rule);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        rule.set(app, am);

        ShadowAlarmManager shadow = shadowOf(am);
        assertEquals(1, shadow.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadow.getNextScheduledAlarm();
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(rule.getId(), fired.getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID"));
        assertEquals(rule.getId(), manager.getRule(app, rule.getId()).getId());
    }

    @Test
    public void reschedulingSkipsDisabledRulesAndTheMasterSwitchStopsAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimingRuleManager manager = new TimingRuleManager();
        TimingRule on = rule("20991231", "0800");
        TimingRule off = rule("20991231", "0900");
        off.setEnable(false);
        manager.insert(app, on);
        manager.insert(app, off);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        AlarmUtils.rescheduleAllRules(app);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(at("20991231080000").getTimeInMillis(), alarms.get(0).getTriggerAtMs());

        SettingsStore.getInstance(app).saveValue("autoswitch", "false");
        assertNull(manager.getRule(app, on.getId()).getNext(app));
    }

    @Test
    public void nextTimeForEachRepeatKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 2024-01-01 is a Monday; the search starts on Wednesday 2024-01-10 10:00.
        Calendar after = at("20240110100000");

        TimingRule once = rule("20240110", "0900");
        assertNull("a past one-off has no next run", once.getNext(app, after));
        assertEquals("20240110120000", fmt(rule("20240110", "1200").getNext(app, after)));

        TimingRule minly = repeating();
        minly.setMinly(true);
        minly.setMins(5);
        minly.setSeconds(10);
        assertEquals("20240101091530", fmt(minly.getNext(app, at("20240101091200"))));

        TimingRule hourly = repeating();
        hourly.setHourly(true);
        hourly.setHours(3);
        assertEquals("20240110120000", fmt(hourly.getNext(app, after)));

        TimingRule daily = repeating();
        daily.setDaily(true);
        assertEquals("20240111090000", fmt(daily.getNext(app, after)));

        TimingRule weekly = repeating();
        weekly.setWeekly(true);
        weekly.setWeekListJson("[1,5]");
        assertEquals("monday or friday", "20240112090000", fmt(weekly.getNext(app, after)));

        TimingRule monthly = repeating();
        monthly.setMonthly(true);
        monthly.setMonthListJson("1~5 15");
        assertEquals("20240115090000", fmt(monthly.getNext(app, after)));

        TimingRule yearly = repeating();
        yearly.setYearly(true);
        yearly.setYearDaysRangeJson("3.10~5.2");
        assertEquals("20240310090000", fmt(yearly.getNext(app, after)));
        // A yearly rule keeps firing in the years after its start.
        assertEquals("20270310090000", fmt(yearly.getNext(app, at("20260601000000"))));

        TimingRule ended = repeating();
        ended.setDaily(true);
        ended.setEndDate("20240105");
        assertNull("past its end date", ended.getNext(app, after));

        TimingRule disabled = repeating();
        disabled.setDaily(true);
        disabled.setEnable(false);
        assertNull(disabled.getNext(app, after));
    }

    private static TimingRule repeating() {
        TimingRule rule = rule("20240101", "0900");
        rule.setEndDate("20991231");
        rule.setEndTime("2359");
        return rule;
    }
}
