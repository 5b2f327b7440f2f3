/*
 * Holds one active alarm's details. The constructor copies each argument into the field of the
 * same name. ActivityMain keeps the object in alarmList and shows name, message, value and symbol
 * in a toast. value and symbol are texts joined without a space, so "85" and "%" read "85%".
 */
package com.lorvovik.virtuino_hmi;

/** An alarm that went active, as CustomView_alarm reports it to ActivityMain.addAlarmNew. */
public class ClassAlarmInfo {
    public int ID;
    public String name;
    public long date;
    public int serverID;
    public int pinMode;
    public int pin;
    public int soundDuration;
    public int soundID;
    public int priority;
    public int soundDurationState;
    public String message;
    public String value;
    public String symbol;
    public int mode;

    public ClassAlarmInfo(int ID, String name, long date, int serverID, int pinMode, int pin, int soundDuration, int soundID,
                          int priority, int soundDurationState, String message, String value, String symbol, int mode) {
        this.ID = ID;
        this.name = name;
        this.date = date;
        this.serverID = serverID;
        this.pinMode = pinMode;
        this.pin = pin;
        this.soundDuration = soundDuration;
        this.soundID = soundID;
        this.priority = priority;
        this.soundDurationState = soundDurationState;
        this.message = message;
        this.value = value;
        this.symbol = symbol;
        this.mode = mode;
    }
}
