package com.lorvovik.virtuino_hmi;

/**
 * A pin's reading: its number, its text and when it arrived. 1.65656e-10 is the app's "no number"
 * marker: a pin never read has that value, text "" and date 0; a text reading has that value and
 * its text.
 */
public class ClassValueUnit {
    public double value;
    public long date;
    public String text = "";

    public ClassValueUnit(double value, long date) {
        this.value = value;
        this.date = date;
    }
}
