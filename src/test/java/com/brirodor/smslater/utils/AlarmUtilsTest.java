package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static TimingRule sms(int type, String target, String startTime) {
        TimingRule rule = new TimingRule();
        rule.setType(type);
        rule.setName("rule " + startTime);
        rule.setContent("hello");
        rule.setSendTargetListJson(target);
        rule.setStartDate("20991231");
        rule.setStartTime(startTime);
        return rule;
    }

    @Test
    public void aNewRuleClashesOnlyWithAnEnabledStoredOneDoingTheSameAtTheSameMoment() {
        Application app = RuntimeEnvironment.getApplication();
        TimingRuleManager rules = new TimingRuleManager();
        TimingRule stored = sms(3, "13800000001", "0800");
        rules.insert(app, stored);

        TimingRule same = sms(3, "13800000001", "0800");
        assertEquals(stored.getId(), AlarmUtils.resolveRule(app, same).getId());
        // The stored rule itself, being edited, is no clash; nor another time, target or type.
        assertNull(AlarmUtils.resolveRule(app, rules.getRule(app, stored.getId())));
        assertNull(AlarmUtils.resolveRule(app, sms(3, "13800000001", "0900")));
        assertNull(AlarmUtils.resolveRule(app, sms(3, "13800000002", "0800")));
        assertNull(AlarmUtils.resolveRule(app, sms(2, "13800000001", "0800")));

        stored.setEnable(false);
        rules.update(app, stored);
        assertNull(AlarmUtils.resolveRule(app, same));
    }
}
