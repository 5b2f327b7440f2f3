package com.lorvovik.virtuino_hmi;

/** A text script's input: the pin whose value replaces #valueN in the script. */
public class ClassInputTextScriptVariables {
    public int serverID;
    public int pinMode = 1010;
    public int pin;
    public int unitID;
    public int decimals;
    public int registerFormat;
    public int functionID;
}
