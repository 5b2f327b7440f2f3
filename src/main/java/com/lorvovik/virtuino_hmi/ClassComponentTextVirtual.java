/*
 * Holds a virtual text widget's settings and its text items. Unlike the other widget settings, x
 * and y are floats and the size is width and height. ClassDatabase stores textListItems as
 * ClassComponentTextVirtualItem rows linked by parentID.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** The settings of a virtual text widget (CustomView_textVirtual). */
public class ClassComponentTextVirtual implements Cloneable {
    public int ID;
    public int panelID;
    public float x;
    public float y;
    public int width = 120;
    public int height = 40;
    public int serverID;
    public int pinMode = 1010;
    public ArrayList<ClassComponentTextVirtualItem> textListItems = new ArrayList<>();
    public int pin;
    public int viewOrder;
    public int registerFormat;
    public int refreshTime = 1000;
    public int unitID;
    public int functionID;

    /**
     * ClassDatabase.load builds objects through the no-argument constructor, so it must stay. It
     * keeps the field defaults.
     */
    public ClassComponentTextVirtual() {
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show in this object.
     */
    public ClassComponentTextVirtual(int ID, int panelID, float x, float y, int width, int height, int serverID, int pinMode,
                                     ArrayList<ClassComponentTextVirtualItem> textListItems, int pin, int viewOrder,
                                     int registerFormat, int refreshTime, int unitID, int functionID) {
        this.ID = ID;
        this.panelID = panelID;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.serverID = serverID;
        this.pinMode = pinMode;
        this.textListItems = textListItems;
        this.pin = pin;
        this.viewOrder = viewOrder;
        this.registerFormat = registerFormat;
        this.refreshTime = refreshTime;
        this.unitID = unitID;
        this.functionID = functionID;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The list is copied so the clone's items can be added or removed on their own. The item
        // objects, with their paints and positions, stay shared.
        ClassComponentTextVirtual io = (ClassComponentTextVirtual) super.clone();
        io.textListItems = new ArrayList<>(textListItems);
        return io;
    }
}
