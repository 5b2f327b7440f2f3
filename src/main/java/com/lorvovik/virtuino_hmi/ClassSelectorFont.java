package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.graphics.Typeface;

public class ClassSelectorFont {
    static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE};

    /** fontID 0 default, 1 sans serif, 2 serif, 3 monospace, in the style (Typeface.NORMAL to BOLD_ITALIC). */
    public static Typeface getFontByID(Context context, int fontID, int style) {
        if (fontID < 0 || fontID >= FONTS.length) fontID = 0;
        return Typeface.create(FONTS[fontID], style);
    }
}
