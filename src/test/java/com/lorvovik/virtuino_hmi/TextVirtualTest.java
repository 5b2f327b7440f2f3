/*
 * Builds virtual-text widgets on pin 1010/4 through the settings dialog, with rows of compare
 * state, two values and a text. It then writes a value and checks which texts a draw puts on a
 * Robolectric canvas. Other tests read back the stored component and its items, the exported copy
 * in a separate database, and cloning with a server set. virtual() leaves edit mode again before
 * it returns.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Virtual text widget, added from the menu and set up through its settings dialog. */
public class TextVirtualTest extends Panel {

    /** Adds a virtual text on memory pin 1010/4 with items: compare state, value 1, value 2, text... */
    CustomView_textVirtual virtual(String... items) {
        CustomView_textVirtual view = add(R.id.menu_addTextVirtual);
        menu(R.id.menu_editMode);
        tap(view);
        fill("Pin", "4", "Width", "160", "Height", "60");
        // Items come in fours, one dialog row each, with the row index after # in each label.
        for (int i = 0; i < items.length; i += 4) {
            addRow();
            int row = i / 4;
            fill("Compare (0-7)#" + row, items[i], "Value 1#" + row, items[i + 1], "Value 2#" + row, items[i + 2], "Text#" + row, items[i + 3]);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        menu(R.id.menu_editMode);
        return view;
    }

    /** The texts that the view draws once the pin holds the value. */
    static String shown(CustomView_textVirtual view, double value) {
        write(0, 1010, 4, value);
        loop(200);
        // A new canvas has an empty shadow text history, so it lists just the texts this draw
        // produced; they are joined with spaces.
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        view.draw(canvas);
        String texts = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts += " " + shadowOf(canvas).getDrawnTextEvent(i).text;
        return texts.trim();
    }

    @Test
    public void showsTextsWhoseConditionHolds() {
        CustomView_textVirtual view = virtual("5", "10", "0", "LOW", "6", "10", "20", "OK", "7", "10", "20", "HIGH");
        // At 5 both row 5 (below 10) and row 7 (outside 10 to 20) hold, so two texts are drawn. At
        // 15 only row 6 (between 10 and 20) holds.
        assertEquals("LOW HIGH", shown(view, 5));
        assertEquals("OK", shown(view, 15));
        assertEquals("HIGH", shown(view, 25));
    }

    @Test
    public void settingsDialogStoresAndDeletes() {
        CustomView_textVirtual view = add(R.id.menu_addTextVirtual);
        menu(R.id.menu_editMode);
        tap(view);
        fill("Server", "2", "Pin mode", "7", "Refresh time ms", "250", "Width", "160", "Height", "60");
        addRow();
        addRow();
        // Two rows are added but only one is filled, and the assertion below expects a single
        // stored item.
        fill("Compare (0-7)", "6", "Value 1", "1.5", "Value 2", "9", "Text", "ON", "Font size", "30", "Colour", "#FF00FF00");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(160, view.getLayoutParams().width);
        assertEquals(60, view.getLayoutParams().height);
        ClassComponentTextVirtual stored = ActivityMain.controller.getTextVirtuals(1).get(0);
        assertEquals(2, stored.serverID);
        assertEquals(7, stored.pinMode);
        assertEquals(250, stored.refreshTime);
        assertEquals(1, stored.textListItems.size());
        ClassComponentTextVirtualItem item = stored.textListItems.get(0);
        assertEquals(6, item.compareState);
        assertEquals(1.5, item.value1, 0);
        assertEquals(9, item.value2, 0);
        assertEquals("ON", item.text);
        assertEquals(30, item.fontSize);
        // The colour text "#FF00FF00" is stored as the ARGB int 0xFF00FF00.
        assertEquals(0xFF00FF00, item.color);
        deleteInDialog(view);
        assertTrue(ActivityMain.controller.getTextVirtuals(1).isEmpty());
    }

    @Test
    public void exportWritesTheCopy() {
        CustomView_textVirtual view = virtual("0", "1", "0", "A", "1", "1", "0", "B");
        view.io.serverID = 3;
        menu(R.id.menu_exportPanel);
        // The export writes panel_export.db. The copy there has server 0, though the view's server
        // was set to 3, and it keeps the width of 160.
        ClassComponentTextVirtual copy = new ClassDatabase(activity, "panel_export.db").getTextVirtuals(0).get(0);
        assertEquals(0, copy.serverID);
        assertEquals(160, copy.width);
        assertEquals(2, copy.textListItems.size());
        assertEquals("B", copy.textListItems.get(1).text);
    }

    @Test
    public void compareStates() {
        String[] items = new String[36];
        // Rows for states 0 to 7 use values 10 and 20. The ninth row uses state 9, outside 0-7,
        // and its text S8 is never expected.
        for (int state = 0; state < 9; state++) {
            items[4 * state] = "" + (state == 8 ? 9 : state);
            items[4 * state + 1] = "10";
            items[4 * state + 2] = "20";
            items[4 * state + 3] = "S" + state;
        }
        CustomView_textVirtual view = virtual(items);
        // The expected texts fit these states: 0 equal to value 1, 1 not equal, 2 at least, 3 at
        // most, 4 above, 5 below, 6 between value 1 and value 2 inclusive, 7 outside them. For
        // example, at 10 states 0, 2, 3 and 6 hold.
        assertEquals("S1 S3 S5 S7", shown(view, 5));
        assertEquals("S0 S2 S3 S6", shown(view, 10));
        assertEquals("S1 S2 S4 S6", shown(view, 20));
        assertEquals("S1 S2 S4 S7", shown(view, 25));
    }

    @Test
    public void clonesRemapServer() {
        // With no items, the dialog is saved with no rows before the server is set to 2 for the
        // shared Panel check.
        CustomView_textVirtual view = virtual();
        view.io.serverID = 2;
        assertClonesRemapServer(view);
    }
}
