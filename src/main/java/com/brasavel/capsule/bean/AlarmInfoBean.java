/*
 * Plain data holder for one alarm: an id, a name, repeat settings kept as an int flag plus a
 * string expression, the alarm time as text, a ring type, an on/off status and a minute count.
 * Every field is read and written only through its own getter and setter, with no checks or
 * conversions, so any range for the ints or any format for the strings must be kept by the code
 * that fills the bean.
 */
package com.brasavel.capsule.bean;

public class AlarmInfoBean {
    private long alarmId;
    private String alarmName;
    private int repeatFlag;
    private String repeatExpression;
    private String alarmTimeStr;
    private int ringType;
    /**
     * Primitive boolean, so a new bean reads as off (false) until setStatus is called; the getter
     * is named getStatus, not isStatus.
     */
    private boolean status;
    private int minuteCount;

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public int getRepeatFlag() {
        return repeatFlag;
    }

    public void setRepeatFlag(int repeatFlag) {
        this.repeatFlag = repeatFlag;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }

    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getAlarmTimeStr() {
        return alarmTimeStr;
    }

    public void setAlarmTimeStr(String alarmTimeStr) {
        this.alarmTimeStr = alarmTimeStr;
    }

    public int getRingType() {
        return ringType;
    }

    public void setRingType(int ringType) {
        this.ringType = ringType;
    }

    public int getMinuteCount() {
        return minuteCount;
    }

    public void setMinuteCount(int minuteCount) {
        this.minuteCount = minuteCount;
    }
}
