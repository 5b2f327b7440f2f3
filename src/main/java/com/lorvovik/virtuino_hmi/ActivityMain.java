/*
 * Runs the single panel screen. onCreate loads the licence and the switches from the preferences,
 * makes one Board for each stored server and adds panel 1's widgets to RL_panel in viewOrder.
 * While the activity is resumed, the pulse runnable repeats on the main thread: it asks each
 * widget which pins it needs, reads them from the boards into pinValues, then calls each widget's
 * lifePulse. Widgets reach this shared state through static members. They read with getPinValue,
 * write with sendCommandToServer, and report alarms, emails and messages. The options menu toggles
 * edit mode and the switches, adds, copies and reorders widgets within the licence limits, and
 * adds or deletes servers.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import board.Board;

/** The launcher: hosts panel 1's widgets, polls the servers' pins and keeps the licence and the switches. */
public class ActivityMain extends Activity {
    /**
     * Set in onCreate and closed in onDestroy. They are static so widgets reach the same database
     * and preferences without a reference to this activity.
     */
    public static ClassDatabase controller;
    public static ClassDatabasePreferenses preferences;
    public static Bitmap noServerBitmap;
    public static boolean editMode = false;
    /**
     * Index of the selected widget among RL_panel's children, or -1 for none. Because it is an
     * index, it must be reset or recomputed whenever children are added, reordered or removed.
     */
    public static int selectedView = -1;
    public static int gridSize = 10;
    public static int minViewDX = 40;
    public static int minViewDY = 40;
    public static float widgetEditFrameWidth = 1;
    /**
     * 1 between onResume and onPause, 0 otherwise.
     */
    public static int connectionState = 0;
    //---------------------------------------- licence
    public static int version_licence = 0;      // 0 free, 1 pro, 2 basic
    public static int activationStatus = 0;
    // alarms, text converters, text scripts, virtual texts that a panel may hold
    public static int[] widgetAvailableCount_free = {5, 2, 2, 5};
    public static int[] widgetAvailableCount_basic = {30, 10, 10, 30};
    static final int[] widgetTypes = {39000, 48000, 45000, 14000};
    public static String SKU_virtuino_pro_product_id_pro = "virtuino_pro_product_id_pro";
    public static String SKU_virtuino_pro_product_id_basic = "virtuino_pro_product_id_basic";
    public static String base64EncodedPublicKey = "";   // no store key here
    public static final int APP_TYPE_MQTT = 1;
    public static final int APP_TYPE_MODBUS = 2;
    public static final int APP_TYPE_WEB = 3;
    public static int appType = 0;
    public static String appNameSecondPart = "HMI";
    //---------------------------------------- alarms and messages
    static boolean alarmsOn = true;
    static boolean emailOn = true;
    public static boolean twitterSendState = true;
    public static ArrayList<ClassAlarmInfo> alarmList = new ArrayList<>();
    //---------------------------------------- pins: "serverID_pinMode_pin" to the last reading
    static HashMap<String, ClassValueUnit> pinValues = new HashMap<>();
    /**
     * Keyed by the server's database ID. LinkedHashMap keeps insertion order, so the pulse polls
     * servers in the order they were added.
     */
    static LinkedHashMap<Integer, Board> boards = new LinkedHashMap<>();
    /**
     * The latest instance, set in onCreate. The static toast and intent helpers use it, so they
     * need onCreate to have run first.
     */
    static ActivityMain activity;
    RelativeLayout RL_panel;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        RL_panel = (RelativeLayout) findViewById(R.id.RL_panel);
        controller = new ClassDatabase(this);
        preferences = new ClassDatabasePreferenses(this);
        noServerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_server_error);
        // Static fields keep their values as long as the process lives, so edit mode, the
        // selection, pinValues and boards are reset here for a fresh instance.
        editMode = false;
        selectedView = -1;
        version_licence = preferences.getValue("version_licence", 0);
        activationStatus = preferences.getValue("activationStatus", 0);
        // The switches are stored as 1 or 0 and default to 1, so all three start on until the menu
        // turns them off.
        alarmsOn = preferences.getValue("alarms", 1) == 1;
        emailOn = preferences.getValue("email", 1) == 1;
        twitterSendState = preferences.getValue("twitter", 1) == 1;
        pinValues.clear();
        boards.clear();
        // One board per stored server, keyed by its ID, so a command naming that serverID finds
        // it.
        for (ClassServer server : controller.getServers()) boards.put(server.ID, new Board());
        //---------------------------------------- panel 1's widgets in view order
        ArrayList<CustomView_base> views = new ArrayList<>();
        for (ClassComponentAlarmView io : controller.getAlarmViews(1)) views.add(new CustomView_alarm(this, io));
        for (ClassComponentTextConverter io : controller.getTextConverters(1)) views.add(new CustomView_textConverter(this, io));
        for (ClassComponentTextScript io : controller.getTextScripts(1)) views.add(new CustomView_textScript(this, io));
        for (ClassComponentTextVirtual io : controller.getTextVirtuals(1)) views.add(new CustomView_textVirtual(this, io));
        // Sorting before adding matters because RelativeLayout draws children in child order, so a
        // higher viewOrder is drawn over lower ones. Example: widgets with orders 2, 0, 1 are
        // added as 0, 1, 2.
        Collections.sort(views, new Comparator<CustomView_base>() {
            @Override
            public int compare(CustomView_base a, CustomView_base b) {
                return Integer.compare(a.getViewOrder(), b.getViewOrder());
            }
        });
        for (CustomView_base view : views) RL_panel.addView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Widgets are connected before the first pulse so they start in the connected state. post
        // queues the pulse instead of running it inside onResume.
        connectionState = 1;
        for (CustomView_base view : widgets()) view.onConnect();
        handler.post(pulse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pulse is removed before the widgets disconnect, so no reads or lifePulse calls run
        // while the activity is paused.
        handler.removeCallbacks(pulse);
        connectionState = 0;
        for (CustomView_base view : widgets()) view.onDisconnect(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        preferences.close();
        controller.close();
    }

    /**
     * Returns a fresh copy of RL_panel's children in child order, so callers may add or remove
     * children while iterating it. Every child must be a CustomView_base, or the cast throws
     * ClassCastException.
     */
    ArrayList<CustomView_base> widgets() {
        ArrayList<CustomView_base> list = new ArrayList<>();
        for (int i = 0; i < RL_panel.getChildCount(); i++) list.add((CustomView_base) RL_panel.getChildAt(i));
        return list;
    }

    /** Every 100 ms: the pins that the widgets ask for are read from the boards, then each widget's lifePulse. */
    Runnable pulse = new Runnable() {
        @Override
        public void run() {
            // uptimeMillis does not jump with clock changes, so widgets get it to time their
            // refreshes. The stored readings are stamped with wall-clock time instead.
            long now = SystemClock.uptimeMillis();
            // The server IDs are copied, so a change to boards during the pass cannot disturb this
            // loop. Each widget is asked once per server for the commands due now. Reads use each
            // command's own serverID, and a command for a server with no board is skipped.
            for (int serverID : new ArrayList<>(boards.keySet())) {
                for (CustomView_base view : widgets()) {
                    ArrayList<ClassCommandMini> list = view.getInfoCommandList(serverID, 0, now);
                    if (list == null) continue;
                    for (ClassCommandMini cmd : list) {
                        Board board = boards.get(cmd.serverID);
                        if (board == null) continue;
                        ClassValueUnit cvu = new ClassValueUnit(board.readValue(cmd.pinMode, cmd.pin), System.currentTimeMillis());
                        cvu.text = board.readText(cmd.pinMode, cmd.pin);
                        // The key has the form serverID_pinMode_pin: server 3, pin mode 1010 and
                        // pin 7 give "3_1010_7". A newer reading replaces the older one.
                        pinValues.put(cmd.serverID + "_" + cmd.pinMode + "_" + cmd.pin, cvu);
                    }
                }
            }
            for (CustomView_base view : widgets()) view.lifePulse();
            // The next pass is scheduled only after this one ends, so the period is 100 ms plus
            // the time the pass takes.
            handler.postDelayed(this, 100);
        }
    };

    //---------------------------------------- pins
    public static ClassValueUnit getPinValueUnit(int pinMode, int pin, int serverID, int unitID) {
        // unitID is not part of the key, so it does not change the result. With no stored reading
        // the answer is a new ClassValueUnit holding 1.65656e-10 and time 0, never null.
        ClassValueUnit cvu = pinValues.get(serverID + "_" + pinMode + "_" + pin);
        return cvu != null ? cvu : new ClassValueUnit(1.65656e-10, 0);
    }

    public static double getPinValue(int pinMode, int pin, int serverID, int unitID) {
        return getPinValueUnit(pinMode, pin, serverID, unitID).value;
    }

    /** Pin modes 1010 (number) and 1011 (text) are the app's memory; other modes go to the server's board. */
    public static void sendCommandToServer(ClassCommandMini cmd) {
        // Memory pins go straight into pinValues under the key the pulse uses, so the next
        // getPinValue sees them without any board. Other modes go to the board of cmd.serverID and
        // are dropped when there is none.
        if (cmd.pinMode == 1010 || cmd.pinMode == 1011) {
            ClassValueUnit cvu = new ClassValueUnit(cmd.value, System.currentTimeMillis());
            cvu.text = cmd.text;
            pinValues.put(cmd.serverID + "_" + cmd.pinMode + "_" + cmd.pin, cvu);
        } else {
            Board board = boards.get(cmd.serverID);
            if (board != null) board.write(cmd.pinMode, cmd.pin, cmd.value, cmd.text);
        }
    }

    //---------------------------------------- rules
    /** compareState: 0 ==, 1 !=, 2 >=, 3 <=, 4 >, 5 <; any other gives false. */
    public static boolean isAlertActive(double value, double setPoint, int compareState) {
        switch (compareState) {
            case 0:
                // The comparisons are exact. Value 25.0 against setPoint 20 gives true with
                // compareState 2 and false with 0.
                return value == setPoint;
            case 1:
                return value != setPoint;
            case 2:
                return value >= setPoint;
            case 3:
                return value <= setPoint;
            case 4:
                return value > setPoint;
            case 5:
                return value < setPoint;
            default:
                return false;
        }
    }

    /** The shortest plain form: 25.0 gives "25", 25.5 gives "25.5". */
    public static String doubleToString(double d) {
        // Double.toString can give exponent form, which toPlainString expands: 1.0E10 becomes
        // "10000000000". d must be finite, because BigDecimal rejects "NaN" and "Infinity" with
        // NumberFormatException.
        return new java.math.BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    public static void setSelectedView(View view) {
        // The view must have a ViewGroup parent. All siblings are invalidated so both the
        // previously selected widget and the new one redraw.
        ViewGroup parent = (ViewGroup) view.getParent();
        selectedView = parent.indexOfChild(view);
        for (int i = 0; i < parent.getChildCount(); i++) parent.getChildAt(i).invalidate();
    }

    //---------------------------------------- alarms and messages
    public static int alarmState() {
        // 1 when alarms are switched on, 0 when off.
        return alarmsOn ? 1 : 0;
    }

    public static boolean emailState() {
        return emailOn;
    }

    public static void addAlarmNew(ClassAlarmInfo info) {
        // alarmList keeps every alarm added. The toast shows name "Tank", message "high", value
        // "85" and symbol "%" as "Tank: high 85%".
        alarmList.add(info);
        PublicVoids.showToast(activity, info.name + ": " + info.message + " " + info.value + info.symbol);
    }

    public static void sendWidgetEmail(String subject, String text) {
        // A bare "mailto:" with ACTION_SENDTO matches only email apps. No recipient is set, so the
        // user enters one in the mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startIntent(intent);
    }

    public static void sendTwitterMessage(String name, String text) {
        // A plain-text share to any app that accepts it, sent as "name: text".
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, name + ": " + text);
        startIntent(intent);
    }

    static void startIntent(Intent intent) {
        try {
            // When no app handles the intent, a toast is shown instead of
            // ActivityNotFoundException ending the app.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PublicVoids.showToast(activity, activity.getString(R.string.no_app));
        }
    }

    //---------------------------------------- licence
    public static void saveVersionLicence(int value) {
        // This only persists the value; callers set version_licence themselves.
        preferences.updateValue("version_licence", value);
    }

    public static void saveActivationStatus(int value) {
        preferences.updateValue("activationStatus", value);
    }

    /** True, and unlocks, when the code is one of ActivityBuy's codes. */
    public static boolean check_buy_or_activation_code(String code) {
        // Codes are tried in this order and the first match wins. A pro code always sets licence
        // 1. A basic code only raises a free licence to 2, so it never lowers pro. Any recognised
        // code returns true even when nothing changed, as with a basic code on a pro licence.
        if (ActivityBuy.isproCode(code)) {
            version_licence = 1;
            saveVersionLicence(1);
        } else if (ActivityBuy.isBasicCode(code)) {
            if (version_licence == 0) {
                version_licence = 2;
                saveVersionLicence(2);
            }
        } else if (ActivityBuy.isActvationCode(code)) {
            activationStatus = 1;
            saveActivationStatus(1);
        } else if (ActivityBuy.isMqttCode(code)) preferences.updateMqttSupport(1);
        else if (ActivityBuy.isModbusCode(code)) preferences.updateModbusSupport(1);
        else if (ActivityBuy.isSeCode(code)) preferences.updateWebSupport(1);
        else return false;
        return true;
    }

    /** False, with a toast and the buy screen, when the panel holds as many widgets of the kind as the licence allows. */
    boolean mayAdd(int kind) {
        // Licence 0 uses the free limits, 2 the basic ones, and any other value none. Example: on
        // a free licence with two widgets of type widgetTypes[1], kind 1 gives 2, which is not
        // below 2, so the toast and buy screen appear and false is returned.
        int[] limits = version_licence == 0 ? widgetAvailableCount_free : version_licence == 2 ? widgetAvailableCount_basic : null;
        int count = 0;
        for (CustomView_base view : widgets()) if (view.getType() == widgetTypes[kind]) count++;
        if (limits == null || count < limits[kind]) return true;
        PublicVoids.showToast(this, getString(R.string.widget_limit));
        startActivity(new Intent(this, ActivityBuy.class));
        return false;
    }

    int nextViewOrder() {
        int order = 0;
        // Returns one above the highest viewOrder, or 0 on an empty panel: orders 0, 3, 1 give 4.
        // New and brought-to-front widgets take this value, so they sort last on the next load.
        for (CustomView_base view : widgets()) order = Math.max(order, view.getViewOrder() + 1);
        return order;
    }

    //---------------------------------------- menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The check marks mirror the static switches that onCreate loaded.
        menu.findItem(R.id.menu_editMode).setChecked(editMode);
        menu.findItem(R.id.menu_alarms).setChecked(alarmsOn);
        menu.findItem(R.id.menu_email).setChecked(emailOn);
        menu.findItem(R.id.menu_twitter).setChecked(twitterSendState);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The bounds check guards against a stale index. Out of range or -1 means nothing is
        // selected.
        CustomView_base selected = selectedView >= 0 && selectedView < RL_panel.getChildCount() ? (CustomView_base) RL_panel.getChildAt(selectedView) : null;
        if (id == R.id.menu_editMode) {
            editMode = !editMode;
            item.setChecked(editMode);
            // Leaving edit mode drops the selection. Each widget then reapplies its settings and
            // redraws for the new mode.
            if (!editMode) selectedView = -1;
            for (CustomView_base view : widgets()) {
                view.setSettings();
                view.invalidate();
            }
        } else if (id == R.id.menu_addAlarm) {
            if (!mayAdd(0)) return true;
            ClassComponentAlarmView io = new ClassComponentAlarmView();
            io.panelID = 1;
            io.viewOrder = nextViewOrder();
            // The new row's ID becomes the setting's ID before the view is made, so the view's
            // later database updates address this row.
            io.ID = (int) controller.insertAlarmView(io);
            RL_panel.addView(new CustomView_alarm(this, io));
        } else if (id == R.id.menu_addTextConverter) {
            if (!mayAdd(1)) return true;
            ClassComponentTextConverter io = new ClassComponentTextConverter();
            io.panelID = 1;
            io.viewOrder = nextViewOrder();
            io.ID = (int) controller.insertTextConverter(io);
            RL_panel.addView(new CustomView_textConverter(this, io));
        } else if (id == R.id.menu_addTextScript) {
            if (!mayAdd(2)) return true;
            ClassComponentTextScript io = new ClassComponentTextScript();
            io.panelID = 1;
            io.viewOrder = nextViewOrder();
            io.ID = (int) controller.insertTextScript(io);
            RL_panel.addView(new CustomView_textScript(this, io));
        } else if (id == R.id.menu_addTextVirtual) {
            if (!mayAdd(3)) return true;
            ClassComponentTextVirtual io = new ClassComponentTextVirtual();
            io.panelID = 1;
            io.viewOrder = nextViewOrder();
            io.ID = (int) controller.insertTextVirtual(io);
            RL_panel.addView(new CustomView_textVirtual(this, io));
        } else if (id == R.id.menu_copyWidget) {
            if (selected == null) return true;
            // kind ends as the position of the selected widget's type in widgetTypes, so the copy
            // counts against that kind's limit.
            int kind = 0;
            while (widgetTypes[kind] != selected.getType()) kind++;
            if (!mayAdd(kind)) return true;
            View copy = selected.cloneOfWidget(controller, 1, 0, 0);
            if (copy != null) RL_panel.addView(copy);
        } else if (id == R.id.menu_bringToFront) {
            if (selected == null) return true;
            // The new order is stored and the view moves to the end of the child list. Its index
            // changes, so setSelectedView recomputes selectedView.
            selected.setViewOrder(nextViewOrder(), controller);
            selected.bringToFront();
            setSelectedView(selected);
        } else if (id == R.id.menu_addServer) {
            // The number follows the server count: with two servers the new one is "Server 3".
            // After a deletion it can repeat a name already in use.
            String name = "Server " + (controller.getServers().size() + 1);
            // The board is keyed by the new row ID, so the next pulse already polls it.
            boards.put((int) controller.insertServer(name, 0), new Board());
        } else if (id == R.id.menu_deleteServer) {
            showDeleteServerDialog();
        } else if (id == R.id.menu_exportPanel) {
            // Deleting the file first leaves the export holding only the current widgets. The new
            // ClassDatabase creates its tables on first use.
            deleteDatabase("panel_export.db");
            ClassDatabase export = new ClassDatabase(this, "panel_export.db");
            for (CustomView_base view : widgets()) view.saveToPanel(export);
            export.close();
            // The toast appends the number of widgets written.
            PublicVoids.showToast(this, getString(R.string.panel_exported) + RL_panel.getChildCount());
        } else if (id == R.id.menu_alarms) {
            alarmsOn = !alarmsOn;
            item.setChecked(alarmsOn);
            // Stored as 1 or 0, the form onCreate reads back.
            preferences.updateValue("alarms", alarmsOn ? 1 : 0);
        } else if (id == R.id.menu_email) {
            emailOn = !emailOn;
            item.setChecked(emailOn);
            preferences.updateValue("email", emailOn ? 1 : 0);
        } else if (id == R.id.menu_twitter) {
            twitterSendState = !twitterSendState;
            item.setChecked(twitterSendState);
            preferences.updateValue("twitter", twitterSendState ? 1 : 0);
        } else if (id == R.id.menu_buy) {
            startActivity(new Intent(this, ActivityBuy.class));
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /** Pick a server, then keep its widgets without a server or delete them; the server and its board go. */
    void showDeleteServerDialog() {
        // servers is final so the click listener uses the same list the names came from. which is
        // an index into it.
        final ArrayList<ClassServer> servers = controller.getServers();
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) names[i] = servers.get(i).name;
        new AlertDialog.Builder(this).setTitle(R.string.menu_delete_server).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int serverID = servers.get(which).ID;
                // Action 0 keeps the widgets and 1 deletes them, following this array's order. The
                // index is passed to clearServer unchanged.
                String[] actions = {getString(R.string.server_keep_widgets), getString(R.string.server_delete_widgets)};
                new AlertDialog.Builder(ActivityMain.this).setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        for (CustomView_base view : widgets()) view.clearServer(serverID, action);
                        controller.deleteServer(serverID);
                        // The board is removed so the pulse stops polling the deleted server.
                        // Clearing widgets can remove children, so the selection index is dropped.
                        boards.remove(serverID);
                        selectedView = -1;
                        for (CustomView_base view : widgets()) view.invalidate();
                    }
                }).show();
            }
        }).show();
    }
}
