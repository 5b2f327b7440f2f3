/*
 * Holds a text converter widget's settings. ClassDatabase stores the number and text fields as
 * columns, and variables as ClassTextConverterItem rows linked by parentID.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** The settings of a text converter widget (CustomView_textConverter). */
public class ClassComponentTextConverter implements Cloneable {
    public int ID;
    public int panelID;
    public int viewOrder;
    public double x;
    public double y;
    public int sizeX = 120;
    public int serverID;
    public int pinMode = 1010;
    public int pin;
    public int unitID;
    public int registerFormat;
    public int functionID;
    public int refreshTime = 1000;
    public ArrayList<ClassTextConverterItem> variables = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The list is copied so the clone's list can change on its own. The items themselves stay
        // shared.
        ClassComponentTextConverter io = (ClassComponentTextConverter) super.clone();
        io.variables = new ArrayList<>(variables);
        return io;
    }
}
