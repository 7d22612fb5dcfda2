/*
 * Models a recorded event with a name, a type code, device and session ids, a time and string
 * properties, and converts single events and lists of events to and from JSON with one shared Gson
 * instance. Equality and hashing go by content: the name when no properties are present, otherwise
 * the properties, so id, type, device, session and time never take part.
 */
package com.brirodor.smslater.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 事件
 */
public class Event {

    private String eventName;

    private int eventType = EVENT_TYPE_NORMAL;
    /**普通事件*/
    public static final int EVENT_TYPE_NORMAL = 0;
    /**session 开始事件*/
    public static final int EVENT_TYPE_SESSION_START = 1;
    /**session 结束事件*/
    public static final int EVENT_TYPE_SESSION_END = 2;
    /**错误事件*/
    public static final int EVENT_TYPE_ERROR = 3;
    /**调试信息*/
    public static final int EVENT_TYPE_DEBUG = 4;
    
    private String id;
    
    private String deviceId;
    private String sessionId;
    /**
     * Starts at construction time, and setDeviceId builds the id from it, so a later setOccurTime
     * leaves an id already built unchanged.
     */
    private long occurTime = System.currentTimeMillis();

    private Map<String, String> eventProps;
    
    public String getDeviceId() {
        return deviceId;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getEventProps() {
        return eventProps;
    }

    public int getEventType() {
        return eventType;
    }

    public String getId() {
        return id;
    }

    public long getOccurTime() {
        return occurTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // The id is the device id followed by the time, e.g. device "d1" at time 1700 gives
        // "d11700"; call setOccurTime first if a chosen time should be part of it.
        this.id = deviceId + occurTime;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventProps(Map<String, String> eventProps) {
        this.eventProps = eventProps;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOccurTime(long occurTime) {
        this.occurTime = occurTime;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String toJson() {
        // Gson skips static fields such as gson and eventListType, so the JSON holds only the
        // instance fields, id and props included.
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return "Event{" +
                "eventName='" + eventName + '\'' +
                ", eventType=" + eventType +
                ", id='" + id + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", occurTime=" + occurTime +
                '}';
    }

    private static Gson gson = new Gson();

    /**
     * The TypeToken keeps the ArrayList<Event> element type that erasure would drop, so toList
     * yields Event objects rather than generic maps.
     */
    private static Type eventListType = new TypeToken<ArrayList<Event>>(){}.getType();

    /**
     * Null in gives null out; an empty list serializes as "[]".
     */
    public static String toEventListString(List<Event> events) {
        if(events == null) {
            return null;
        }
        return gson.toJson(events, eventListType);
    }

    public static List<Event> toList(String strEvents) {
        if(strEvents == null) {
            return null;
        }
        // Null input returns null before Gson is reached; otherwise the result is an
        // ArrayList<Event> as declared by eventListType.
        return gson.fromJson(strEvents, eventListType);
    }

    @Override
    public int hashCode() {
        // Without props only eventName feeds the hash, so eventName must be non-null before such
        // an event goes into a hash-based collection. With props only their count feeds it.
        if (eventProps == null || eventProps.size() == 0) {
            return eventName.hashCode();
        }
        return eventProps.size();
    }

    /**
     * 按内容相等
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event that = (Event) o;

        // All content checks are delegated; because getClass must match, a subclass instance never
        // equals a plain Event.
        if (!eventContentEquals(this, that)) return false;

        return true;
    }

    /**
     * 按内容相等进行比较，忽略key和id等字段
     * @return true if equals
     */
    private boolean eventContentEquals(Event thisEvent, Event targetEvent) {
        // Four outcomes: both prop maps null or empty compares names, and this event's name must
        // then be non-null; exactly one empty gives false; different sizes give false; otherwise
        // keys of this map are compared value by value.
        Map<String, String> thisProps = thisEvent.getEventProps();
        Map<String, String> targetProps = targetEvent.getEventProps();

        boolean thisPropsEmpty = thisProps == null || thisProps.size() == 0;
        boolean targetPropsEmpty = targetProps == null || targetProps.size() == 0;

        boolean all2PropsEmpty = thisPropsEmpty && targetPropsEmpty;
        boolean allNo1PropsEmpty = thisPropsEmpty || targetPropsEmpty;

        if(all2PropsEmpty)
        {
            return thisEvent.getEventName().equals(targetEvent.getEventName());
        }

        if (allNo1PropsEmpty) {
            return false;
        }
        // do not equal if size differ
        if(thisProps.size() != targetProps.size())
        {
            return false;
        }

        boolean valueEquals = true;
        for(String thisKey : thisProps.keySet())
        {
            String targetPropValue = targetProps.get(thisKey);
            String thisPropValue = thisProps.get(thisKey);
            // A value is compared only when both sides hold a non-null one, so a key absent from
            // the other map is passed over: {a=1} and {b=2} have equal size and no shared key, and
            // come out equal.
            if(targetPropValue != null && thisPropValue != null)
            {
                if(!targetPropValue.equals(thisPropValue))
                {
                    valueEquals = false;
                }
            }
        }

        return valueEquals;
    }

}
