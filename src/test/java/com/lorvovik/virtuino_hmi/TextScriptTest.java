/*
 * Builds a text-script widget through the panel menu and its settings dialog, then writes memory
 * pins, lets the loop run and reads output pin 1011/9. The tests cover #valueN substitution with
 * per-input decimals, sending only on change, the disable pin, the stored settings and deletion,
 * and resending after resume. The script helper leaves edit mode before it returns, so each test
 * starts outside it.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text script widget, added from the menu and set up through its settings dialog. */
public class TextScriptTest extends Panel {

    /** Adds a script with output 1011/9 and inputs on memory pins: input i on 1010/i, or 1011/i when given as text. */
    CustomView_textScript script(String script, String... inputModesAndDecimals) {
        CustomView_textScript view = add(R.id.menu_addTextScript);
        menu(R.id.menu_editMode);
        tap(view);
        // Output pin mode 1011 and pin 9 make the output pin that every test reads. The width of
        // 150 is checked in settingsDialogStoresAndDeletes.
        fill("Output pin mode", "1011", "Output pin", "9", "Script", script, "Width", "150");
        // Arguments come in pairs of mode and decimals, so row i/2 reads pin i/2+1. The first
        // pair, at i=0, feeds #value1 from pin 1.
        for (int i = 0; i < inputModesAndDecimals.length; i += 2) {
            addRow();
            fill("Input pin mode#" + i / 2, inputModesAndDecimals[i], "Input pin#" + i / 2, "" + (i / 2 + 1), "Decimals#" + i / 2, inputModesAndDecimals[i + 1]);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        // menu(R.id.menu_editMode) toggles edit mode: settingsDialogStoresAndDeletes sees the view
        // GONE after this call and VISIBLE after the next. So this call leaves edit mode.
        menu(R.id.menu_editMode);
        return view;
    }

    @Test
    public void sendsScriptOnChange() {
        script("t=#value1;h=#value2;", "1010", "2", "1011", "0");
        write(0, 1010, 1, 21.456);
        write(0, 1011, 2, "on");
        loop(200);
        // Input 1 has 2 decimals, so 21.456 comes out as 21.46. The text input with 0 decimals
        // passes "on" through unchanged.
        assertEquals("t=21.46;h=on;", pin(0, 1011, 9).text);
        long date = pin(0, 1011, 9).date;
        write(0, 1010, 1, 21.456);
        loop(200);
        // Writing the same value again must not resend, so the output's date stays as it was.
        assertEquals(date, pin(0, 1011, 9).date);
        write(0, 1010, 1, 22);
        loop(200);
        assertEquals("t=22.00;h=on;", pin(0, 1011, 9).text);
    }

    @Test
    public void tenInputsAndLiteralDollar() {
        String[] inputs = new String[20];
        for (int i = 0; i < 20; i += 2) {
            inputs[i] = "1010";
            inputs[i + 1] = "0";
        }
        inputs[0] = "1011";
        // #value10 must be matched whole, not as #value1 followed by 0. The "$1" written to pin
        // 1011/1 must come out as written.
        script("#value1|#value10", inputs);
        write(0, 1011, 1, "$1");
        write(0, 1010, 10, 7);
        loop(200);
        assertEquals("$1|7", pin(0, 1011, 9).text);
    }

    @Test
    public void disablePinHoldsTheScript() {
        CustomView_textScript view = script("x=#value1", "1010", "0");
        // script() left edit mode, so this enters it again to reopen the dialog.
        menu(R.id.menu_editMode);
        tap(view);
        fill("Disable pin mode (-1 off)", "1010", "Disable pin", "5", "Disabled value", "1");
        press(AlertDialog.BUTTON_POSITIVE);
        write(0, 1010, 5, 1);
        write(0, 1010, 1, 3);
        loop(200);
        // While 1010/5 holds the disabled value 1, the output is "x=" without the input's 3.
        // Writing 0 to the disable pin then gives "x=3".
        assertEquals("x=", pin(0, 1011, 9).text);
        write(0, 1010, 5, 0);
        loop(200);
        assertEquals("x=3", pin(0, 1011, 9).text);
    }

    @Test
    public void settingsDialogStoresAndDeletes() {
        CustomView_textScript view = script("a=#value1", "1010", "3");
        // Outside edit mode the widget is hidden.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(150, view.getLayoutParams().width);
        ClassComponentTextScript stored = ActivityMain.controller.getTextScripts(1).get(0);
        assertEquals("a=#value1", stored.script);
        assertEquals(9, stored.pin);
        assertEquals(3, stored.inputList.get(0).decimals);
        menu(R.id.menu_editMode);
        assertEquals(View.VISIBLE, view.getVisibility());
        deleteInDialog(view);
        assertTrue(ActivityMain.controller.getTextScripts(1).isEmpty());
    }

    @Test
    public void decimalsAndResendAfterConnect() {
        script("#value1", "1010", "20");
        write(0, 1010, 1, 2.5);
        loop(200);
        // With 20 decimals the value still comes out as 2.5, not padded with zeros.
        assertEquals("2.5", pin(0, 1011, 9).text);
        write(0, 1011, 9, "changed");
        loop(200);
        assertEquals("changed", pin(0, 1011, 9).text);
        // After pause and resume, the last output 2.5 is sent again and overwrites the "changed"
        // text written to the pin.
        main.pause().resume();
        loop(200);
        assertEquals("2.5", pin(0, 1011, 9).text);
    }
}
