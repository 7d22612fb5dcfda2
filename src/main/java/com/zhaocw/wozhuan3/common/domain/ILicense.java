package com.zhaocw.wozhuan3.common.domain;

/**
 * A licence: type 3 = time-limited pro, 4 = lifetime; status 6 = active.
 */
public interface ILicense {

    int getType();

    int getStatus();

    long getActivateTime();

    long getValidateDays();
}
