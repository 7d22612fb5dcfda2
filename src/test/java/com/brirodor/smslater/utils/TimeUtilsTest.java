package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirodor.base.domain.TimeRange;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.domain.TimingRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static long at(String yyyyMMddHHmm) throws Exception {
        return new SimpleDateFormat("yyyyMMddHHmm").parse(yyyyMMddHHmm).getTime();
    }

    @Test
    public void ruleRunsOnlyInsideItsTimeRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A range as the time-range screen makes it: from and to, no weekdays.
        TimeRange range = new TimeRange();
        range.setTimeFromHour(9);
        range.setTimeFromMin(5);
        range.setTimeToHour(17);
        range.setTimeToMin(30);
        TimingRule rule = new TimingRule();
        assertTrue("no range, no limit", TimeUtils.matchesTimingRule(app, at("202401100300"), rule));
        rule.setTimeRangeJsonString(JsonListUtils.toTimeRangeJson(Collections.singletonList(range)));

        assertTrue(TimeUtils.matchesTimingRule(app, at("202401100905"), rule));
        assertTrue(TimeUtils.matchesTimingRule(app, at("202401101730"), rule));
        assertFalse(TimeUtils.matchesTimingRule(app, at("202401100904"), rule));
        assertFalse(TimeUtils.matchesTimingRule(app, at("202401101731"), rule));
        // A paused send resumes at the next window's start.
        assertEquals(at("202401110905"), TimeUtils.nextRuleTime(at("202401101800"), rule));
        assertEquals(at("202401100905"), TimeUtils.nextRuleTime(at("202401100100"), rule));
    }
}
