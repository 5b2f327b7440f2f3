/*
 * Checks the text converter widget. converter() sets input pin 1011/1, a 500 ms refresh time, a
 * width of 180 and two variables, each with a prefix, a suffix and an output pin. Each test writes
 * a text to the input, runs the looper and reads the cut-out pieces from the output pins. Other
 * tests cover the stored record and the exported copy, deletion, an empty suffix, a missing
 * prefix, and the shared checks for polling and server remapping on clones.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text converter widget, added from the menu and set up through its settings dialog. */
public class TextConverterTest extends Panel {

    /** Adds a converter with input 1011/1 and variables "T=" ";" to 1011/2 and "H=" (suffix given) to 1011/3. */
    CustomView_textConverter converter(String humiditySuffix) throws Exception {
        CustomView_textConverter converter = add(R.id.menu_addTextConverter);
        menu(R.id.menu_editMode);
        tap(converter);
        fill("Pin mode", "1011", "Pin", "1", "Refresh time ms", "500", "Width", "180");
        addRow();
        addRow();
        // Row 0 takes the text between "T=" and ";" into pin 2; row 1 takes the text after "H=" up
        // to the given suffix into pin 3.
        fill("Prefix#0", "T=", "Suffix#0", ";", "Output pin#0", "2", "Prefix#1", "H=", "Suffix#1", humiditySuffix, "Output pin#1", "3");
        press(AlertDialog.BUTTON_POSITIVE);
        menu(R.id.menu_editMode);
        // Lets the real clock advance at least 2 ms before the caller's first write.
        Thread.sleep(2);
        return converter;
    }

    @Test
    public void splitsTextIntoPins() throws Exception {
        converter(";");
        // "T=21;H=40;" yields "21" and "40".
        write(0, 1011, 1, "T=21;H=40;");
        loop(200);
        assertEquals("21", pin(0, 1011, 2).text);
        assertEquals("40", pin(0, 1011, 3).text);
        Thread.sleep(2);
        // A second text replaces both outputs.
        write(0, 1011, 1, "T=22;H=41;");
        loop(200);
        assertEquals("22", pin(0, 1011, 2).text);
        assertEquals("41", pin(0, 1011, 3).text);
    }

    @Test
    public void settingsDialogStoresAndDeletes() throws Exception {
        CustomView_textConverter converter = converter(";");
        // The converter is gone outside edit mode but keeps its width of 180.
        assertEquals(View.GONE, converter.getVisibility());
        assertEquals(180, converter.getLayoutParams().width);
        ClassComponentTextConverter stored = ActivityMain.controller.getTextConverters(1).get(0);
        assertEquals(1011, stored.pinMode);
        assertEquals(1, stored.pin);
        assertEquals(500, stored.refreshTime);
        assertEquals(2, stored.variables.size());
        assertEquals("H=", stored.variables.get(1).prefix);
        assertEquals(3, stored.variables.get(1).pin);
        menu(R.id.menu_exportPanel);
        // The exported copy keeps both variables.
        assertEquals(2, new ClassDatabase(activity, "panel_export.db").getTextConverters(1).get(0).variables.size());
        deleteInDialog(converter);
        assertTrue(ActivityMain.controller.getTextConverters(1).isEmpty());
    }

    @Test
    public void textValueCases() throws Exception {
        // With an empty suffix, the H= piece runs to the end of the text, so pin 3 gets "40;".
        converter("");
        write(0, 1011, 1, "T=21;H=40;");
        loop(200);
        assertEquals("40;", pin(0, 1011, 3).text);
        Thread.sleep(2);
        // "T=21" has no ";" after T= and no "H=" at all, so both outputs become empty.
        write(0, 1011, 1, "T=21");
        loop(200);
        assertEquals("", pin(0, 1011, 2).text);
        assertEquals("", pin(0, 1011, 3).text);
    }

    @Test
    public void pollsByRefreshTimeAndClonesRemapServer() throws Exception {
        CustomView_textConverter converter = converter(";");
        // Pin mode 0 on server 1 is needed for the polling check. The converter is then put on
        // server 2, which the clone check requires.
        converter.io.pinMode = 0;
        converter.io.serverID = 1;
        assertPollsByRefreshTime(converter, t -> {
            converter.io.refreshTime = t;
            converter.setSettings();
        });
        converter.io.serverID = 2;
        assertClonesRemapServer(converter);
    }
}
