package com.lorvovik.virtuino_hmi;

import android.graphics.Color;
import android.graphics.Paint;

/** A virtual text's item: its text shows while the pin's value meets compareState with value1 and value2. */
public class ClassComponentTextVirtualItem {
    public String text = "";
    public int fontSize = 20;
    public int color = Color.WHITE;
    public int fontID;
    public int fontType;
    public int align;
    public double value1;
    public double value2;
    public int compareState;
    // set by the view, not stored
    public transient float xpos;
    public transient float yPos;
    public transient Paint paint;
}
