package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.IntConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

/** The app as a user has it: ActivityMain started under Robolectric, its menu, its loop and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class Panel {
    ActivityController<ActivityMain> main;
    ActivityMain activity;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = main.get();
        ActivityMain.alarmList.clear();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /** Adds a widget from the menu and returns it. */
    @SuppressWarnings("unchecked")
    <T extends View> T add(int menuID) {
        menu(menuID);
        return (T) activity.RL_panel.getChildAt(activity.RL_panel.getChildCount() - 1);
    }

    static void loop(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void write(int serverID, int pinMode, int pin, double value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(serverID, pinMode, pin, value, 0, 0, 0));
    }

    static void write(int serverID, int pinMode, int pin, String text) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(serverID, pinMode, pin, text));
    }

    static ClassValueUnit pin(int serverID, int pinMode, int pin) {
        return ActivityMain.getPinValueUnit(pinMode, pin, serverID, 0);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** In edit mode: selects the widget and opens its settings dialog. */
    static AlertDialog tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        return dialog();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's fields with that hint, in order. */
    static ArrayList<EditText> fields(String hint) {
        ArrayList<EditText> list = new ArrayList<>();
        find(dialog().getWindow().getDecorView(), hint, list);
        return list;
    }

    static void find(View view, String hint, ArrayList<EditText> list) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) list.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), hint, list);
    }

    /** Fills the dialog's fields: hint, text, hint, text...; a hint with a row number "Prefix#1" picks that row. */
    static void fill(String... hintsAndTexts) {
        for (int i = 0; i < hintsAndTexts.length; i += 2) {
            String[] hint = hintsAndTexts[i].split("#");
            fields(hint[0]).get(hint.length > 1 ? Integer.parseInt(hint[1]) : 0).setText(hintsAndTexts[i + 1]);
        }
    }

    /** What the view draws, as Robolectric's canvas describes it. */
    static String drawn(View view) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** Adds an empty row to the dialog's list. */
    static void addRow() {
        ArrayList<View> buttons = new ArrayList<>();
        dialog().getWindow().getDecorView().findViewsWithText(buttons, "Add", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    /** Delete in the widget's settings dialog (edit mode) takes it off the panel. */
    void deleteInDialog(View view) {
        if (!ActivityMain.editMode) menu(R.id.menu_editMode);
        tap(view);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertNull(view.getParent());
    }

    /** The view, on server 1, polls at most once per 500 ms, once for -2000 and never for -1000. */
    static void assertPollsByRefreshTime(CustomView_base view, IntConsumer setRefreshTime) {
        setRefreshTime.accept(500);
        assertNull(view.getInfoCommandList(2, 0, 10000));
        assertEquals(1, view.getInfoCommandList(1, 0, 10000).size());
        assertNull(view.getInfoCommandList(1, 0, 10400));
        assertEquals(1, view.getInfoCommandList(1, 0, 10501).size());
        setRefreshTime.accept(-2000);
        assertEquals(1, view.getInfoCommandList(1, 0, 20000).size());
        assertNull(view.getInfoCommandList(1, 0, 90000));
        setRefreshTime.accept(-1000);
        assertNull(view.getInfoCommandList(1, 0, 99000));
    }

    /** A copy of the view, which is on server 2, moves to the new server only when both IDs are positive and differ. */
    static void assertClonesRemapServer(CustomView_base view) {
        int[][] cases = {{5, 2, 5}, {0, 2, 2}, {5, 0, 2}, {2, 2, 2}, {5, 3, 2}};
        for (int[] c : cases) assertEquals(c[2], ((CustomView_base) view.cloneOfWidget(ActivityMain.controller, 1, c[0], c[1])).getServerID());
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        loop(0);
    }
}
