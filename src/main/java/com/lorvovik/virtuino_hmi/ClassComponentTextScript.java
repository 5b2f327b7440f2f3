/*
 * Holds a text script widget's settings and its inputs. ClassDatabase stores the number and text
 * fields as columns, and inputList as ClassInputTextScriptVariables rows linked by parentID.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** The settings of a text script widget (CustomView_textScript). */
public class ClassComponentTextScript implements Cloneable {
    public int ID;
    public int panelID;
    public int viewOrder;
    public double x;
    public double y;
    public int sizeX = 90;
    public int serverID;
    public int pinMode = 1010;
    public int pin;
    public int refreshTime = 1000;
    public String script = "";
    // disable pin, off at -1
    public int disabledServerID;
    public int disabledPinMode = -1;
    public int disabledPin;
    public double disabledPinValue;
    public ArrayList<ClassInputTextScriptVariables> inputList = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The list is copied so the clone can add or drop inputs on its own. The input objects
        // stay shared.
        ClassComponentTextScript io = (ClassComponentTextScript) super.clone();
        io.inputList = new ArrayList<>(inputList);
        return io;
    }
}
