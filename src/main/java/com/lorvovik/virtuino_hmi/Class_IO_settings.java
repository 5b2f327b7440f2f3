/*
 * Turns a widget's public fields into an editable form by reflection and writes the form back on
 * OK. Each show method passes showDialog the widget's io object, flat name and label pairs for its
 * fields, the name of its list field with that list's item class and item fields, and a Runnable
 * that stores io through ActivityMain.controller. addFields builds the form and reads values
 * through get. The OK handler writes fields with apply, rebuilds the list from its non-empty rows,
 * and then runs the store, setSettings and invalidate in that order. Every name must match a
 * public field exactly, or get and apply throw.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The widgets' settings dialogs: a labelled field for each setting (the field's hint is its label),
 * and a row of fields for each item of the widget's list, with Add. A row left empty is dropped and a
 * number that doesn't parse keeps the old value. OK stores and redraws, Delete removes the widget.
 */
public class Class_IO_settings {
    /**
     * The dialog and every view in it are created with this context.
     */
    Context context;

    public Class_IO_settings(Context context) {
        this.context = context;
    }

    public void showDialogAlarm(final CustomView_alarm view) {
        // Each name must be a public field of view.io; a misspelled one makes get throw
        // IllegalStateException as soon as the dialog opens.
        showDialog(view, view.io, new String[]{"name", "Name", "serverID", "Server", "pinMode", "Pin mode", "pin", "Pin",
                        "valueType", "Value type (0 number, 1 text)", "compareState", "Compare (0 =, 1 !=, 2 >=, 3 <=, 4 >, 5 <)",
                        "value1", "Value", "textAlarmValue", "Alarm text", "multiplier", "Multiplier", "decimal", "Decimals",
                        "symbol", "Symbol", "message", "Message", "alarmFunction", "Alarm (0 off, 1 on)",
                        "emailFunction", "Email (0 off, 1 on)", "emailDelay", "Email delay ms", "smsFunction", "Twitter (0 off, 1 on)",
                        "smsDelay", "Twitter delay ms", "valueServerID", "Value pin server", "valuePinMode", "Value pin mode (-1 off)",
                        "valuePin", "Value pin", "disableServerID", "Disable pin server", "disabledPinMode", "Disable pin mode (-1 off)",
                        "disabledPin", "Disable pin", "disabledState_disabled", "Disabled state", "disabledState_hidden", "Hidden state",
                        "allowUserChangeValue", "User may change the value (0, 1)", "displayStatus", "Display (0 value, 1 text)",
                        "displayText", "Display text", "sizeX", "Width", "sizeY", "Height", "refreshTime", "Refresh time ms"},
                "commandsList", ClassCommand.class, new String[]{"compareState", "On (0), off (1), disabled (2)",
                        "serverID", "Command server", "pinMode", "Command pin mode", "pin", "Command pin", "commandValue", "Command value"},
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the fields and the list have been written into view.io, so
                        // the stored record already holds the edits.
                        ActivityMain.controller.updateAlarmView(view.io);
                    }
                });
    }

    public void showDialogTextConverterSettings(final CustomView_textConverter view) {
        showDialog(view, view.io, new String[]{"serverID", "Server", "pinMode", "Pin mode", "pin", "Pin",
                        "refreshTime", "Refresh time ms", "sizeX", "Width"},
                "variables", ClassTextConverterItem.class, new String[]{"prefix", "Prefix", "suffix", "Suffix",
                        "serverID", "Output server", "pinMode", "Output pin mode", "pin", "Output pin"},
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.controller.updateTextConverter(view.io);
                    }
                });
    }

    public void showDialogTextScriptSettings(final CustomView_textScript view) {
        // script is a String field, so apply stores its text untrimmed, with its leading and
        // trailing spaces.
        showDialog(view, view.io, new String[]{"serverID", "Server", "pinMode", "Output pin mode", "pin", "Output pin",
                        "script", "Script", "disabledServerID", "Disable pin server",
                        "disabledPinMode", "Disable pin mode (-1 off)", "disabledPin", "Disable pin", "disabledPinValue", "Disabled value",
                        "refreshTime", "Refresh time ms", "sizeX", "Width"},
                "inputList", ClassInputTextScriptVariables.class, new String[]{"serverID", "Input server",
                        "pinMode", "Input pin mode", "pin", "Input pin", "decimals", "Decimals"},
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.controller.updateTextScript(view.io);
                    }
                });
    }

    public void showDialog_TextVirtual_setting(final CustomView_textVirtual view) {
        // Here the size fields are named width and height rather than sizeX and sizeY, matching
        // this io class's public fields.
        showDialog(view, view.io, new String[]{"serverID", "Server", "pinMode", "Pin mode", "pin", "Pin",
                        "refreshTime", "Refresh time ms", "width", "Width", "height", "Height"},
                "textListItems", ClassComponentTextVirtualItem.class, new String[]{"compareState", "Compare (0-7)",
                        "value1", "Value 1", "value2", "Value 2", "text", "Text", "fontSize", "Font size", "color", "Colour"},
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.controller.updateTextVirtual(view.io);
                    }
                });
    }

    /** fields and itemFields: name, label, name, label... */
    void showDialog(final CustomView_base view, final Object io, final String[] fields, final String listName,
                    final Class<?> itemClass, final String[] itemFields, final Runnable save) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // true stacks each field under its label; the list rows below pass false and lay their
        // fields side by side.
        final ArrayList<EditText> edits = addFields(layout, io, fields, true);
        final LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(rows);
        // Each row's EditTexts follow itemFields' names in order, which apply pairs up by index.
        final ArrayList<ArrayList<EditText>> rowEdits = new ArrayList<>();
        // The cast expects the list field to be an ArrayList; each existing item becomes a filled
        // row.
        for (Object item : (ArrayList<?>) get(io, listName)) rowEdits.add(addFields(rows, item, itemFields, false));
        Button add = new Button(context);
        add.setText(R.string.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row passes null, so its fields start empty, and a row still empty on OK is
                // skipped.
                rowEdits.add(addFields(rows, null, itemFields, false));
            }
        });
        layout.addView(add);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        new AlertDialog.Builder(context).setView(scroll)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any reflection failure in this try block ends the OK handler with an
                            // IllegalStateException before the store runs.
                            apply(io, fields, edits);
                            // A fresh list replaces the old one, so clearing a row's text drops
                            // that item, and the order follows the rows on screen.
                            ArrayList<Object> items = new ArrayList<>();
                            for (ArrayList<EditText> row : rowEdits) {
                                boolean empty = true;
                                // A row counts only if some field holds text after trimming, so
                                // rows of spaces are dropped.
                                for (EditText edit : row) if (edit.getText().toString().trim().length() > 0) empty = false;
                                if (empty) continue;
                                // Needs a public no-argument constructor, and a new item keeps its
                                // class defaults for any field that fails to parse: pinMode stays
                                // 1011 for a ClassTextConverterItem.
                                Object item = itemClass.getDeclaredConstructor().newInstance();
                                apply(item, itemFields, row);
                                items.add(item);
                            }
                            io.getClass().getField(listName).set(io, items);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        // The store runs before setSettings and invalidate, so the view is rebuilt
                        // and redrawn from the already edited io.
                        save.run();
                        view.setSettings();
                        view.invalidate();
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete acts at once, with no confirm step here.
                        view.onDelete();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** A field for each name, showing the container's value (none for a new row); a list's row goes side by side. */
    ArrayList<EditText> addFields(LinearLayout parent, Object io, String[] fields, boolean labelled) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(labelled ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ArrayList<EditText> edits = new ArrayList<>();
        // i steps by 2, with fields[i] the name and fields[i + 1] its label; an odd-length array
        // makes fields[i + 1] throw on its last name.
        for (int i = 0; i < fields.length; i += 2) {
            if (labelled) {
                TextView label = new TextView(context);
                label.setText(fields[i + 1]);
                layout.addView(label);
            }
            EditText edit = new EditText(context);
            edit.setHint(fields[i + 1]);
            if (io != null) {
                Object value = get(io, fields[i]);
                // Doubles go through ActivityMain.doubleToString, and names starting with "color"
                // must hold an int shown as #AARRGGBB, such as #FFFF0000 for opaque red, which
                // apply parses back with Color.parseColor.
                if (value instanceof Double) edit.setText(ActivityMain.doubleToString((Double) value));
                else if (fields[i].startsWith("color")) edit.setText(String.format("#%08X", (Integer) value));
                else edit.setText(String.valueOf(value));
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; row fields get width 0 and weight 1 so
            // they share the row equally.
            layout.addView(edit, labelled ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
            edits.add(edit);
        }
        parent.addView(layout);
        return edits;
    }

    /**
     * getField also finds inherited public fields; a missing or non-public name turns into an
     * unchecked IllegalStateException.
     */
    static Object get(Object io, String name) {
        try {
            return io.getClass().getField(name).get(io);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets each field from its text; a number that doesn't parse keeps the old value. */
    static void apply(Object io, String[] fields, ArrayList<EditText> edits) throws ReflectiveOperationException {
        // Edit i pairs with fields[2 * i], since addFields built the edits from the same array in
        // the same order.
        for (int i = 0; i < edits.size(); i++) {
            Field f = io.getClass().getField(fields[2 * i]);
            // Numbers are parsed from the trimmed text, while String fields take the untrimmed
            // text.
            String text = edits.get(i).getText().toString().trim();
            try {
                // "3.5" or "" in an int field throws NumberFormatException, a subclass of
                // IllegalArgumentException, so the int keeps its old value; "#zz" fails in
                // Color.parseColor and keeps it too.
                if (f.getType() == String.class) f.set(io, edits.get(i).getText().toString());
                else if (f.getType() == double.class) f.setDouble(io, Double.parseDouble(text));
                else if (text.startsWith("#")) f.setInt(io, Color.parseColor(text));
                else f.setInt(io, Integer.parseInt(text));
            } catch (IllegalArgumentException e) {
                // keeps the old value
            }
        }
    }
}
