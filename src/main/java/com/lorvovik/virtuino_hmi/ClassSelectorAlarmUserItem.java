/*
 * Builds an alarm-settings dialog in code and returns the edited values through a callback when OK
 * is pressed. addCheckBox creates every check box but attaches only those whose state is shown,
 * and getState maps each box back, so a hidden state returns -1 unchanged. Cancel calls nothing.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The alarm's settings for its user: the name, with inputType 0 the compare sign and the value, and a
 * check box for each on/off state that isn't -1 (-1: not shown, comes back -1).
 */
public class ClassSelectorAlarmUserItem {
    /**
     * Indexed by compareState, from 0 for "=" to 5 for "<".
     */
    static final String[] compareSigns = {"=", "≠", "≥", "≤", ">", "<"};

    public interface CallbackInterface {
        void onSelect(String name, double value, int alarmState, int smsState, int emailState);
    }

    public ClassSelectorAlarmUserItem(Context context, ClassDatabase controller, String name, final double value, int compareState,
                                      final int alarmOnOff, final int smsOnOff, final int emailOnOff, int inputType,
                                      final CallbackInterface callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText ET_name = new EditText(context);
        ET_name.setHint(R.string.name);
        ET_name.setText(name);
        layout.addView(ET_name);
        // Created even when inputType isn't 0, so the OK handler can always read it; left off the
        // layout, it stays empty, the parse fails and the passed value comes back.
        final EditText ET_value = new EditText(context);
        if (inputType == 0) {
            TextView TV_sign = new TextView(context);
            // An out-of-range compareState, such as 6 or -1, leaves the sign blank instead of
            // throwing.
            if (compareState >= 0 && compareState < compareSigns.length) TV_sign.setText(compareSigns[compareState]);
            layout.addView(TV_sign);
            ET_value.setHint(R.string.value);
            ET_value.setText(ActivityMain.doubleToString(value));
            layout.addView(ET_value);
        }
        final CheckBox CB_alarm = addCheckBox(context, layout, R.string.alarm, alarmOnOff);
        final CheckBox CB_sms = addCheckBox(context, layout, R.string.sms, smsOnOff);
        final CheckBox CB_email = addCheckBox(context, layout, R.string.email, emailOnOff);
        new AlertDialog.Builder(context).setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts from the passed value so that any parse failure returns it unchanged;
                // "12,5" with a comma fails and keeps the old value.
                double newValue = value;
                try {
                    newValue = Double.parseDouble(ET_value.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // no value field, or no number: the value stays
                }
                callback.onSelect(ET_name.getText().toString(), newValue, getState(CB_alarm, alarmOnOff),
                        getState(CB_sms, smsOnOff), getState(CB_email, emailOnOff));
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    static CheckBox addCheckBox(Context context, LinearLayout layout, int label, int state) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(label);
        checkBox.setChecked(state == 1);
        // The box is built for every state so the callback always has one to read; only -1 keeps
        // it off the screen.
        if (state != -1) layout.addView(checkBox);
        return checkBox;
    }

    static int getState(CheckBox checkBox, int state) {
        // -1 takes precedence over the box, which the user never saw.
        if (state == -1) return -1;
        return checkBox.isChecked() ? 1 : 0;
    }
}
