package com.lorvovik.virtuino_hmi;

/** A text converter's variable: the text between prefix and suffix goes to this pin. */
public class ClassTextConverterItem {
    public String prefix = "";
    public String suffix = "";
    public int serverID;
    public int pinMode = 1011;
    public int pin;
}
