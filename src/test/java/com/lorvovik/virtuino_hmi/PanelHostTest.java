/*
 * Checks ActivityMain as the panel host. Recreating the activity reloads widgets in stored view
 * order, and the loop polls server pins. Edit mode shows hidden widgets, selects a widget on tap
 * and moves it on a delayed drag. The menu adds each widget kind and refuses a sixth widget. Copy
 * and bring-to-front change the panel's children and the stored view order. A last test checks
 * static rules directly: the alarm compare codes, number formatting and the licence code check.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Panel host: start, pulse loop, edit mode, adding, copying and ordering widgets. */
public class PanelHostTest extends Panel {

    @Test
    public void startLoadsPanelInViewOrderAndLoopPollsPins() {
        // Server 1 has to exist so that the virtual text can read pins from it.
        menu(R.id.menu_addServer);
        CustomView_textVirtual virtual = add(R.id.menu_addTextVirtual);
        add(R.id.menu_addTextScript);
        add(R.id.menu_addTextConverter);
        add(R.id.menu_addAlarm);
        virtual.io.serverID = 1;
        virtual.io.pinMode = 0;
        virtual.io.pin = 5;
        ActivityMain.controller.updateTextVirtual(virtual.io);
        // View order 9 is stored for the virtual text, which was added first, so after reloading
        // it is no longer the first child. The type codes below give the expected order.
        virtual.setViewOrder(9, ActivityMain.controller);
        // recreate builds a new activity instance, so the field has to be re-read.
        main.recreate();
        activity = main.get();
        int[] types = {45000, 48000, 39000, 14000};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], ((CustomView_base) activity.RL_panel.getChildAt(i)).getType());

        // A write to server 1 is not readable at once: the pin stays 0 until the loop polls, and
        // it holds 42 with a date after 1100 ms.
        write(1, 0, 5, 42);
        assertEquals(0, pin(1, 0, 5).value, 0);
        loop(1100);
        assertEquals(42, pin(1, 0, 5).value, 0);
        assertTrue(pin(1, 0, 5).date > 0);
        // A text pin on server 1 reads back right after the write, with no loop needed.
        write(1, 1011, 2, "on");
        assertEquals("on", pin(1, 1011, 2).text);
    }

    @Test
    public void editModeShowsSelectsOpensAndMoves() throws Exception {
        CustomView_textConverter converter = add(R.id.menu_addTextConverter);
        CustomView_textScript script = add(R.id.menu_addTextScript);
        CustomView_alarm alarm = add(R.id.menu_addAlarm);
        // Converter and script widgets are gone outside edit mode and show only while editing.
        assertEquals(View.GONE, converter.getVisibility());
        assertEquals(View.GONE, script.getVisibility());
        menu(R.id.menu_editMode);
        assertTrue(ActivityMain.editMode);
        assertEquals(View.VISIBLE, converter.getVisibility());
        assertEquals(View.VISIBLE, script.getVisibility());
        loop(0);

        // selectedView is the child index, and the script is child 1.
        AlertDialog dialog = tap(script);
        assertEquals(1, ActivityMain.selectedView);
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // The widget has to be held past startMoveDelay for the move to drag it. A drag of 57, 33
        // from the press point ends at position 50, 30, and the same numbers are saved to the
        // record.
        touch(alarm, MotionEvent.ACTION_DOWN, 5, 5);
        Thread.sleep(CustomView_base.startMoveDelay + 20);
        touch(alarm, MotionEvent.ACTION_MOVE, 62, 38);
        touch(alarm, MotionEvent.ACTION_UP, 62, 38);
        assertEquals(50, alarm.io.x, 0);
        assertEquals(30, alarm.io.y, 0);
        ClassComponentAlarmView stored = ActivityMain.controller.getAlarmViews(1).get(0);
        assertEquals(50, stored.x, 0);
        assertEquals(30, stored.y, 0);

        // Leaving edit mode clears the selection to -1 and hides the converter again.
        menu(R.id.menu_editMode);
        assertEquals(-1, ActivityMain.selectedView);
        assertEquals(View.GONE, converter.getVisibility());
    }

    @Test
    public void addsEachKindAndFreeLimitOpensBuy() {
        // Every add stores a record and gets a positive ID back.
        int[] ids = {((CustomView_alarm) add(R.id.menu_addAlarm)).io.ID, ((CustomView_textConverter) add(R.id.menu_addTextConverter)).io.ID,
                ((CustomView_textScript) add(R.id.menu_addTextScript)).io.ID, ((CustomView_textVirtual) add(R.id.menu_addTextVirtual)).io.ID};
        for (int id : ids) assertTrue(id > 0);
        assertEquals(1, ActivityMain.controller.getAlarmViews(1).size());
        assertEquals(1, ActivityMain.controller.getTextVirtuals(1).size());

        // A fifth widget is still allowed: five children, and no activity started.
        add(R.id.menu_addTextConverter);
        assertEquals(5, activity.RL_panel.getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A sixth is refused: the panel keeps five children and two converter records, shows the
        // widget_limit toast and opens ActivityBuy.
        add(R.id.menu_addTextConverter);
        assertEquals(5, activity.RL_panel.getChildCount());
        assertEquals(2, ActivityMain.controller.getTextConverters(1).size());
        assertEquals(activity.getString(R.string.widget_limit), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityBuy.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void copyAndBringToFront() {
        CustomView_alarm alarm = add(R.id.menu_addAlarm);
        add(R.id.menu_addTextVirtual);
        menu(R.id.menu_editMode);
        // With no widget selected, copy does nothing and the panel still has two children.
        menu(R.id.menu_copyWidget);
        assertEquals(2, activity.RL_panel.getChildCount());

        ActivityMain.selectedView = 0;
        // Copying child 0 (the alarm) appends the copy at index 2 with a new ID and a second alarm
        // record.
        menu(R.id.menu_copyWidget);
        CustomView_alarm copy = (CustomView_alarm) activity.RL_panel.getChildAt(2);
        assertNotEquals(alarm.io.ID, copy.io.ID);
        assertEquals(2, ActivityMain.controller.getAlarmViews(1).size());

        ActivityMain.selectedView = 0;
        // Bring to front moves the alarm to the last index. The selection follows it to 2, and its
        // stored viewOrder becomes 2.
        menu(R.id.menu_bringToFront);
        assertEquals(alarm, activity.RL_panel.getChildAt(2));
        assertEquals(2, ActivityMain.selectedView);
        assertEquals(2, ActivityMain.controller.getAlarmViews(1).get(0).viewOrder);
    }

    @Test
    public void rules() {
        // Each row is {first, second, code, expected}, with codes 0 =, 1 !=, 2 >=, 3 <=, 4 > and 5
        // <. In {4, 5, 5, 1}, 4 < 5 is active, and the codes 6 and -1 are never active.
        double[][] cases = {{5, 5, 0, 1}, {5, 6, 0, 0}, {5, 6, 1, 1}, {5, 5, 1, 0}, {5, 5, 2, 1}, {4, 5, 2, 0}, {5, 5, 3, 1},
                {6, 5, 3, 0}, {6, 5, 4, 1}, {5, 5, 4, 0}, {4, 5, 5, 1}, {5, 5, 5, 0}, {5, 5, 6, 0}, {5, 5, -1, 0}};
        for (double[] c : cases) assertEquals(c[3] == 1, ActivityMain.isAlertActive(c[0], c[1], (int) c[2]));

        // Whole numbers drop the ".0", so -3.0 gives "-3", while 0.001 keeps its decimals.
        assertEquals("25", ActivityMain.doubleToString(25));
        assertEquals("25.5", ActivityMain.doubleToString(25.5));
        assertEquals("0.001", ActivityMain.doubleToString(0.001));
        assertEquals("-3", ActivityMain.doubleToString(-3.0));

        // Neither code is accepted, and the licence fields stay 0.
        assertFalse(ActivityMain.check_buy_or_activation_code("1234567890"));
        assertFalse(ActivityMain.check_buy_or_activation_code("123"));
        assertEquals(0, ActivityMain.version_licence);
        assertEquals(0, ActivityMain.activationStatus);
    }
}
