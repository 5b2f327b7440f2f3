package com.lorvovik.virtuino_hmi;

/** A server (board) of the panel. */
public class ClassServer {
    public int ID;
    public String name = "";
    public int type;
}
