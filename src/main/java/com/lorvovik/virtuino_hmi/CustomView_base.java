package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/** The base of the panel's widgets, as ActivityMain hosts them. */
public abstract class CustomView_base extends View implements View.OnClickListener {
    // equal to the views' MAX_CLICK_DURATION: a tap never moves a widget and a drag never opens its settings
    public static long startMoveDelay = 300;
    public boolean isHidden = false;

    public CustomView_base(Context context) {
        super(context);
    }

    public abstract void setSettings();

    public abstract void lifePulse();

    public abstract ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int unitID, long time);

    public abstract void onDelete();

    public abstract void saveToPanel(ClassDatabase controller);

    public abstract int getType();

    public abstract View cloneOfWidget(ClassDatabase controller, int panelID, int newServerID, int oldServerID);

    public abstract void setViewOrder(int viewOrder, ClassDatabase controller);

    public abstract int getViewOrder();

    public void onConnect() {
    }

    public void onDisconnect(int disconnectMode) {
    }

    public void onDestroy() {
    }

    @Override
    public void onClick(View v) {
    }

    /** action 0: the widget keeps no server (ID -1); otherwise it is deleted. Returns true when deleted. */
    public boolean clearServer(int serverID, int action) {
        return false;
    }

    public int getServerID() {
        return -1;
    }
}
