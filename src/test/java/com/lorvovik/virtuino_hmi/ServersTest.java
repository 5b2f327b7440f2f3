/*
 * Checks server handling and panel-wide switches on ActivityMain. Added servers are named by their
 * number, and their type is looked up by ID. A widget reads a board's pin after the loop runs.
 * Deleting a server either keeps its widgets, cut off with server ID -1 and an error icon, or
 * deletes them. The panel exports to its own database file. The alarm, email and second share
 * switches persist across a recreate and block or allow an alarm's log entry and intents.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Panel host: servers, panel export, notification switches. */
public class ServersTest extends Panel {

    @Test
    public void addServers() {
        // Servers are numbered in the order they are made; an unknown ID such as 99 gives type -1.
        menu(R.id.menu_addServer);
        menu(R.id.menu_addServer);
        ArrayList<ClassServer> servers = ActivityMain.controller.getServers();
        assertEquals("Server 1", servers.get(0).name);
        assertEquals("Server 2", servers.get(1).name);
        assertEquals(0, ActivityMain.controller.getServerType(servers.get(1).ID));
        assertEquals(-1, ActivityMain.controller.getServerType(99));

        CustomView_textVirtual virtual = add(R.id.menu_addTextVirtual);
        virtual.io.serverID = servers.get(1).ID;
        virtual.io.pinMode = 3;
        virtual.setSettings();
        // The board for the second server is written directly. After the loop, the value shows at
        // pin mode 3, pin 0 as 7.
        ActivityMain.boards.get(servers.get(1).ID).write(3, 0, 7, "");
        loop(200);
        assertEquals(7, pin(servers.get(1).ID, 3, 0).value, 0);
    }

    /** Puts a converter, a script and a virtual text on server 1, then deletes the server keeping or deleting them. */
    ArrayList<CustomView_base> deleteServer(int action) {
        menu(R.id.menu_addServer);
        CustomView_textConverter converter = add(R.id.menu_addTextConverter);
        CustomView_textScript script = add(R.id.menu_addTextScript);
        CustomView_textVirtual virtual = add(R.id.menu_addTextVirtual);
        // The three widgets are moved to server 1 and saved with update calls, so the records
        // match the views.
        converter.io.serverID = script.io.serverID = virtual.io.serverID = 1;
        ActivityMain.controller.updateTextConverter(converter.io);
        ActivityMain.controller.updateTextScript(script.io);
        ActivityMain.controller.updateTextVirtual(virtual.io);
        // drawn() returns Robolectric's canvas description, which names the drawn resources.
        // Before the deletion, no error icon appears.
        assertFalse(drawn(virtual).contains("icon_server_error"));
        // The first chooser picks the server (item 0), and the second picks the action: 0 keeps
        // the widgets, 1 deletes them.
        menu(R.id.menu_deleteServer);
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(action);
        assertTrue(ActivityMain.controller.getServers().isEmpty());
        // The server is gone from the database and from the boards map.
        assertFalse(ActivityMain.boards.containsKey(1));
        ArrayList<CustomView_base> views = new ArrayList<>();
        views.add(converter);
        views.add(script);
        views.add(virtual);
        return views;
    }

    @Test
    public void deleteServerKeepingWidgets() {
        ArrayList<CustomView_base> views = deleteServer(0);
        assertEquals(3, activity.RL_panel.getChildCount());
        for (CustomView_base view : views) {
            // Kept widgets lose their server: ID -1 in the view and in each record, and the error
            // icon is drawn.
            assertEquals(-1, view.getServerID());
            assertTrue(drawn(view).contains("icon_server_error"));
        }
        assertEquals(-1, ActivityMain.controller.getTextConverters(1).get(0).serverID);
        assertEquals(-1, ActivityMain.controller.getTextScripts(1).get(0).serverID);
        assertEquals(-1, ActivityMain.controller.getTextVirtuals(1).get(0).serverID);
    }

    @Test
    public void deleteServerWithWidgets() {
        deleteServer(1);
        assertEquals(0, activity.RL_panel.getChildCount());
        assertTrue(ActivityMain.controller.getTextConverters(1).isEmpty());
        assertTrue(ActivityMain.controller.getTextScripts(1).isEmpty());
        assertTrue(ActivityMain.controller.getTextVirtuals(1).isEmpty());
    }

    @Test
    public void exportPanel() {
        add(R.id.menu_addAlarm);
        add(R.id.menu_addTextConverter);
        add(R.id.menu_addTextScript);
        menu(R.id.menu_exportPanel);
        // The export toast ends with the number of widgets exported, here 3, and panel_export.db
        // holds one record of each kind.
        assertEquals(activity.getString(R.string.panel_exported) + 3, ShadowToast.getTextOfLatestToast());
        ClassDatabase export = new ClassDatabase(activity, "panel_export.db");
        assertEquals(1, export.getAlarmViews(1).size());
        assertEquals(1, export.getTextConverters(1).size());
        assertEquals(1, export.getTextScripts(1).size());
    }

    /** Makes the alarm go active, then returns the actions of the intents that it started. */
    ArrayList<String> fire(CustomView_alarm alarm) {
        // Writing -1 and then 5 gives the alarm an inactive reading followed by an active one, so
        // the second write is a change of state.
        write(0, 1010, 0, -1);
        loop(200);
        write(0, 1010, 0, 5);
        loop(200);
        ArrayList<String> actions = new ArrayList<>();
        // main.get() is used so that the intents come from the current activity after a recreate.
        for (Intent intent; (intent = shadowOf(main.get()).getNextStartedActivity()) != null; ) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void switchesStopAlarmsEmailAndTwitter() {
        CustomView_alarm alarm = add(R.id.menu_addAlarm);
        // Both notification functions are turned on in the view and saved.
        alarm.io.emailFunction = alarm.io.smsFunction = 1;
        ActivityMain.controller.updateAlarmView(alarm.io);
        // Each menu item toggles its switch off, and the recreate shows that the off state
        // persists.
        menu(R.id.menu_alarms);
        menu(R.id.menu_email);
        menu(R.id.menu_twitter);
        main.recreate();
        activity = main.get();
        assertEquals(0, ActivityMain.alarmState());
        assertFalse(ActivityMain.emailState());
        assertFalse(ActivityMain.twitterSendState);
        // Runs past the five-second quiet period after connecting, so that only the switches can
        // stop the alarm.
        loop(5100);
        // The recreate replaced the widget, so the new child 0 is taken.
        alarm = (CustomView_alarm) activity.RL_panel.getChildAt(0);
        assertTrue(fire(alarm).isEmpty());
        assertTrue(ActivityMain.alarmList.isEmpty());

        // Toggling the switches back on lets the same change log one entry and start both a SENDTO
        // and a SEND intent.
        menu(R.id.menu_alarms);
        menu(R.id.menu_email);
        menu(R.id.menu_twitter);
        ArrayList<String> actions = fire(alarm);
        assertEquals(1, ActivityMain.alarmList.size());
        assertTrue(actions.contains(Intent.ACTION_SENDTO));
        assertTrue(actions.contains(Intent.ACTION_SEND));
    }
}
