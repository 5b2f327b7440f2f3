/*
 * Shows an alarm widget on a panel: it reads a server pin, compares the scaled reading with a
 * threshold (or the reading's text with a target text), and on each change from inactive to active
 * it raises an in-app alarm, sends a message and an email, and runs the configured commands.
 * setSettings derives sizes, paints and flags from the ClassComponentAlarmView record io, which is
 * kept in step with the database through controller. lifePulse is the periodic driver that updates
 * isActive and isDisabled for onDraw, while getInfoCommandList hands the caller the poll command.
 * onConnect and the onConnectDelay runnable hold alarm evaluation back for five seconds after a
 * connection.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_alarm extends CustomView_base implements View.OnClickListener {
    private Context context;
    /**
     * Text height in pixels, recomputed in setSettings as io.textHeight times io.sizeY, e.g. 0.4 *
     * 80 = 32.
     */
    int sizeOfText = 35;
    int typeOfText = 0;
    int colorOfText = 0;
    String fontOfText = "0";
    /**
     * DX and DY are the drawing width and height; setSettings copies them from io and raises them
     * to at least 10 and 5 pixels.
     */
    int DX = 30;
    int DY = 80;
    float textX = 0;
    float textY = 0;
    String valueString = "";

    Paint paintTextNormal;
    Paint paintTextActive, paintTextDisabled;
    Paint paintBackgroundNormal, paintBackgroundActive, paintBackgroundDisabled;
    Paint paintBorder;
    RectF rectF_Border;
    Paint paintFrame;
    Bitmap transparentBitmap;

    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    long widgetRefreshTime = 0;
    long nextRefreshTime = 0;
    /**
     * Last text reading handled by lifePulse. Starting from a constant means the first real text
     * counts as a change, and wasActive is computed against it.
     */
    String textValueOld = ".....87..66";
    long widgetRefreshTime2 = 0;
    /**
     * Last numeric reading after scaling; lifePulse compares each new value with it both to detect
     * a change and to work out whether the alarm was active before. onConnect resets it to this
     * same constant.
     */
    double valueOld = -0.1233e-6;
    /**
     * Last value read from the disable pin; resetting it to the constant makes the next lifePulse
     * re-apply the disable and hide state.
     */
    double disabledValueOld = -0.1233e-6;
    boolean isDisabled = false;
    boolean isActive = false;
    /**
     * Times in milliseconds of the last message and email, used to throttle them against
     * io.smsDelay and io.emailDelay; both start at 0.
     */
    long lastSmsDate = 0;
    long lastEmailDate = 0;
    /**
     * True when none of the alarm, message and email functions is configured; such a widget is
     * drawn as disabled and lifePulse returns at once.
     */
    boolean alwaysDisabled = false;
    ClassDatabase controller = null;
    public ClassComponentAlarmView io;
    /**
     * While true, lifePulse still syncs the threshold and the disable pin but skips alarm
     * evaluation; onConnect sets it and onConnectDelay clears it five seconds later.
     */
    boolean delayOnConnect = true;
    private double alarmValue = 0;

    /**
     * Registers itself as click listener, opens its own database helper, and then runs setSettings
     * so that paints and flags exist before the first draw.
     */
    public CustomView_alarm(Context context, ClassComponentAlarmView io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        this.context = context;
        this.io = io;
        controller = new ClassDatabase(this.context);
        setSettings();

    }

    /**
     * Rebuilds all derived state from io; it must run before onDraw or lifePulse because both rely
     * on the paints, flags and poll list set here.
     */
    @Override
    public void setSettings() {
        setX((float) io.x);
        setY((float) io.y);
        //---------------------------------------
        sizeOfText = (int) (io.textHeight * io.sizeY);
        DX = io.sizeX;
        DY = io.sizeY;
        //--------------------------------------------
        if (DX < 10) DX = 10;
        if (DY < 5) DY = 5;
        //-----------------------------
        initPaint();
        Rect boundsText = new Rect();
        paintTextNormal.getTextBounds("12.5g", 0, 5, boundsText);
        // the layout gets a minimum size, the drawing keeps DX and DY
        int layoutDX = DX;
        int layoutDY = DY;
        if (layoutDX < ActivityMain.minViewDX) layoutDX = ActivityMain.minViewDX;
        // The layout height floor is half of minViewDY, not the full value, e.g. a minViewDY of 60
        // gives a view at least 30 pixels high.
        if (layoutDY < (ActivityMain.minViewDY) / 2) layoutDY = (ActivityMain.minViewDY) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutDX, layoutDY);
        setLayoutParams(params);
        // displayStatus 0 shows the alarm's own threshold (numeric, formatted to io.decimal) or
        // its target text; any other status shows the fixed displayText.
        if (io.displayStatus == 0) {
            if (io.valueType == 0) valueString = PublicVoids.getNumberFormat(io.value1, io.decimal);
            else valueString = io.textAlarmValue;
        } else valueString = io.displayText;


        //-------------------------------------
        try {
            // If allocating the DX by DY bitmap runs out of memory, the error is caught and the
            // field is left null.
            transparentBitmap = Bitmap.createBitmap(DX, DY, Bitmap.Config.ARGB_8888);
            transparentBitmap.eraseColor(0x00000000);
        } catch (OutOfMemoryError e) {
            transparentBitmap = null;
        }
        widgetRefreshTime = io.refreshTime;
        widgetRefreshTime2 = io.refreshTime2;
        //------------------------------------
        boolean disabled = true;
        if (io.alarmFunction == 1 && io.onOffStatus == 1)
            disabled = false;
        if (io.smsFunction == 1 && io.smsOnOff == 1) disabled = false;
        if (io.emailFunction == 1 && io.emailOnOff == 1) disabled = false;
        if (disabled) isDisabled = true;
        else isDisabled = false;
        disabledValueOld = -0.1233e-6;
        if (io.alwaysHide == 1) isHidden = true;
        else isHidden = false;
        // Hidden widgets stay visible in edit mode so they can still be selected and moved.
        if (isHidden & (!ActivityMain.editMode)) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        //-----------------------------------
        disabled = io.alarmFunction == 0 && io.smsFunction == 0 && io.emailFunction == 0;
        if (disabled) alwaysDisabled = true;
        else alwaysDisabled = false;
        //------------------------------------
        initInfoCommandList();
        //------------------------------------
        if (ActivityMain.connectionState == 1) delayOnConnect = false;
    }

    public void initPaint() {
        paintTextNormal = new Paint();
        paintTextNormal.setAntiAlias(true);
        paintTextNormal.setStyle(Paint.Style.FILL);
        paintTextNormal.setTextSize(sizeOfText);
        paintTextNormal.setColor(io.colorTextNormal);
        // Maps the stored style code 0 to 3 to Typeface constants; because NORMAL, BOLD, ITALIC
        // and BOLD_ITALIC are themselves 0 to 3, calling this again keeps the same style.
        switch (typeOfText) {
            case 1:
                typeOfText = Typeface.BOLD;
                break;
            case 2:
                typeOfText = Typeface.ITALIC;
                break;
            case 3:
                typeOfText = Typeface.BOLD_ITALIC;
                break;
            default:
                typeOfText = Typeface.NORMAL;
                break;
        }
        Typeface font = ClassSelectorFont.getFontByID(context, io.fontID, typeOfText);
        paintTextNormal.setTypeface(font);
        switch (io.align) {
            case 0:
                paintTextNormal.setTextAlign(Paint.Align.CENTER);
                break;
            case 1:
                paintTextNormal.setTextAlign(Paint.Align.LEFT);
                break;
            case 2:
                paintTextNormal.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                paintTextNormal.setTextAlign(Paint.Align.CENTER);
        }
        // The text anchor is given as fractions of the widget size, e.g. textX 0.5 with DX 100
        // places it at x 50.
        textX = (int) (io.textX * DX);
        textY = (int) (io.textY * DY);
        float ascent = paintTextNormal.ascent();
        float descent = paintTextNormal.descent();
        // Ascent is negative, so offset is half the glyph height above the baseline; e.g. ascent
        // -28 and descent 8 give offset -10, and textY moves down by 10 so the text is vertically
        // centred on the anchor.
        float offset = (ascent + descent) / 2.0f;
        textY -= (int) offset;
        //----------------------------------------
        paintTextActive = new Paint(paintTextNormal);
        paintTextActive.setColor(io.colorTextActive);
        paintTextDisabled = new Paint(paintTextNormal);
        paintTextDisabled.setColor(io.colorTextDisabled);
        //------------------------------------------
        paintBackgroundNormal = new Paint();
        paintBackgroundNormal.setAntiAlias(true);
        paintBackgroundNormal.setStyle(Paint.Style.FILL);
        paintBackgroundNormal.setColor(io.colorBackgroundNormal);
//--------------------------------
        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setStyle(Paint.Style.STROKE);
        // The border rectangle is inset by half the stroke width so the whole stroke stays inside
        // the view, e.g. border 4 and DX 100 give a left edge of 2 and a right edge of 98.
        float d = io.border / 2f;
        rectF_Border = new RectF(d, d, DX - d, DY - d);
        paintBorder.setStrokeWidth(io.border);
        paintBorder.setColor(io.colorBorder);
        //------------------------
        paintBackgroundActive = new Paint(paintBackgroundNormal);
        paintBackgroundActive.setColor(io.colorBackgroundActive);
        paintBackgroundDisabled = new Paint(paintBackgroundNormal);
        paintBackgroundDisabled.setColor(io.colorBackgroundDisabled);
        //----------------------------------------
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        // Edit frame width is given in dp and converted to pixels.
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        //---------------------------------------
    }

    private float dX, dY;
    private float x0, y0;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disabled state wins over the active state, so a disabled widget never shows alarm
        // colours even if isActive is still true.
        if (isDisabled || alwaysDisabled) {
            canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBackgroundDisabled);
            if (io.border > 0)
                canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBorder);
            canvas.drawText(valueString, textX, textY, paintTextDisabled);
        } else {
            //-------------------------------
            if (isActive) {
                canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBackgroundActive);
                if (io.border > 0)
                    canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBorder);
                canvas.drawText(valueString, textX, textY, paintTextActive);
            } else {
                canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBackgroundNormal);
                if (io.border > 0)
                    canvas.drawRoundRect(rectF_Border, io.roundCorners, io.roundCorners, paintBorder);
                canvas.drawText(valueString, textX, textY, paintTextNormal);
            }
        }
        //--------------------------------------
        if (ActivityMain.editMode) {
            // In edit mode the selection is tracked by child index in the parent layout; the
            // selected widget gets a red frame and the others a white one.
            RelativeLayout parentViewGroup = (RelativeLayout) getParent();
            int myIndex = parentViewGroup.indexOfChild(this);
            if (ActivityMain.selectedView == myIndex)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }

    /**
     * Touches in edit mode released within this many milliseconds count as a tap and open the
     * configuration dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
    boolean clickDown = false;
    long startClickTime = 0;
    Handler longClickHandler = new Handler();
    /**
     * Posted on a touch-down outside edit mode; it opens the user settings dialog only if the
     * finger is still down when it fires after io.longClickTime.
     */
    public Runnable pushButtonDown = new Runnable() {
        @Override
        public void run() {
            if (clickDown) {
                showUserSettingsDialog();
                clickDown = false;
                longClickHandler.removeCallbacks(pushButtonDown);
            }
        }
    };
    long currentTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the press time and the touch offset inside the view; ACTION_MOVE uses
                    // the offset to keep the same point under the finger while dragging.
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown) {
                        clickDown = true;
                    }
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging begins only after startMoveDelay, so a quick tap does not shift the
                    // widget.
                    if (Calendar.getInstance().getTimeInMillis() - startClickTime > startMoveDelay) {
                        int gridSize = ActivityMain.gridSize;
                        if (gridSize < 1) gridSize = 1;
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        // Snaps to the grid by integer division, e.g. gridSize 10, getX 43, touch
                        // 20, x0 5 give 58, which becomes 50.
                        dX = ((int) (dX / gridSize)) * gridSize;
                        dY = ((int) (dY / gridSize)) * gridSize;
                        //----------
                        if (dX < 0) dX = 0;
                        // Keeps the view inside the parent's right and bottom edges, rounded down
                        // to the grid; the bottom clamp runs before the dY < 0 check, so a view
                        // taller than its parent ends at 0.
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = (((View) getParent()).getWidth() - getWidth()) / gridSize * gridSize;
                        if (dY + getHeight() > ((View) getParent()).getHeight())
                            dY = (((View) getParent()).getHeight() - getHeight()) / gridSize * gridSize;
                        if (dY < 0) dY = 0;
                        io.x = dX;
                        io.y = dY;
                        this.animate()
                                .x(dX)
                                .y(dY)
                                .setDuration(0)
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The position is saved on every release, whether or not the widget was moved.
                    controller.updateAlarmViewPosition(io.ID, getX(), getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    clickDown = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings ios = new Class_IO_settings(context);
                        ios.showDialogAlarm(this);
                    }
                    break;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    x0 = event.getX();
                    y0 = event.getY();
                    clickDown = true;
                    // A long press is only armed when some function is configured and the record
                    // allows users to change the value.
                    if (!alwaysDisabled & io.allowUserChangeValue == 1)
                        longClickHandler.postDelayed(pushButtonDown, io.longClickTime);
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing before longClickTime removes the pending runnable, so no dialog
                    // opens.
                    clickDown = false;
                    longClickHandler.removeCallbacks(pushButtonDown);
                    break;
            }
        }
        // Delegating to the base class keeps the normal click handling active.
        return super.onTouchEvent(event);
    }

    /**
     * Queues an in-app alarm unless alarms are globally off or this widget's alarm switch is off;
     * mode 0 is numeric and adds the unit symbol, mode 1 is text with an empty symbol.
     */
    private void checkAlarms(String valueString, long time, int mode) {
        if (ActivityMain.alarmState() == 0) return;
        if (io.onOffStatus == 0) return;
        String symbol = "";
        if (mode == 0) //numeric alarm
            symbol = io.symbol;
        ActivityMain.addAlarmNew(new ClassAlarmInfo(io.ID, io.name, time, io.serverID,
                io.pinMode, io.pin, io.soundDuration, io.soundID, io.priority, io.soundDurationState, io.message,
                valueString, symbol, mode));
    }

    /**
     * Throttled by io.emailDelay in milliseconds against currentTime, which lifePulse sets just
     * before calling; e.g. delay 60000, last send 1000 and now 50000 means the email is skipped.
     */
    private void checkEmail(double value) {
        if (ActivityMain.emailState() == false) return;
        if (io.emailOnOff == 0) return;
        if (currentTime - lastEmailDate <= io.emailDelay) return;
        ActivityMain.sendWidgetEmail(io.name, io.message + ActivityMain.doubleToString(value) + io.symbol);
        PublicVoids.showToast(context, io.message + ActivityMain.doubleToString(value));
        lastEmailDate = currentTime;
    }

    /**
     * Uses the SMS switch and delay but sends through ActivityMain.sendTwitterMessage, with the
     * same throttling as email.
     */
    private void checkTwitter(double value) {
        if (ActivityMain.twitterSendState == false) return;
        if (io.smsOnOff == 0) return;
        if (currentTime - lastSmsDate <= io.smsDelay) return;
        ActivityMain.sendTwitterMessage(io.name, io.message + ActivityMain.doubleToString(value) + io.symbol);

        lastSmsDate = currentTime;
    }

    /**
     * Sends every configured command whose compareState matches: lifePulse passes 0 when the alarm
     * turns on, 1 when it turns off, and 2 when the disable pin disables the widget.
     */
    private void checkCommand(int compareState) {
        if (io.commandsList.size() <= 0) return;
        for (int j = 0; j < io.commandsList.size(); j++) {
            ClassCommand cmd = io.commandsList.get(j);
            if (cmd.compareState == compareState) {
                ActivityMain.sendCommandToServer(new ClassCommandMini(cmd.serverID, cmd.pinMode, cmd.pin, cmd.commandValue, cmd.unitID,
                        cmd.registerFormat, cmd.functionID));
            }
        }
    }

    /**
     * Runs in a fixed order: sync the threshold from the value pin, apply the disable pin, stop
     * while delayOnConnect is set, then evaluate the alarm. Notifications fire only on the
     * inactive-to-active edge, not while the alarm stays active.
     */
    @Override
    public void lifePulse() {
        if (alwaysDisabled) return;
        //----------------------------------------------
        if (io.valuePinMode >= 0) {
            ClassValueUnit cvu = ActivityMain.getPinValueUnit(io.valuePinMode, io.valuePin, io.valueServerID, -1);
            if (io.valueType == 0) {
                // Readings equal to 1.65656e-10 are ignored, so the stored threshold keeps its
                // last value.
                if (cvu.value != 1.65656e-10) {
                    if (cvu.value != io.value1) //value changed from external source
                    {
                        controller.updateAlarmValue(io.ID, cvu.value);
                        io.value1 = cvu.value;
                        if (io.displayStatus == 0)
                            valueString = PublicVoids.getNumberFormat(io.value1, io.decimal);
                        invalidate();
                    }
                }
            } else {
                if (!cvu.text.equals(io.textAlarmValue)) //value changed from external source
                {
                    controller.updateAlarmTextValue(io.ID, cvu.text);
                    io.textAlarmValue = cvu.text;
                    if (io.displayStatus == 0) valueString = io.textAlarmValue;
                    invalidate();
                }
            }
        }
        //-------------------------------------------
        if (io.disabledPinMode >= 0) {
            double disableState = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disableServerID, -1);
            // Only a change on the disable pin is handled, so the resulting commands are sent once
            // per change and not on every pulse.
            if (disabledValueOld != disableState) {
                if (disableState != 1.65656e-10) {
                    disabledValueOld = disableState;
                    if (disableState == io.disabledState_disabled) {
                        isDisabled = true;
                        checkCommand(2);
                    } else {
                        isDisabled = false;
                        // When the widget is enabled again, the command for the current alarm
                        // state (0 active, 1 inactive) is sent again.
                        if (isActive) checkCommand(0);
                        else checkCommand(1);
                    }
                    //-----------
                    if (io.alwaysHide == 0) {
                        if (disableState == io.disabledState_hidden) isHidden = true;
                        else isHidden = false;
                        if (isHidden & (!ActivityMain.editMode))
                            setVisibility(View.INVISIBLE);
                        else setVisibility(View.VISIBLE);
                    }
                    //------------------------------------
                    invalidate();
                }
            }
        }
        // Alarm evaluation waits here until onConnectDelay has run after a connection.
        if (delayOnConnect) return;
        //--------------------------------------------
        if (!isDisabled) {
            ClassValueUnit cvu = ActivityMain.getPinValueUnit(io.pinMode, io.pin, io.serverID, io.unitID);
            if (io.valueType == 0) {
                alarmValue = cvu.value;
                // The multiplier is applied only to real readings, so the 1.65656e-10 value stays
                // unchanged and the check below still skips it.
                if (cvu.value != 1.65656e-10) alarmValue *= io.multiplier;
                if (alarmValue != valueOld) {
                    if (alarmValue != 1.65656e-10) {
                        // Computes the state both for the new value and for the previous one, so a
                        // change is seen only when the reading crosses the threshold by
                        // io.compareState.
                        isActive = ActivityMain.isAlertActive(alarmValue, io.value1, io.compareState);
                        boolean wasActive = ActivityMain.isAlertActive(valueOld, io.value1, io.compareState);
                        if ((!wasActive) & isActive) {
                            currentTime = System.currentTimeMillis();
                            checkAlarms(PublicVoids.getNumberFormat(alarmValue, io.decimal), cvu.date, 0);
                            checkTwitter(alarmValue);
                            checkEmail(alarmValue);
                            checkCommand(0);
                        } else if ((!isActive) & wasActive) checkCommand(1);
                        invalidate();
                    }
                    // valueOld is updated on every change, including a skipped 1.65656e-10
                    // reading, so the next wasActive is computed against it.
                    valueOld = alarmValue;
                }
            } else { //text alarm
                if (!cvu.text.equals(textValueOld)) {
                    // An empty target text disables text alarms, and textValueOld is then left
                    // unchanged.
                    if (io.textAlarmValue.length() > 0) {
                        // A text alarm is active only on an exact match with io.textAlarmValue;
                        // message and email receive cvu.value, not the text.
                        isActive = cvu.text.equals(io.textAlarmValue);
                        boolean wasActive = textValueOld.equals(io.textAlarmValue);
                        textValueOld = cvu.text;
                        if ((!wasActive) & isActive) {
                            currentTime = System.currentTimeMillis();
                            checkAlarms(cvu.text, cvu.date, 1);
                            checkTwitter(cvu.value);
                            checkEmail(cvu.value);
                            checkCommand(0);
                        } else if ((!isActive) & wasActive) checkCommand(1);
                        invalidate();
                    }
                }
            }
        }
    }

    /**
     * Builds the single poll command for the alarm pin; pin modes 1010 and 1011 get no poll
     * command, so getInfoCommandList then returns an empty list.
     */
    private void initInfoCommandList() {
        infoCommandList.clear();
        if (io.pinMode != 1011 & io.pinMode != 1010)
            infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1, io.unitID, io.registerFormat, io.functionID));
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int fastSegment, long currentTime) {
        // -1000 means refresh on demand only, -2000 means one refresh and then on demand
        boolean mayRefresh = (widgetRefreshTime != -1000);
        // Only the server that owns the alarm pin receives the list, and only while the widget is
        // enabled and nextRefreshTime has passed.
        if (!alwaysDisabled && !isDisabled && serverID == io.serverID & mayRefresh && currentTime > nextRefreshTime) {
            // e.g. a refresh time of 1000 at currentTime 5000 sets the next poll to 6000; with
            // -2000 the first poll sets a past time and then switches to -1000, which stops
            // polling.
            nextRefreshTime = currentTime + widgetRefreshTime;
            if (widgetRefreshTime == -2000)
                widgetRefreshTime = -1000;
            return infoCommandList;
        } else return null;

    }

    /**
     * Resets the refresh timer and the last readings so the first reading after connecting is
     * compared afresh, then delays evaluation for 5000 milliseconds.
     */
    @Override
    public void onConnect() {
        super.onConnect();
        initInfoCommandList();
        nextRefreshTime = 0;
        valueOld = -0.1233e-6;
        textValueOld = ".... --4.47";
        delayOnConnect = true;
        Handler handler = new Handler();
        handler.postDelayed(onConnectDelay, 5000);
    }

    @Override
    public void onDisconnect(int disconnectMode) {
        delayOnConnect = true;
    }

    public Runnable onConnectDelay = new Runnable() {
        @Override
        public void run() {
            delayOnConnect = false;
        }
    };
    //-----------------------------------------
    //Base methods for saving and restoring panel views
    //-----------------------------------------

    @Override
    public void onDelete() {
        // Deletes the database row first, then runs base cleanup and detaches the view from its
        // parent layout.
        controller.deleteAlarmView(io.ID);
        super.onDestroy();
        RelativeLayout parentViewGroup = (RelativeLayout) getParent();
        parentViewGroup.removeView(this);

    }

    @Override
    public void saveToPanel(ClassDatabase controller) {
        controller.insertAlarmView(io);
    }

    @Override
    public int getType() {
        return 39000;
    }

    /**
     * Clones io onto the new panel and inserts it; a view is returned only if the insert returns a
     * positive ID, which becomes the copy's ID. Otherwise, or if cloning fails, it returns null.
     */
    @Override
    public View cloneOfWidget(ClassDatabase controller, int panelID, int panelID_old, int screenSizeCategory) {
        try {
            ClassComponentAlarmView ioClass = (ClassComponentAlarmView) io.clone();
            ioClass.panelID = panelID;
            long dbID = controller.insertAlarmView(ioClass);
            if (dbID > 0) {
                ioClass.ID = (int) dbID;
                return new CustomView_alarm(context, ioClass);
            } else return null;
        } catch (CloneNotSupportedException e) {
            return null;
        }

    }

    @Override
    public void setViewOrder(int newOrder, ClassDatabase controller) {
        io.viewOrder = newOrder;
        controller.updateAlarmView_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }
    //-----------------------------------------

    public void showUserSettingsDialog() {
        // Passes -1 for each function that is not configured, and the current on/off state for
        // those that are.
        int alarm_onOff = -1;
        if (io.alarmFunction == 1) alarm_onOff = io.onOffStatus;
        int sms_onOff = -1;
        if (io.smsFunction == 1) sms_onOff = io.smsOnOff;
        int email_onOff = -1;
        if (io.emailFunction == 1) email_onOff = io.emailOnOff;
        int inputType = io.isDigitalInput;
        // Text alarms always use input type 1; numeric ones use the record's isDigitalInput.
        if (io.valueType == 1) inputType = 1;

        new ClassSelectorAlarmUserItem(context, controller, io.name, io.value1, io.compareState,
                alarm_onOff, sms_onOff, email_onOff, inputType, new ClassSelectorAlarmUserItem.CallbackInterface() {
            @Override
            public void onSelect(String name, double value, int alarmState, int smsState, int emailState) {
                // Rounds the entered threshold to io.decimal places before comparing, so a value
                // equal after rounding does not count as changed.
                value = PublicVoids.round(value, io.decimal);
                io.name = name;
                boolean valueChanged = false;
                if (io.value1 != value) valueChanged = true;
                io.value1 = value;
                boolean disable = true;
                if (io.alarmFunction == 1) {
                    io.onOffStatus = alarmState;
                    if (io.onOffStatus == 1) disable = false;
                }
                if (io.smsFunction == 1) {
                    io.smsOnOff = smsState;
                    if (io.smsOnOff == 1) disable = false;
                }
                if (io.emailFunction == 1) {
                    io.emailOnOff = emailState;
                    if (io.emailOnOff == 1) disable = false;
                }
                // Recomputes isDisabled with the same rule as setSettings, using the switches just
                // chosen.
                if (disable) isDisabled = true;
                else isDisabled = false;
                controller.updateAlarmUserSettings(io.ID, io.name, io.value1
                        , io.onOffStatus, io.smsOnOff, io.emailOnOff);
                if (io.displayStatus == 0) valueString = PublicVoids.getNumberFormat(io.value1, io.decimal);
                else valueString = io.displayText;
                // A changed threshold is also written back to the linked value pin, so the next
                // lifePulse reads the same value and does not overwrite it.
                if (valueChanged & io.valuePinMode >= 0) {
                    ActivityMain.sendCommandToServer(new ClassCommandMini(io.valueServerID, io.valuePinMode,
                            io.valuePin, value, io.unitID, io.registerFormat, io.functionID));
                }
                // Forces the next lifePulse to re-read the disable pin, since the new isDisabled
                // may not match it.
                disabledValueOld = -0.1233e-6;
                invalidate();
            }
        });
    }
}
