/*
 * Checks the alarm widget from the user's side through the shared test base. The alarm() helper
 * adds the widget from the menu, fills its settings dialog in edit mode, adds three command rows,
 * saves and leaves edit mode. Each test then writes pin values, runs the main looper so the
 * widget's polling runs, and checks several results: the static ActivityMain.alarmList, toasts,
 * the intents the activity started, the pins written by commands and the stored database record.
 * ActivityMain's static state carries over between steps within a test, and the base clears
 * alarmList before each test.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm widget, added from the menu and set up through its settings dialog. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest extends Panel {

    /**
     * Adds an alarm on memory pin 1010/3 (>= 50) through the menu and its settings dialog, with three
     * commands: compare state 0 writes 1 to pin 10, 1 writes 2 to pin 11, 2 writes 3 to pin 12.
     */
    CustomView_alarm alarm(String... hintsAndTexts) {
        // The widget is taken as the panel's last child, which is where the menu's add puts it.
        CustomView_alarm alarm = add(R.id.menu_addAlarm);
        // Edit mode has to be on so that the tap below selects the widget and opens its settings
        // dialog.
        menu(R.id.menu_editMode);
        tap(alarm);
        fill("Pin", "3", "Value", "50", "Message", "Hot ", "Symbol", "C");
        // Caller pairs are filled after the defaults, so they can override them, for example "Pin
        // mode" set to 1011.
        fill(hintsAndTexts);
        // Each addRow appends an empty row, and the "#i" suffix picks the i-th field with that
        // hint; row 2, for example, gets state 2, pin 12 and value 3.
        for (int i = 0; i < 3; i++) {
            addRow();
            fill("On (0), off (1), disabled (2)#" + i, "" + i, "Command pin#" + i, "" + (10 + i), "Command value#" + i, "" + (i + 1));
        }
        // The positive button saves; press also runs the looper once so posted work finishes
        // before the next step.
        press(AlertDialog.BUTTON_POSITIVE);
        // Leaving edit mode lets the alarm run its normal compare and command logic in the tests.
        menu(R.id.menu_editMode);
        return alarm;
    }

    /** The intents started since the last call, newest first. */
    ArrayList<Intent> intents() {
        ArrayList<Intent> list = new ArrayList<>();
        // Each getNextStartedActivity call takes one intent off Robolectric's queue until it
        // returns null, so the queue is empty afterwards and a later call sees only newer intents.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) list.add(intent);
        return list;
    }

    /**
     * Draws the view into a real ARGB bitmap (native graphics mode) and samples the pixel at x 8,
     * half height. The view must already be laid out, because a zero width or height makes
     * createBitmap throw.
     */
    static int background(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, view.getHeight() / 2);
    }

    @Test
    public void numericAlarmSendsMessagesAndCommands() {
        // Both the email switch and the second share switch are on, so a firing should start two
        // intents.
        CustomView_alarm alarm = alarm("Email (0 off, 1 on)", "1", "Twitter (0 off, 1 on)", "1");
        // 40 is below the set point of 50, so the >= comparison stays inactive and the background
        // stays dark gray.
        write(0, 1010, 3, 40);
        loop(200);
        assertEquals(Color.DKGRAY, background(alarm));
        assertTrue(ActivityMain.alarmList.isEmpty());
        write(0, 1010, 3, 60);
        loop(200);
        assertEquals(Color.RED, background(alarm));
        assertEquals(1, ActivityMain.alarmList.size());
        assertEquals("Hot ", ActivityMain.alarmList.get(0).message);
        assertEquals("60.0", ActivityMain.alarmList.get(0).value);
        // The toast joins the message "Hot ", a space and the value string "60.0", which is why
        // there are two spaces. The intent texts below format the same value as "60" instead.
        assertTrue(ShadowToast.showedToast("Alarm: Hot  60.0C"));
        ArrayList<Intent> intents = intents();
        assertEquals(2, intents.size());
        assertEquals("mailto:", intents.get(0).getDataString());
        assertEquals("Hot 60C", intents.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_SEND, intents.get(1).getAction());
        assertEquals("Alarm: Hot 60C", intents.get(1).getStringExtra(Intent.EXTRA_TEXT));
        // On firing, only the row for state 0 ran: pin 10 holds 1, and a date of 0 on pin 11 shows
        // that it was never written.
        assertEquals(1, pin(0, 1010, 10).value, 0);
        assertEquals(0, pin(0, 1010, 11).date);

        // Falling back to 40 turns the alarm off, so the state 1 row writes 2 to pin 11.
        write(0, 1010, 3, 40);
        loop(200);
        assertEquals(2, pin(0, 1010, 11).value, 0);
        // A second rise logs a second alarm entry, but it starts no new intents.
        write(0, 1010, 3, 60);
        loop(200);
        assertEquals(2, ActivityMain.alarmList.size());
        assertTrue(intents().isEmpty());
    }

    @Test
    public void textAlarmFiresOnItsText() {
        // A text alarm on pin mode 1011 compares the pin's text and fires only when it equals
        // "OPEN".
        alarm("Value type (0 number, 1 text)", "1", "Pin mode", "1011", "Alarm text", "OPEN");
        write(0, 1011, 3, "CLOSED");
        loop(200);
        assertTrue(ActivityMain.alarmList.isEmpty());
        write(0, 1011, 3, "OPEN");
        loop(200);
        assertEquals("OPEN", ActivityMain.alarmList.get(0).value);
    }

    @Test
    public void valuePinSetsTheSetPoint() {
        // With a value pin set, a value written to pin 20 becomes the set point in the view, in
        // its display string and in the stored record.
        CustomView_alarm alarm = alarm("Value pin mode (-1 off)", "1010", "Value pin", "20");
        write(0, 1010, 20, 75);
        loop(200);
        assertEquals(75, alarm.io.value1, 0);
        assertEquals("75.0", alarm.valueString);
        assertEquals(75, ActivityMain.controller.getAlarmViews(1).get(0).value1, 0);
    }

    @Test
    public void disablePinDisablesAndHides() {
        CustomView_alarm alarm = alarm("Disable pin mode (-1 off)", "1010", "Disable pin", "21");
        // Writing 1 to the disable pin runs the state 2 row (3 to pin 12), and the following 60 on
        // the alarm pin logs nothing.
        write(0, 1010, 21, 1);
        loop(200);
        assertEquals(3, pin(0, 1010, 12).value, 0);
        write(0, 1010, 3, 60);
        loop(200);
        assertTrue(ActivityMain.alarmList.isEmpty());
        // Writing 2 hides the widget, and the reading of 60 that was already present is logged at
        // that point.
        write(0, 1010, 21, 2);
        loop(200);
        assertEquals(View.INVISIBLE, alarm.getVisibility());
        assertEquals(1, ActivityMain.alarmList.size());
    }

    @Test
    public void noAlarmForFiveSecondsAfterConnect() {
        alarm();
        // After a pause and resume, alarms are held back for about five seconds: nothing after
        // 4800 ms, and one entry after a total of 5100 ms.
        main.pause().resume();
        write(0, 1010, 3, 60);
        loop(4800);
        assertTrue(ActivityMain.alarmList.isEmpty());
        loop(300);
        assertEquals(1, ActivityMain.alarmList.size());
    }

    @Test
    public void longPressChangesUserSettings() {
        CustomView_alarm alarm = alarm("Email (0 off, 1 on)", "1", "Twitter (0 off, 1 on)", "1", "Value pin mode (-1 off)", "1010", "Value pin", "20");
        // A press held for 1000 ms outside edit mode counts as a long press and opens the user
        // settings dialog instead of the edit dialog.
        touch(alarm, MotionEvent.ACTION_DOWN, 5, 5);
        loop(1000);
        fill("Name", "Tank", "Value", "70");
        ArrayList<View> boxes = new ArrayList<>();
        // The check boxes are found by their visible text "Email" and "SMS" and all unchecked,
        // which stores emailOnOff and smsOnOff as 0.
        dialog().getWindow().getDecorView().findViewsWithText(boxes, "Email", View.FIND_VIEWS_WITH_TEXT);
        dialog().getWindow().getDecorView().findViewsWithText(boxes, "SMS", View.FIND_VIEWS_WITH_TEXT);
        for (View box : boxes) ((CheckBox) box).setChecked(false);
        press(AlertDialog.BUTTON_POSITIVE);
        // The new value 70 becomes the set point and is also written out to value pin 20.
        assertEquals("70.0", alarm.valueString);
        assertEquals(70, pin(0, 1010, 20).value, 0);
        ClassComponentAlarmView stored = ActivityMain.controller.getAlarmViews(1).get(0);
        assertEquals("Tank", stored.name);
        assertEquals(70, stored.value1, 0);
        assertEquals(0, stored.emailOnOff);
        assertEquals(0, stored.smsOnOff);
        assertEquals(1, stored.onOffStatus);
    }

    @Test
    public void settingsDialogStoresAndDeletes() {
        // The text "x" is not a number, so the compare field keeps its value 2 (>=), as the stored
        // compareState shows.
        CustomView_alarm alarm = alarm("Name", "Boiler", "Width", "150", "Compare (0 =, 1 !=, 2 >=, 3 <=, 4 >, 5 <)", "x");
        assertEquals(150, alarm.getLayoutParams().width);
        ClassComponentAlarmView stored = ActivityMain.controller.getAlarmViews(1).get(0);
        assertEquals("Boiler", stored.name);
        assertEquals(50, stored.value1, 0);
        assertEquals(2, stored.compareState);
        // The rows are stored in the order they were added, so the third command keeps pin 12.
        assertEquals(3, stored.commandsList.size());
        assertEquals(12, stored.commandsList.get(2).pin);
        deleteInDialog(alarm);
        assertTrue(ActivityMain.controller.getAlarmViews(1).isEmpty());
    }

    @Test
    public void firesOnEdgesAndPollsByRefreshTime() {
        CustomView_alarm alarm = alarm();
        // Going from 60 to 70 keeps the alarm active, so only the first change from off to on logs
        // an entry, and the state 1 row never writes pin 11.
        write(0, 1010, 3, 60);
        loop(200);
        write(0, 1010, 3, 70);
        loop(200);
        assertEquals(1, ActivityMain.alarmList.size());
        assertEquals(0, pin(0, 1010, 11).date);

        // Moved to pin mode 0 on server 1 so the shared polling check applies. The lambda calls
        // setSettings after each refreshTime change so that the widget uses the new value.
        alarm.io.pinMode = 0;
        alarm.io.serverID = 1;
        assertPollsByRefreshTime(alarm, t -> {
            alarm.io.refreshTime = t;
            alarm.setSettings();
        });
    }
}
