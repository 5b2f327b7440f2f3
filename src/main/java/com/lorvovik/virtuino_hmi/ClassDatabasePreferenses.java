/*
 * Stores named integer flags in a one-table SQLite database and reads them back with a fallback.
 * getValue and updateValue do all the database work, and the mqtt, modbus and web pairs wrap them
 * with fixed names.
 */
package com.lorvovik.virtuino_hmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Integer settings in a SQLite table (name, value). The constructor only keeps the context. */
public class ClassDatabasePreferenses extends SQLiteOpenHelper {

    public ClassDatabasePreferenses(Context context) {
        // Schema version 1: onCreate builds the table the first time the database file is opened.
        super(context, "preferences.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each setting has at most one row, which the replace in
        // updateValue relies on.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getValue(String name, int defaultValue) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name=?", new String[]{name});
        try {
            // A name with no row returns the default, and the finally block closes the cursor on
            // both paths.
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public void updateValue(String name, int value) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("value", value);
        // CONFLICT_REPLACE makes a second write with the same name replace the row, so this one
        // call both inserts and updates.
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isMqttSupported() {
        // A flag never written reads 0 and so false; only exactly 1 reads true, so 2 is false.
        return getValue("mqtt", 0) == 1;
    }

    public void updateMqttSupport(int value) {
        updateValue("mqtt", value);
    }

    public boolean isModbusSupported() {
        return getValue("modbus", 0) == 1;
    }

    public void updateModbusSupport(int value) {
        updateValue("modbus", value);
    }

    public boolean isWebSupported() {
        return getValue("web", 0) == 1;
    }

    public void updateWebSupport(int value) {
        updateValue("web", value);
    }
}
