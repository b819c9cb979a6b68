/*
 * Lets the user pick a frame template from a database-backed gallery tree, drag and scale the
 * photo under it, and bake the two into one bitmap that is returned to the calling screen.
 * onCreate loads the photo into three static bitmaps, which the static drawCanvas and SampleView
 * share. constructGrid walks the gallery levels until a single-item list sends an id to drawFrame.
 * DownloadTask then loads the template into mBitmap while frameBitmap keeps the photo. Touch and
 * the size bar move and scale the photo, insertFrame composes both at full resolution, and next
 * returns the result with result code 2.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lanleria.android.common.R;
import com.lanleria.android.common.helper.DialogHelper;
import com.lanleria.android.common.ui.AdapterRefreshAware;

public class AddFrameActivity extends Activity implements AdapterRefreshAware {

	/**
	 * Drag states held in status; moves only count while it is START_DRAGGING.
	 */
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;
	
	public Button canselButton;
	public Button insertFrameButton;
	
	public SeekBar sizeBar;
	
	private Gallery gallery;
	private ProgressDialog progressDialog;
	
	private static String TAG = "com.lanleria.ellalor";
	private Uri imageUri;
	private View okButton;
	private View cancelButton;
	private View doneButton;
	/**
	 * Id of the gallery's root level; constructGrid adds no back item for it.
	 */
	protected long CONTENT_CONST = 0;
	private LayoutInflater controlInflater = null;
	/**
	 * While a frame is being placed (showFrame true), mBitmap holds the frame template and
	 * frameBitmap the photo; otherwise mBitmap is the photo that is shown and finally returned.
	 */
	private static Bitmap mBitmap;   // основной биттмап, на котором рисуем
    private static Bitmap oldBitmap; // оригинальный, исходный биттмап
    private static Bitmap frameBitmap = null; // рабочий файл рамки, на которой рисуем наш биттмап
	/**
	 * Set in onPostExecute to templateWidth over the template's width, so the template is
	 * stretched to the photo's pixel size; e.g. a 1000-wide template over a 2000-wide photo gives
	 * 2.
	 */
	private static float preScaleFrameWidth = 1;       //шаблон рамки за счет предскалирования подгоняется к исходному изображению 
	private static float preScaleFrameHeight = 1;
	/**
	 * Fit factor from photo pixels to screen pixels, from findBitmapPreScale; also sent to
	 * FinalActivity under "c".
	 */
	private static float preScale;
	private static boolean showFrame = false;
	private SampleView sampleView;
	/**
	 * Horizontal stretch of the photo under the frame; only ever set to 1 in this class.
	 */
	private static float tension = 1;
	/**
	 * Drag offset of the photo under the frame, in touch pixels; canselAllFrameMetrics resets it
	 * to 0.
	 */
	private static float corSuperSaveX = 0;
	private static float corSuperSaveY = 0;
	/**
	 * Scale of the photo under the frame, driven by sizeBar through zoomCalculation; it is 1 at
	 * progress 128.
	 */
	private static float frameScale = 1;
	/**
	 * Stack of gallery parent ids with the current level last; lengthOfHistoryMassive counts the
	 * slots in use, out of ten.
	 */
	private long[] historyMassive = new long[10];
	private int lengthOfHistoryMassive = 0;
	private static float templateWidth;
	private static float templateHeight;
	private float sizeXofDisplay;
	private float sizeYofDisplay;
	
	private float maxTension = 4;
	/**
	 * Frame scale at the far end of sizeBar, set by mainZoomCalculation from the photo and screen
	 * sizes.
	 */
	private float zoom = 4;
	/**
	 * Touch-down point, with the offset saved at that moment in corSaveX/corSaveY; each move adds
	 * its distance from this point to that saved offset.
	 */
	private float corX = 0;
	private float corY = 0;
	private float corSaveX = 0;
	private float corSaveY = 0;
	/**
	 * False while a loaded frame has not been composed yet; next composes it first.
	 */
	public boolean allChangedAreSaved = true;
	/**
	 * THERE_IS_SOME_CHANGEST marks a frame composed into mBitmap and THERE_IS_SOME_OBJECT a frame
	 * being placed; back picks its action from the pair.
	 */
	private boolean THERE_IS_SOME_CHANGEST = false;
	private boolean THERE_IS_SOME_OBJECT = false;
	
	private int status;
	
	private float rOld;

	private TodoDbAdapter mDbHelper;
	
	/**
	 * Draws the screen from the static bitmaps, because SampleView is a static class and calls
	 * this from onDraw. When showFrame is true, the photo in frameBitmap is translated and then
	 * scaled by frameScale * preScale, so its screen offset works out to corSuperSave * preScale;
	 * e.g. a 100-pixel drag at preScale 0.24 moves it 24 pixels. The template is then stretched to
	 * the photo's size and fitted to the screen on top. Otherwise only mBitmap is fitted.
	 */
	private static void drawCanvas(Canvas canvas){
		
		
		if (showFrame){
			
			Matrix frameMatrix = new Matrix();
			frameMatrix.postTranslate(corSuperSaveX / frameScale, corSuperSaveY / frameScale);
			frameMatrix.postScale(frameScale * preScale, frameScale * preScale);
			frameMatrix.postScale(tension, 1);
			
			canvas.drawBitmap(frameBitmap, frameMatrix, SampleView.paint);
			
			Matrix mBitmapMatrix = new Matrix();
			mBitmapMatrix.preScale(preScaleFrameWidth, preScaleFrameHeight);
			mBitmapMatrix.postScale(preScale, preScale);
			
			canvas.drawBitmap(mBitmap, mBitmapMatrix, SampleView.paint);
		}
		
		else {
			Matrix mBitmapMatrix = new Matrix();
			mBitmapMatrix.postScale(preScale, preScale);
			canvas.drawBitmap(mBitmap, mBitmapMatrix, SampleView.paint);
		}
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the photo from imageUri and rebuilds the three bitmaps the way onCreate does,
        // which drops any placed or composed frame.
        super.onActivityResult(requestCode, resultCode, data);
        
        try {
			mBitmap = BitmapParamHelper.getBitmap(AddFrameActivity.this, imageUri);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Three separate mutable copies: oldBitmap stays the untouched photo for clear and for
        // each new frame, while frameBitmap and mBitmap are the working ones, so recycling one
        // frees no other.
        oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        frameBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mBitmap.recycle();
        mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drags the photo with the first pointer: each move sets the offset to the one saved at
        // touch-down plus the finger's travel. E.g. a down at x 100 with offset 40 and a move to
        // 160 gives 40 + 160 - 100 = 100. Every pass of the loop checks the same action and
        // pointer 0.
        super.onTouchEvent(ev);
        
        final int pointerCount = ev.getPointerCount();
        
        for(int p = 0; p < pointerCount; p++){
        	
        	if (ev.getAction() == MotionEvent.ACTION_DOWN){
            	status = START_DRAGGING;
            	corX = ev.getX(0);
            	corY = ev.getY(0);
            	corSaveX = corSuperSaveX;
            	corSaveY = corSuperSaveY;
            }

        	// Lifting ends the drag, so later moves change nothing until the next touch-down.
        	if (ev.getAction() == MotionEvent.ACTION_UP){
        		status = STOP_DRAGGING;
        	}
        	
        	else if (ev.getAction() == MotionEvent.ACTION_MOVE && status == START_DRAGGING){
            	corSuperSaveX = corSaveX + ev.getX(0) - corX;
            	corSuperSaveY = corSaveY + ev.getY(0) - corY;
            	sampleView.invalidate();
            	}
        	}
        
        sampleView.invalidate();
        
        return false; 
    }
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The bitmaps sit in static fields, so their pixel memory is released here when the screen
		// goes.
		if(mDbHelper != null)
			mDbHelper.close();
		if (frameBitmap != null)	 frameBitmap.recycle();
		if (oldBitmap != null)	 oldBitmap.recycle();
		if (mBitmap != null)	 mBitmap.recycle();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Display size is read first because findBitmapPreScale and mainZoomCalculation divide by
		// it.
		getDisplayMetric();
		
		sampleView = new SampleView(this);
		
 		// The database has to be open before constructGrid queries it below.
 		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();
		
		controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(R.layout.framemain, null);
		NavigatorPanelHelper.setStepInformation(mainLayout, R.string.stepAddFrame, R.string.stepAddFrameDescription);
		setContentView(mainLayout);
		
		gallery = (Gallery) findViewById(R.id.mygallery);
		
		try {
			imageUri = getIntent().getData();
			
			mBitmap = BitmapParamHelper.getBitmap(AddFrameActivity.this, imageUri);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A photo that can not be read closes the screen.
		if (mBitmap == null || mBitmap.isRecycled()) {
			finish();
			return;
		}
		
		// The photo's size becomes the size that every frame template is stretched to.
		templateWidth = mBitmap.getWidth();
		templateHeight = mBitmap.getHeight();
		
		preScale = findBitmapPreScale(mBitmap);
        
		// Shows the root level of the gallery tree.
		constructGrid(CONTENT_CONST, false);
 
        
        // Same three-copy split as in onActivityResult.
        oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        frameBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mBitmap.recycle(); 
        mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        
        gallery.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    	// Past the root level (history longer than one), position 0 is the back
                    	// item and pops a level. Any other item's id opens its children or, as a
                    	// leaf, its frame.
                    	if (position == 0 && lengthOfHistoryMassive > 1) {
                    		returnToPriveousMenu();
                    	}
                    	else {
                    		
                        	GalleryItem t = (GalleryItem) gallery.getAdapter().getItem(position);
                    		
                    		long newId = t.id;
                    		
                    		constructGrid(newId, false);
                    		
                    	}
                    	
                    }
                });
    
        
        
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

		// Its blank bitmap only sizes the view to the fitted photo for this centred wrap_content
		// layout, since onDraw paints through drawCanvas instead.
		sampleView = new SampleView(this);
		sampleView.setImageBitmap( Bitmap.createBitmap((int)(mBitmap.getWidth() * preScale), (int)(mBitmap.getHeight() * preScale), mBitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);
		
		// Index 0 puts it first among the layout's children, beneath the inflated controls.
		mainLayout.addView(sampleView, 0, layoutParam);
				
		sizeBar = (SeekBar) findViewById(R.id.sizeBar);
	    // Progress 0..255 maps through zoomCalculation to frameScale from 1/zoom up to nearly
	    // zoom, with 128 giving exactly 1.
	    sizeBar.setMax(255);
	    sizeBar.setKeyProgressIncrement(1);
	    int prg = 128;
	    // zoom has to be set before the first zoomCalculation call.
	    mainZoomCalculation();
	    frameScale = zoomCalculation(prg, zoom);
	    sizeBar.setProgress(prg);
	    

	    sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				rOld = frameScale;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				frameScale = zoomCalculation(progress, zoom);
				sampleView.invalidate();
			}
			
		});
	    

	    
		doneButton = findViewById(R.id.doneButton);
	    okButton = findViewById(R.id.fpBtnOK);
	    cancelButton = findViewById(R.id.fpBtnCancel);
		hideControlPanel();
	    
		showFrame = false;
	}	
	
	/**
	 * Pops the current level and rebuilds the one now on top; constructGrid is told it returned,
	 * so it rewrites that slot instead of pushing. E.g. history [0, 7, 12] with length 3 drops to
	 * length 2 and shows 7's children. Needs at least two levels in use, or the index falls to -1.
	 */
	public void returnToPriveousMenu(){
		lengthOfHistoryMassive--;
    	constructGrid(historyMassive[lengthOfHistoryMassive - 1], 
        		 true);
	}
	
	/**
	 * Loads the children of id and either shows them as a new gallery level or, when the list has
	 * exactly one item, treats id as a chosen frame. A new level is pushed onto historyMassive;
	 * with returnedToPrevious, the top slot is overwritten instead. For a chosen frame, the item
	 * is looked up in the adapter still shown, and a paid one only gets the pro-version notice
	 * instead of drawFrame. Exceptions are logged, not rethrown.
	 */
	public void constructGrid(long id, boolean returnedToPrevious){

		Cursor cursor = null;
    	try {
    		cursor = mDbHelper.fetchAllTodosWithCurrentParentId(id);
        	startManagingCursor(cursor);

        	boolean addBackOption = id != CONTENT_CONST ? true : false;
            GalleryItem[] data = GalleryItemListBuilder.createList(this, cursor, addBackOption);
            
            if (data.length != 1){

            	if (returnedToPrevious){
            		historyMassive[lengthOfHistoryMassive- 1] = id; 
            	}
            	else {
            		historyMassive[lengthOfHistoryMassive] = id;
                	lengthOfHistoryMassive++;
            	}
            	
            	gallery.setAdapter(new GalleryAdapter(this, data));
            	
            } else {

            	GalleryItem currentGalleryItem = ((GalleryAdapter) gallery.getAdapter()).getById(id);
            	if(GalleryItemListBuilder.isPaidItem(currentGalleryItem)){
            		VersionAnalyzer vAnalyzer = new VersionAnalyzer(this);
            		vAnalyzer.availableInProVersionOnly();
                	return;
            	}
            	else {
            		drawFrame(id);
            		return;
            	}
            	
            }
    	} catch (Exception exception) {
    		   Log.e(TAG, "Error in transaction" + exception.toString());
    	} finally {
    		// The items are built, so the cursor is closed here rather than left to the activity.
    		if (cursor != null) {
    			stopManagingCursor(cursor);
    			cursor.close();
    		}
    	}
	}
	
	/** The layout's insert and remove buttons name the newer screens' handlers. */
	public void insertCanvas(View view) {
		insertFrame(view);
	}

	public void clearCanvas(View view) {
		clearFrame(view);
	}

	/**
	 * Bakes the placed frame into mBitmap at full photo resolution. The photo in frameBitmap goes
	 * onto a photo-sized canvas with the drag offset and frameScale but without preScale, and the
	 * template stretched to the photo's size goes on top. The translate is divided by frameScale
	 * before scaling by it, so the offset lands as corSuperSave output pixels. Afterwards back
	 * asks before discarding, and next does not compose again.
	 */
	public void insertFrame(View view){
		showFrame = true;
		THERE_IS_SOME_CHANGEST = true;
		THERE_IS_SOME_OBJECT = false;
		
		Bitmap outBitmap = null;
		try {
			outBitmap = 
				Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "not memory" + e.toString());
			return;
		}
		
		Canvas canvas = new Canvas(outBitmap);
		
		Matrix matrix = new Matrix();
				
		matrix.postScale(preScaleFrameWidth, preScaleFrameHeight);
		
		Matrix frameMatrix = new Matrix();
		
		frameMatrix.postTranslate(corSuperSaveX / frameScale, corSuperSaveY / frameScale);
		frameMatrix.postScale(frameScale, frameScale);
		frameMatrix.postScale(tension, 1);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		canvas.drawBitmap(frameBitmap, frameMatrix, paint);
		
		canvas.drawBitmap(mBitmap, matrix, paint);
		
		// The template is no longer needed once drawn, and mBitmap is replaced by the composed
		// image below.
		mBitmap.recycle();
		
		hideControlPanel();
		
		mBitmap = outBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		outBitmap.recycle();
		showFrame = false;
		
		allChangedAreSaved = true;
		sampleView.invalidate();
		
	}
	
	
	
	/**
	 * Loads the frame with this id, asking first if it still has to be downloaded; choosing cancel
	 * loads nothing. allChangedAreSaved is cleared right away, so next composes whatever frame is
	 * placed.
	 */
	public void drawFrame(final long id){
		
		THERE_IS_SOME_OBJECT = true;
		
		// A frame not downloaded yet is fetched only once the user agrees.
		if (BitmapParamHelper.downloadStatus(id, AddFrameActivity.this) == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED){
			DialogHelper.createBuilder(this, R.string.downloadFrameDialogTitle, R.string.downloadFrameDialogMessage)
				.setPositiveButton(R.string.dialogOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadFrame(true, id);
					}
					})
				.setNegativeButton(R.string.dialogCancel, null)
				.show();
		}
		else {
			downloadFrame(true, id);
		}
		
		allChangedAreSaved = false;
	}
	
	/**
	 * showProgressBar decides only whether a ProgressDialog covers the load.
	 */
	protected void downloadFrame(boolean showProgressBar, long id) {
		new DownloadTask(showProgressBar).execute(id);
	}

	public void clearFrame(View view){
			
		clear(view);
		
	}

	
	/**
	 * Leaves placing mode: OK and cancel come back, and the size bar and done button hide.
	 * showControlPanel below does the reverse once a template has loaded.
	 */
	public void hideControlPanel(){
		THERE_IS_SOME_OBJECT = false;
		showFrame = false;
	 	okButton.setEnabled(true);
	    cancelButton.setEnabled(true);
	    sizeBar.setVisibility(SeekBar.INVISIBLE);
	    doneButton.setVisibility(Button.INVISIBLE);
	    
	}
	public void showControlPanel(){
		THERE_IS_SOME_OBJECT = true;
		showFrame = true;
	    okButton.setEnabled(false);
	    cancelButton.setEnabled(false);
	    sizeBar.setVisibility(SeekBar.VISIBLE);
	    doneButton.setVisibility(Button.VISIBLE);
	    
	}
	
	/**
	 * Drops all frames: both working bitmaps become fresh copies of the untouched photo in
	 * oldBitmap, and the fit factor is recomputed from it.
	 */
	public void clear(View view) {

		showFrame = false;
		mBitmap.recycle();
		
		if (frameBitmap != null)	 frameBitmap.recycle();
		frameBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		
		hideControlPanel();
		
		sampleView.invalidate();
		 
		preScale = findBitmapPreScale(mBitmap);

		sampleView.invalidate();
		
	}
	
	/**
	 * Three cases. A composed frame with nothing being placed asks before discarding. A frame
	 * being placed is dropped by restoring mBitmap from frameBitmap, which onPreExecute set to a
	 * copy of the untouched photo, and the metrics are reset. With neither, the bitmaps are freed
	 * and the screen closes.
	 */
	public void back(View view) {

        if (THERE_IS_SOME_CHANGEST && !THERE_IS_SOME_OBJECT){
        	showPopUpDialogToAbAdonallChanges();
        }
        
        else {
        	if (THERE_IS_SOME_OBJECT){
                showFrame = false;
                THERE_IS_SOME_OBJECT = false;
                sampleView.invalidate();
        		
        		if (mBitmap != null)	 mBitmap.recycle();
        		mBitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
        		
        		canselAllFrameMetrics();
        		
        		hideControlPanel();
        		
        	}
        	else {
        		if (frameBitmap != null)	 frameBitmap.recycle();
        		
        		if (oldBitmap != null)	 oldBitmap.recycle();
        		
        		if (mBitmap != null)	 mBitmap.recycle();

        		finish();
        	}
        }
        
	}
	
	/**
	 * Yes frees the three bitmaps and closes without setting a result; No only closes the dialog.
	 */
	private void showPopUpDialogToAbAdonallChanges(){
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle(R.string.discradDialogTitle);
        helpBuilder.setMessage(R.string.discradDialogMessage);
        helpBuilder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                int which) {
                	
                	if (frameBitmap != null)	 frameBitmap.recycle();
            		
            		if (oldBitmap != null)	 oldBitmap.recycle();
            		
            		if (mBitmap != null)	 mBitmap.recycle();

            		finish();
                }
        });

        helpBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                                return;
                        }
        });

        // Remember, create doesn't show the dialog
        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
	}
	
	/**
	 * Composes a pending frame first, then hands mBitmap and preScale (key "c") to the caller with
	 * result code 2, and frees the bitmaps and closes.
	 */
	public void next(View view) {
		
		if (!allChangedAreSaved) insertFrame(view);
		
    	Intent newIntent = new Intent(this, FinalActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putFloat("c", preScale);
    	BitmapParamHelper.putBitmap(this, newIntent, mBitmap);
    	newIntent.putExtras(bundle);
    	setResult(2, newIntent); 
		
		
		if (frameBitmap != null)	 frameBitmap.recycle();
		
		if (oldBitmap != null)	 oldBitmap.recycle();
		
		if (mBitmap != null)	 mBitmap.recycle();

		finish();
	}
	
	/**
	 * Image view whose drawing is done entirely by drawCanvas; onDraw skips ImageView's own
	 * drawing, so the bitmap set on it only sizes the view. The Paint is static so drawCanvas can
	 * reach it, and each new instance replaces it.
	 */
	private static class SampleView extends ImageView {
		
		static public Paint paint;
		
		public SampleView(Context context) {
			super(context);

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			drawCanvas(canvas);
		}
	}

   
	/**
	 * Maps slider progress x to a scale along the curve a/(b+x)+c, fitted so that x 0 gives 1/z, x
	 * 128 gives 1 and x 256 gives z. For z 4: b is -341.33, a is -426.67 and c is -1, so 0 gives
	 * 0.25, 128 gives 1 and the maximum of 255 gives about 3.94. A z of 1 makes b divide by zero.
	 */
	public float zoomCalculation(float x, float z){
		float b = (256 * z) / (1 - z);
		float a = (-((z - 1) / z)) * (128 + b) * b / 128;
		float t;
		
		float c = (1/z) - (a/b);
		t = (a / (b + x)) + c;
	    return t;
	}
	
	/**
	 * Sets zoom to 25 times the larger photo-to-screen ratio, so larger photos get a wider scale
	 * range. E.g. a 2000x1500 photo on a 480x800 screen gives ratios of 4.17 and 1.875, so zoom is
	 * about 104.
	 */
	public void mainZoomCalculation(){
		
		if (templateWidth / sizeXofDisplay > templateHeight / sizeYofDisplay){
			zoom = 25 * templateWidth / sizeXofDisplay;
		}
		else{
			zoom = 25 * templateHeight / sizeYofDisplay;
		}
		
	}

	/**
	 * Pixel size of the default display, used as the area the photo is fitted into.
	 */
	public void getDisplayMetric(){
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		sizeXofDisplay = displaymetrics.widthPixels;
		sizeYofDisplay = displaymetrics.heightPixels;

	}
	
	/**
	 * Returns the smaller of the two screen-to-bitmap ratios, so the whole bitmap fits. E.g.
	 * 2000x1500 on 480x800 gives 0.24 against 0.53, so 0.24.
	 */
	public float findBitmapPreScale(Bitmap bitmap){
		
		float sizeXofbitmap = bitmap.getWidth();
		float sizeYofbitmap = bitmap.getHeight();
		
		if (sizeXofDisplay / sizeXofbitmap < sizeYofDisplay / sizeYofbitmap) {
			return sizeXofDisplay / sizeXofbitmap; 
			}
		else {
			return sizeYofDisplay / sizeYofbitmap;
			}

	}
	
	/**
	 * Resets placement to no offset, no stretch and scale 1; moving the bar to 128 agrees, since
	 * zoomCalculation gives 1 there.
	 */
	private void canselAllFrameMetrics() {
		
		tension = 1;
		frameScale   = 1;
		preScaleFrameWidth = 1;
		preScaleFrameHeight = 1;
		corSuperSaveX = 0;
		corSuperSaveY = 0;
		sizeBar.setProgress(128);
	}
	

	/**
	 * The back key goes through back, so placed or composed frames are handled before leaving;
	 * returning true stops the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK){
			back(null);
			return true;			

		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loads a frame template off the UI thread into mBitmap; the id passes through as the result
	 * so onPostExecute can update its gallery item.
	 */
	class DownloadTask extends AsyncTask<Long, Long, Long> {
		private boolean showProgressBar;

		public DownloadTask(boolean showProgressBar) {
			super();
			this.showProgressBar = showProgressBar;
		}
		
		
	     /**
	      * Before loading, placement is reset and frameBitmap becomes a fresh copy of the
	      * untouched photo, so a new frame replaces any earlier one instead of stacking on it.
	      */
	     protected void onPreExecute() {
	         super.onPreExecute();
	         
				canselAllFrameMetrics();
				frameBitmap.recycle();
				frameBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
	         
				if (showProgressBar) {
		         progressDialog = ProgressDialog.show(AddFrameActivity.this, 
		        		 getResources().getString(R.string.progressDialogLoadingTitle),
		        		 getResources().getString(R.string.progressDialogLoadingText), true);
				}
				else {
					progressDialog = null;
				}
	         
	     }
	     
	     /**
	      * Any input other than a single id yields null. The template replaces mBitmap here, so
	      * onPostExecute reads the outcome from mBitmap rather than from the result.
	      */
	     protected Long doInBackground(Long... data) {
	         if (data != null && data.length == 1){
	        		
	 			mBitmap = BitmapParamHelper.openShablonAccordingDownloadStatus(data[0], AddFrameActivity.this);
	     	 	
	        	 	return data[0];
	         }
		     return null;
	         
	     }
	     protected void onPostExecute(Long result) {
	         super.onPostExecute(result);
	         
	         if (progressDialog != null) {
	        	 progressDialog.dismiss();
	        	 progressDialog = null;
	         }
     		
	         
	         // A null bitmap means the load failed: the photo comes back and a network error is
	         // shown.
	         if (mBitmap == null){
	        	 mBitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        	 hideControlPanel();
	        	 DialogHelper.showDialog(AddFrameActivity.this, "", R.string.internetErrorTitle, R.string.internetErrorMessage);
	         }

	         else {
	     
	        	 
         		if (mBitmap != null){
         			
         	        // Stretch factors that bring the template to the photo's pixel size, used by
         	        // drawCanvas and insertFrame.
         	        preScaleFrameWidth = templateWidth / mBitmap.getWidth();
         			preScaleFrameHeight = templateHeight / mBitmap.getHeight();

         			showFrame = true;
         			showControlPanel();
         			
         			sampleView.invalidate();
         		
         		}
				
         		// The loaded item's overlay is cleared, and the selected thumbnail is redrawn from
         		// its imageId.
         		GalleryItem galleryItem = ((GalleryAdapter)gallery.getAdapter()).getById(result);
         		
         		galleryItem.overlayImageId = GalleryItem.UNDEFINED;
         		
			 	if(gallery.getSelectedView() instanceof ImageView){
			 		ImageView selectedView = (ImageView)gallery.getSelectedView();
			 		selectedView.setImageResource(galleryItem.imageId);
			 		selectedView.invalidate();
			 	}
     			
        		showControlPanel();
				
	         }
	     }
	}


	/**
	 * Called through AdapterRefreshAware; it rebuilds the gallery by popping one level with
	 * returnToPriveousMenu.
	 */
	public void refreshAdapter() {
		returnToPriveousMenu();
	}

	
}
