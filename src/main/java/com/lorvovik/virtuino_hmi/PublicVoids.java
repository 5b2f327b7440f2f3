package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PublicVoids {

    /** The value with that many decimals and a dot, rounded half up: 12.345 and 2 give "12.35". */
    public static String getNumberFormat(double value, int decimals) {
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static double round(double value, int decimals) {
        return Double.parseDouble(getNumberFormat(value, decimals));
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Dims an image while it is pressed; returns false so that the click still comes. */
    public static View.OnTouchListener imageViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
            return false;
        }
    };
}
