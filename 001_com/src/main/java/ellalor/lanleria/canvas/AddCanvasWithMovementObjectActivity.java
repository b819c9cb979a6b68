/*
 * Lets the user place pictures from a database-driven gallery onto a photo given by the launching
 * intent's data URI, then returns the merged bitmap to the caller. onCreate copies the photo into
 * a mutable mainBitmap, creates a SampleView sized to the scaled photo and builds the root gallery
 * level. A gallery pick runs constructGrid, which either opens a deeper level or, through
 * drawCanvas and DownloadTask, loads a template off the UI thread and adds it to SimpleObjectList
 * as the current object. While an object is current, STATE is REDACTION_STATE and the seek bar and
 * done/undone buttons replace the gallery; saveCanvasTranslation keeps the changes and
 * canselCanvasTranslation restores or removes the object. The flags STATE, OBJECT_FROM_GALLERY,
 * IS_IN_CASE_STATE and SMTH_IS_LOADING_NOW and the historyMassive stack are shared by these
 * handlers and the back key, and next merges everything in AsyncTaskSaveState before finishing.
 */
package ellalor.lanleria.canvas;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.response.Response;
import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;
import com.lanleria.android.common.facebookcontent.FacebookActivity;
import com.lanleria.android.common.facebookcontent.FacebookContentHelper;
import com.lanleria.android.common.helper.DialogHelper;
import com.lanleria.android.common.ui.AdapterRefreshAware;

import java.util.Iterator;

import ellalor.lanleria.AnimationHelper;
import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.FinalActivity;
import ellalor.lanleria.GalleryAdapter;
import ellalor.lanleria.GalleryItem;
import ellalor.lanleria.GalleryItemListBuilder;
import ellalor.lanleria.GetJarHelper;
import ellalor.lanleria.NavigatorPanelHelper;
import ellalor.lanleria.R;
import ellalor.lanleria.TodoDbAdapter;
import ellalor.lanleria.VersionAnalyzer;

public class AddCanvasWithMovementObjectActivity extends CanvasMovementActivity
		implements AdapterRefreshAware {
	protected static String TAG = "com.lanleria.ellalor";
	
	protected static float preScaleCanvasWidth = 1;
	protected static float preScaleCanvasHeight = 1;
	
	protected static boolean showCanvas = false;
	
	protected Gallery gallery;
	
	protected static float corSuperSaveX = 0;
	protected static float corSuperSaveY = 0;
	
	protected View cancelButton;
	protected View okButton;
	protected View listButton;
	protected RelativeLayout topLayout;
	protected TextView stepNameTextView;
	protected TextView stepDescriptionTextView;	
	protected View doneButton;
	protected View unDoneButton;
	public int downloadDialogTitle;
	public int downloadDialogMessage;
	public int stepAdd;
	public int stepAddDescription;
	
	/**
	 * Holds the decoded photo in initMainBitmap and later each template that DownloadTask decodes
	 * in doInBackground and consumes in onPostExecute; it is recycled after each use.
	 */
	protected Bitmap tempBitmap;
	
	/**
	 * Opened in onCreate before the first constructGrid and closed in onDestroy; every gallery
	 * level is read through it.
	 */
	private TodoDbAdapter mDbHelper;
	protected long CONTENT_CONST = 0;
	private LayoutInflater controlInflater = null;
	/**
	 * Stack of parent ids for the gallery levels opened so far, with a fixed capacity of ten;
	 * lengthOfHistoryMassive is its depth. constructGrid pushes or replaces the top entry and
	 * returnToPriveousMenu pops it.
	 */
	private long[] historyMassive = new long[10]; 
	private int lengthOfHistoryMassive = 0;
	private Uri imageUri;
	public boolean isProVersion;
	
	
	/**For PopUp List*/
	Activity context;
	ImageListAdapter adapter;
	ListView list;
	Dialog listDialog;
	boolean addBackOption;

	public boolean allChangedAreSaved = true;
	
	public final float ZOOM = 2.0f;
	
	public SeekBar sizeBar;
	
	/**
	 * True only between touch start and touch stop on sizeBar, so programmatic setProgress calls
	 * never change the zoom.
	 */
	public boolean PROGRESSBAR_IS_TRACKKING = false;
	public float oldZoom;
	public float oldBrightBarScaleX;
	public float oldBrightBarScaleY;
	/**
	 * True right after DownloadTask has added a new object, false once an edit is confirmed or
	 * cancelled; canselCanvasTranslation uses it to choose between deleting the new object and
	 * restoring an existing one.
	 */
	protected boolean OBJECT_FROM_GALLERY = true;
	protected float mainBitmapWidth;
	protected float mainBitmapHeight;
	
	/** FOR PROGRESSBAR HIDE */
	protected boolean SMTH_IS_LOADING_NOW = false;
	/**
	 * Lets the first progressBarDisable call, made at the end of onCreate, skip the slide-out
	 * animations for controls that were never shown.
	 */
	protected boolean START_ACTIVITY = true;
	/**
	 * True while the object pick list from showdialog is open; onKeyDown checks it before any
	 * other back-key case.
	 */
	protected boolean IS_IN_CASE_STATE = false;
	
	/**
	 * Shared by DownloadTask and AsyncTaskSaveState; each task sets it in onPreExecute and clears
	 * it in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Created in onCreate; onActivityResult reads its response to detect a completed purchase.
	 */
	private GetJarPage rewardPage;
	
	
	
	/**
	 * Opens a cancelable list so the user can choose which overlapping object to edit; the chosen
	 * object's metrics are copied into tempObject first so a later cancel can restore them.
	 */
	protected void showdialog() {
		IS_IN_CASE_STATE = true;
		listDialog = new Dialog(this);
		listDialog.setTitle("Select Item");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list, null, false);
		listDialog.setContentView(layout);
		listDialog.setCancelable(true);
		ListView lv = (ListView) listDialog.findViewById(R.id.listview);
		adapter = new ImageListAdapter(this, SimpleObjectList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> aview, View aview1, int position,long id) {
				int i=0;
				
				// The list position counts only the objects in the current touch area, in the
				// order the adapter lists them.
				for (Iterator<SimpleObject> it = SimpleObjectList.iterator(); it.hasNext();) {
					SimpleObject a = it.next();
					
					// The && short-circuits, so i grows only for in-area objects: with A outside
					// the area and B and C inside, position 1 selects C. The match switches STATE
					// to editing and shows the seek bar, as for a newly added object.
					if(a.IS_IN_CURRENT_AREA && i++==position){
						a.IS_CURRENT_OBJECT = true;
						MOD = NO_ACTION_MOD;
						tempObject.copyMetrics(a);		
						STATE = REDACTION_STATE;
						progressBarAnable();		
						
						THERE_IS_NO_OBJECT_IDENTIFIED = false;
						TOUCH_AREA_IS_IDENTIFIED = true;
						STATUS = 43;
						listDialog.dismiss();
						ImageListAdapter.recycle();
						
						IS_IN_CASE_STATE = false;
					}
				}
			}
		});
		lv.setAdapter(adapter);
		listDialog.show();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rewardPage = new GetJarPage(GetJarHelper.createGetJarContext(this));
		getDisplayMetric();
		// Must run before the layout is inflated and before the first constructGrid, since it sets
		// mainlayout, the step strings and CONTENT_CONST.
		initStrings();
		initListOfEffects();			
		init();

		initMainBitmap();
		// A photo that can not be read closes the screen.
		if (mainBitmap == null) {
			finish();
			return;
		}
		
		/** Get the program version */
		VersionAnalyzer version = new VersionAnalyzer(this);
		isProVersion = version.isProVersion();
		
		// The database has to be open before constructGridWithCONTENT_CONST queries it below.
		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();
		controlInflater = LayoutInflater.from(this);
		ViewGroup viewControl = (ViewGroup) controlInflater.inflate(
				mainlayout, null);
		NavigatorPanelHelper.setStepInformation(viewControl, stepAdd, stepAddDescription);
		setContentView(viewControl);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		getDisplayMetric();
		sampleView = new SampleView(this);
		mainBitmapWidth = mainBitmap.getWidth();
		mainBitmapHeight = mainBitmap.getHeight();
				
		// Starts the view with a blank ARGB_8888 bitmap the size of the scaled photo; both sides
		// use oldMainScaleX, which initMainBitmap sets equal to oldMainScaleY. Example: a
		// 2000x1500 photo at scale 0.4 gives an 800x600 bitmap.
		sampleView.setImageBitmap(Bitmap.createBitmap((int) (mainBitmapWidth * oldMainScaleX),
				(int) (mainBitmapHeight * oldMainScaleX), Bitmap.Config.ARGB_8888));
		sampleView.setLayoutParams(params);
		viewControl.addView(sampleView, 0, params);
		
		// Limit the number of objects by the available memory
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// Available memory in KB divided by 3000, minus 3, using long integer division before the
		// int cast. Example: 300 MB available is 307200 KB, 307200 / 3000 = 102, so the limit is
		// 99 objects; downloadCanvas compares the list size against it.
		MAX_CANVAS_NAMBER = (int) ((mi.availMem / 1024) / 3000 - 3);
		Log.v("Memmory info", String.valueOf(MAX_CANVAS_NAMBER));
	

		initView();
		showAdsIfIsFreeVersion();
		
		// Builds the root level, pushing CONTENT_CONST as the first history entry when the root
		// lists more than one item.
		constructGridWithCONTENT_CONST();
		progressBarDisable();
	}
	
	/**
	 * Scales first and translates second, so currentTranslationX/Y are screen pixels that are not
	 * multiplied by the scale. Example: scale 0.5 and translation (40, 10) put source pixel (100,
	 * 100) at (90, 60).
	 */
	protected void drawMainBitmapWithMetric(Canvas mainCanvas,Paint objectPaint){
		Matrix translateMatrix = new Matrix();	
		translateMatrix.postScale(oldMainScaleX, oldMainScaleY);
		translateMatrix.postTranslate(currentTranslationX, currentTranslationY);
		mainCanvas.drawBitmap(mainBitmap, translateMatrix, objectPaint);		
		translateMatrix.reset();
	}
	/**
	 * Keeps the current object's edited metrics and leaves editing: the gallery controls return,
	 * all objects are disabled and STATE goes back to FIND_OBJECT_STATE. Clearing
	 * OBJECT_FROM_GALLERY makes a later cancel on this object restore rather than delete it.
	 */
	public void saveCanvasTranslation(View view) {
						
		progressBarDisable();
		disableAllObjects();
		
		TOUCH_AREA_IS_IDENTIFIED = false;
		STATE = FIND_OBJECT_STATE;	
		sampleView.invalidate();
		OBJECT_FROM_GALLERY = false;
		
	}
	
	public void canselCanvasTranslation(View view) {
		
		// An existing object being edited gets back the metrics copied into tempObject when
		// editing started; an object just added from the gallery is removed instead.
		if(!OBJECT_FROM_GALLERY){
			for (Iterator<SimpleObject> it = SimpleObjectList.iterator(); it.hasNext();) {
				SimpleObject a = it.next();		
				if(a.IS_CURRENT_OBJECT){
					a.copyMetrics(tempObject);
				}
			}
		} else {
			choseTheLastObjectToDelete();
			deleteCurrentSimpleObject();
		}
		
		progressBarDisable();
		
		disableAllObjects();
		TOUCH_AREA_IS_IDENTIFIED = false;
		STATE = FIND_OBJECT_STATE;	
		OBJECT_FROM_GALLERY = false;
		sampleView.invalidate();
		
	}
	
	
	
	/**
	 * Protected, so a subclass can supply its own step strings, layout and root id. The second
	 * assignment of mainlayout is the one onCreate inflates, and CONTENT_CONST is the parent id of
	 * the root gallery level.
	 */
	protected void initStrings() {
		stepAdd = R.string.stepAddObject;
		stepAddDescription = R.string.stepAddObjectDescription;
		downloadDialogTitle = R.string.downloadObjectDialogTitle;
		downloadDialogMessage = R.string.downloadObjectDialogMessage;
		mainlayout = R.layout.objectmain;
		CONTENT_CONST = 100000;
		mainlayout = R.layout.canvasmovementlayout;		
		
		
	}
	
	/**
	 * onKeyDown relies on this to rebuild the root level as a fresh push.
	 */
	protected void constructGridWithCONTENT_CONST() {
		constructGrid(CONTENT_CONST, false);
	}
	
	public void initMainBitmap() {
		try {
			imageUri = this.getIntent().getData();
			tempBitmap = BitmapParamHelper.getBitmap(this, imageUri);
			mainBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			
			// Build a canvas that we draw onto using our own bitmap
			Canvas c = new Canvas(mainBitmap);	
		    Paint paint = new Paint();
		    paint.setAntiAlias(true);  
		    paint.setFilterBitmap(true); 
		    paint.setDither(true);
		    paint.setColor(Color.GRAY);
		    paint.setStyle(Paint.Style.STROKE);		   			
			c.drawBitmap(tempBitmap, 0, 0, paint);
			// tempBitmap has been copied into the mutable ARGB_8888 mainBitmap, so it can be
			// recycled. Any failure here is only logged; mainBitmap then stays unset and onCreate
			// closes the screen.
			tempBitmap.recycle();

			// The same findBitmapPreScale result is used for both axes, keeping the aspect ratio,
			// and the intervals center the scaled photo. Example: a 480-pixel-wide display and a
			// 1000-pixel-wide photo at scale 0.4 give (480 - 400) / 2 = 40 on each side.
			float imageScale = findBitmapPreScale(mainBitmap);
			oldMainScaleX = imageScale;
			oldMainScaleY = imageScale;
			sampleViewIntervalX = (sizeXofDisplay - mainBitmap.getWidth()
					* imageScale) / 2.0f;
			sampleViewIntervalY = (sizeYofDisplay - mainBitmap.getHeight()
					* imageScale) / 2.0f;

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}	
	
	/**
	 * Ads go into the linearLayout view only for the free version; paidDone hides that layout if a
	 * purchase later succeeds.
	 */
	public void showAdsIfIsFreeVersion(){
		if (isProVersion != true) {
			RelativeLayout adsLayout = (RelativeLayout) this
					.findViewById(R.id.linearLayout);
			InMobiAdsHelper.showAds(this, adsLayout);
		}
	}
	
	public void initView() {
		findView();
		initSizeBar();
		initGallery();

	}
	
	/**
	 * The list button starts disabled; setListButtonVissibility enables it once more than one
	 * object exists.
	 */
	public void findView(){
		sizeBar = (SeekBar) this.findViewById(R.id.sizeBar);
		doneButton = this.findViewById(R.id.doneButton);
		unDoneButton = this.findViewById(R.id.unDoneButton);
		okButton = this.findViewById(R.id.fpBtnOK);
		cancelButton = this.findViewById(R.id.fpBtnCancel);
		gallery = (Gallery) this.findViewById(R.id.mygallery);
		topLayout = (RelativeLayout) this.findViewById(R.id.topLayout);
		stepNameTextView = (TextView) this.findViewById(R.id.stepName);
		stepDescriptionTextView = (TextView) this.findViewById(R.id.stepDescription);
		listButton = this.findViewById(R.id.fpBtnList);
		listButton.setEnabled(false);
	}

	public void initGallery() {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Position 0 counts as the back entry only when more than one level is stored; at
				// the root it is an ordinary item. Other picks pass the item itself so
				// constructGrid can check its image.
				if (position == 0 && lengthOfHistoryMassive > 1) {
					returnToPriveousMenu();
				} else {
					GalleryItem newitem = (GalleryItem) gallery.getAdapter()
							.getItem(position);

					constructGrid(newitem.id, newitem,  false);
				}
			}
		});
	}
	
	public void initSizeBar() {
		// Range 0..255 with 128 in the middle; zoomCalculation maps 128 to a factor of 1, and
		// releasing the bar snaps it back to 128.
		sizeBar.setMax(255);
		sizeBar.setKeyProgressIncrement(1);
		sizeBar.setProgress(128);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				PROGRESSBAR_IS_TRACKKING = false;
				// This setProgress fires onProgressChanged with the tracking flag already false,
				// so it only redraws and the object keeps its zoom.
				sizeBar.setProgress(128);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {				
				PROGRESSBAR_IS_TRACKKING = true;				
				// Snapshots the current object's zoom and scales so each drag scales from the
				// values at touch start instead of compounding on every progress step.
				findObjectAndGetZoom();	
				
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (PROGRESSBAR_IS_TRACKKING) {
					
					float zoomValue = zoomCalculation(progress, ZOOM);
					findObjectAndPutZoom(zoomValue, oldZoom);

				}
				sampleView.invalidate();
				
			}

		});		
	}
	@Override
	protected void progressBarAnable() {	
		sizeBar.setVisibility(View.VISIBLE);			
		doneButton.setVisibility(View.VISIBLE);
		unDoneButton.setVisibility(View.VISIBLE);
		stepNameTextView.setVisibility(View.INVISIBLE);
		stepDescriptionTextView.setVisibility(View.INVISIBLE);
		gallery.setVisibility(View.INVISIBLE);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		
		AnimationHelper.setLayoutAnim_slideDownFromBotton(sizeBar, this);
		AnimationHelper.setLayoutAnim_slideDownFromBotton(doneButton, this);
		AnimationHelper.setLayoutAnim_slideDownFromBotton(unDoneButton, this);
		AnimationHelper.setLayoutAnim_slideDownToBotton(gallery, this);
		AnimationHelper.setLayoutAnim_slideDownToTop(topLayout, this);
		topLayout.setVisibility(View.INVISIBLE);
		
	}

	@Override
	protected void progressBarDisable() {
		sizeBar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		unDoneButton.setVisibility(View.INVISIBLE);
		topLayout.setVisibility(View.VISIBLE);
		stepNameTextView.setVisibility(View.VISIBLE);
		stepDescriptionTextView.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.VISIBLE);
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		
		if(START_ACTIVITY){
			START_ACTIVITY = false;
		} else {
			AnimationHelper.setLayoutAnim_slideDownToBotton(sizeBar, this);		
			AnimationHelper.setLayoutAnim_slideDownToBotton(doneButton, this);
			AnimationHelper.setLayoutAnim_slideDownToBotton(unDoneButton, this);
		}
			
		AnimationHelper.setLayoutAnim_slideDownFromBotton(gallery, this);
		AnimationHelper.setLayoutAnim_slideDownFromTop(topLayout, this);
			
	}
	
	/**
	 * Applies the factor to the snapshot from findObjectAndGetZoom, not to the current values.
	 * Example: oldZoom 1.5 and progress 192 give factor 0.5 + 192/256 = 1.25, so zoom becomes
	 * 1.875.
	 */
	public void findObjectAndPutZoom(float zoom, float oldZoom) {
		for (Iterator<SimpleObject> it = SimpleObjectList.iterator(); it.hasNext();) {
			SimpleObject object = it.next();
			if (object.IS_CURRENT_OBJECT) {
				object.zoom = oldZoom * zoom;
				object.scaleX = oldBrightBarScaleX * zoom;
				object.scaleY = oldBrightBarScaleY * zoom;
				
			}
		}
	}
	
	public void findObjectAndGetZoom() {
		for (Iterator<SimpleObject> it = SimpleObjectList.iterator(); it.hasNext();) {
			SimpleObject object = it.next();
			if (object.IS_CURRENT_OBJECT) {
				oldZoom = object.zoom;
				oldBrightBarScaleX = object.scaleX;
				oldBrightBarScaleY = object.scaleY;
			}
		}
	}
	
	/**
	 * Pops one level and rebuilds the level now on top, passing true so constructGrid overwrites
	 * that slot instead of pushing. Example: with history [100000, 5] and depth 2, depth drops to
	 * 1 and constructGrid(100000, true) rewrites historyMassive[0].
	 */
	public void returnToPriveousMenu() {
		lengthOfHistoryMassive--;
		constructGrid( historyMassive[lengthOfHistoryMassive-1],true);
	}

	
	/**
	 * Only the root level, whose parent id is CONTENT_CONST, is built without a back option.
	 */
	public void initaddBackOption(long id){
		this.addBackOption = (id != CONTENT_CONST);
	}
	
	private void startFacebookActivity(){
		
		Intent intent = new Intent(this, FacebookActivity.class);
		this.startActivity(intent);
	}
	
	public void constructGrid(long id, boolean returnedToPrevious) {
		constructGrid(id, null, returnedToPrevious);
	}
	
	public void constructGrid(long id, GalleryItem caller, boolean returnedToPrevious) {
		// A po_8 item needs active content from FacebookContentHelper; otherwise FacebookActivity
		// is started and nothing is queried.
		if( caller != null && caller.imageId == R.drawable.po_8 && !FacebookContentHelper.isActiveFacebookContent(this)) {
			startFacebookActivity();	
			return;
		}
		Cursor mCursor = null;
		try {
			mCursor = mDbHelper.fetchAllTodosWithCurrentParentId(id);
			startManagingCursor(mCursor);
			initaddBackOption(id);
			GalleryItem[] gallery_array = GalleryItemListBuilder.createList(this, mCursor, addBackOption);
			// Any length other than one is a level to open: its id is pushed, or replaces the top
			// entry when returning. A single entry makes id an item to add, looked up in the
			// adapter already showing.
			if (gallery_array.length != 1) {
				if (returnedToPrevious) {
					historyMassive[lengthOfHistoryMassive - 1] = id;
				} else {
					historyMassive[lengthOfHistoryMassive] = id;
					lengthOfHistoryMassive++;
				}
				gallery.setAdapter(new GalleryAdapter(
						AddCanvasWithMovementObjectActivity.this,
						gallery_array));
			} else {
				GalleryItem item = ((GalleryAdapter) gallery.getAdapter()).getById(id);
				// Paid items offer opening the paid version or earning it through the reward page;
				// a completed purchase reaches paidDone via onActivityResult.
				if(GalleryItemListBuilder.isPaidItem(item)) {
					
					final VersionAnalyzer versionAnalyzer = new VersionAnalyzer(this);
					DialogHelper.createBuilder(this, versionAnalyzer.getPaidObjectTitle(), versionAnalyzer.getPaidObjectMessage())
					.setPositiveButton(R.string.dialogBuyOnMarket, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							versionAnalyzer.openPaidVersion();
						}
					})
					.setNegativeButton(R.string.dialogEarnByGetjar, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GetJarHelper.earnFullVersion(AddCanvasWithMovementObjectActivity.this, rewardPage);
						}
						
					})
					.setCancelable(true)
					.show();
				} else {
					this.drawCanvas(id);
				}
				
			}

		} catch (Exception e) {
			Log.e(TAG, "Error in transaction" + e.toString());

		} finally {
			// The items are built, so the cursor is closed here rather than left to the activity.
			if (mCursor != null) {
				stopManagingCursor(mCursor);
				mCursor.close();
			}
		}
	}

	public void drawCanvas(final long id) {
		// A template not downloaded yet asks for confirmation first; any other status loads directly.
		if(BitmapParamHelper.downloadStatus(id, this) == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED) {
			DialogHelper.createBuilder(this, downloadDialogTitle, downloadDialogMessage)
				.setPositiveButton(R.string.dialogOk, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadCanvas(true, id);
					}
				})
				.setNegativeButton(R.string.dialogCancel, null)
				.show();
		} else {
			downloadCanvas(true, id);
		}
		
	}

	public void insertCanvas(View view) {
	}
	
	protected void downloadCanvas(final boolean showProgressBar, final long id) {	
		// Once the list has reached the memory-based limit from onCreate, uniteMainAndFirstCanvas
		// runs before the new template is loaded.
		if (SimpleObjectList.size() >= MAX_CANVAS_NAMBER) {	
			uniteMainAndFirstCanvas();
		}
		
		DownloadTask downloadTask = new DownloadTask(showProgressBar);
		downloadTask.execute(id);
		
			
	}
	
	/**
	 * Loads one template by id: onPreExecute runs the subclass hooks and sets SMTH_IS_LOADING_NOW,
	 * doInBackground decodes into the shared tempBitmap, and onPostExecute on the UI thread turns
	 * it into the new current object or shows the network error dialog. The id given to execute
	 * comes back as result.
	 */
	class DownloadTask extends AsyncTask<Long, Long, Long> {

		private boolean showProgressBar;
		private long id;
		
		public DownloadTask(boolean showProgressBar) {
			super();
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canselAllCanvasMetrics();
			SMTH_IS_LOADING_NOW = true;
			preExecuteOfDownloadTask();
			if(showProgressBar) {
				progressDialog = ProgressDialog.show(AddCanvasWithMovementObjectActivity.this, AddCanvasWithMovementObjectActivity.this.getResources().getString(R.string.progressDialogLoadingTitle), AddCanvasWithMovementObjectActivity.this.getResources().getString(R.string.progressDialogLoadingText), true);
			} else {
				progressDialog = null;
			}
			
		}

		@Override
		protected Long doInBackground(Long... params) {
			// Only a single id is accepted; downloadCanvas always passes exactly one.
			if(params != null && params.length == 1){
				tempBitmap = BitmapParamHelper.openShablonAccordingDownloadStatus(
						params[0], AddCanvasWithMovementObjectActivity.this);	
				id = params[0];
				return params[0];
			} else {
				return null;	
			}			
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// A null bitmap means the load failed: the loading flag is cleared and the gallery
			// controls come back before the error dialog.
			if (tempBitmap == null) {				
				SMTH_IS_LOADING_NOW = false;
				progressBarDisable();
				DialogHelper.showDialog(AddCanvasWithMovementObjectActivity.this, "", R.string.internetErrorTitle, R.string.internetErrorMessage);
			} else {
				disableAllObjects();
				// The object is built from the decoded bitmap, the photo scale and both the
				// display and photo sizes; tempBitmap is recycled right after it is added.
				SimpleObject simpleObject = new SimpleObject(AddCanvasWithMovementObjectActivity.this, tempBitmap, 
						oldMainScaleX, sizeXofDisplay, sizeYofDisplay, result, mainBitmapWidth, mainBitmapHeight);
				SimpleObjectList.add(simpleObject);
				
				tempBitmap.recycle();
				
				
				
				/** Don't outside this IF */
				choseTheLastObject();
				STATE = REDACTION_STATE;
				THERE_IS_NO_OBJECT_IDENTIFIED = false;
				progressBarAnable();
				sampleView.invalidate();				
				OBJECT_FROM_GALLERY  = true;				
				
				// The chosen item's overlay is reset to UNDEFINED and, if the selected view is an
				// ImageView, it is redrawn with the item's plain image.
				GalleryItem selectedItem = ((GalleryAdapter) gallery.getAdapter()).getById(result);
				selectedItem.overlayImageId = GalleryItem.UNDEFINED;
				if(gallery.getSelectedView() instanceof ImageView) {
					ImageView view = (ImageView) gallery.getSelectedView();
					view.setImageResource(selectedItem.imageId);
					view.invalidate();
				}
				setListButtonVissibility();
				// Cleared last, so next cannot start saving until the new object is fully set up.
				SMTH_IS_LOADING_NOW = false;			
			}
			
		}

		
		
		
	}
	
	public void clearCanvas(View view) {
		clear(view);
	}
	
	/**
	 * Only clears showCanvas and redraws; clearCanvas forwards here.
	 */
	public void clear(View view) {
		showCanvas = false;
		sampleView.invalidate();
	}
	
	// If user has touching on Back Button
	public void back(View view) {
		if (STATE == REDACTION_STATE) {
			canselCanvasTranslation(null);
			sampleView.invalidate();
		// If the list has objects, ask the user
		// whether all changes should be discarded
		} else if (!SimpleObjectList.isEmpty()) {
			showPopUpDialogToAbAdonallChanges();
		// If the list is empty just return to the main program Activity	
		} else {
			finish();
		}
	}
	
	/**
	 * Yes finishes without setting a result, so every placed object is dropped.
	 */
	private void showPopUpDialogToAbAdonallChanges() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle(R.string.discradDialogTitle);
		helpBuilder.setMessage(R.string.discradDialogMessage);
		helpBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// The 'No' button only closes the dialog
		helpBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// Create and show the dialog
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	public void next(View view) {
		if(allChangedAreSaved == false){ this.insertCanvas(view); }
		// Saving waits while a template is loading; pressing next then does nothing.
		if (SMTH_IS_LOADING_NOW == false){
			new AsyncTaskSaveState(true).execute(1L);
	}
	}

	public void showObjectList(View view) {
		showAllObjectInList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}
	
	/**
	 * Linear map from progress to a scale factor: 1/ZOOM at 0 and 1 at 128. With ZOOM = 2,
	 * progress 0 gives 0.5, 128 gives 1.0 and 255 gives 0.5 + 255/256, about 1.496.
	 */
	public float zoomCalculation(float progress, float ZOOM) {
		float value = 1 / ZOOM + (ZOOM - 1) * progress / (128*ZOOM);

		return value;
	}	
	
	/**
	 * Merges all objects into mainBitmap, attaches it with the scale under key c to an intent for
	 * FinalActivity, and sets that intent as the result with code 2; onPostExecute then dismisses
	 * the dialog and finishes.
	 */
	class AsyncTaskSaveState extends AsyncTask<Long, Long, Long> {	
		private boolean showProgressBar;
		AsyncTaskSaveState(boolean showProgressBar){
			this.showProgressBar = showProgressBar;
		}
		
		@Override
		protected void onPreExecute() {	
			super.onPreExecute();
			if(showProgressBar) {
				progressDialog = ProgressDialog.show(AddCanvasWithMovementObjectActivity.this, AddCanvasWithMovementObjectActivity.this.getResources().getString(R.string.progressDialogSavingStateTitle), AddCanvasWithMovementObjectActivity.this.getResources().getString(R.string.progressDialogSavingStateText), true);
			} else {
				progressDialog = null;
			}
			
		}

		@Override
		protected Long doInBackground(Long... params) {
			// uniteAllCanvas and setResult run on the background thread, so the result is set
			// before onPostExecute calls finish.
			if(params != null && params.length == 1){			

				/** Outside method */
				uniteAllCanvas();
			
				
				Intent intent = new Intent(AddCanvasWithMovementObjectActivity.this, FinalActivity.class);
				BitmapParamHelper.putBitmap(AddCanvasWithMovementObjectActivity.this, intent, mainBitmap);
				Bundle extras = new Bundle();
		        extras.putFloat("c", scale );
		        intent.putExtras(extras);
				setResult(2, intent);
				return params[0];
			} else {
				return null;	
			}			
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}			
			finish();
		}
		
		
	}
	
	// Hook for subclasses, called before loading starts
	protected void canselAllCanvasMetrics() {
		
	}
	
	// Hook for subclasses, called before loading starts
	protected void preExecuteOfDownloadTask() {
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	if(IS_IN_CASE_STATE == true){
            		MOD = NO_ACTION_MOD;
            		STATE = FIND_OBJECT_STATE;
            		
            		progressBarDisable();
            		
            		
            		THERE_IS_NO_OBJECT_IDENTIFIED = true;
            		TOUCH_AREA_IS_IDENTIFIED = false;
            		STATUS = 43;
            		IS_IN_CASE_STATE = false;
            		
            	}else if (STATE == REDACTION_STATE) {
        			canselCanvasTranslation(null);
        			
        		} else if(lengthOfHistoryMassive > 1){
        			// constructGrid pushes the root id above the current entries, then resetting
        			// the depth to 1 leaves only historyMassive[0], the root entry stored when
        			// onCreate built the root. Example: depth 3 becomes 4 after the push and then
        			// 1.
        			constructGridWithCONTENT_CONST();  
        			lengthOfHistoryMassive = 1;
        		} else {
        			back(null);
        		}
            	
               
                    return true;
            } else {
                    return super.onKeyDown(keyCode, event);
            }
    }

	@Override
	protected void setListButtonVissibility() {
		int i = 0;
		for (Iterator<SimpleObject> it = SimpleObjectList
				.iterator(); it.hasNext();) {
			SimpleObject a = it.next();

			i++;
		}
		
		if (i > 1) {
			listButton.setEnabled(true);
		} else {
			listButton.setEnabled(false);
		}
		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Response response = rewardPage.getResponse();
		if (response != null) {
			if (response instanceof PurchaseSucceededResponse) {
				paidDone();
			} else	if (response instanceof CloseResponse) {
        		
			}
		}
	}
	
	/**
	 * Activates the pro version, hides the ad layout when it exists and rebuilds the gallery
	 * through refreshAdapter.
	 */
	private void paidDone() {
		VersionAnalyzer analyzer = new VersionAnalyzer(this);
		analyzer.activateProVersion();
		RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.linearLayout);
		
		if(adsLayout != null)
			adsLayout.setVisibility(View.INVISIBLE);
		
		if(this instanceof AdapterRefreshAware) {
			((AdapterRefreshAware)this).refreshAdapter();
		}
	}
	
	@Override
	public void refreshAdapter() {
		returnToPriveousMenu();				
	}
}
