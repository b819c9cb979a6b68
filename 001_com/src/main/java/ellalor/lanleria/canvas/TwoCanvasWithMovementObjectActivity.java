/*
 * Runs an Android editing screen where the user overlays downloadable objects on a photo taken
 * from the launching intent and finally returns the flattened image. onCreate builds the scaled
 * photo and the canvas view, then fills a gallery from a database tree of object categories,
 * starting at CONTENT_CONST. Picking a category drills down and records its id in historyMassive;
 * picking a leaf starts DownloadTask, whose result becomes a new SimpleObject in placement mode
 * (REDACTION_STATE). The size bar, OK and cancel then act on that object until it is saved or
 * cancelled. next runs AsyncTaskSaveState to unite all canvases, put the bitmap into the result
 * intent and finish.
 */
package ellalor.lanleria.canvas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;
import com.lanleria.android.common.helper.DialogHelper;

import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.FinalActivity;
import ellalor.lanleria.GalleryAdapter;
import ellalor.lanleria.GalleryItem;
import ellalor.lanleria.GalleryItemListBuilder;
import ellalor.lanleria.NavigatorPanelHelper;
import ellalor.lanleria.R;
import ellalor.lanleria.TodoDbAdapter;
import ellalor.lanleria.VersionAnalyzer;

public class TwoCanvasWithMovementObjectActivity extends
		CanvasMovementActivity {

	protected static String TAG = "com.lanleria.ellalor";
	protected static float preScaleCanvasWidth = 1;
	protected static float preScaleCanvasHeight = 1;
	protected static boolean showCanvas = false;
	protected static float corSuperSaveX = 0, corSuperSaveY = 0;
	boolean addBackOption;
	protected View doneButton, unDoneButton, okButton, cancelButton;
	protected long CONTENT_CONST = 0;
	private LayoutInflater controlInflater = null;
	/**
	 * Stack of the gallery parent ids the user has opened, root first; it has room for ten levels,
	 * and lengthOfHistoryMassive is the number of entries in use.
	 */
	private long[] historyMassive = new long[10];

	private int lengthOfHistoryMassive = 0;

	public boolean isProVersion;

	private TodoDbAdapter mDbHelper;

	public boolean allChangedAreSaved = true;

	protected Gallery gallery;

	private ProgressDialog progressDialog;

	public SeekBar sizeBar;

	/**
	 * Largest size factor of one drag of the size bar; zoomCalculation maps the bar to the range
	 * 1/ZOOM up to almost ZOOM.
	 */
	public final float ZOOM = 2;
	public boolean PROGRESSBAR_IS_TRACKKING = false;

	public int stepAdd, stepAddDescription;
	public int downloadDialogTitle, downloadDialogMessage;

	/**
	 * Zoom and scale of the current object captured when a size-bar drag starts, so each progress
	 * value scales from this baseline rather than compounding.
	 */
	public float oldZoom;

	/**
	 * Scratch bitmap shared by initMainBitmap and DownloadTask; it is recycled once its pixels
	 * have been copied or handed to a SimpleObject.
	 */
	protected Bitmap tempBitmap;

	public float oldBrightBarScaleX, oldBrightBarScaleY;

	private Uri imageUri;

	// для определение того были ли сейчас добавлен новый объект или это старый
	// состояние.
	protected boolean OBJECT_FROM_GALLERY = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initStrings must run before the layout is inflated and before the grid is built, because
		// it sets mainlayout and the root id CONTENT_CONST.
		getDisplayMetric();
		initStrings();
		initListOfEffects();
		init();
		initMainBitmap();
		// A photo that can not be read closes the screen.
		if (mainBitmap == null) {
			finish();
			return;
		}
		isProVersion = new VersionAnalyzer(this).isProVersion();

		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();

		controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(mainlayout,
				null);
		NavigatorPanelHelper.setStepInformation(mainLayout, stepAdd,
				stepAddDescription);
		setContentView(mainLayout);

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		getDisplayMetric();
		sampleView = new CanvasMovementActivity.SampleView(this);
		// The blank canvas bitmap uses oldMainScaleX for both sides; the X and Y scales are equal
		// because initMainBitmap gives both the same value.
		sampleView.setImageBitmap(Bitmap.createBitmap(
				(int) (mainBitmap.getWidth() * oldMainScaleX), (int) (mainBitmap
						.getHeight() * oldMainScaleX), Bitmap.Config.ARGB_8888));
		sampleView.setLayoutParams(layoutParam);
		mainLayout.addView(sampleView, 0, layoutParam);
		initView();
		showAdsIfIsFreeVersion();

		constructGridWithCONTENT_CONST();

		// Starts in browsing mode: the size bar and done/undo controls are hidden and OK/cancel
		// are enabled.
		progressBarDisable();
	}

	/**
	 * Scale is applied before translation, so the offset is in screen pixels: with scale 0.5 and
	 * translation (10, 20), bitmap pixel (100, 0) lands at (60, 20).
	 */
	protected void drawMainBitmapWithMetric(Canvas canvas, Paint paint) {
		Matrix matrix = new Matrix();
		matrix.postScale(oldMainScaleX, oldMainScaleY);
		matrix.postTranslate(currentTranslationX, currentTranslationY);
		canvas.drawBitmap(mainBitmap, matrix, paint);
		matrix.reset();
	}

	/**
	 * Commits the placed object: controls go back to browsing, no object stays selected, and
	 * OBJECT_FROM_GALLERY becomes false so a later cancel restores saved metrics instead of
	 * deleting.
	 */
	public void saveCanvasTranslation(View v) {
		progressBarDisable();
		disableAllObjects();
		TOUCH_AREA_IS_IDENTIFIED = false;
		STATE = FIND_OBJECT_STATE;
		sampleView.invalidate();
		OBJECT_FROM_GALLERY = false;
	}

	/**
	 * An object that already existed gets its metrics copied back from tempObject; an object just
	 * added from the gallery is removed instead. Both paths end in browsing mode.
	 */
	public void canselCanvasTranslation(View v) {
		if (!OBJECT_FROM_GALLERY) {
			for (SimpleObject listObject : SimpleObjectList) {
				if (listObject.IS_CURRENT_OBJECT) {
					listObject.copyMetrics(tempObject);
				}
			}
		}
		else{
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

	@Override
	protected void initStrings() {
		stepAdd = R.string.stepAddObject;
		stepAddDescription = R.string.stepAddObjectDescription;
		downloadDialogTitle = R.string.downloadObjectDialogTitle;
		downloadDialogMessage = R.string.downloadObjectDialogMessage;
		// mainlayout is assigned twice; the later value, canvasmovementlayout, is the one onCreate
		// inflates.
		mainlayout = R.layout.objectmain;
		// Parent id of the root gallery level; initaddBackOption compares against it to decide
		// whether a back entry is offered.
		CONTENT_CONST = 100000L;
		mainlayout = R.layout.canvasmovementlayout;
	}

	protected void constructGridWithCONTENT_CONST() {
		constructGrid(CONTENT_CONST, false);
	}

	/**
	 * Copies the decoded photo into a new ARGB_8888 bitmap, recycles the decoded one, and computes
	 * a single scale plus centering margins; for example, a 2000-pixel-wide photo at scale 0.5 on
	 * a 1080-pixel display leaves (1080 - 1000) / 2 = 40 pixels on each side.
	 */
	public void initMainBitmap() {
		try {
			imageUri = getIntent().getData();
			tempBitmap = BitmapParamHelper.getBitmap(this, imageUri);
			mainBitmap = Bitmap.createBitmap(tempBitmap.getWidth(),
					tempBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mainBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			paint.setColor(0xFF888888);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawBitmap(tempBitmap, 0, 0, paint);
			tempBitmap.recycle();

			float scaleOfBitmap = findBitmapPreScale(mainBitmap);
			oldMainScaleX = scaleOfBitmap;
			oldMainScaleY = scaleOfBitmap;
			sampleViewIntervalX = ((sizeXofDisplay - (mainBitmap.getWidth() * scaleOfBitmap)) / 2);
			sampleViewIntervalY = (sizeYofDisplay - (mainBitmap.getHeight() * scaleOfBitmap)) / 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		unDoneButton = findViewById(R.id.unDoneButton);
		okButton = findViewById(R.id.fpBtnOK);
		cancelButton = findViewById(R.id.fpBtnCancel);
		gallery = (Gallery) findViewById(R.id.mygallery);
	}

	public void initGallery() {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Once the history holds more than the root, position 0 is handled as the back
				// entry; any other click rebuilds the grid under the clicked item's id.
				if ((position == 0) && (lengthOfHistoryMassive > 1))
					returnToPriveousMenu();
				else {
					constructGrid(
							((GalleryItem) gallery.getAdapter().getItem(
									position)).id, false);
				}
			}
		});
	}

	/**
	 * The bar runs from 0 to 255 and rests at 128, which zoomCalculation maps to a factor of 1.
	 */
	public void initSizeBar() {
		sizeBar.setMax(255);
		sizeBar.setKeyProgressIncrement(1);
		sizeBar.setProgress(128);

		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekbar) {
				// The flag is cleared before the bar is reset to 128, so that reset only triggers
				// a redraw and leaves the object's size as the drag ended.
				PROGRESSBAR_IS_TRACKKING = false;
				sizeBar.setProgress(128);
			}

			public void onStartTrackingTouch(SeekBar seekbar) {
				PROGRESSBAR_IS_TRACKKING = true;
				// Captures the selected object's current zoom and scales as the baseline for this
				// drag.
				findObjectAndGetZoom();
			}

			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (PROGRESSBAR_IS_TRACKKING)
					findObjectAndPutZoom(zoomCalculation(progress, ZOOM),
							oldZoom);
				sampleView.invalidate();
			}
		});

	}

	@Override
	protected void progressBarAnable() {
		sizeBar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		unDoneButton.setVisibility(View.VISIBLE);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	@Override
	protected void progressBarDisable() {
		sizeBar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		unDoneButton.setVisibility(View.INVISIBLE);
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	/**
	 * Linear in progress: with ZOOM 2, progress 0 gives 0.5, 128 gives 1, and 255 gives 255/256 +
	 * 0.5, about 1.496.
	 */
	public float zoomCalculation(float progress, float ZOOM) {
		return (((ZOOM - 1) * progress / (128 * ZOOM)) + 1 / ZOOM);
	}

	/**
	 * Sets every object flagged IS_CURRENT_OBJECT to the baseline from findObjectAndGetZoom times
	 * the new factor, so dragging back to 128 restores the original size.
	 */
	public void findObjectAndPutZoom(float zoom, float oldZoom) {
		for (SimpleObject listObject : SimpleObjectList) {
			if (listObject.IS_CURRENT_OBJECT) {
				listObject.zoom = zoom * oldZoom;
				listObject.scaleX = oldBrightBarScaleX * zoom;
				listObject.scaleY = oldBrightBarScaleY * zoom;
			}
		}
	}

	public void findObjectAndGetZoom() {
		for (SimpleObject listObject : SimpleObjectList) {
			if (listObject.IS_CURRENT_OBJECT) {
				oldZoom = listObject.zoom;
				oldBrightBarScaleX = listObject.scaleX;
				oldBrightBarScaleY = listObject.scaleY;
			}
		}
	}

	/**
	 * Drops the top entry and rebuilds at the new top with returnedToPrevious true, which
	 * overwrites that slot instead of pushing; for example, history [root, A, B] of length 3
	 * becomes length 2 and shows A.
	 */
	public void returnToPriveousMenu() {
		lengthOfHistoryMassive--;
		constructGrid(historyMassive[lengthOfHistoryMassive - 1], true);
	}

	public void initaddBackOption(long id) {
		addBackOption = id != CONTENT_CONST;
	}

	/**
	 * Builds the gallery for the children of id. A list of any size other than one is shown and
	 * recorded in the history. A list of exactly one item is treated as a leaf: id is looked up in
	 * the adapter still showing its parent, paid items are refused, and any other item goes to
	 * drawCanvas.
	 */
	public void constructGrid(long id, boolean returnedToPrevious) {
		Cursor cursor = null;
		try {
			cursor = mDbHelper.fetchAllTodosWithCurrentParentId(id);
			startManagingCursor(cursor);
			initaddBackOption(id);
			GalleryItem[] items = GalleryItemListBuilder.createList(this,
					cursor, addBackOption);
			if (items.length != 1) {
				if (returnedToPrevious) {
					historyMassive[lengthOfHistoryMassive - 1] = id;
				} else {
					historyMassive[lengthOfHistoryMassive] = id;
					lengthOfHistoryMassive++;
				}
				gallery.setAdapter(new GalleryAdapter(this, items));
			} else {
				GalleryItem item = ((GalleryAdapter) gallery.getAdapter())
						.getById(id);
				if (GalleryItemListBuilder.isPaidItem(item)) {
					new VersionAnalyzer(this).availableInProVersionOnly();
				} else {
					drawCanvas(id);
				}
			}
		} catch (Exception re) {
			Log.e(TAG, "Error in transaction" + re.toString());
		} finally {
			if (cursor != null) {
				stopManagingCursor(cursor);
				cursor.close();
			}
		}
	}

	public void drawCanvas(final long id) {
		// A template not downloaded yet asks the user to confirm before fetching. Any other status loads
		// immediately.
		if (BitmapParamHelper.downloadStatus(id, this) == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED) {
			DialogHelper
					.createBuilder(this, downloadDialogTitle,
							downloadDialogMessage)
					.setPositiveButton(R.string.dialogOk,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									downloadCanvas(true, id);
								}
							}).setNegativeButton(R.string.dialogCancel, null)
					.show();
		} else {
			downloadCanvas(true, id);
		}
	}

	public void insertCanvas(View v) {

	}

	/**
	 * When the object list has reached MAX_CANVAS_NAMBER, uniteMainAndFirstCanvas is called before
	 * another object is fetched.
	 */
	protected void downloadCanvas(boolean showProgressBar, long id) {
		if (SimpleObjectList.size() >= MAX_CANVAS_NAMBER) {
			uniteMainAndFirstCanvas();
		}
		new DownloadTask(showProgressBar).execute(id);
	}

	public void clearCanvas(View v) {
		clear(v);
	}

	/**
	 * Only clears showCanvas and redraws; objects in SimpleObjectList are kept.
	 */
	public void clear(View v) {
		showCanvas = false;
		sampleView.invalidate();
	}

	public void back(View v) {
		// In REDACTION_STATE an object is being placed, so back cancels it. Otherwise, leaving with
		// objects present asks the user to confirm discarding them.
		if (STATE == REDACTION_STATE) {
			canselCanvasTranslation(null);
			sampleView.invalidate();
		} else {
			if (!SimpleObjectList.isEmpty()) {
				showPopUpDialogToAbAdonallChanges();
			} else {
				finish();
			}
		}
	}

	/**
	 * Yes closes the screen and drops all unsaved objects; No only dismisses the dialog.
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
		helpBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mDbHelper is null when onCreate closed the screen early because the photo could not be
		// read.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	public void next(View v) {
		if (!allChangedAreSaved) {
			insertCanvas(v);
		}
		// The single parameter 1L only satisfies the length check in doInBackground.
		new AsyncTaskSaveState(true).execute(1L);
	}

	class AsyncTaskSaveState extends AsyncTask<Long, Long, Long> {

		private boolean showProgressBar;

		AsyncTaskSaveState(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgressBar) {
				progressDialog = ProgressDialog.show(
						TwoCanvasWithMovementObjectActivity.this,
						getResources().getString(
								R.string.progressDialogSavingStateTitle),
						getResources().getString(
								R.string.progressDialogSavingStateText), true);
			} else {
				progressDialog = null;
			}
		}

		@Override
		protected Long doInBackground(Long... params) {
			Long result=null;
			if (params != null && params.length == 1) {
				// in order to show canvas on the second screen
				uniteAllCanvas();

				Intent newIntent = new Intent(
						TwoCanvasWithMovementObjectActivity.this,
						FinalActivity.class);
				BitmapParamHelper.putBitmap(
						TwoCanvasWithMovementObjectActivity.this, newIntent,
						mainBitmap);

				Bundle bundle = new Bundle();
				bundle.putFloat("c", scale);
				newIntent.putExtras(bundle);
				setResult(2, newIntent);
				result = params[0];
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			finish();
		}

	}

	class DownloadTask extends AsyncTask<Long, Long, Long> {

		private boolean showProgressBar;
		private long id;

		public DownloadTask(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			canselAllCanvasMetrics();
			preExecuteOfDownloadTask();
			if (showProgressBar) {
				progressDialog = ProgressDialog
						.show(TwoCanvasWithMovementObjectActivity.this,
								getResources().getString(
										R.string.progressDialogLoadingTitle),
								getResources()
										.getString(
												R.string.progressDialogLoadingText),
								true);
			} else {
				progressDialog = null;
			}
		}

		/**
		 * Fetches the object bitmap for the one given id into tempBitmap; a null bitmap is
		 * reported in onPostExecute as a network error.
		 */
		protected Long doInBackground(Long... params) {
			Long result = null;
			if (params != null && params.length == 1) {
				tempBitmap = BitmapParamHelper
						.openShablonAccordingDownloadStatus(params[0],
								TwoCanvasWithMovementObjectActivity.this);
				id = params[0];
				result = params[0];
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (tempBitmap == null) {
				// error
				progressBarDisable();
				DialogHelper.showDialog(
						TwoCanvasWithMovementObjectActivity.this, "",
						R.string.internetErrorTitle,
						R.string.internetErrorMessage);
			} else {
				disableAllObjects();
				SimpleObject newObject = new SimpleObject(
						TwoCanvasWithMovementObjectActivity.this, tempBitmap,
						oldMainScaleX, result.longValue());
				SimpleObjectList.add(newObject);
				tempBitmap.recycle();

				// chose the last object
				choseTheLastObject();

				// REDACTION_STATE is placement mode: the size bar and the done/undo controls are shown,
				// and back or cancel discards or restores the object.
				STATE = REDACTION_STATE;
				THERE_IS_NO_OBJECT_IDENTIFIED = false;
				progressBarAnable();
				sampleView.invalidate();
				OBJECT_FROM_GALLERY = true;
				GalleryAdapter gAdapter = (GalleryAdapter) gallery.getAdapter();

				GalleryItem galleryItem = gAdapter.getById(result);
				galleryItem.overlayImageId = GalleryItem.UNDEFINED;
				if (gallery.getSelectedView() instanceof ImageView) {
					ImageView v = (ImageView) gallery.getSelectedView();
					v.setImageResource(galleryItem.imageId);
					v.invalidate();
				}
			}
		}
	}

	/**
	 * Empty hooks run at the start of every download; a subclass can override them to reset its
	 * own state or prepare the view.
	 */
	protected void canselAllCanvasMetrics() {
	}

	protected void preExecuteOfDownloadTask() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In REDACTION_STATE an object is being placed, so Back cancels that placement first.
			// Otherwise Back returns to the root gallery, or leaves the screen when already at the
			// root.
			if (STATE == REDACTION_STATE)
				canselCanvasTranslation(null);
			else {
				if (lengthOfHistoryMassive > 1) {
					// Rebuilding at the root pushes the root id; the length is then forced back to
					// 1, so the history returns to its root-only state.
					constructGridWithCONTENT_CONST();
					lengthOfHistoryMassive = 1;
				} else {
					back(null);
				}
			}
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		// Back is always reported as handled; other keys return the superclass result.
		return onKeyDown;
	}

}
