/*
 * Shows a hidden-by-default panel widget that reads text from one server pin and splits it into
 * pieces by prefix and suffix pairs, sending each piece to its own target pin. lifePulse fetches
 * the pin's value unit from ActivityMain, and only when its date differs from the last one seen
 * does checkText cut the text and send one command per configured item. The refresh poller
 * collects the single read command built by initInfoCommandList through getInfoCommandList, which
 * is rate-limited by nextRefreshTime. In edit mode the view is visible, and touches select it,
 * drag it on the grid or open its settings dialog. Position, order, deletion and clones are
 * written through ClassDatabase.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_textConverter extends CustomView_base implements View.OnClickListener {
	private static final int MAX_CLICK_DURATION = 300;
	/**
	 * Sentinel text stored as the last seen text on connect.
	 */
	static String noTextValue="....^&*";
	private float x0,y0,dX,dY;

	public ClassComponentTextConverter io;
	private Context context_;
	int DX,DY,textY;
	int viewDX,viewDY;

	Paint paintFrame;
	Paint paint;
	ClassDatabase controller;
	private long valueDateOld=0;
	private double valueOld=0.0000001;
	private String valueTextOld="";

	/**
	 * Drawn in the top-left corner whenever the widget has no server (serverID below 1).
	 */
	Bitmap bitmap_no_server=null;
	/**
	 * True when either view dimension was raised to, or sits at, the minimum view size.
	 */
	boolean drawFrame=false;
	long widgetRefreshTime=0;
	long nextRefreshTime=0;

	boolean isMemoryInput=false;
	ArrayList<ClassCommandMini> infoCommandList=new ArrayList<ClassCommandMini>();

	boolean clickDown=false;
	long startClickTime=0;
	private ClassValueUnit displayedValueUnit=new ClassValueUnit(0.0,0);

	/**
	 * Registers itself as click listener, but clicks are handled in onTouchEvent while in edit
	 * mode.
	 */
	public CustomView_textConverter(Context context,ClassComponentTextConverter io) {
		super(context);
		super.setClickable(true);
		this.setOnClickListener(this);
		this.io = io;
		context_=context;
		controller=ActivityMain.controller;
		bitmap_no_server=ActivityMain.noServerBitmap;
		//Create paints
		paintFrame=new Paint();
		paintFrame.setColor(Color.parseColor("#FFFFFF"));
		paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
		paintFrame.setAntiAlias(true);
		paintFrame.setTextAlign(Paint.Align.CENTER);
		// Copies paintFrame, so the label keeps white text even after paintFrame is recoloured red
		// for selection.
		paint=new Paint(paintFrame);
		setSettings();
		isHidden=true; //this custom view is hidden by default
	}

	@Override
	public void setSettings() {
		setX((float) io.x);
		setY((float) io.y);
		//Set size and text range
		DX=io.sizeX;
		// Height is one sixth of the width, e.g. sizeX 120 gives DY 20, and both are then floored
		// at 8.
		DY=DX/6;
		if(DX<8)DX=8;
		if(DY<8)DY=8;
		viewDX=DX;
		viewDY=DY;
		// The view itself is never smaller than the minimum size, even when the drawn content is.
		if(viewDX<ActivityMain.minViewDX)viewDX=ActivityMain.minViewDX;
		if(viewDY<ActivityMain.minViewDY)viewDY=ActivityMain.minViewDY;
		setLayoutParams(new RelativeLayout.LayoutParams(viewDX,viewDY));	//set width and height
		if(viewDX!=ActivityMain.minViewDX && viewDY!=ActivityMain.minViewDY){drawFrame=false;}
		else{drawFrame=true;}
		// Label size is half the content height, and textY is shifted by half of (ascent +
		// descent), ascent being negative, so the text sits vertically centred.
		paint.setTextSize(DY/2);
		textY=DY/2;
		int pos=(int) ((paint.descent() + paint.ascent()) / 2);
		textY-= pos;

		widgetRefreshTime=io.refreshTime;

		// Visible only while editing, so in run mode it works purely through lifePulse.
		if(ActivityMain.editMode){this.setVisibility(View.VISIBLE);}else{this.setVisibility(View.GONE);}
		invalidate(); //Force a view to draw again
		// The read command depends on io.pinMode and serverID, so it must be rebuilt after any
		// settings change.
		initInfoCommandList(); //Create the list of commands to read the pins of the server(refresh)
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText("TEXT CONVERTER",getWidth()/2,textY,paint);

		if(io.serverID<1)canvas.drawBitmap(bitmap_no_server,0,0,paintFrame);	//Draw icon that server is missing
		if(ActivityMain.editMode) {
			// Selection is tracked by child index, so the frame turns red when this view's
			// position in the parent matches selectedView.
			int viewOrder=((RelativeLayout) this.getParent()).indexOfChild(this);  //get  child position
			if(ActivityMain.selectedView==viewOrder) paintFrame.setColor(Color.parseColor("#FF0000"));
			else paintFrame.setColor(Color.parseColor("#FFFFFF"));
			canvas.drawLine(0, 0, getWidth(), 0, paintFrame);										//Draw frame of the view
			canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, paintFrame);
			canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, paintFrame);
			canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (ActivityMain.editMode) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:                      	//touch
					// Down time is used both to delay dragging and to tell a tap from a press.
					startClickTime=Calendar.getInstance().getTimeInMillis();
					if(!clickDown) {
						clickDown = true;
                     }
					x0 = event.getX();
					y0 = event.getY();
					ActivityMain.setSelectedView(this);					//set this view as selected
					break;
				case MotionEvent.ACTION_MOVE:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					// Dragging starts only after startMoveDelay ms, so a quick tap does not move
					// the view.
					if(clickDuration>CustomView_base.startMoveDelay) {
						dX = getX()+ (event.getX()  - x0); //X movement of pointer related to the custom view position
						dY = getY()+ (event.getY()  - y0); //Y movement of pointer related to the custom view position
						// Snaps down to the grid, e.g. gridSize 10 with getX 40 and a pointer
						// moved 17 gives 57, then 50.
						dX = ((int)(dX/ActivityMain.gridSize))*ActivityMain.gridSize;
						dY = ((int)(dY/ActivityMain.gridSize))*ActivityMain.gridSize;
						if(dX<0)dX=0;
						// Keeps the view inside the parent, using the largest grid multiple that
						// still fits.
						if(dX+getWidth()>((View) this.getParent()).getWidth())
							dX=((((View) this.getParent()).getWidth()-getWidth())/ActivityMain.gridSize)*ActivityMain.gridSize;
						if(dY+getHeight()>((View) this.getParent()).getHeight())
							dY=((((View) this.getParent()).getHeight()-getHeight())/ActivityMain.gridSize)*ActivityMain.gridSize;
						if(dY<0)dY=0;
						io.x=dX;
						io.y=dY;
						animate().x(dX).y(dY).setDuration(0).start();
					}
					break;
				case MotionEvent.ACTION_UP:
					// The position is saved on every release, whether or not the view moved.
					controller.updateTextConverter_position(io.ID, getX(), getY());  //save x,y movements to database
					if(ActivityMain.editMode) {
						long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
						clickDown=false;
						// A release within 300 ms of the down event counts as a click.
						if(clickDuration2 < MAX_CLICK_DURATION) { //Click event has occurred
							new Class_IO_settings(context_).showDialogTextConverterSettings(this); //Open the settings dialog
						}
					}
					break;
			}
		}
		return super.onTouchEvent(event);       //normal view code, do not add here click code
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns the text after the first startText, up to endText. The endText search starts one
	 * character after the value start. An empty endText means the rest of the string is taken, and
	 * any substring exception or a text without startText gives "". Example: "T=21;" with "T=" and
	 * ";" gives "21".
	 */
	private  String getTextValue(String text, String startText,String endText){
		if(text.indexOf(startText)<0) return "";
		int start = text.indexOf(startText)+startText.length();
		int end=0;
		String textValue="";
		try {
			if (endText.length() > 0) end = text.indexOf(endText, start + 1);
			if (end == 0) textValue = text.substring(start);
			else textValue = text.substring(start, end);
		}catch(Exception ex){}
	return textValue;
	}

	/**
	 * Sends one command per item, even when the piece is "", so targets whose prefix is missing
	 * receive an empty text.
	 */
	private  void checkText(String text){
		for(int i=0;i<io.variables.size();i++){
			ClassTextConverterItem item =io.variables.get(i);
			String textValue= getTextValue(text,item.prefix,item.suffix);
			ActivityMain.sendCommandToServer(new ClassCommandMini(item.serverID,item.pinMode,item.pin,textValue));
		}



	}

	@Override
	public void lifePulse() {
		displayedValueUnit=ActivityMain.getPinValueUnit(io.pinMode,io.pin,io.serverID,io.unitID);
		// Comparing the value date rather than the text means an identical text with a new date is
		// still split and sent again.
		if(displayedValueUnit.date!=valueDateOld){		// value has changed
			checkText(displayedValueUnit.text);
			valueDateOld=displayedValueUnit.date;
			valueOld=displayedValueUnit.value;
			valueTextOld=displayedValueUnit.text;
		}
	}

	@Override
	public void onDelete() {
		controller.deleteTextConverter(io.ID);
		((RelativeLayout) this.getParent()).removeView(this);  //Delete this View
	}


	private void initInfoCommandList(){
		infoCommandList.clear();
		// Pin modes 1010 and 1011 get no read command, and the widget is flagged as a memory input
		// instead.
		if (io.pinMode != 1010 &&  io.pinMode != 1011)
				infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1, io.unitID, io.registerFormat,io.functionID));
		else isMemoryInput=true;
	}

	@Override
	public ArrayList<ClassCommandMini> getInfoCommandList(int serverID,int unitID, long time) {
		if (serverID!=io.serverID) return null;
		if(widgetRefreshTime==-1000) return null;
		if(time>nextRefreshTime) {
			nextRefreshTime=time+widgetRefreshTime;
			if (widgetRefreshTime==-2000)widgetRefreshTime=-1000;
			return infoCommandList;
		}
		return null;
	}

	@Override
	public void onConnect() {
		super.onConnect();
		// A date of -1 makes the next lifePulse see a change, so the current text is split and
		// resent after reconnecting.
		valueDateOld=-1;
		valueOld=0.0000001;
		valueTextOld=noTextValue;
		initInfoCommandList();
		widgetRefreshTime=io.refreshTime;
		// With nextRefreshTime 0, the first poll after connecting returns the read command at
		// once.
		nextRefreshTime=0;
	}

	@Override
	public void onDisconnect(int error) {
		super.onDisconnect(error);
	}

	@Override
	public boolean clearServer(int serverID, int action) {    //action: 0 = set -1 to ID and ignore custom view, otherwise delete custom view
		if(serverID==io.serverID) {
			// A server ID of -1 makes onDraw show the no-server icon.
			io.serverID=-1;
			if(action==0){  //set server id to -1 and ignore this view
				controller.clearTextConverterServerID(io.ID);
				return false;}
			else{	 // delete this view
				onDelete();
				return true;}
		}return false;
	}

	@Override
	public void setViewOrder(int order,ClassDatabase controller) {  //view order
		io.viewOrder=order;
		controller.updateTextConverter_viewOrder(io.ID,io.viewOrder);
	}

	@Override
	public int getViewOrder() {
		return io.viewOrder;
	}

	@Override
	public int getType() {
		return 48000;
	}

	@Override
	public void saveToPanel(ClassDatabase controller) {
		 controller.insertTextConverter(io);
	}

	@Override
	public View cloneOfWidget(ClassDatabase controller,int panelID,int newServerID,int oldServerID) {
		try {
			ClassComponentTextConverter newIO= (ClassComponentTextConverter) io.clone();
			newIO.panelID=panelID;
			// The server is remapped only when both IDs are positive and differ, and only if the
			// clone pointed at the old server.
			boolean bothServers=(newServerID>0 && oldServerID>0);
			if((newServerID!=oldServerID)&bothServers){
				if(newIO.serverID==oldServerID)newIO.serverID=newServerID;
			}
			long id =controller.insertTextConverter(newIO);
			// A database ID above 0 means the insert succeeded. Otherwise no view is made and null
			// is returned, as it also is on a clone failure.
			if(id>0){
				newIO.ID=(int) id;
				return new CustomView_textConverter(context_,newIO);
			}else return null;
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	@Override
	public int getServerID() {
		return io.serverID;
	}
}
