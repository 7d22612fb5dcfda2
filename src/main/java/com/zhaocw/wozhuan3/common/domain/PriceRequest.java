package com.zhaocw.wozhuan3.common.domain;

/**
 * Price query for a subject type and build.
 */
public class PriceRequest {

    private String subjectType;
    private String buildType;

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }
}
