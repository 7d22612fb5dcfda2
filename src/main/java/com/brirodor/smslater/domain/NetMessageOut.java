package com.brirodor.smslater.domain;

/**
 * A forwarded message sent over the network instead of by SIM.
 */
public class NetMessageOut extends MessageOut {

}
