package com.brirodor.smslater.domain;

import com.zhaocw.wozhuan3.common.domain.UseStat;

/**
 * Usage counts shown on the main screen.
 */
public class SMSStat {

    private int alarmCountThisMonth;
    private int alarmCountToday;
    private int smsFwdThisYear;
    private UseStat useStat;

    public int getAlarmCountThisMonth() {
        return alarmCountThisMonth;
    }

    public void setAlarmCountThisMonth(int alarmCountThisMonth) {
        this.alarmCountThisMonth = alarmCountThisMonth;
    }

    public void setAlarmCountToday(int alarmCountToday) {
        this.alarmCountToday = alarmCountToday;
    }

    public void setSmsFwdThisYear(int smsFwdThisYear) {
        this.smsFwdThisYear = smsFwdThisYear;
    }

    public void setUseStat(UseStat useStat) {
        this.useStat = useStat;
    }
}
