/*
 * Shows a block of text whose visible items depend on a value read from a server pin: each item
 * appears only while that value passes the item's own comparison. setSettings sizes the view and
 * precomputes each item's paint and position. lifePulse polls the pin value and redraws when it
 * changes, and onDraw then draws the matching items plus edit frames and a missing-server icon.
 * getInfoCommandList hands the pin-read command to the polling side at the widget's refresh rate.
 * In edit mode, touch drags the view on a grid and saves its position, and a short tap opens the
 * settings dialog.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_textVirtual extends CustomView_base implements View.OnClickListener {
    public ClassComponentTextVirtual io;
    private Context context;

    int sizeOfText = 35;
    int typeOfText = 0;
    int colorOfText = 0;
    String fontOfText = "0";
    String colorOfBackground = "#000000";
    Paint paintText , paintFrame;

    /**
     * Holds at most one read command for this widget's pin; it is rebuilt by initInfoCommandList
     * and returned as-is by getInfoCommandList.
     */
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();

    private float dX , dY;
    private float x0,y0;
    String contentDescription;

    /**
     * Copied from io.refreshTime on connect; -2000 means send the command once, and -1000 means
     * send nothing more. Before connect it is 0, so each call with a later time than the last
     * returns the list.
     */
    long widgetRefreshTime = 0;
    long nextRefreshTime = 0;
    private String value = "Jane Doe";
    int DX = 30;
    int DY = 80;

    /**
     * The old value lets lifePulse redraw only when the pin value actually changes.
     */
    double virtualMemoryValue =0,virtualMemoryValueOld =0;
    int servertype = 0;

    boolean clickDown = false ;
    long startClickTime = 0;
    /**
     * In edit mode, a touch released sooner than this many milliseconds after the press opens the
     * settings dialog instead of counting only as a drag.
     */
    private static final int MAX_CLICK_DURATION = 300;

    Bitmap bitmap_no_server;

    /**
     * Paints and the icon must exist before setSettings runs, because setSettings rescales the
     * icon only if this first decode succeeded.
     */
    public CustomView_textVirtual(Context context, ClassComponentTextVirtual io) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);
        this.context = context;
        this.io = io;
        setWillNotDraw(false);

        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);

        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        try {
            bitmap_no_server = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_server_error);
        } catch (OutOfMemoryError e) {
            bitmap_no_server  = null;
        }

        setSettings();
    }

    @Override
    public void setSettings(){
        setX(io.x);
        setY(io.y);

        ClassDatabase database = new ClassDatabase(context);
        servertype = database.getServerType(io.serverID);

        // value takes the first item's text, or empty when there are no items.
        if (io.textListItems.size()>0)  value =io.textListItems.get(0).text ;
        else  value = "";

        this.setX(io.x);
        this.setY(io.y);

        int cViewDX = io.width ;
        int cViewDY = io.height;

        // Text positions use cViewDX/cViewDY, while the layout uses the rect size raised to the
        // activity minimums; for example, width 5 centres text at x 5 (cViewDX forced to 10), but
        // the layout gets minViewDX if that is larger.
        int cViewRectDX = cViewDX ;
        int cViewRectDY = cViewDY;
        if (cViewDX  < 10)  cViewDX  = 10;
        if (cViewDX  < 4)  cViewDX  = 4;
        if (cViewDY  < 4)  cViewDY  = 4;

        if (io.width  < ActivityMain.minViewDX) cViewRectDX = ActivityMain.minViewDX ;
        if (io.height < ActivityMain.minViewDY) cViewRectDY = ActivityMain.minViewDY ;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cViewRectDX, cViewRectDY);
        setLayoutParams(layoutParams);

        try {
            // The icon is scaled to a square a third of the layout height, so a height of 90 gives
            // 30 by 30.
            if (bitmap_no_server != null) bitmap_no_server = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_server_error), cViewRectDY/3, cViewRectDY/3, false);
        } catch (OutOfMemoryError e) {
            bitmap_no_server  = null;
        }

        initInfoCommandList();

        for (int i=0 ; i< io.textListItems.size() ; i++) {
            ClassComponentTextVirtualItem item = io.textListItems.get(i);

            Paint paint_io = new Paint();
            paint_io.setTextSize(item.fontSize);
            paint_io.setColor(item.color);
            paint_io.setTypeface(ClassSelectorFont.getFontByID(context,item.fontID,item.fontType));

            Rect bounds = new Rect();
            paint_io.getTextBounds(item.text, 0, item.text.length(), bounds);

            // Align 0 centres at half the width, 1 anchors left at 0, and 2 anchors right at the
            // full width; any other code leaves xpos as it was and the paint's default left
            // alignment.
            switch (item.align){
                case 0: {
                    item.xpos = cViewDX / 2;
                    paint_io.setTextAlign(Paint.Align.CENTER);
                }
                break;
                case 1: {
                    item.xpos = 0;
                    paint_io.setTextAlign(Paint.Align.LEFT);
                }
                break;
                case 2: {
                    paint_io.setTextAlign(Paint.Align.RIGHT);
                    item.xpos = cViewDX ;
                }
                break;
            }
            // The baseline sits a quarter of the text height below the middle: height 100 with
            // text bounds 40 high gives 50 + 10 = 60.
            item.yPos = (int) (cViewDY/2 + bounds.height()*0.25 );
            item.paint = paint_io;
        }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // Rebuilding here picks up any changed server or pin settings, and resetting the refresh
        // time re-arms a widget that a one-shot read had set to -1000.
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try{
            if (ActivityMain.editMode)  {
                canvas.drawLine(0, 0, getWidth(), 0, paintFrame);                               //TOP
                canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);  //   RIGHT
                canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame); //BOTTOM
                canvas.drawLine(0, 0, 0, getHeight(), paintFrame);         //LEFT
            }

            for (int i=0 ; i< io.textListItems.size() ; i++) {
                ClassComponentTextVirtualItem item = io.textListItems.get(i);

                // Each item is tested on its own, so several items, or none, may be drawn at once.
                boolean currentItemVisible = isTextVisible(virtualMemoryValue,item.value1,item.value2,item.compareState);
                if (currentItemVisible) canvas.drawText(item.text, item.xpos , item.yPos, item.paint);

            }

            // The frame is drawn again over the text, red when this view's index in the parent
            // equals the selected index, else white. The colour set here also carries into the
            // next draw's first frame pass.
            if (ActivityMain.editMode) {
                RelativeLayout parentViewGroup = (RelativeLayout) getParent();
                int viewNo = parentViewGroup.indexOfChild(this);
                if (ActivityMain.selectedView == viewNo) paintFrame.setColor(Color.parseColor("#FF0000"));
                else                                   paintFrame.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawLine(0, 0, getWidth(), 0, paintFrame);                               //TOP
                canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);  //   RIGHT
                canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame); //BOTTOM
                canvas.drawLine(0, 0, 0, getHeight(), paintFrame);         //LEFT
            }

            // The icon shows while serverID is below 1, such as the -1 left by clearServer.
            if (io.serverID <1 && bitmap_no_server != null) canvas.drawBitmap(bitmap_no_server,0,0,paintFrame);
        }catch (Exception e){
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode ) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // This timestamp drives both the move delay below and the click duration
                    // measured on release.
                    startClickTime = Calendar.getInstance().getTimeInMillis() ;
                    if (clickDown == false ) clickDown = true ;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging starts only after startMoveDelay milliseconds, so a quick tap
                    // doesn't nudge the view.
                    if (ActivityMain.editMode && Calendar.getInstance().getTimeInMillis()-startClickTime > startMoveDelay ) {
                        // The snap step is a quarter of the grid, at least 1. With grid 20 the
                        // step is 5, so x 37.8 becomes 35, and a 100-wide view in a 300-wide
                        // parent is held at x 200 or less.
                        int gridSize = ActivityMain.gridSize / 4;
                        if (gridSize < 1) gridSize = 1;
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        dX = ((int) (dX / gridSize)) * gridSize;
                        dY = ((int) (dY / gridSize)) * gridSize;
                        if (dX < 0) dX = 0;
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = (((View) getParent()).getWidth() - getWidth()) / gridSize * gridSize;
                        if (dY + getHeight() > ((View) getParent()).getHeight())
                            dY = (((View) getParent()).getHeight() - getHeight()) / gridSize * gridSize;
                        if (dY < 0) dY = 0;
                        // The component position follows the drag live, but the database is
                        // written only on release.
                        io.x = dX;
                        io.y = dY;

                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    ClassDatabase database = new ClassDatabase(context);
                    // The position is saved on every release, taps included.
                    database.updateTextVirtualPosition(io.ID, getX(), getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    clickDown = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings io_settings = new Class_IO_settings(context);
                        io_settings.showDialog_TextVirtual_setting(this);
                    }
                    break;
                }
            }
            return super.onTouchEvent(event);
        }else{
            super.onTouchEvent(event);
            return false;
        }
    }

    @Override
    public void lifePulse() {
        // virtualMemoryValue is also the value onDraw compares against each item.
        virtualMemoryValue = ActivityMain.getPinValue(io.pinMode , io.pin , io.serverID,io.unitID);
        if (virtualMemoryValue != virtualMemoryValueOld) {
            // A reading of exactly 1.65656e-10 is stored as the old value but does not trigger a
            // redraw.
            if (virtualMemoryValue != 1.65656e-10) invalidate();
            virtualMemoryValueOld = virtualMemoryValue;
        }
    }

    private void initInfoCommandList(){
        infoCommandList.clear();
        // Pin modes 1010 and 1011 leave the list empty, so no read command is issued for them.
        if (!(io.pinMode==1010 || io.pinMode==1011)){
            ClassCommandMini c =new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1,io.unitID, io.registerFormat,io.functionID);
            infoCommandList.add(c);
        }
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID  , int unitID, long currentTime) {
        // Returns null for any other server, so only the owning server's poll gets the command.
        if (serverID != io.serverID) return null;
        if (widgetRefreshTime == -1000) return null ;
        // With refresh 1000, a call at 5000 (next 0) sets next to 6000 and returns the list; a
        // call at 5500 gets null.
        if (currentTime> nextRefreshTime) {
            nextRefreshTime = currentTime + widgetRefreshTime;
            // For a one-shot read, the first send switches the mode to -1000, so every later call
            // returns null.
            if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;
            return infoCommandList;
        }
        else return null;
    }

    @Override
    public boolean clearServer(int serverID,int selection) {
        // Returns true only when the widget was deleted. Selection 0 keeps it with server -1, so
        // it shows the missing-server icon.
        if (serverID == io.serverID) {
            io.serverID = -1 ;
            ClassDatabase database = new ClassDatabase(context);
            database.clearTextVirtualServerID(io.ID);
            if (selection == 0) {
                database.clearTextVirtualServerID(io.ID);
                return false ;
            }else{
                database.deleteTextVirtual(io.ID);
                // onDelete deletes the row again, destroys the base state and detaches the view
                // from its parent.
                onDelete();
                return true ;
            }
        }
        return false ;
    }

    @Override
    public void onDelete() {
        ClassDatabase database = new ClassDatabase(context);
        database .deleteTextVirtual(io.ID);
        // The parent cast assumes the view sits in a RelativeLayout, as onDraw also does.
        super.onDestroy();
        ((RelativeLayout) this.getParent()).removeView(this);
    }

    @Override
    public int getType() {
        // A fixed type code identifies this widget kind to callers of the base class.
        return  14000;
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public void saveToPanel(ClassDatabase database) {
        // Builds a new component from this one's geometry, text items, view order, register
        // format, refresh time, unit and function, with fixed constants in the other positions,
        // and inserts it.
        ClassComponentTextVirtual io_copy = new ClassComponentTextVirtual(-1,0, io.x, io.y, io.width,io.height,0,1, io.textListItems,0,io.viewOrder ,io.registerFormat,io.refreshTime, io.unitID,  io.functionID );
        database.insertTextVirtual(io_copy);
    }

    @Override
    public View cloneOfWidget(ClassDatabase database, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentTextVirtual io_copy = (ClassComponentTextVirtual)io.clone();
            io_copy.panelID = panelID;
            // The copy moves servers only when both IDs are positive and differ, and only if it
            // used the old one: old 3 and new 5 turn server 3 into 5 but leave server 4 as it is.
            boolean serverHasChanged = (newServerID != oldServerID) & (newServerID > 0 & oldServerID > 0);
            if (serverHasChanged && io_copy.serverID == oldServerID) io_copy.serverID =newServerID;
            long id = database.insertTextVirtual(io_copy);
            // A new view is built only when the insert returns a positive row ID, which is
            // narrowed to int.
            if (id >0){
                io_copy.ID = (int) id;
                return new CustomView_textVirtual(context, io_copy);
            }else return null;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public void setViewOrder(int viewOrder,ClassDatabase database) {
        io.viewOrder = viewOrder;
        // The new order is written straight to this component's row.
        database.updateTextVirtual_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    /**
     * States 0 to 5 compare the value with v1 alone, state 6 is the inclusive range v1 to v2, and
     * state 7 is strictly outside it; with v1 10 and v2 20, a value of 20 passes state 6 and fails
     * state 7. Unknown states hide the item.
     */
    private boolean isTextVisible(double virtualMemoryValue, double v1,double v2, int compareState) {

        switch (compareState){
            case 0: {
                return virtualMemoryValue == v1;
            }
            case 1: {
                return virtualMemoryValue != v1 ;
            }
            case 2: {
                return virtualMemoryValue >= v1 ;
            }
            case 3: {
                return virtualMemoryValue <= v1 ;
            }
            case 4: {
                return virtualMemoryValue > v1 ;
            }
            case 5: {
                return virtualMemoryValue < v1 ;
            }
            case 6: {
                return ((virtualMemoryValue <= v2) & (virtualMemoryValue >= v1)) ;
            }
            case 7:{
               return  (virtualMemoryValue < v1 ||virtualMemoryValue > v2) ;
            }
            default:   return false ;
        }

    }


}
