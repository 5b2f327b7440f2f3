/*
 * Holds an alarm widget's settings as public fields with defaults. ClassDatabase stores each
 * number or text field as a column of the ClassComponentAlarmView table, and commandsList as rows
 * of the ClassCommand table linked by parentID. A widget added from the menu starts with exactly
 * these defaults, since ActivityMain inserts a fresh object.
 */
package com.lorvovik.virtuino_hmi;

import android.graphics.Color;

import java.util.ArrayList;

/** The settings of an alarm widget (CustomView_alarm). */
public class ClassComponentAlarmView implements Cloneable {
    public int ID;
    public int panelID;
    public int viewOrder;
    public double x;
    public double y;
    public int sizeX = 200;
    public int sizeY = 60;
    public String name = "Alarm";
    public int serverID;
    /**
     * 1010 is the app's memory pin mode in ActivityMain.sendCommandToServer, so a new alarm
     * watches a memory pin.
     */
    public int pinMode = 1010;
    public int pin;
    public int unitID;
    public int registerFormat;
    public int functionID;
    public int refreshTime = 1000;
    public int refreshTime2 = 1000;
    // 0 number, 1 text
    public int valueType;
    public int compareState = 2;
    public double value1;
    public String textAlarmValue = "";
    public double multiplier = 1;
    public int decimal = 1;
    public String symbol = "";
    public String message = "";
    public int alarmFunction = 1;
    public int onOffStatus = 1;
    public int smsFunction;
    public int smsOnOff = 1;
    public int smsDelay = 60000;
    public int emailFunction;
    public int emailOnOff = 1;
    public int emailDelay = 60000;
    public int soundDuration;
    public int soundID;
    public int priority;
    public int soundDurationState;
    // value pin, off at -1
    public int valueServerID;
    public int valuePinMode = -1;
    public int valuePin;
    // disable pin, off at -1
    public int disableServerID;
    public int disabledPinMode = -1;
    public int disabledPin;
    public double disabledState_disabled = 1;
    public double disabledState_hidden = 2;
    public int alwaysHide;
    public int allowUserChangeValue = 1;
    public int isDigitalInput;
    public int longClickTime = 1000;
    // 0 shows the value, otherwise displayText
    public int displayStatus;
    public String displayText = "";
    public double textHeight = 0.4;
    public double textX = 0.5;
    public double textY = 0.5;
    public int fontID;
    public int align;
    public int colorTextNormal = Color.WHITE;
    public int colorTextActive = Color.WHITE;
    public int colorTextDisabled = Color.WHITE;
    public int colorBackgroundNormal = Color.DKGRAY;
    public int colorBackgroundActive = Color.RED;
    public int colorBackgroundDisabled = Color.GRAY;
    public int colorBorder = Color.LTGRAY;
    public int border = 2;
    public int roundCorners = 10;
    /**
     * Stored in the ClassCommand table with this widget's ID as parentID. ClassDatabase.update
     * replaces all those rows each time.
     */
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields, then the list is copied so that adding or removing
        // commands on the clone leaves this list alone. The ClassCommand objects themselves stay
        // shared by both lists.
        ClassComponentAlarmView io = (ClassComponentAlarmView) super.clone();
        io.commandsList = new ArrayList<>(commandsList);
        return io;
    }
}
