/*
 * Maps the widget setting classes to SQLite by reflection. columns picks each class's stored
 * fields, and onCreate makes one table per class in TABLES. insert and update write a container
 * row and then its list items, and load reads rows back into new objects, recursing into list
 * fields by parentID. Most typed methods are thin calls into these generic ones. Connections are
 * cached per file path, so every ClassDatabase on the same file shares one SQLiteDatabase.
 */
package com.lorvovik.virtuino_hmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The panel's SQLite database. Each container has a table of its own name with a column for each of
 * its public fields; the items of a container's list go into the table of their class, with the
 * container's ID in parentID.
 */
public class ClassDatabase extends SQLiteOpenHelper {
    /**
     * onCreate makes a table only for the classes listed here, so a class stored by insert or load
     * must be in this list.
     */
    static final Class<?>[] TABLES = {ClassServer.class, ClassComponentAlarmView.class, ClassCommand.class,
            ClassComponentTextConverter.class, ClassTextConverterItem.class, ClassComponentTextScript.class,
            ClassInputTextScriptVariables.class, ClassComponentTextVirtual.class, ClassComponentTextVirtualItem.class};
    // one connection for each database file, shared by all its ClassDatabases (the views make their own)
    static HashMap<String, SQLiteDatabase> connections = new HashMap<>();
    String path;

    public ClassDatabase(Context context) {
        this(context, "hmi.db");
    }

    public ClassDatabase(Context context, String name) {
        super(context, name, null, 1);
        path = context.getDatabasePath(name).getPath();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = connections.get(path);
        // A cached connection that another helper closed through close() is opened again here.
        if (db == null || !db.isOpen()) connections.put(path, db = super.getWritableDatabase());
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads use the same shared connection as writes.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> c : TABLES) {
            // Strings become TEXT, double and float become REAL, and other primitives INTEGER, in
            // getFields order. Example: "CREATE TABLE ClassComponentTextConverter (ID INTEGER
            // PRIMARY KEY AUTOINCREMENT, parentID INTEGER, panelID INTEGER, ..., x REAL, ...)".
            String sql = "CREATE TABLE " + c.getSimpleName() + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, parentID INTEGER";
            for (Field f : columns(c)) {
                Class<?> type = f.getType();
                sql += ", " + f.getName() + (type == String.class ? " TEXT" : type == double.class || type == float.class ? " REAL" : " INTEGER");
            }
            db.execSQL(sql + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //-------------------------------------------- servers
    public long insertServer(String name, int type) {
        ClassServer server = new ClassServer();
        server.name = name;
        server.type = type;
        // Servers are top-level rows, so parentID is 0.
        return insert(server, 0);
    }

    public ArrayList<ClassServer> getServers() {
        return load(ClassServer.class, null, 0);
    }

    public void deleteServer(int ID) {
        delete(ClassServer.class, ID);
    }

    /** The server's type, -1 when there is no such server. */
    public int getServerType(int ID) {
        // Loads every server and scans them in order.
        for (ClassServer server : getServers()) if (server.ID == ID) return server.type;
        return -1;
    }

    //-------------------------------------------- alarms
    public long insertAlarmView(ClassComponentAlarmView io) {
        return insert(io, 0);
    }

    public void updateAlarmView(ClassComponentAlarmView io) {
        update(io);
    }

    public ArrayList<ClassComponentAlarmView> getAlarmViews(int panelID) {
        return load(ClassComponentAlarmView.class, "panelID", panelID);
    }

    public void updateAlarmViewPosition(int ID, double x, double y) {
        update(ClassComponentAlarmView.class, ID, "x", x, "y", y);
    }

    public void updateAlarmView_viewOrder(int ID, int viewOrder) {
        update(ClassComponentAlarmView.class, ID, "viewOrder", viewOrder);
    }

    public void updateAlarmValue(int ID, double value) {
        update(ClassComponentAlarmView.class, ID, "value1", value);
    }

    public void updateAlarmTextValue(int ID, String text) {
        update(ClassComponentAlarmView.class, ID, "textAlarmValue", text);
    }

    public void updateAlarmUserSettings(int ID, String name, double value1, int onOffStatus, int smsOnOff, int emailOnOff) {
        update(ClassComponentAlarmView.class, ID, "name", name, "value1", value1, "onOffStatus", onOffStatus,
                "smsOnOff", smsOnOff, "emailOnOff", emailOnOff);
    }

    public void deleteAlarmView(int ID) {
        delete(ClassComponentAlarmView.class, ID);
    }

    //-------------------------------------------- text converters
    public long insertTextConverter(ClassComponentTextConverter io) {
        return insert(io, 0);
    }

    public void updateTextConverter(ClassComponentTextConverter io) {
        update(io);
    }

    public ArrayList<ClassComponentTextConverter> getTextConverters(int panelID) {
        return load(ClassComponentTextConverter.class, "panelID", panelID);
    }

    public void updateTextConverter_position(int ID, double x, double y) {
        update(ClassComponentTextConverter.class, ID, "x", x, "y", y);
    }

    public void updateTextConverter_viewOrder(int ID, int viewOrder) {
        update(ClassComponentTextConverter.class, ID, "viewOrder", viewOrder);
    }

    public void clearTextConverterServerID(int ID) {
        // Writes -1 into the row's serverID column only. The widget's other columns stay as they
        // are.
        update(ClassComponentTextConverter.class, ID, "serverID", -1);
    }

    public void deleteTextConverter(int ID) {
        delete(ClassComponentTextConverter.class, ID);
    }

    //-------------------------------------------- text scripts
    public long insertTextScript(ClassComponentTextScript io) {
        return insert(io, 0);
    }

    public void updateTextScript(ClassComponentTextScript io) {
        update(io);
    }

    public ArrayList<ClassComponentTextScript> getTextScripts(int panelID) {
        return load(ClassComponentTextScript.class, "panelID", panelID);
    }

    public void updateTextScriptPosition(int ID, double x, double y) {
        update(ClassComponentTextScript.class, ID, "x", x, "y", y);
    }

    public void updateTextScript_viewOrder(int ID, int viewOrder) {
        update(ClassComponentTextScript.class, ID, "viewOrder", viewOrder);
    }

    public void clearTextScriptServerID(int ID) {
        update(ClassComponentTextScript.class, ID, "serverID", -1);
    }

    public void deleteTextScript(int ID) {
        delete(ClassComponentTextScript.class, ID);
    }

    //-------------------------------------------- virtual texts
    public long insertTextVirtual(ClassComponentTextVirtual io) {
        return insert(io, 0);
    }

    public void updateTextVirtual(ClassComponentTextVirtual io) {
        update(io);
    }

    public ArrayList<ClassComponentTextVirtual> getTextVirtuals(int panelID) {
        return load(ClassComponentTextVirtual.class, "panelID", panelID);
    }

    public void updateTextVirtualPosition(int ID, double x, double y) {
        update(ClassComponentTextVirtual.class, ID, "x", x, "y", y);
    }

    public void updateTextVirtual_viewOrder(int ID, int viewOrder) {
        update(ClassComponentTextVirtual.class, ID, "viewOrder", viewOrder);
    }

    public void clearTextVirtualServerID(int ID) {
        update(ClassComponentTextVirtual.class, ID, "serverID", -1);
    }

    public void deleteTextVirtual(int ID) {
        delete(ClassComponentTextVirtual.class, ID);
    }

    //-------------------------------------------- rows from containers and back
    /** The stored fields: public, not static or transient, a number or a text; ID is the key. */
    static ArrayList<Field> columns(Class<?> c) {
        ArrayList<Field> list = new ArrayList<>();
        for (Field f : c.getFields()) {
            int modifiers = f.getModifiers();
            // ID is left out because the table's own key fills it.
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !f.getName().equals("ID")
                    && (f.getType().isPrimitive() || f.getType() == String.class)) list.add(f);
        }
        return list;
    }

    /** The item class of a list field. */
    static Class<?> itemClass(Field f) {
        // Needs a field declared with a type argument, such as ArrayList<ClassCommand>. A raw
        // ArrayList has no ParameterizedType, so the cast throws.
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    static ContentValues values(Object io) {
        ContentValues cv = new ContentValues();
        try {
            // Each value is written as text. SQLite's column affinity turns "2.5" into a REAL in a
            // REAL column and "1" into an INTEGER in an INTEGER column.
            for (Field f : columns(io.getClass())) cv.put(f.getName(), String.valueOf(f.get(io)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return cv;
    }

    long insert(Object io, long parentID) {
        ContentValues cv = values(io);
        cv.put("parentID", parentID);
        // insert returns the new row ID, or -1 when SQLite rejects the row. The items are then
        // linked to that ID.
        long ID = getWritableDatabase().insert(io.getClass().getSimpleName(), null, cv);
        insertItems(io, ID);
        return ID;
    }

    void insertItems(Object io, long ID) {
        try {
            // Only fields declared exactly as ArrayList count. Each item goes through insert, so
            // an item's own lists are stored as well.
            for (Field f : io.getClass().getFields())
                if (f.getType() == ArrayList.class) for (Object item : (ArrayList<?>) f.get(io)) insert(item, ID);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores all the container's fields and replaces its items. */
    void update(Object io) {
        try {
            int ID = io.getClass().getField("ID").getInt(io);
            getWritableDatabase().update(io.getClass().getSimpleName(), values(io), "ID=?", new String[]{"" + ID});
            // Items are deleted and inserted again rather than matched, so every update gives the
            // item rows new IDs.
            deleteItems(io.getClass(), ID);
            insertItems(io, ID);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the given fields of one row: name, value, name, value... */
    void update(Class<?> c, int ID, Object... namesAndValues) {
        ContentValues cv = new ContentValues();
        // Pairs are read two at a time: ("x", 10.5, "y", 20.0) sets x to "10.5" and y to "20.0".
        // An odd count throws ArrayIndexOutOfBoundsException. List items are left untouched.
        for (int i = 0; i < namesAndValues.length; i += 2) cv.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        getWritableDatabase().update(c.getSimpleName(), cv, "ID=?", new String[]{"" + ID});
    }

    void delete(Class<?> c, int ID) {
        getWritableDatabase().delete(c.getSimpleName(), "ID=?", new String[]{"" + ID});
        // Removes the row, then the item rows that name its ID as parentID.
        deleteItems(c, ID);
    }

    void deleteItems(Class<?> c, int ID) {
        // Deletes only the direct items. Items belonging to those items stay in their tables.
        for (Field f : c.getFields())
            if (f.getType() == ArrayList.class)
                getWritableDatabase().delete(itemClass(f).getSimpleName(), "parentID=?", new String[]{"" + ID});
    }

    /** The rows whose column holds the value (all rows for a null column), in ID order, with their items. */
    <T> ArrayList<T> load(Class<T> c, String column, long value) {
        ArrayList<T> list = new ArrayList<>();
        // A null column means no WHERE clause, so every row comes back. Rows are ordered by ID,
        // which follows insert order for AUTOINCREMENT keys.
        Cursor cursor = getReadableDatabase().query(c.getSimpleName(), null, column == null ? null : column + "=?",
                column == null ? null : new String[]{"" + value}, null, null, "ID");
        try {
            while (cursor.moveToNext()) {
                // The class needs a no-argument constructor, or the reflective exception is
                // rethrown as IllegalStateException.
                T io = c.getDeclaredConstructor().newInstance();
                long ID = cursor.getLong(cursor.getColumnIndex("ID"));
                // getFields includes ID, so the key column fills it through the setInt branch.
                // parentID has no field and is ignored.
                for (Field f : c.getFields()) {
                    Class<?> type = f.getType();
                    int i = cursor.getColumnIndex(f.getName());
                    // A list field is filled by a nested load of its item class by this row's ID.
                    // A field with no column keeps the default set by its constructor, and
                    // transient fields are never read.
                    if (type == ArrayList.class) f.set(io, load(itemClass(f), "parentID", ID));
                    else if (i < 0 || Modifier.isTransient(f.getModifiers())) continue;
                    else if (type == String.class) f.set(io, cursor.getString(i));
                    else if (type == double.class) f.setDouble(io, cursor.getDouble(i));
                    else if (type == float.class) f.setFloat(io, cursor.getFloat(i));
                    else f.setInt(io, cursor.getInt(i));
                }
                list.add(io);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed even when a reflective call throws.
            cursor.close();
        }
        return list;
    }
}
