package com.brirodor.smslater.domain;

/**
 * Element type of the tagged message list JSON; no member is read.
 */
public class TagedMessage {

}
