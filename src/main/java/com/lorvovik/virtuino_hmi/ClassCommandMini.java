/*
 * Carries one pin command between the widgets and ActivityMain. The pulse reads serverID, pinMode
 * and pin to fetch a reading, and sendCommandToServer stores or writes value and text.
 */
package com.lorvovik.virtuino_hmi;

/** A pin read or write for a server: a number, or a text with the value 1.65656e-10. */
public class ClassCommandMini {
    public int serverID;
    public int pinMode;
    public int pin;
    public double value = 1.65656e-10;
    public String text = "";
    public int unitID;
    public int registerFormat;
    public int functionID;

    public ClassCommandMini(int serverID, int pinMode, int pin, double value, int unitID, int registerFormat, int functionID) {
        this.serverID = serverID;
        this.pinMode = pinMode;
        this.pin = pin;
        this.value = value;
        this.unitID = unitID;
        this.registerFormat = registerFormat;
        this.functionID = functionID;
    }

    /**
     * The text form leaves value at its field default, and unitID, registerFormat and functionID
     * at 0.
     */
    public ClassCommandMini(int serverID, int pinMode, int pin, String text) {
        this.serverID = serverID;
        this.pinMode = pinMode;
        this.pin = pin;
        this.text = text;
    }
}
