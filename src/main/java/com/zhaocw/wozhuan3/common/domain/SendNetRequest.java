package com.zhaocw.wozhuan3.common.domain;

/**
 * Element type of the net send list JSON; no member is read.
 */
public class SendNetRequest {

}
