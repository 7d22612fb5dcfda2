package com.brirodor.smslater.domain;

/**
 * Element type of the monthly forward rank list JSON; no member is read.
 */
public class MonthFwdRankInfo {

}
