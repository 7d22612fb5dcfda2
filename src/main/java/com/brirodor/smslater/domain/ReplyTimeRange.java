package com.brirodor.smslater.domain;

/**
 * Element type of the reply time range list JSON; no member is read.
 */
public class ReplyTimeRange {

}
