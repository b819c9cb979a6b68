/*
 * Lets the user lay one of a catalog of downloadable templates over a photo, move and size the
 * photo under it, and return the merged picture. onCreate loads the photo from the intent's URI
 * into three bitmaps: oldBitmap keeps the original, canvasBitmap is the base drawn under a
 * template, and mBitmap is what the view shows. The gallery is filled from database rows whose
 * parent id is the chosen item, with historyMassive as a stack of visited levels. A selection
 * whose query yields a single item opens its template in DownloadTask, and insertCanvas then
 * flattens template and base into mBitmap, which next hands to the caller. Much of the state is
 * static, so every instance and subclass shares it.
 */
package ellalor.lanleria.canvas;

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
import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;
import com.lanleria.android.common.facebookcontent.FacebookActivity;
import com.lanleria.android.common.facebookcontent.FacebookContentHelper;
import com.lanleria.android.common.helper.DialogHelper;

import ellalor.lanleria.AnimationHelper;
import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.FinalActivity;
import ellalor.lanleria.GalleryAdapter;
import ellalor.lanleria.GalleryItem;
import ellalor.lanleria.GalleryItemListBuilder;
import ellalor.lanleria.NavigatorPanelHelper;
import ellalor.lanleria.TodoDbAdapter;
import ellalor.lanleria.VersionAnalyzer;

public class AddCanvasActivity extends Activity {
	protected static String TAG = "com.lanleria.ellalor";
	/**
	 * Base image drawn under the template while showCanvas is set; it starts as a copy of the
	 * photo, and back and a failed download rebuild mBitmap from it.
	 */
	protected static Bitmap canvasBitmap = null;
	/**
	 * The bitmap the view shows: the photo at first, the downloaded template while one is being
	 * placed, and the flattened result after insertCanvas.
	 */
	protected static Bitmap mBitmap;
	// scale of bitmap temlate 
	protected static float scale;
	// zoom for bar size
	private float zoom = 4;
	/**
	 * Stretch factors that map the template onto the photo's pixel size;
	 * DownloadTask.onPostExecute sets them and canselAllCanvasMetrics puts them back to 1.
	 */
	protected static float preScaleCanvasWidth = 1;
	protected static float preScaleCanvasHeight = 1;
	/**
	 * While true, drawCanvas layers canvasBitmap under mBitmap instead of drawing mBitmap alone.
	 */
	protected static boolean showCanvas = false;

	/**
	 * Cleared when a template is picked; next then flattens the template through insertCanvas
	 * before saving.
	 */
	public boolean allChangedAreSaved = true;

	private LayoutInflater controlInflater = null;

	private float sizeXofDisplay;
	private float sizeYofDisplay;
	/**
	 * Pixel size of the loaded photo, taken in initMainBitmap and used for the zoom range and the
	 * template stretch.
	 */
	private static float templateWidth;
	private static float templateHeight;

	protected SampleView sampleView;
	// element коректировки позиции
	private float corX = 0, corY = 0;
	/**
	 * Drag offset at the moment of touch-down, the base that move deltas are added to.
	 */
	private float corSaveX = 0, corSaveY = 0;

	public boolean isProVersion;

	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;
	private int status;

	/**
	 * Current drag offset of the base image, read by drawCanvas and zeroed when a new template
	 * loads.
	 */
	protected static float corSuperSaveX = 0, corSuperSaveY = 0;

	private Uri imageUri;

	// size factor set by the size bar
	protected static float sizeFactor = 1;
	private float oldSizeFactor;

	public Button insertCanvasButton;
	public Button canselButton;
	protected View doneButton;
	protected View okButton;
	protected View cancelButton;
	public SeekBar sizeBar;
	private RelativeLayout topLayout;

	public int stepAdd;
	public int stepAddDescription;
	public int downloadDialogTitle;
	public int downloadDialogMessage;
	public int mainlayout;
	/**
	 * Parent id of the first gallery level; it is also the one level that gets no back entry.
	 */
	protected long CONTENT_CONST = 0;
	private ProgressDialog progressDialog;
	protected static Bitmap oldBitmap;

	/**
	 * Stack of parent ids for the gallery levels entered, with lengthOfHistoryMassive as its size;
	 * it holds at most 10 levels, and a deeper push throws inside constructGrid's try, where it is
	 * only logged.
	 */
	private long[] historyMassive = new long[10];
	private int lengthOfHistoryMassive = 0;

	protected Gallery gallery;

	/**
	 * Set once a template has been flattened into the picture; back then asks before discarding
	 * the work.
	 */
	protected boolean THERE_IS_SOME_CHANGEST = false;
	/**
	 * True while a template is shown but not yet flattened; back then drops only that template.
	 */
	protected boolean THERE_IS_SOME_OBJECT = false;

	/**
	 * Makes only the first hideControlPanel call slide the gallery in; later calls fade out the
	 * size bar and done button.
	 */
	protected boolean START_ACTIVITY = true;

	boolean addBackOption;

	/**
	 * When showCanvas is set, canvasBitmap is drawn first and mBitmap is drawn over it. The offset
	 * is divided by sizeFactor before the sizeFactor*scale scale, so it ends up as
	 * corSuperSave*scale on screen whatever the zoom. For example, an offset of 40 with
	 * sizeFactor=2 becomes 20, then 20*2*scale. The preScale stretches mBitmap to the photo's size.
	 */
	protected void drawCanvas(Canvas canvas, float scale) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		if (showCanvas) {
			Matrix frameMatrix = new Matrix();
			frameMatrix.postTranslate(corSuperSaveX / sizeFactor, corSuperSaveY / sizeFactor);
			frameMatrix.postScale(sizeFactor * scale, sizeFactor * scale);
			canvas.drawBitmap(canvasBitmap, frameMatrix, paint);
			Matrix mBitmapMatrix = new Matrix();
			mBitmapMatrix.preScale(preScaleCanvasWidth, preScaleCanvasHeight);
			mBitmapMatrix.postScale(scale, scale);
			canvas.drawBitmap(mBitmap, mBitmapMatrix, paint);
		} else {
			Matrix mBitmapMatrix = new Matrix();
			mBitmapMatrix.postScale(scale, scale);
			canvas.drawBitmap(mBitmap, mBitmapMatrix, paint);
		}

	}

	/**
	 * Hosts the picture: onDraw passes everything to drawCanvas at the photo's fit scale, so
	 * invalidate() on this view is how the rest of the activity repaints.
	 */
	class SampleView extends ImageView {

		public SampleView(Context context) {
			super(context);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawCanvas(canvas, scale);
		}

	}

	/**
	 * Drags the base image: touch-down records the finger position and the offset of that moment,
	 * and each move sets the offset to that saved offset plus the finger's travel. Only the first
	 * pointer's coordinates are read, and false is returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		final int pointerCount = event.getPointerCount();

		for (int p = 0; p < pointerCount; p++) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				status = START_DRAGGING;
				corX = event.getX(0);
				corY = event.getY(0);
				corSaveX = corSuperSaveX;
				corSaveY = corSuperSaveY;
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				status = STOP_DRAGGING;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (status == START_DRAGGING) {
					// Example: down at (100,200) with offset (10,0), then a move to (130,180),
					// gives offset 10+130-100=40 and 0+180-200=-20.
					corSuperSaveX = corSaveX + event.getX(0) - corX;
					corSuperSaveY = corSaveY + event.getY(0) - corY;
					sampleView.invalidate();
				}
			}

		}

		sampleView.invalidate();

		return false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		// The bitmaps are static, so they are recycled here as well as on the finish paths.
		destroyBitmap();
	}

	/**
	 * Recycles the bitmaps that exist; after a failed initMainBitmap some may not.
	 */
	public void destroyBitmap() {
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	/**
	 * Sets the step texts, download dialog texts, layout and root parent id for this screen;
	 * onCreate calls it before any of them is read.
	 */
	public void initStrings() {
		stepAdd = R.string.stepAddFrame;
		stepAddDescription = R.string.stepAddFrameDescription;
		downloadDialogTitle = R.string.downloadFrameDialogTitle;
		downloadDialogMessage = R.string.downloadFrameDialogMessage;

		mainlayout = R.layout.framemain;
		CONTENT_CONST = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Display size must be known first, because findBitmapPreScale in initMainBitmap divides
		// it by the photo size.
		getDisplayMetric();
		initStrings();
		initMainBitmap();
		// initMainBitmap calls finish() when the photo can not be read, and nothing below may run
		// without mBitmap.
		if (isFinishing()) {
			return;
		}

		isProVersion = new VersionAnalyzer(this).isProVersion();
		sampleView = new SampleView(this);
		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();

		controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(mainlayout, null);
		NavigatorPanelHelper.setStepInformation(mainLayout, stepAdd, stepAddDescription);
		setContentView(mainLayout);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

		sampleView = new SampleView(this);
		// An empty bitmap of the photo's on-screen size gives the wrap_content view its
		// dimensions; the real content comes from onDraw.
		sampleView.setImageBitmap(Bitmap.createBitmap((int) (mBitmap.getWidth() * scale),
				(int) (mBitmap.getHeight() * scale), mBitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);
		mainLayout.addView(sampleView, 0, layoutParam);
		initView();
		// Needs the views found by initView, so it follows it.
		hideControlPanel();
		showAdsIfIsFreeVersion();
		constructGridWithCONTENT_CONST();
	}

	protected void constructGridWithCONTENT_CONST() {
		constructGrid(CONTENT_CONST, null, false);
	}

	
	/**
	 * The copies are taken before mBitmap is recycled, and mBitmap is then rebuilt from oldBitmap.
	 * A photo that can not be read closes the screen.
	 */
	public void initMainBitmap(){
		try {
			imageUri = getIntent().getData();
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mBitmap == null || mBitmap.isRecycled()) {
			finish();
			return;
		}
		// Records the photo's size before mBitmap is recycled and replaced below.
		templateWidth = mBitmap.getWidth();
		templateHeight = mBitmap.getHeight();
		scale = findBitmapPreScale(mBitmap);
		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canvasBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap.recycle();
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	public void showAdsIfIsFreeVersion() {
		if (!isProVersion) {
			RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.linearLayout);
			InMobiAdsHelper.showAds(this, adsLayout);
		}
	}

	public void initView() {
		findView();
		initSizeBar();
		initGallery();
	}

	public void findView() {
		sizeBar = (SeekBar) findViewById(R.id.sizeBar);
		doneButton = findViewById(R.id.doneButton);
		okButton = findViewById(R.id.fpBtnOK);
		cancelButton = findViewById(R.id.fpBtnCancel);
		gallery = (Gallery) findViewById(R.id.mygallery);
		topLayout = (RelativeLayout) findViewById(R.id.framemainTopPanel);
	}

	/**
	 * Position 0 is taken as the back entry only below the first level; any other tap opens the
	 * chosen item's children or, for a leaf, its template.
	 */
	public void initGallery() {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position == 0 && lengthOfHistoryMassive > 1) {
					returnToPriveousMenu();
				} else {
					GalleryItem selectedItem = (GalleryItem) gallery.getAdapter().getItem(position);
					constructGrid(selectedItem.id, selectedItem, false);
				}
			}
		});
	}

	/**
	 * Needs the photo and display sizes, since mainZoomCalculation derives the zoom range from
	 * them.
	 */
	public void initSizeBar() {
		// The bar range is 0 to 255. Progress 128 gives sizeFactor = 1, i.e. the frame at the
		// photo's size.
		sizeBar.setMax(255);
		sizeBar.setKeyProgressIncrement(1);
		int prg = 128;
		mainZoomCalculation();
		sizeFactor = zoomCalculation(prg, zoom);
		sizeBar.setProgress(prg);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Records the factor at the start of a drag on the bar; nothing in this class
				// reads it back.
				oldSizeFactor = sizeFactor;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sizeFactor = zoomCalculation(progress, zoom);
				sampleView.invalidate();
			}
		});
	}

	/**
	 * Pops one level and rebuilds the gallery for the new top with returnedToPrevious set, so
	 * constructGrid overwrites that slot instead of pushing. Example: history [0,5,9] with length
	 * 3 becomes length 2 and reloads id 5 into slot 1.
	 */
	public void returnToPriveousMenu() {
		lengthOfHistoryMassive--;
		constructGrid(historyMassive[lengthOfHistoryMassive - 1], null, true);
	}

	/**
	 * A back entry is added on every level except the root one.
	 */
	public void initaddBackOption(long id) {
		addBackOption = id != CONTENT_CONST;
	}

	private TodoDbAdapter mDbHelper;

	private void startFacebookActivity() {
		Intent newIntent = new Intent(this, FacebookActivity.class);
		startActivity(newIntent);
	}

	public void constructGrid(long id, boolean returnedToPrevious) {
		constructGrid(id, null, returnedToPrevious);
	}

	/**
	 * An item with the po_8 image needs active Facebook content; without it the Facebook screen
	 * opens instead of the item's children. Otherwise a query with more than one item becomes a
	 * new gallery level, and a single item means the id is a leaf whose template is loaded unless
	 * it is a paid one.
	 */
	public void constructGrid(long id, GalleryItem selectedItem, boolean returnedToPrevious) {
		if (selectedItem != null && selectedItem.imageId == R.drawable.po_8
				&& !FacebookContentHelper.isActiveFacebookContent(this)) {
			startFacebookActivity();
		} else {
			Cursor cursor = null;
			try {

				cursor = mDbHelper.fetchAllTodosWithCurrentParentId(id);
				startManagingCursor(cursor);
				initaddBackOption(id);
				GalleryItem[] items = GalleryItemListBuilder.createList(this, cursor,
						addBackOption);

				if (items.length != 1) {
					if (returnedToPrevious) {
						historyMassive[lengthOfHistoryMassive - 1] = id;
					} else {
						historyMassive[lengthOfHistoryMassive] = id;
						lengthOfHistoryMassive++;
					}

					gallery.setAdapter(new GalleryAdapter(this, items));
				} else {
					// The leaf is looked up in the adapter still showing, since the id came from
					// that level.
					GalleryItem item = ((GalleryAdapter) gallery.getAdapter()).getById(id);
					if (GalleryItemListBuilder.isPaidItem(item)) {
						new VersionAnalyzer(this).availableInProVersionOnly();
					} else {
						drawCanvas(id);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "Error in transaction" + e.toString());
			} finally {
				// The items are built, so the cursor is closed here rather than left to the
				// activity.
				if (cursor != null) {
					stopManagingCursor(cursor);
					cursor.close();
				}
			}
		}
	}

	/**
	 * Renders base and template at scale 1 into a bitmap of the photo's full pixel size, so the
	 * result keeps the original resolution rather than the screen size. On OutOfMemoryError
	 * nothing is replaced and showCanvas stays set.
	 */
	public void insertCanvas(View v) {
		showCanvas = true;
		THERE_IS_SOME_CHANGEST = true;
		THERE_IS_SOME_OBJECT = false;
		Bitmap outBitmap = null;
		try {
			outBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "not memory" + e.toString());
			return;
		}
		Canvas canvas = new Canvas(outBitmap);
		// Drawn before hideControlPanel, because that clears showCanvas and drawCanvas would then
		// skip the base image.
		drawCanvas(canvas, 1);
		mBitmap.recycle();
		hideControlPanel();
		mBitmap = outBitmap.copy(Bitmap.Config.ARGB_8888, true);
		outBitmap.recycle();
		showCanvas = false;
		allChangedAreSaved = true;
		sampleView.invalidate();
	}

	/**
	 * Asks before downloading a template that is not stored yet; a stored one is opened directly
	 * with a progress dialog.
	 */
	public void drawCanvas(final long id) {
		THERE_IS_SOME_OBJECT = true;
		// content is not downloaded yet, ask before downloading
		if (BitmapParamHelper.downloadStatus(id, this) == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED) {
			DialogHelper.createBuilder(this, downloadDialogTitle, downloadDialogMessage)
					.setPositiveButton(R.string.dialogOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadCanvas(true, id);
						}
					}).setNegativeButton(R.string.dialogCancel, null).show();
		} else {
			downloadCanvas(true, id);
		}
		allChangedAreSaved = false;
	}

	protected void downloadCanvas(boolean showProgressBar, long id) {
		DownloadTask task = new DownloadTask(showProgressBar);
		task.execute(id);
	}

	public void clearCanvas(View view) {
		clear(view);
	}

	/**
	 * Returns to browsing: OK and Cancel are enabled, the size bar and done button are hidden, and
	 * the top panel with the gallery is shown.
	 */
	public void hideControlPanel() {
		THERE_IS_SOME_OBJECT = false;
		showCanvas = false;
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		sizeBar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		topLayout.setVisibility(View.VISIBLE);
		AnimationHelper.setLayoutAnim_slideDownFromTop(topLayout, this);
		if (START_ACTIVITY) {
			AnimationHelper.setLayoutAnim_slideDownFromBotton(gallery, this);
			START_ACTIVITY = false;
		} else {
			AnimationHelper.setLayoutAnimAlphaDisappearence(sizeBar, this);
			AnimationHelper.setLayoutAnimAlphaDisappearence(doneButton, this);
		}

	}

	/**
	 * Switches to placing a template: showCanvas is set, OK and Cancel are disabled, and the size
	 * bar and done button replace the top panel.
	 */
	public void showControlPanel() {
		THERE_IS_SOME_OBJECT = true;
		showCanvas = true;
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		sizeBar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		AnimationHelper.setLayoutAnim_slideDownToTop(topLayout, this);
		topLayout.setVisibility(View.INVISIBLE);
		AnimationHelper.setLayoutAnimAlphaAppearence(sizeBar, this);
		AnimationHelper.setLayoutAnimAlphaAppearence(doneButton, this);
	}

	/**
	 * Rebuilds both working bitmaps from the untouched oldBitmap, so every template laid so far is
	 * dropped, and recomputes the fit scale for it.
	 */
	public void clear(View v) {
		showCanvas = false;
		mBitmap.recycle();
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		hideControlPanel();
		sampleView.invalidate();
		scale = findBitmapPreScale(mBitmap);
		sampleView.invalidate();
	}

	/**
	 * Three cases: flattened work with no template on screen asks whether to discard it; a
	 * template being placed is dropped and the view returns to canvasBitmap with offset and size
	 * reset; otherwise the screen closes.
	 */
	public void back(View v) {
		if (THERE_IS_SOME_CHANGEST && !THERE_IS_SOME_OBJECT) {
			showPopUpDialogToAbAdonallChanges();
		} else {
			if (THERE_IS_SOME_OBJECT) {
				showCanvas = false;
				THERE_IS_SOME_OBJECT = false;
				sampleView.invalidate();
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				mBitmap = canvasBitmap.copy(Bitmap.Config.ARGB_8888, true);
				canselAllCanvasMetrics();
				hideControlPanel();
			} else {
				destroyBitmap();
				finish();
			}
		}

	}

	private void showPopUpDialogToAbAdonallChanges() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle(R.string.discradDialogTitle);
		helpBuilder.setMessage(R.string.discradDialogMessage);
		helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				destroyBitmap();
				finish();

			}
		});
		helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();

	}

	/**
	 * An unplaced template is flattened first so the saved picture includes it.
	 */
	public void next(View v) {
		if (!allChangedAreSaved) {
			insertCanvas(v);
		}
		AsyncTaskSaveState task = new AsyncTaskSaveState(true);
		task.execute(1L);
	}

	/**
	 * Hyperbola through three points, which maps bar progress to a scale factor: progress 0 gives
	 * 1/zoom, 128 gives exactly 1, and 256 gives zoom. With zoom=4, B=-341.33, A=-426.67 and C=-1,
	 * so progress 128 gives -426.67/-213.33-1=1 and 256 gives -426.67/-85.33-1=4. zoom must differ
	 * from 1, since B divides by 1-zoom.
	 */
	public float zoomCalculation(float progress, float zoom) {
		float B = (256 * zoom / (1 - zoom));
		float A = -((zoom - 1) / zoom) * (128 + B) * B / 128;
		float C = 1 / zoom - A / B;
		return A / (B + progress) + C;

	}

	/**
	 * Sets zoom to 25 times the photo-to-screen ratio on the side where the photo overflows the
	 * display more. Example: a 1000x800 photo on a 480x800 display has ratios 2.08 and 1.0, so
	 * zoom=1000*25/480=52.08.
	 */
	public void mainZoomCalculation() {
		if ((templateWidth / sizeXofDisplay) > (templateHeight / sizeYofDisplay)) {
			zoom = templateWidth * 25 / sizeXofDisplay;
		} else {
			zoom = templateHeight * 25 / sizeYofDisplay;
		}
	}

	public void getDisplayMetric() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		sizeXofDisplay = displaymetrics.widthPixels;
		sizeYofDisplay = displaymetrics.heightPixels;
	}

	/**
	 * Returns the smaller of the two display/photo ratios, so the whole photo fits the screen.
	 * Example: 1000x800 on 480x800 gives 0.48 and 1.0, so 0.48.
	 */
	public float findBitmapPreScale(Bitmap bitmap) {							

		float sizeXofbitmap = bitmap.getWidth();
		float sizeYofbitmap = bitmap.getHeight();
		if (sizeXofDisplay / sizeXofbitmap < sizeYofDisplay / sizeYofbitmap) {
			return sizeXofDisplay / sizeXofbitmap;
		} else {
			return sizeYofDisplay / sizeYofbitmap;
		}

	}

	/**
	 * Puts the template at the photo's size with no offset; sizeFactor is set directly as well as
	 * through the bar, so it is 1 even before the listener fires.
	 */
	protected void canselAllCanvasMetrics() {
		sizeFactor = zoomCalculation(128, zoom);
		preScaleCanvasWidth = 1;
		preScaleCanvasHeight = 1;
		corSuperSaveX = 0;
		corSuperSaveY = 0;
		sizeBar.setProgress(128);
	}

	/**
	 * Loads one template by id off the UI thread and, on success, shows it stretched over the
	 * photo in placing mode.
	 */
	class DownloadTask extends AsyncTask<Long, Long, Long> {

		private boolean showProgressBar;

		public DownloadTask(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Offset and size are reset before loading, so each new template starts aligned with
			// the photo.
			canselAllCanvasMetrics();
			preExecuteOfDownloadTask();

			if (showProgressBar) {
				progressDialog = ProgressDialog.show(AddCanvasActivity.this, getResources()
						.getString(R.string.progressDialogLoadingTitle), getResources().getString(
						R.string.progressDialogLoadingText), true);
			} else {
				progressDialog = null;
			}
		}

		@Override
		protected Long doInBackground(Long... ids) {
			// mBitmap is replaced off the UI thread. It is null when the download or open fails,
			// and onPostExecute then restores it from canvasBitmap.
			Long returnId = null;
			if (ids != null && ids.length == 1) {
				mBitmap = BitmapParamHelper.openShablonAccordingDownloadStatus(ids[0],
						AddCanvasActivity.this);
				returnId = ids[0];
			}
			return returnId;
		}

		@Override
		protected void onPostExecute(Long id) {
			super.onPostExecute(id);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (mBitmap == null) {
				mBitmap = canvasBitmap.copy(Bitmap.Config.ARGB_8888, true);
				hideControlPanel();
				DialogHelper.showDialog(AddCanvasActivity.this, "", R.string.internetErrorTitle,
						R.string.internetErrorMessage);
			} else {
				if (mBitmap != null) {
					// Template size is mapped to the photo size; example: a 1000x800 photo and a
					// 500x400 template give a stretch of 2 in each direction.
					preScaleCanvasWidth = templateWidth / mBitmap.getWidth();
					preScaleCanvasHeight = templateHeight / mBitmap.getHeight();
					showCanvas = true;
					sampleView.invalidate();
				}

				GalleryItem galleryItem = ((GalleryAdapter) gallery.getAdapter()).getById(id);
				// The item's overlay image is cleared and the selected gallery cell is redrawn
				// with its plain image.
				galleryItem.overlayImageId = GalleryItem.UNDEFINED;

				if (gallery.getSelectedView() instanceof ImageView) {
					ImageView selectedView = (ImageView) gallery.getSelectedView();
					selectedView.setImageResource(galleryItem.imageId);
					selectedView.invalidate();
				}

				showControlPanel();

			}

		}
	}

	/**
	 * Stores mBitmap as the activity result for the caller, then recycles the bitmaps and closes
	 * the screen.
	 */
	class AsyncTaskSaveState extends AsyncTask<Long, Long, Long> {

		private boolean showProgressBar;

		AsyncTaskSaveState(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgressBar) {
				progressDialog = ProgressDialog.show(AddCanvasActivity.this, getResources()
						.getString(R.string.progressDialogSavingStateTitle), getResources()
						.getString(R.string.progressDialogSavingStateText), true);
			} else {
				progressDialog = null;
			}
		}

		@Override
		protected Long doInBackground(Long... ids) {
			Long returnId = null;
			if (ids != null && ids.length == 1) {

				Intent newIntent = new Intent(AddCanvasActivity.this, FinalActivity.class);

				Bundle bundle = new Bundle();
				// The scale is passed under key "c", and the bitmap is stored before the bitmaps
				// are recycled in onPostExecute. Result code 2 is what the caller receives.
				bundle.putFloat("c", scale);
				BitmapParamHelper.putBitmap(AddCanvasActivity.this, newIntent, mBitmap);
				newIntent.putExtras(bundle);
				setResult(2, newIntent);
				returnId = ids[0];
			}
			return returnId;
		}

		@Override
		protected void onPostExecute(Long id) {
			super.onPostExecute(id);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Recycled on the UI thread, where the view draws them.
			destroyBitmap();
			finish();
		}
	}

	// hook for subclasses, called before the download starts
	protected void preExecuteOfDownloadTask() {
		
	}
	
	/**
	 * Back first returns to the root gallery level when deeper than it, resetting the history to
	 * one entry; at the root it behaves like the back button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (lengthOfHistoryMassive > 1) {
				constructGridWithCONTENT_CONST();
				lengthOfHistoryMassive = 1;
			} else {
				back(null);
			}

			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

}
