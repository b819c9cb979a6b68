/*
 * Hosts a screen-sized custom view on which an ordered list of bitmap layers (SimpleObject) is
 * drawn, picked by touch and then moved, scaled, rotated, mirrored, reordered or deleted.
 * onTouchEvent turns each touch into canvas units and routes it to actionDown, actionMove or
 * actionUp, which share three fields: STATE (looking for an object or editing one), MOD (which
 * action is running) and STATUS (whether a drag is active). SampleView.onDraw rebuilds the whole
 * scene from the list on every invalidate, list order being draw order. onCreate must finish its
 * init steps before any touch or draw, since both use the list, the icon bitmaps and the shared
 * matrix; layers can also be flattened into mainBitmap.
 */
package ellalor.lanleria.canvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ellalor.lanleria.R;

public class CanvasMovementActivity extends Activity{
	protected final String TAG = "iMagic";
	protected SampleView sampleView;
	private LayoutInflater controlInflater = null;
	/**
	 * Draw-order list: index 0 is painted first and the last element ends on top; the up and down
	 * buttons shift an object by one index.
	 */
	protected List<SimpleObject> SimpleObjectList;
	/**
	 * Touch point where the current drag began, in canvas units; translation adds the finger's
	 * offset from it to corSaveX/corSaveY.
	 */
	private float corX = 0, corY = 0;
	/**
	 * Center of the dragged object at drag start, so its new center is corSave + (ev - cor).
	 */
	private float corSaveX = 0, corSaveY = 0;
	
	public boolean allChangedAreSaved =  true;
	
	public int mainlayout;
	
	protected boolean THERE_IS_SOME_CHANGEST = false;
	protected boolean THERE_IS_SOME_OBJECT = false;
	/**
	 * Set by actionDown when a find-state tap selects no single object; drawMetrics then draws
	 * nothing.
	 */
	public boolean THERE_IS_NO_OBJECT_IDENTIFIED = false;
	
	/**
	 * Button radius in canvas units: it widens the selection circle by √2·10 ≈ 14.1 and shifts the
	 * rotation reference point 10 to the right of the press point.
	 */
	public final float BUTTON_RADIUS = 10;
	/**
	 * Offsets subtracted from an icon's center to get the top-left corner passed to drawBitmap,
	 * one for passive and one for active icons.
	 */
	public float passiveIconBitmapTranslation = 22, activeIconBitmapTranslation = 27;
	/**
	 * Paint alpha for non-current objects while dragging, about half of the full 255.
	 */
	public final int NOT_ACTIVE_OBJECT_VISIBILITY = 128;
	public final int ACTIVE_OBJECT_VISIBILITY = 255;

	/**
	 * MOD values: which action the current press performs; all are distinct, so they are compared
	 * with ==.
	 */
	protected final int NO_ACTION_MOD = 34;
	private final int SCALE_MOD = 35;
	protected final int TRANSLATION_MOD = 36;
	private final int ROTATION_MOD = 37;
	private final int UP_MOD = 38;
	private final int DOWN_MOD = 39;
	private final int DELETE_MOD = 40;
	private final int REFLECTION_MOD = 41;
	
	/**
	 * STATUS values: START_DRAGGING while a press on the selected object is active, STOP_DRAGGING
	 * otherwise.
	 */
	protected final int START_DRAGGING = 42;
	protected final int STOP_DRAGGING = 43;
	
	/**
	 * STATE values: FIND_OBJECT_STATE while nothing is being edited, REDACTION_STATE once an
	 * object is selected; only deleteCurrentSimpleObject sets the find state again.
	 */
	final int REDACTION_STATE = 45;
	protected final int FIND_OBJECT_STATE = 46;
	
	/**
	 * True only inside actionDown after exactly one object was hit; cleared again before
	 * actionDown returns in the find state.
	 */
	protected boolean TOUCH_AREA_IS_IDENTIFIED = false;
	
	protected int MOD = NO_ACTION_MOD;
	int STATE = FIND_OBJECT_STATE;
	/**
	 * Canvas-unit press point, kept for the whole gesture as the reference for rotation.
	 */
	float downCoordinateX, downCoordinateY;
	protected int STATUS;
	/**
	 * Current touch point in canvas units, written by onTouchEvent before each action call and
	 * read by every hit test.
	 */
	float evX, evY;
    protected float sizeXofDisplay, sizeYofDisplay;
    /**
     * Offset subtracted from raw touch coordinates before scaling; zero as initialised here.
     */
    protected float sampleViewIntervalX = 0, sampleViewIntervalY = 0;
    protected int METRIC_VISIBILITY;
    /**
     * View zoom: object geometry is multiplied by it when drawn on screen, and touch coordinates
     * are divided by it.
     */
    protected float oldMainScaleX = 1, oldMainScaleY = 1;
    protected float oldTranslationX = 0, oldTranslationY = 0;
    protected float currentTranslationX = 0, currentTranslationY = 0;
    protected static float preScaleCanvasWidth = 1, preScaleCanvasHeight = 1;
    protected static float scale = 1;
    
    protected static float corSuperSaveX = 0, corSuperSaveY = 0;
    protected static boolean showCanvas = false;
   
    /**
     * Object scale and rotation at the start of a scale or rotation drag, passed to the object so
     * the change is relative to them.
     */
    float oldScaleX, oldScaleY;
    public float oldRotation;
    /**
     * Scratch matrix shared by both draw methods; created in init and reset after every draw, so
     * each draw starts from identity.
     */
    Matrix newMatrix;
    /**
     * Receives a copy of the selected object's metrics when a single tap selects it.
     */
    protected SimpleObject tempObject;
    protected int MAX_CANVAS_NAMBER = 5;
	
    /**
     * Must run before any touch or draw, since both iterate SimpleObjectList.
     */
    protected void initListOfEffects(){
		SimpleObjectList = new ArrayList<SimpleObject>();
		tempObject = new SimpleObject();
	}
	
	/**
	 * post* calls apply in call order: mirror, then scale by zoom times object scale, then rotate
	 * about the scaled bitmap's center, then move to the object's left/top border plus pan. With
	 * DRAW_ON_SCREEN false no highlight or alpha change is made; outside a drag the paint keeps
	 * whatever alpha the previous call left.
	 */
	protected void drawSipleObject(SimpleObject listObject, Canvas canvas, Paint paint, boolean DRAW_ON_SCREEN){
    	// Mirroring maps x in [0, lenghX] to [-lenghX, 0] and the shift puts it back: with lenghX
    	// 100, x 30 goes to -30, then to 70.
    	if (listObject.REFLECTION_MOD == listObject.REFLECTION_MOD_ON){
    		newMatrix.postScale(-1, 1);
    		newMatrix.postTranslate(listObject.lenghX, 0);
    	}
        newMatrix.postScale(oldMainScaleX*listObject.scaleX, oldMainScaleY*listObject.scaleY);
        // Pivot is the center of the bitmap after scaling: lenghX 100, scale 2 and zoom 1 give
        // pivot x 100.
        newMatrix.postRotate(listObject.rotation, oldMainScaleX*listObject.scaleX*listObject.lenghX/2, oldMainScaleY*listObject.scaleY*listObject.lenghY/2 );//--------------ROTATION
		newMatrix.postTranslate( (currentTranslationX*oldMainScaleX + oldMainScaleX*listObject.leftBoardX() ),
				(currentTranslationY*oldMainScaleY + oldMainScaleY*listObject.topBoardY()));//---------------TRANSLATION

		if (DRAW_ON_SCREEN){
			if (STATUS == START_DRAGGING){
				if (!listObject.IS_CURRENT_OBJECT){
					paint.setAlpha(NOT_ACTIVE_OBJECT_VISIBILITY);
				}
				else {
					paint.setAlpha(ACTIVE_OBJECT_VISIBILITY);
				}
			}
			// The filled highlight disk is drawn before the bitmap, so the current object sits on
			// top of it.
			if (listObject.IS_CURRENT_OBJECT)
				drawCenterAreaOfCurrentObject(canvas, paint, listObject);
		}
        canvas.drawBitmap(listObject.bitmap, newMatrix, paint);
        // Reset keeps the shared matrix at identity for the next object.
        newMatrix.reset();
	}
	
   /**
    * Same transform chain as drawSipleObject but without the view zoom, so objects land at their
    * canvas coordinates in the target bitmap; no highlight is drawn.
    */
   protected void drawSipleObjectToFinalBitmap(SimpleObject listObject, Canvas canvas, Paint paint){//-------------- MAIN DRAW FUN (DRAW TO MAIN BITMAP)
    	if (listObject.REFLECTION_MOD == listObject.REFLECTION_MOD_ON){
    		newMatrix.postScale(-1, 1);
    		newMatrix.postTranslate(listObject.lenghX, 0);
    	}
        newMatrix.postScale(listObject.scaleX,listObject.scaleY);//-------SCALE
        newMatrix.postRotate(listObject.rotation, listObject.scaleX*listObject.lenghX/2, listObject.scaleY*listObject.lenghY/2 );//--------------ROTATION
		newMatrix.postTranslate( (currentTranslationX +  listObject.leftBoardX() ), (currentTranslationY + listObject.topBoardY()) );//---------------TRANSLATION
		if (STATUS == START_DRAGGING){
			if (!listObject.IS_CURRENT_OBJECT){
				paint.setAlpha(NOT_ACTIVE_OBJECT_VISIBILITY );
			}
			else {
				paint.setAlpha(ACTIVE_OBJECT_VISIBILITY);
			}
		}
        canvas.drawBitmap(listObject.bitmap, newMatrix, paint);
        newMatrix.reset();
	}	
	
   protected void drawObjectsToFinalBitmap(Canvas canvas, Paint paint){
     	for (SimpleObject listObject : SimpleObjectList){
    		drawSipleObjectToFinalBitmap(listObject, canvas, paint);
    	}		
	}
   
   /**
    * A fresh paint per call, so alpha changes made here do not carry into screen drawing.
    */
   protected void drawCanvasToFinalBitmap(Canvas canvas){
		Paint paint=new Paint();
		paint.setAntiAlias(true); paint.setFilterBitmap(true); paint.setDither(true);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		drawObjectsToFinalBitmap(canvas, paint);   
   }
	
	/**
	 * Root mean square of the two zoom factors, used to scale circle radii: (1,1) gives 1, (2,0)
	 * gives √2 ≈ 1.41.
	 */
	protected float Norm(float x, float y){
		return (float) Math.sqrt((x*x+y*y)/2);
	}
	
	/**
	 * Each icon method maps a button center from canvas units to the screen (zoom, then pan) and
	 * subtracts the offset to get the icon's top-left corner.
	 */
	protected void drawScaleIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfScaleAreaX() - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfScaleAreaY() - iconBitmapTranslation, paint);
	}
	
	protected void drawRotationIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){ 
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfRotationAreaX() - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfRotationAreaY() - iconBitmapTranslation, paint);	
	}
	
	protected void drawReflectionIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){ 
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfReflectionAreaX()  - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfReflectionAreaY() - iconBitmapTranslation, paint);	
	}	
	
	protected void drawCanselIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){ 
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfCanselAreaX()  - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfCanselAreaY() - iconBitmapTranslation, paint);	
	}
	
	protected void drawUpIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){ 
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfUpAreaX()  - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfUpAreaY() - iconBitmapTranslation, paint);	
	}
	
	protected void drawDownIcon(Bitmap bitmap, float iconBitmapTranslation, Canvas canvas, Paint paint, SimpleObject listObject){ 
		canvas.drawBitmap(bitmap, 
				currentTranslationX+oldMainScaleX*listObject.centerOfDownAreaX()  - iconBitmapTranslation, 
				currentTranslationY+oldMainScaleY*listObject.centerOfDownAreaY() - iconBitmapTranslation, paint);	
	}		
	
	/**
	 * Draws the selection ring around the current object and its six buttons. Ring radius = Norm ·
	 * (object radius + √2·BUTTON_RADIUS); with zoom 1 and radius 50 that is 50 + 14.14 = 64.14.
	 */
	protected void drawMetrics( Canvas canvas, Paint paint, SimpleObject listObject){
		if (!THERE_IS_NO_OBJECT_IDENTIFIED){
			canvas.drawCircle(currentTranslationX + oldMainScaleX*listObject.centerX, currentTranslationY + oldMainScaleY*listObject.centerY, Norm(oldMainScaleX, oldMainScaleY)*listObject.radiusOfCurrentObject()+Norm(oldMainScaleX, oldMainScaleY)*(float)Math.sqrt(2)*BUTTON_RADIUS, paint);
			paint.setAlpha(128);
			// Icons are fully opaque when idle and half-transparent while another action is
			// running. The icon for the running action is always drawn at 255.
			if (MOD == NO_ACTION_MOD) METRIC_VISIBILITY = 255;
			else METRIC_VISIBILITY = 128;		
			paint.setAlpha(METRIC_VISIBILITY);		
			// Every button follows one pattern: the button of the running action uses its active
			// bitmap and offset at alpha 255, then alpha goes back to METRIC_VISIBILITY for the
			// rest.
			if (MOD == SCALE_MOD){
				paint.setAlpha(255);		
				drawScaleIcon(scaleBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else drawScaleIcon(scaleBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);
		
			if (MOD == ROTATION_MOD){
				paint.setAlpha(255);		
				drawRotationIcon(rotationBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else drawRotationIcon(rotationBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);
		
			if (MOD == REFLECTION_MOD){
				paint.setAlpha(255);		
				drawReflectionIcon(reflectionBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else drawReflectionIcon(reflectionBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);		
			
			if (MOD == DELETE_MOD){
				paint.setAlpha(255);		
				drawCanselIcon(canselBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else drawCanselIcon(canselBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);		
			
			if (MOD == UP_MOD){
				paint.setAlpha(255);		
				drawUpIcon(upBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else drawUpIcon(upBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);		
			
			if (MOD == DOWN_MOD){
				paint.setAlpha(255);		
				drawDownIcon(downBitmapActive, activeIconBitmapTranslation, canvas, paint, listObject);
				paint.setAlpha(METRIC_VISIBILITY);
			}
			else {
				drawDownIcon(downBitmap, passiveIconBitmapTranslation, canvas, paint, listObject);
			}		
		}
	}
	
	/**
	 * Fills the same circle as the ring at half opacity; alpha and style go back to 255 and STROKE
	 * because the paint is shared with the ring and icons drawn later.
	 */
	protected void drawCenterAreaOfCurrentObject(Canvas canvas, Paint paint, SimpleObject listObject){//--------------------------CHECK AREA
		paint.setAlpha(128);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(currentTranslationX + oldMainScaleX*listObject.centerX, currentTranslationY + oldMainScaleY*listObject.centerY, Norm(oldMainScaleX, oldMainScaleY)*listObject.radiusOfCurrentObject()+Norm(oldMainScaleX, oldMainScaleY)*(float)Math.sqrt(2)*BUTTON_RADIUS, paint);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Drawing order sets layering: background hook, then all layers, then the ring and buttons
	 * above them.
	 */
	protected void drawCanvas(Canvas canvas){
		Paint paint=new Paint();
		paint.setAntiAlias(true); paint.setFilterBitmap(true); paint.setDither(true);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		
		drawMainBitmapWithMetric(canvas, paint);
		drawObjects(canvas, paint);
		findCurrentObjectAndDrawMetric(canvas, paint);
	}
	
	/**
	 * Empty in this class; called first in drawCanvas.
	 */
	protected void drawMainBitmapWithMetric(Canvas canvas, Paint paint){
		
	}
	
	/**
	 * Draws metrics for every object flagged current.
	 */
	protected void findCurrentObjectAndDrawMetric(Canvas canvas, Paint paint){
		for (SimpleObject listObject : SimpleObjectList){
	    	if (listObject.IS_CURRENT_OBJECT){
				drawMetrics(canvas, paint, listObject);
			}
		}
	}
	
	protected void drawObjects( Canvas canvas, Paint paint){
		for (SimpleObject listObject : SimpleObjectList){
	    	drawSipleObject(listObject, canvas, paint, true);
		}
	}
	
	protected void disableAllObjects( ){
		for (SimpleObject listObject : SimpleObjectList){
			listObject.IS_CURRENT_OBJECT = false;
		}
	}
	
	/**
	 * Moves the UP-flagged object one step later in draw order, one layer higher. The search keeps
	 * the highest flagged index, falling back to 0, so the list must be non-empty. Example [A,B,C]
	 * with B flagged: removing index 1 gives [A,C], inserting at 2 gives [A,C,B]. The last object
	 * only loses its flag.
	 */
	protected void upCurrentSimpleObject(){
		int index=-1, deleteItemIndex = 0;
		 ListIterator<SimpleObject> it=SimpleObjectList.listIterator();
			while(it.hasNext()){
				index++;
				if(it.next().UP == true){
					deleteItemIndex = index;
				}
			}
		SimpleObjectList.get(deleteItemIndex).UP = false;
		if (deleteItemIndex < SimpleObjectList.size() - 1){
			SimpleObjectList.add(deleteItemIndex + 1, SimpleObjectList.remove(deleteItemIndex));
		}
	}
	
	/**
	 * Reverse of upCurrentSimpleObject: [A,B,C] with B flagged becomes [B,A,C]; the first object
	 * only loses its flag.
	 */
	protected void downCurrentSimpleObject(){
		int index=-1, deleteItemIndex = 0;
		 ListIterator<SimpleObject> it=SimpleObjectList.listIterator();
			while(it.hasNext()){
				index++;
				if(it.next().DOWN == true){
					deleteItemIndex = index;
				}
			}
		SimpleObjectList.get(deleteItemIndex).DOWN = false;
		if (deleteItemIndex > 0){
			SimpleObjectList.add(deleteItemIndex - 1, SimpleObjectList.remove(deleteItemIndex));
		}
	}
	
	/**
	 * Removes the DELETE-flagged object (highest flagged index, else index 0), recycling its
	 * bitmap first, then returns to the find state with no selection.
	 */
	protected void deleteCurrentSimpleObject(){
		
		int index=-1, deleteItemIndex = 0;
		ListIterator<SimpleObject> it=SimpleObjectList.listIterator();
		while(it.hasNext()){
			index++;
			if(it.next().DELETE == true){
				deleteItemIndex = index;
			}
		}
		if(SimpleObjectList.get(deleteItemIndex).bitmap != null){
			SimpleObjectList.get(deleteItemIndex).bitmap.recycle();
		}
		// Any exception from deleting the preview is only logged, so the layer is still removed.
		try{
    		this.getContentResolver().delete(SimpleObjectList.get(deleteItemIndex).previewUri, null, null);
    	}catch(Exception ex_delete){
    		Log.e(TAG, "Error deleting preview: " + ex_delete);
    	}
		
		SimpleObjectList.remove(deleteItemIndex);
		
		progressBarDisable();
		TOUCH_AREA_IS_IDENTIFIED = false;
		STATE = FIND_OBJECT_STATE;
		setListButtonVissibility();
	}
	
	/**
	 * Empty in this class; called when a touch falls on more than one object.
	 */
	protected void showdialog(){
	}
	
	/**
	 * Flags every object as hit and calls showdialog when there is more than one.
	 */
	protected void showAllObjectInList(){//Mark all objects as being in the touch point area
		for(SimpleObject listObject : SimpleObjectList){
			listObject.IS_IN_CURRENT_AREA = true;
		}
		if (SimpleObjectList.size() > 1) showdialog();
	}
	
	/**
	 * In the find state a tap selects only if exactly one object contains it: that object becomes
	 * current in translation mode with STATUS STOP_DRAGGING, so nothing moves until the next
	 * press. Zero hits, or several (sent to showdialog), leave no selection and set
	 * THERE_IS_NO_OBJECT_IDENTIFIED. In the edit state the press is tested against the current
	 * object's buttons instead.
	 */
	protected void actionDown(){
		if (STATE == FIND_OBJECT_STATE){
			if (!TOUCH_AREA_IS_IDENTIFIED){	
				// Walks from the top layer down; every object containing the point is flagged,
				// since TOUCH_AREA_IS_IDENTIFIED stays false through the loop.
				ListIterator<SimpleObject> it=SimpleObjectList.listIterator(SimpleObjectList.size());
				while(it.hasPrevious()){
					identificationOfTouchArea(it.previous());
				}
				
				int count = 0;
				for(SimpleObject listObject1 : SimpleObjectList){
					if(listObject1.IS_IN_CURRENT_AREA){
						count++;
					}
				}
				if(count == 1){
					
					// count is 1, so this loop changes exactly one object.
					for(SimpleObject listObject1 : SimpleObjectList){
						if(listObject1.IS_IN_CURRENT_AREA){
							listObject1.IS_CURRENT_OBJECT = true;
							MOD = TRANSLATION_MOD;
							tempObject.copyMetrics(listObject1);
							STATE = REDACTION_STATE;
							progressBarAnable();
							THERE_IS_NO_OBJECT_IDENTIFIED = false;
							TOUCH_AREA_IS_IDENTIFIED = true;
							STATUS = STOP_DRAGGING;
						}
					}
				}
				if(count > 1){
					showdialog();
				}
			}
			
			if (!TOUCH_AREA_IS_IDENTIFIED){
				THERE_IS_NO_OBJECT_IDENTIFIED = true;	
				// A miss still sets START_DRAGGING, but with no current object actionMove changes
				// nothing, and actionUp ends it.
				STATUS = START_DRAGGING;
				corX = evX;
				corY = evY;
			}
			else {
				THERE_IS_NO_OBJECT_IDENTIFIED = false;
			}
			
			// Cleared so the next find-state press searches again.
			TOUCH_AREA_IS_IDENTIFIED = false;
		}
		else{
			for(SimpleObject listObject : SimpleObjectList){
				if(listObject.IS_CURRENT_OBJECT){
					identificationOfTouchObjectArea(listObject);//		-------------Check all areas
				}
			}
		}
	}
	
	/**
	 * Clears both flags first so no earlier selection survives, then flags the object if the point
	 * is inside it and records the drag start for a later translation.
	 */
	protected void identificationOfTouchArea(SimpleObject listObject){//-------------Identification of touch area.
			listObject.IS_CURRENT_OBJECT = false;
			listObject.IS_IN_CURRENT_AREA = false;
			if (!TOUCH_AREA_IS_IDENTIFIED && listObject.isCurrentObjectArea(evX, evY)){
				corX = evX;
				corY = evY;
				corSaveX = listObject.centerX;
				corSaveY = listObject.centerY;
				
				listObject.IS_IN_CURRENT_AREA = true;
			}
		}
	
	/**
	 * Tests the press against each button of the current object. The checks are separate ifs, so
	 * where areas overlap the later check sets MOD. Reflection toggles at press time; up, down and
	 * delete only set a flag that actionUp acts on.
	 */
	protected void identificationOfTouchObjectArea(SimpleObject listObject){////-------------Identification of touch object area.

			if (listObject.isScaleArea(evX, evY)){
				STATUS = START_DRAGGING;
				MOD = SCALE_MOD;
				oldScaleX = listObject.scaleX;
				oldScaleY = listObject.scaleY;
			}
			
			if (listObject.isRotationArea(evX, evY)){
				STATUS = START_DRAGGING;
				MOD = ROTATION_MOD;
				oldRotation = listObject.rotation;
			}			
			
			if (listObject.isReflectionArea(evX, evY)){
				STATUS = START_DRAGGING;
				MOD = REFLECTION_MOD;
				if (listObject.REFLECTION_MOD == listObject.REFLECTION_MOD_ON) listObject.REFLECTION_MOD = listObject.REFLECTION_MOD_OFF;
				else listObject.REFLECTION_MOD = listObject.REFLECTION_MOD_ON;
			}
			
			if (listObject.isUpArea(evX, evY)){
				STATUS = START_DRAGGING;
				listObject.UP = true;
				MOD = UP_MOD;
			}
			
			if (listObject.isDownArea(evX, evY)){
				STATUS = START_DRAGGING;
				listObject.DOWN = true;
				MOD = DOWN_MOD;
			}
			
			if (listObject.isCanselArea(evX, evY)){
				STATUS = START_DRAGGING;
				listObject.DELETE = true;
				MOD = DELETE_MOD;
			}			
		
			// A press on none of the buttons, wherever it lands, starts a translation drag of this
			// object from its current center.
			if (STATUS != START_DRAGGING){
				STATUS = START_DRAGGING;
				corX = evX;
				corY = evY;
				
				MOD = TRANSLATION_MOD;
				corSaveX = listObject.centerX;
				corSaveY = listObject.centerY;
			}
	
			
			// STATUS is START_DRAGGING here in every path, so the object stays current and editing
			// continues.
			if (STATUS == START_DRAGGING){
				listObject.IS_CURRENT_OBJECT = true;
				STATE = REDACTION_STATE;
			}
		}
	
	
	protected void progressBarAnable(){
	}
	
	protected void progressBarDisable(){
	}
	
	/**
	 * Each loop pass reads pointer 0. Secondary-pointer down and up actions carry other getAction
	 * values, so only primary down, up and move reach the handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		final int pointerCount = ev.getPointerCount();
		for(int i=0; i<pointerCount; i++){
			Resources r = getResources();
			// applyDimension with COMPLEX_UNIT_PX returns its value unchanged, so evX = (rawX -
			// sampleViewIntervalX) / zoom; raw 300, offset 0 and zoom 2 give 150.
			evX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, ev.getX(0) - sampleViewIntervalX, r.getDisplayMetrics())/oldMainScaleX;
			evY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, ev.getY(0) - sampleViewIntervalY, r.getDisplayMetrics())/oldMainScaleY;
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downCoordinateX = evX;
				downCoordinateY = evY;
				actionDown();
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) actionUp();
			if (ev.getAction() == MotionEvent.ACTION_MOVE) actionMove();
		}
		// Redraws after every event so the scene follows the finger.
		sampleView.invalidate();
		return false;
	}

	/**
	 * Up, down and delete only take effect if the finger is still over the same button when it is
	 * lifted; elsewhere the button's flag is cleared. Any release ends the drag and clears the mode.
	 */
	protected void actionUp(){
	// Delete waits for confirmation; the DELETE flag stays set until the dialog is answered.
	if (STATUS == START_DRAGGING && MOD == DELETE_MOD) {
			
			// A current object exists here, because the press that set this MOD also flagged the
			// object current.
			if (getCurrentSimpleObject().isCanselArea(evX, evY)){
				showPopUpDialogToDeleteObject();
			} else {
				getCurrentSimpleObject().DELETE = false;
			}
			sampleView.invalidate();
		}
	if (STATUS == START_DRAGGING && MOD == UP_MOD) {
			
			if (getCurrentSimpleObject().isUpArea(evX, evY)){
				upCurrentSimpleObject();
			} else {
				getCurrentSimpleObject().UP = false;
			}
			sampleView.invalidate();
		}	
	if (STATUS == START_DRAGGING && MOD == DOWN_MOD) {
			
			if (getCurrentSimpleObject().isDownArea(evX, evY)){
				downCurrentSimpleObject();
			} else {
				getCurrentSimpleObject().DOWN = false;
			}
			sampleView.invalidate();
		}

	if (STATUS == START_DRAGGING) {
		STATUS = STOP_DRAGGING;
	}
		// MOD is reset on every release, which puts the buttons back to full opacity.
		MOD = NO_ACTION_MOD;
	}
	
	/**
	 * Non-blocking dialog: Yes removes the DELETE-flagged object, No clears the flag on the
	 * current object. The button labels are literal text, while title and message come from
	 * resources.
	 */
	protected void showPopUpDialogToDeleteObject(){
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle(R.string.deleteObjectTitle);
		helpBuilder.setMessage(R.string.deleteObjectMessage);
		helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteCurrentSimpleObject();			
				}
		});
		helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			getCurrentSimpleObject().DELETE = false;
		}
		});
		
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	/**
	 * Applies the running drag to the current object. Translation example: center (100,100), press
	 * at (120,130), finger now at (150,110) gives center (130,80). Scale and rotation are computed
	 * by the object from the current point and the values saved at press time; rotation's
	 * reference is the press point shifted right by BUTTON_RADIUS.
	 */
	protected void objectMovement(SimpleObject listObject){
		if (listObject.IS_CURRENT_OBJECT){
			if (STATUS == START_DRAGGING && MOD == TRANSLATION_MOD) { ///---------------------------tRANSLATION
					listObject.centerX = corSaveX+evX-corX; listObject.centerY = corSaveY+evY-corY;
					sampleView.invalidate();
			}
			if (STATUS == START_DRAGGING && MOD == SCALE_MOD) { ///---------------------------SCALING
				
					listObject.putScale(evX,oldScaleX, evY, oldScaleY);
					sampleView.invalidate();
			}
			if (STATUS == START_DRAGGING && MOD == ROTATION_MOD) { ///---------------------------ROTATION
				
					listObject.putRotation(evX, evY, oldRotation, downCoordinateX + BUTTON_RADIUS, downCoordinateY);
					sampleView.invalidate();
			}
		}
	}
	
	/**
	 * Runs on every object; only the current one changes, and only while dragging.
	 */
	protected void actionMove(){
		for (SimpleObject listObject : SimpleObjectList){
			objectMovement(listObject);
		}
	}
	
	
	/**
	 * Flags the top layer current without clearing others; throws on an empty list.
	 */
	protected void choseTheLastObject(){
		SimpleObjectList.get(SimpleObjectList.size() - 1).IS_CURRENT_OBJECT = true;
	}
		
	
	protected void choseTheLastObjectToDelete(){
		SimpleObjectList.get(SimpleObjectList.size() - 1).DELETE = true;
	}	
	
	/**
	 * The delete search keeps the highest flagged index, so the last element is removed even if
	 * another object still carries DELETE.
	 */
	protected void deleteLastObject(){
		SimpleObjectList.get(SimpleObjectList.size() - 1).DELETE = true;
		deleteCurrentSimpleObject();
	}
	
	/**
	 * Flattens all layers into mainBitmap at canvas coordinates, then empties the list. mainBitmap
	 * must be set and mutable, as a Canvas cannot wrap an immutable bitmap.
	 */
	protected void uniteAllCanvas(){
		Canvas canvas = new Canvas(mainBitmap);
		drawCanvasToFinalBitmap(canvas);
		SimpleObjectList.removeAll(SimpleObjectList);
	}
	
	protected Paint initPaint(){
		Paint paint=new Paint();
		paint.setAntiAlias(true); paint.setFilterBitmap(true); paint.setDither(true);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
	
	/**
	 * Flattens only the bottom layer (index 0) into mainBitmap, then recycles and removes it;
	 * DRAW_ON_SCREEN false skips the highlight, though the view zoom still applies. The list must
	 * be non-empty.
	 */
	protected void uniteMainAndFirstCanvas(){
		Paint paint = initPaint();
		Canvas canvas = new Canvas(mainBitmap);
		drawSipleObject(SimpleObjectList.get(0), canvas, paint, false);
		
		if(SimpleObjectList.get(0).bitmap != null){
			SimpleObjectList.get(0).bitmap.recycle();
		}
		SimpleObjectList.remove(0);
	}
	
	/**
	 * Frees memory by deleting the top layer, bitmap and preview included; the guard avoids get on
	 * an empty list.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (SimpleObjectList != null && !SimpleObjectList.isEmpty()) {
			deleteLastObject();
		}
	}
	
	/**
	 * Returns the first object flagged current, or null if none is.
	 */
	protected SimpleObject getCurrentSimpleObject(){
		for(SimpleObject listObject : SimpleObjectList){
			if (listObject.IS_CURRENT_OBJECT){
				return listObject;
			}	
		}
		return null;
	}
  
	/**
	 * Empty in this class; called after a deletion.
	 */
	protected void setListButtonVissibility(){
	}
	
	
    /**
     * Its onDraw replaces ImageView's own drawing with drawCanvas; the blank bitmap set in
     * onCreate only gives it screen size under WRAP_CONTENT.
     */
    protected class SampleView extends ImageView {

		public SampleView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
        	drawCanvas(canvas);
        }

    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		destroyBitmap();
	}
	/**
	 * Recycles mainBitmap if set and all twelve icons; init must have run, as the icon fields are
	 * recycled without null checks.
	 */
	protected void destroyBitmap(){
		if(mainBitmap!= null){
			mainBitmap.recycle();
		}
		deleteMetricBitmaps();
	}
    
    /**
     * Sets the layout that onCreate inflates, so it must run before inflation.
     */
    protected void initStrings(){
    	mainlayout = R.layout.canvasmovementlayout;
    }
    
    /**
     * Decodes six passive and six active button icons and creates the shared matrix; must run
     * before the first draw.
     */
    protected void init(){
    	canselBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_delete);
		upBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_up);
		downBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_down);
		rotationBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_rotation);
		reflectionBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_reflection);
		scaleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_incr);
		canselBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_delete_active);
		upBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_up_active);
		downBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_down_active);
		rotationBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_rotation_active);
		reflectionBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_reflection_active);
		scaleBitmapActive = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_incr_active);	
		newMatrix = new Matrix();
    }
    
	protected void deleteMetricBitmaps(){
		canselBitmap.recycle();
		upBitmap.recycle();
		downBitmap.recycle();
		rotationBitmap.recycle();
		reflectionBitmap.recycle();
		scaleBitmap.recycle();
		canselBitmapActive.recycle();
		upBitmapActive.recycle();
		downBitmapActive.recycle();
		rotationBitmapActive.recycle();
		reflectionBitmapActive.recycle();
		scaleBitmapActive.recycle();
	}
    
    /**
     * Stores the display's pixel size, used for the view bitmap and by findBitmapPreScale.
     */
    protected void getDisplayMetric(){
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        sizeXofDisplay = displaymetrics.widthPixels;
        sizeYofDisplay = displaymetrics.heightPixels;	
    }
    
    /**
     * Returns the smaller of the width and height ratios, so the scaled bitmap fits the display
     * with its aspect kept. Display 1080×1920 and bitmap 2160×2160 give 0.5 and ≈0.89, so 0.5. If
     * only one dimension is zero its float ratio is infinite and the other ratio is returned.
     */
    protected float findBitmapPreScale(Bitmap bitmap){
    	float sizeXofbitmap = bitmap.getWidth();
        float sizeYofbitmap = bitmap.getHeight();
        final float preScale, preScalePerX, preScalePerY;
        preScalePerX = sizeXofDisplay/sizeXofbitmap;
        preScalePerY = sizeYofDisplay/sizeYofbitmap;
        if (preScalePerX < preScalePerY) preScale = sizeXofDisplay/sizeXofbitmap;
        else preScale = sizeYofDisplay/sizeYofbitmap;
    	return preScale;
    }
    
    
    /**
     * Order matters: the list, display size, layout id and icons are set up before the view
     * exists, since drawing and touch handling use them.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initListOfEffects();

		getDisplayMetric();
		initStrings();
		init();
		controlInflater = LayoutInflater.from(this);
		// Inflated with no parent; the root must be a ViewGroup for the cast below.
		View viewControl = controlInflater.inflate(mainlayout, null);
		ViewGroup viewGroup = (ViewGroup)viewControl;
		setContentView(viewControl);

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These are RelativeLayout rules, so centering takes effect when the layout root is a
		// RelativeLayout.
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		
		sampleView = new SampleView(this);
		// Screen-sized ARGB_8888 bitmap that sets the view's size.
		sampleView.setImageBitmap(Bitmap.createBitmap((int)sizeXofDisplay, (int)sizeYofDisplay, Bitmap.Config.ARGB_8888));	
		sampleView.setLayoutParams(layoutParam);
		
		
		// Inserted at index 0 so it is drawn beneath the layout's other children.
		viewGroup.addView(sampleView, 0, layoutParam);
	}
    
    /**
     * Passive icons, mainBitmap (target of the flatten methods), then the active icons shown while
     * their action runs.
     */
    protected Bitmap scaleBitmap;
    protected Bitmap canselBitmap, upBitmap, downBitmap, rotationBitmap, reflectionBitmap, mainBitmap;
    protected Bitmap canselBitmapActive, upBitmapActive, downBitmapActive, rotationBitmapActive, reflectionBitmapActive, scaleBitmapActive;
}
