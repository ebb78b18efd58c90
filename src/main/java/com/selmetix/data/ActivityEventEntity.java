/*
 * Holds one event name string, such as ActivityEventConstants.AppEnterBackground, as the object
 * DataApplication posts on EventBus.
 */
package com.selmetix.data;

public class ActivityEventEntity {
    private String eventName;
    public ActivityEventEntity(){}

    public ActivityEventEntity(String eventConstants){
        this();
        setEventName(eventConstants);
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
