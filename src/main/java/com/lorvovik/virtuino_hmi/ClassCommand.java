package com.lorvovik.virtuino_hmi;

/** An alarm's command. compareState: 0 sent on activation, 1 on deactivation, 2 when disabled by pin. */
public class ClassCommand {
    public int serverID;
    public int pinMode = 1010;
    public int pin;
    public double commandValue;
    public int unitID;
    public int registerFormat;
    public int functionID;
    public int compareState;
}
