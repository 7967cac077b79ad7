package com.brasavel.capsule.bean;

/**
 * Answer of holderAlarm/create and update: the alarm id.
 */
public class AlarmId {

    private long alarmId;

    public long getAlarmId() {
        return alarmId;
    }
}
