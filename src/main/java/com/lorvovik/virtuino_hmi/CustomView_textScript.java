/*
 * Fills a text template with live pin values and sends the resulting script to one server pin
 * whenever it changes. Like the other panel widgets, it is hidden outside edit mode, and in edit
 * mode it can be selected, dragged on a grid and tapped to open its settings dialog. Each
 * lifePulse can be suppressed by a disable pin. Otherwise it replaces every #valueN placeholder
 * with the value of input N and sends the script only if it differs from lastScript.
 * initInfoCommandList builds one read command per input, which getInfoCommandList hands to the
 * poller on the widget's refresh schedule.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_textScript extends CustomView_base implements  View.OnClickListener{

	private float x0,y0,dX,dY;
	private static final int MAX_CLICK_DURATION = 300;
	public ClassComponentTextScript io;    //Container
	private Context context_;
	/**
	 * Set on touch down and cleared on release.
	 */
	boolean isPushed=false;
	int DX,DY,viewDX,viewDY;
	Resources res;
	int textY;
	Paint paintFrame;

	boolean drawFrame=false;
	ArrayList<ClassCommandMini> infoCommandList=new ArrayList<ClassCommandMini>();
	long widgetRefreshTime=0;
	long nextRefreshTime=0;
	ClassDatabase controller=null;
	String lastScript="";
	boolean isDisabled=false;
	long startClickTime=0;
	public CustomView_textScript(Context context,ClassComponentTextScript io) {
		super(context);
		super.setClickable(true);
		this.setOnClickListener(this);
		this.io = io;
		context_=context;
		res=getResources();
		controller=ActivityMain.controller;
		setX((float) this.io.x);
		setY((float) this.io.y);
		paintFrame=new Paint();
		paintFrame.setColor(Color.parseColor("#FFFFFF"));
		paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
		paintFrame.setAntiAlias(true);
		paintFrame.setTextAlign(Paint.Align.CENTER);
		isHidden=true;
		setSettings();
	}

	@Override
	public void setSettings() {
		setX((float) io.x);
		setY((float) io.y);
		DX=io.sizeX; //range of touch size
		// Height is one third of the width, e.g. sizeX 90 gives DY 30 and a text size of 10, with
		// both dimensions floored at 8.
		DY=DX/3;
		if(DX<8)DX=8;
		if(DY<8)DY=8;
		viewDX=DX;
		viewDY=DY;
		if(viewDX<ActivityMain.minViewDX)viewDX=ActivityMain.minViewDX;
		if(viewDY<ActivityMain.minViewDY)viewDY=ActivityMain.minViewDY;
		setLayoutParams(new RelativeLayout.LayoutParams(viewDX,viewDY));  //set width and height

		if(viewDX!=ActivityMain.minViewDX && viewDY!=ActivityMain.minViewDY)drawFrame=false;
		else drawFrame=true;
		paintFrame.setTextSize(DY/3);
		textY=DY/2;
		// Shifts the baseline by half of (ascent + descent) so the label is vertically centred at
		// DY/2.
		int pos=(int) ((paintFrame.descent() + paintFrame.ascent()) / 2);
		textY-= pos;
		widgetRefreshTime=io.refreshTime;
		if(ActivityMain.editMode){this.setVisibility(View.VISIBLE);}else{this.setVisibility(View.GONE);}
		invalidate(); //Force a view to draw again
		initInfoCommandList();
	}

	/**
	 * Replaces paintFrame with one carrying only colour and stroke width. Text size, centre
	 * alignment and anti-aliasing set in the constructor and setSettings are not carried over.
	 */
	public void initPaints(){
		paintFrame=new Paint();
		paintFrame.setColor(Color.parseColor("#FFFFFF"));
		paintFrame.setStrokeWidth(PublicVoids.dpToPx( ActivityMain.widgetEditFrameWidth));
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The label shares paintFrame, so it takes whatever colour the frame was last drawn with,
		// red after this view was selected.
		canvas.drawText("TEXT SCRIPT",getWidth()/2,textY,paintFrame);
		if(io.serverID<1)canvas.drawBitmap(ActivityMain.noServerBitmap,0,0,paintFrame);
		if(ActivityMain.editMode){
			int viewOrder=((RelativeLayout) this.getParent()).indexOfChild(this);  //get  child position
			if(ActivityMain.selectedView==viewOrder) paintFrame.setColor(Color.parseColor("#FF0000"));
			else paintFrame.setColor(Color.parseColor("#FFFFFF"));
			canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
			canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, paintFrame);
			canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, paintFrame);
			canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (ActivityMain.editMode) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:                      //touch
					startClickTime=Calendar.getInstance().getTimeInMillis();
					if(!isPushed)isPushed=true;
					x0 = event.getX();
					y0 = event.getY();
					ActivityMain.setSelectedView(this);
					break;
				case MotionEvent.ACTION_MOVE:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					// Moves only after startMoveDelay ms, then snaps down to the grid and clamps
					// the view inside its parent.
					if(clickDuration>CustomView_base.startMoveDelay) {
						dX = getX()+ (event.getX()  - x0); //X movement of pointer related to the custom view position
						dY = getY()+ (event.getY()  - y0); //Y movement of pointer related to the custom view position
						dX = ((int)(dX/ActivityMain.gridSize))*ActivityMain.gridSize;
						dY = ((int)(dY/ActivityMain.gridSize))*ActivityMain.gridSize;
						if(dX<0)dX=0;
						if(dX+getWidth()>((View) this.getParent()).getWidth())dX=((((View) this.getParent()).getWidth()-getWidth())/ActivityMain.gridSize)*ActivityMain.gridSize;
						if(dY+getHeight()>((View) this.getParent()).getHeight())dY=((((View) this.getParent()).getHeight()-getHeight())/ActivityMain.gridSize)*ActivityMain.gridSize;
						if(dY<0)dY=0;
						io.x=dX;
						io.y=dY;
						animate().x(dX).y(dY).setDuration(0).start();
					}
					break;
				case MotionEvent.ACTION_UP:  //UP
					// The position is saved on every release, and a release within 300 ms also
					// opens the settings dialog.
					controller.updateTextScriptPosition(io.ID, getX(), getY());
					long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
					isPushed=false;
					if(clickDuration2 < MAX_CLICK_DURATION) { //Click event has occurred
						new Class_IO_settings(context_).showDialogTextScriptSettings(this); //Open the settings dialog
					}
					break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void lifePulse() {
        if(io.disabledPinMode>0){
        	double dvalue=ActivityMain.getPinValue(io.disabledPinMode,io.disabledPin,io.disabledServerID,-1);
	        // When the disable pin holds exactly disabledPinValue, nothing is built or sent for
	        // this pulse.
	        if(dvalue==io.disabledPinValue)return;  //view is disabled by an other pin
        }

		String script=io.script;

		// Runs from the last input to the first so that, for example, #value10 is replaced before
		// #value1 could match its first seven characters.
		for (int i=io.inputList.size()-1;i>=0;i--) {
			ClassInputTextScriptVariables codeLine= io.inputList.get(i);
			ClassValueUnit valueUnit=ActivityMain.getPinValueUnit(codeLine.pinMode,codeLine.pin,codeLine.serverID,codeLine.unitID);
			String text="";
			// A value equal to the marker 1.65656e-10 means the unit's text is used as it is
			// instead of a formatted number.
			if (valueUnit.value== 1.65656e-10)text=valueUnit.text;

			else {
				// Fewer than 20 decimals formats with that many places, and any larger setting
				// uses the full double text.
				if (codeLine.decimals < 20)text = PublicVoids.getNumberFormat(valueUnit.value, codeLine.decimals);
				else text = ActivityMain.doubleToString(valueUnit.value);
			}
			String variableName="#value"+(i+1);
			// quoteReplacement keeps $ and \ in pin text literal instead of being read as group
			// references.
			script=script.replaceAll(variableName,Matcher.quoteReplacement(text));
		}
		// Identical scripts are not resent, so an unchanged template and values cost no traffic.
		if(script.equals(lastScript))return;
		lastScript=script;
		ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode, io.pin, script));
	}

	@Override
	public void onConnect() {		//Interface IClassWidget
		initInfoCommandList();
		// Clearing lastScript makes the next pulse send the script again after reconnecting.
		lastScript="";
	}

	@Override
	public void onDisconnect(int error) {			//Interface IClassWidget
	}

	@Override
	public void onDelete() {   // delete this view
		controller.deleteTextScript(io.ID);
		((RelativeLayout) this.getParent()).removeView(this);  //Delete this View
	}

	private void initInfoCommandList(){
        infoCommandList.clear();
        for(int i=0;i< io.inputList.size();i++) {
	        ClassInputTextScriptVariables codeLine = io.inputList.get(i);
	        // Inputs with pin modes 1010 or 1011 are not polled, and other inputs each get one
	        // read command with their own server and unit.
	        if (codeLine.pinMode != 1010 && codeLine.pinMode != 1011)
		        infoCommandList.add(new ClassCommandMini(codeLine.serverID, codeLine.pinMode, codeLine.pin, 1, codeLine.unitID, codeLine.registerFormat, codeLine.functionID));
        }
	}

	@Override
	public ArrayList<ClassCommandMini> getInfoCommandList(int serverID,int unitID, long time) {
		// The list is only handed out for the widget's own server ID. -1000 stops polling, and
		// -2000 returns the list once and then stops.
		if(serverID!=io.serverID) return null;
		if(widgetRefreshTime==-1000) return null;
		if(time>nextRefreshTime) {
			nextRefreshTime=time+widgetRefreshTime;
			if (widgetRefreshTime==-2000)widgetRefreshTime=-1000;
			return infoCommandList;
		}
		return null;
	}

	@Override
	public boolean clearServer(int serverID,int action) {    //action: 0 = set -1 to ID and ignore custom view, otherwise delete custom view
		if(serverID==io.serverID) {
			io.serverID=-1;
			controller.clearTextScriptServerID(io.ID);
			if(action==0){  //set server id to -1 and ignore this view
				controller.clearTextScriptServerID(io.ID);
				return false;}
			else{ //delete this view
				controller.deleteTextScript(io.ID);
				onDelete();
				return true;}
		}return false;
	}


	@Override
	public void saveToPanel(ClassDatabase controller) {
		controller.insertTextScript(io);
	}

	@Override
	public View cloneOfWidget(ClassDatabase controller, int panelID, int newServerID, int oldServerID) {
		try {
			ClassComponentTextScript newIO= (ClassComponentTextScript) io.clone();
			newIO.panelID=panelID;
			// The clone keeps its server IDs unchanged and gets the new database ID only when the
			// insert returns one above 0.
			long id =controller.insertTextScript(newIO);
			if(id>0){
				newIO.ID=(int) id;
				return new CustomView_textScript(context_,newIO);
			}else return null;
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}



	@Override
	public void setViewOrder(int order,ClassDatabase controller) {  //view order
		io.viewOrder=order;
		controller.updateTextScript_viewOrder(io.ID,io.viewOrder);
	}

	@Override
	public int getViewOrder() {
		return io.viewOrder;
	}

	@Override
	public int getServerID() {
		return io.serverID;
	}

	@Override
	public int getType() {
		return 45000;
	}

	@Override
	public void onClick(View v) {}

}
