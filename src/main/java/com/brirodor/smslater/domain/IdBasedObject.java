/*
 * Lets an object expose and replace a string id.
 */
package com.brirodor.smslater.domain;

/**
 * 有ID的对象
 */
public interface IdBasedObject {

    public String getId();

    public void setId(String id);
}
