/*
 * Lets the user lay an overlay picture over a photo, then move, turn and resize it before drawing
 * it into the photo for good. The photo comes from the launching intent's data URI. Three static
 * bitmaps are shared: oldBitmap keeps the photo as loaded, mBitmap is the working photo that
 * receives inserted objects, and objectBitmap is the overlay being placed. A gallery filled from
 * the database walks a tree of categories, keeping the visited parent ids in a small history
 * stack. Picking a leaf loads its overlay on a background task and then shows the editing
 * controls. next() draws the overlay into the photo and returns the photo to the caller.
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
import com.lanleria.android.common.facebookcontent.FacebookActivity;
import com.lanleria.android.common.facebookcontent.FacebookContentHelper;
import com.lanleria.android.common.helper.DialogHelper;
import com.lanleria.android.common.ui.AdapterRefreshAware;

public class AddObjectActivity extends Activity implements AdapterRefreshAware {
	/**
	 * Factor that fits the photo to the display, from findBitmapPreScale; drawCanvas applies it to
	 * both the photo and the overlay.
	 */
	private static float scale;
	private static float objectHeight;
	private static float objectWidth;
	private static String TAG = "com.lanleria.ellalor";
	private static Bitmap mBitmap;
	private static Bitmap objectBitmap = null;
	private static float templateHeight;
	private static float templateWidth;
	private static boolean showObject = false;
	public SeekBar sizeBar;
	/**
	 * Horizontal-only stretch applied after all other scaling; in the code shown it is only ever
	 * reset to 1.
	 */
	private static float tension = 1.0f;
	/**
	 * Overlay offset built up by dragging. It is divided by objectScale before the translation
	 * because the later postScale multiplies it back, so the net offset is this value times the
	 * display scale.
	 */
	private static float corSuperSaveX = 0f;
	private static float corSuperSaveY = 0f;
	private static float objectScale = 1.0f;
	private static Bitmap oldBitmap;
	private static float degrees = 0.0f;
	ImageView turnLeftButton;
	ImageView turnRightButton;
	ImageView doneButton;
	/**
	 * Parent id of the top gallery level; constructGrid compares ids with it to tell the root from
	 * deeper levels.
	 */
	protected long CONTENT_CONST = 100000;
	private View okButton;
	private View cancelButton;
	private LayoutInflater controlInflater = null;
	private TodoDbAdapter mDbHelper;
	/**
	 * Number of filled slots in historyMassive; the top entry is the level on screen.
	 */
	private int lengthOfHistoryMassive = 0;
	/**
	 * Stack of parent ids of the gallery levels walked into, with room for ten levels.
	 */
	private long[] historyMassive = new long[10];
	private ProgressDialog progressDialog;

	private float maxTension = 4f;
	/**
	 * mainZoomCalculation overwrites this before the slider uses it.
	 */
	private float zoom = maxTension;
	private float corX = 0f;
	private float corY = 0f;
	private float corSaveX = 0f;
	private float corSaveY = 0f;
	private int status;
	private float sizeXofDisplay, sizeYofDisplay;
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;
	private SampleView sampleView;
	public Button canselButton;
	private Gallery gallery;
	private Uri imageUri;
	private boolean ROTATION_MODE = false;

	private boolean THERE_IS_SOME_CHANGEST = false;
	private boolean THERE_IS_SOME_OBJECT = false;

	/**
	 * Called from SampleView.onDraw. Rotation turns the overlay about its own centre before it is
	 * moved and scaled. Example: offset 30, objectScale 2, scale 0.5 gives a translate of 15, then
	 * a scale of 1, so the overlay lands 15 screen pixels in, which is 30 × 0.5.
	 */
	private static void drawCanvas(Canvas canvas) {
		Matrix mBitmapMatrix = new Matrix();
		mBitmapMatrix.postScale(scale, scale);
		canvas.drawBitmap(mBitmap, mBitmapMatrix, null);
		if (showObject) {
			if (objectBitmap != null) {
				Matrix objectMatrix = new Matrix();
				objectMatrix.preRotate(degrees, objectWidth / 2, objectHeight / 2);
				objectMatrix.postTranslate(corSuperSaveX / objectScale, corSuperSaveY / objectScale);
				objectMatrix.postScale(objectScale * scale, objectScale * scale);
				objectMatrix.postScale(tension, 1f);
				canvas.drawBitmap(objectBitmap, objectMatrix, null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Reloads the photo from the same URI, so objects inserted earlier are lost and the
			// overlay is reset to a copy of the photo.
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A picture that can not be read again closes the screen.
		if (mBitmap == null) {
			finish();
			return;
		}
		// Both copies are taken before mBitmap is recycled, and mBitmap is then rebuilt from
		// oldBitmap, so the three bitmaps never share pixels.
		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		objectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);

		int pointerCount = ev.getPointerCount();

		for (int p = 0; p < pointerCount; p++) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// In rotation mode a touch turns the overlay 3 degrees anticlockwise instead of
				// dragging it.
				if (ROTATION_MODE) {
					degrees -= 3;
					sampleView.invalidate();
				} else {
					// Records where the touch started and the offset at that moment, so each move
					// is measured from the start of the drag.
					status = START_DRAGGING;
					corX = ev.getX(0);
					corY = ev.getY(0);
					corSaveX = corSuperSaveX;
					corSaveY = corSuperSaveY;
				}
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (ROTATION_MODE) {
					ROTATION_MODE = false;
				} else {
					status = STOP_DRAGGING;
				}
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (ROTATION_MODE) {
					degrees -= 3;
					sampleView.invalidate();
				} else {
					if (status == START_DRAGGING) {
						// Example: saved offset 10, touch down at x=100, finger now at 140, so the
						// new offset is 10 + 140 − 100 = 50.
						corSuperSaveX = corSaveX + ev.getX(0) - corX;
						corSuperSaveY = corSaveY + ev.getY(0) - corY;
						sampleView.invalidate();
					}
				}
			}

		}
		sampleView.invalidate();
		// Returning false means this activity does not consume the event.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null)
			mDbHelper.close();
		if (objectBitmap != null)
			objectBitmap.recycle();
		if (oldBitmap != null)
			oldBitmap.recycle();
		if (mBitmap != null)
			mBitmap.recycle();
	}

	public void turnRight(View view) {
		// Positive degrees turn clockwise on an Android canvas; each press turns by 3 degrees.
		degrees += 3f;
		sampleView.invalidate();
	}

	public void turnLeft(View view) {
		degrees -= 3f;
		sampleView.invalidate();
	}

	private void addButtons() {
		turnLeftButton = (ImageView) findViewById(R.id.turnLeft);
		turnRightButton = (ImageView) findViewById(R.id.turnRight);
		doneButton = (ImageView) findViewById(R.id.doneButton);
		sizeBar = (SeekBar) findViewById(R.id.sizeBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because findBitmapPreScale and mainZoomCalculation divide by the
		// display size.
		getDisplayMetric();
		sampleView = new SampleView(this);

		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();

		controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater
				.inflate(R.layout.objectmain, null);
		NavigatorPanelHelper.setStepInformation(mainLayout,
				R.string.stepAddFrame, R.string.stepAddFrameDescription);

		setContentView(mainLayout);

		gallery = (Gallery) findViewById(R.id.mygallery);
		try {
			imageUri = getIntent().getData();
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A picture that can not be read closes the screen.
		if (mBitmap == null) {
			finish();
			return;
		}
		// The photo's full size, kept for mainZoomCalculation.
		templateWidth = mBitmap.getWidth();
		templateHeight = mBitmap.getHeight();
		scale = findBitmapPreScale(mBitmap);
		// Fills the gallery with the root level and pushes it as the first history entry.
		constructGrid(CONTENT_CONST, null, false);

		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		objectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// On any level below the root, position 0 acts as a "back" entry and moves one
				// level up.
				if (!(position == 0 && lengthOfHistoryMassive > 1)) {
					GalleryItem selectedItem = (GalleryItem) gallery.getAdapter().getItem(position);
					constructGrid(selectedItem.id, selectedItem, false);
				} else {
					returnToPriveousMenu();
				}
			}
		});
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		sampleView = new SampleView(this);
		// The view's own image is a blank bitmap at the photo's display size, so the view lays out
		// at that size while onDraw paints the real content.
		sampleView.setImageBitmap(Bitmap.createBitmap(
				(int) (mBitmap.getWidth() * scale),
				(int) (mBitmap.getHeight() * scale), mBitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);
		// Index 0 puts the picture beneath the controls already in the layout.
		mainLayout.addView(sampleView, 0, layoutParam);
		addButtons();

		sizeBar.setMax(255);
		sizeBar.setKeyProgressIncrement(1);
		// The middle of the 0–255 slider range; zoomCalculation returns exactly 1 here, so the
		// overlay starts at its natural size.
		int progress = 128;
		mainZoomCalculation();
		objectScale = zoomCalculation(progress, zoom);
		sizeBar.setProgress(progress);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				objectScale = zoomCalculation(progress, zoom);
				sampleView.invalidate();
			}
		});
		turnLeftButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				return false;
			}

		});
		okButton = findViewById(R.id.fpBtnOK);
		cancelButton = findViewById(R.id.fpBtnCancel);

		// Editing controls stay hidden until an overlay has loaded.
		hideControlPanel();
		showObject = false;
	}

	/**
	 * Pops one level, then rebuilds the level now on top, writing into its existing slot. Example:
	 * history [root, A, B] with length 3 becomes length 2, and A is rebuilt in slot 1.
	 */
	public void returnToPriveousMenu() {
		lengthOfHistoryMassive--;
		hideControlPanel();
		constructGrid(historyMassive[lengthOfHistoryMassive - 1], null, true);
	}

	/**
	 * A level with other than exactly one item is a category: its items replace the gallery and
	 * its id goes into the history. With exactly one item the id is a leaf: it is looked up in the
	 * adapter on screen, then either the pro-version notice is shown or the object is loaded.
	 */
	public void constructGrid(long id, GalleryItem selectedItem, boolean returnedToPrevious) {
		Cursor cursor = null;
	
		
		// The item with this image opens the Facebook screen when that content is not active, and
		// the gallery is left unchanged.
		if (selectedItem != null && selectedItem.imageId == R.drawable.po_8
				&& !FacebookContentHelper.isActiveFacebookContent(this)) {
			startFacebookActivity();
		} else {
			try {
				cursor = mDbHelper.fetchAllTodosWithCurrentParentId(id);
				startManagingCursor(cursor);
				// The last argument is false only for the root level.
				GalleryItem[] items = GalleryItemListBuilder.createList(this, cursor, id != CONTENT_CONST);

				if (items.length != 1) {
					if (returnedToPrevious) {
						// When going back, the top slot is overwritten instead of pushing a new
						// entry.
						historyMassive[lengthOfHistoryMassive - 1] = id;
					} else {
						historyMassive[lengthOfHistoryMassive] = id;
						lengthOfHistoryMassive++;
					}
					gallery.setAdapter(new GalleryAdapter(this, items));
				} else {
					GalleryItem item = ((GalleryAdapter) gallery.getAdapter()).getById(id);
					if (GalleryItemListBuilder.isPaidItem(item)) {
						VersionAnalyzer analyzer = new VersionAnalyzer(this);
						analyzer.availableInProVersionOnly();
					} else {
						drawObject(id);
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

	private void startFacebookActivity() {
		Intent newIntent = new Intent(this, FacebookActivity.class);
		startActivity(newIntent);
	}

	/** The layout's insert and remove buttons name the newer screens' handlers. */
	public void insertCanvas(View view) {
		insertObject(view);
	}

	public void clearCanvas(View view) {
		clearObject(view);
	}

	/**
	 * Draws the overlay into mBitmap at full resolution, using the same matrix as drawCanvas minus
	 * the display scale. The change flag makes back() ask before the edits are thrown away.
	 */
	public void insertObject(View view) {
		showObject = true;
		THERE_IS_SOME_CHANGEST = true;
		THERE_IS_SOME_OBJECT = false;
		Canvas canvas = new Canvas(mBitmap);
		Matrix objectMatrix = new Matrix();
		objectMatrix.preRotate(degrees, objectWidth / 2, objectHeight / 2);
		objectMatrix.postTranslate(corSuperSaveX / objectScale, corSuperSaveY / objectScale);
		objectMatrix.postScale(objectScale, objectScale);
		objectMatrix.postScale(tension, 1f);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawBitmap(objectBitmap, objectMatrix, paint);
		
		hideControlPanel();
		showObject = false;
		sampleView.invalidate();
	}

	/**
	 * Setting the slider back to 128 fires its listener, which sets objectScale from
	 * zoomCalculation again; at 128 that gives 1.
	 */
	private void canselAllObjectMetrics() {
		tension = 1.0f;
		objectScale = 1.0f;
		degrees = 0.0f;
		corSuperSaveX = 0f;
		corSuperSaveY = 0f;
		sizeBar.setProgress(128);
	}

	/**
	 * Recycles the previous object, leaving a plain copy of the picture until the new one loads.
	 * A template not downloaded yet asks the user first; otherwise the object loads at once.
	 */
	public void drawObject(final long id) {
		canselAllObjectMetrics();
		THERE_IS_SOME_OBJECT = true;
		if (objectBitmap != null)
			objectBitmap.recycle();
		objectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (BitmapParamHelper.downloadStatus(id, this) == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED) {
			DialogHelper.createBuilder(this, R.string.downloadObjectDialogTitle, R.string.downloadObjectDialogMessage).setPositiveButton(R.string.dialogOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadObject(true, id);
						}
					}).setNegativeButton(R.string.dialogCancel, null).show();
		} else {
			downloadObject(true, id);
		}
	}

	protected void downloadObject(boolean showProgressBar, long id) {
		new DownloadTask(showProgressBar).execute(id);
	}

	/**
	 * Drops the overlay being placed; mBitmap keeps every object already inserted.
	 */
	public void clearObject(View view) {
		showObject = false;
		THERE_IS_SOME_OBJECT = false;
		if (objectBitmap != null)
			objectBitmap.recycle();
		objectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		canselAllObjectMetrics();
		sampleView.invalidate();
		hideControlPanel();
    }

    /**
     * The footer OK and Cancel buttons are enabled only while no overlay is being placed;
     * ShowControlPanel below does the reverse.
     */
    public void hideControlPanel(){
    	showObject = false;
		THERE_IS_SOME_OBJECT = false;
		okButton.setEnabled(true);		
		cancelButton.setEnabled(true);		
        sizeBar.setVisibility(View.INVISIBLE);
        turnLeftButton.setVisibility(View.INVISIBLE);
        turnRightButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
    }
    public void ShowControlPanel(){
		THERE_IS_SOME_OBJECT = true;
		showObject = true;
		okButton.setEnabled(false);		
		cancelButton.setEnabled(false);		
        sizeBar.setVisibility(View.VISIBLE);
        turnLeftButton.setVisibility(View.VISIBLE);
        turnRightButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);     	
    }
	/**
	 * Rebuilds both the photo and the overlay from oldBitmap, discarding every inserted object.
	 */
	public void clear(View view) {
		showObject = false;
		if (mBitmap != null)
			mBitmap.recycle();
		if (objectBitmap != null)
			objectBitmap.recycle();
		objectBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		hideControlPanel();
		sampleView.invalidate();

	}

	/**
	 * With inserted objects and no overlay pending, asks before leaving. With an overlay pending,
	 * only that overlay is dropped. Otherwise the bitmaps are freed and the screen closes.
	 */
	public void back(View view) {
		if (THERE_IS_SOME_CHANGEST && !THERE_IS_SOME_OBJECT) {
			showPopUpDialogToAbAdonallChanges();
		} else if (THERE_IS_SOME_OBJECT) {
			showObject = false;
			THERE_IS_SOME_OBJECT = false;
			sampleView.invalidate();	
			if (objectBitmap != null)
				objectBitmap.recycle();
			objectBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			canselAllObjectMetrics();
			hideControlPanel();		
		} else {
			if (objectBitmap != null)
				objectBitmap.recycle();
			if (oldBitmap != null)
				oldBitmap.recycle();
			if (mBitmap != null)
				mBitmap.recycle();
			finish();
		}
	}

	private void showPopUpDialogToAbAdonallChanges() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle(R.string.discradDialogTitle);
		helpBuilder.setMessage(R.string.discradDialogMessage);
		helpBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (objectBitmap != null)
							objectBitmap.recycle();
						if (oldBitmap != null)
							oldBitmap.recycle();
						if (mBitmap != null)
							mBitmap.recycle();
						finish();
					}

				});

		helpBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Draws the current overlay into the photo and stores the result in the intent before any
	 * bitmap is recycled; the result code is 2.
	 */
	public void next(View view) {
		insertObject(view);
		Intent newIntent = new Intent(this, FinalActivity.class);
		BitmapParamHelper.putBitmap(this, newIntent, mBitmap);
		this.setResult(2, newIntent);
		objectBitmap.recycle();
		oldBitmap.recycle();
		mBitmap.recycle();
		finish();
	}

	/**
	 * A hyperbola through three points. At progress 0 it gives 1/zoom, at 128 it gives 1, and near
	 * 256 it gives zoom. Example: zoom 2 gives B = −512, A = −768 and C = −1, so progress 0 gives
	 * 0.5, 128 gives 1, and 256 gives 2.
	 */
	public float zoomCalculation(float progress, float zoom) {
		/*
		 * Y=A/(B+x)+C //x is progress
		 */
		float B = 256 * zoom / (1 - zoom);
		float A = -((zoom - 1) / zoom) * (128 + B) * B / 128;
		float C = 1 / zoom - A / B;

		return A / (B + progress) + C;
	}

	/**
	 * Uses the dimension that limits the fit. Example: a template 2000 px wide on a 1000 px wide
	 * display, where width limits, gives zoom = 2000 × 25 / 1000 = 50.
	 */
	public void mainZoomCalculation() {
		if (templateWidth / sizeXofDisplay > templateHeight / sizeYofDisplay)
			zoom = templateWidth * 25 / sizeXofDisplay;
		else
			zoom = templateHeight * 25 / sizeYofDisplay;
	}

	public void getDisplayMetric() {
		DisplayMetrics displaymetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		sizeXofDisplay = displaymetrics.widthPixels;
		sizeYofDisplay = displaymetrics.heightPixels;
	}

	/**
	 * Takes the smaller of the two ratios so the whole photo fits. Example: a 1080×1920 display
	 * and a 2160×2160 bitmap give 0.5 and about 0.89, so 0.5 is used.
	 */
	public float findBitmapPreScale(Bitmap bitmap) {
		float sizeXofbitmap = bitmap.getWidth();
		float sizeYofbitmap = bitmap.getHeight();
		return (sizeXofDisplay / sizeXofbitmap < sizeYofDisplay / sizeYofbitmap) ? sizeXofDisplay / sizeXofbitmap
				: sizeYofDisplay / sizeYofbitmap;
	}

	/**
	 * The overlay's size sets the rotation pivot used by drawCanvas and insertObject.
	 */
	private void getObjectMetric() {
		objectWidth = objectBitmap.getWidth();
		objectHeight = objectBitmap.getHeight();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
    	switch (keyCode) {
			// The hardware back key follows the same three-way logic as the on-screen back button.
			case KeyEvent.KEYCODE_BACK:
				back(null);
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
    	}
		return (handled);
	}

	/**
	 * Loads the overlay off the main thread into the shared objectBitmap; onPreExecute and
	 * onPostExecute run on the UI thread and show or remove the progress dialog.
	 */
	class DownloadTask extends AsyncTask<Long, Long, Long> {
		private boolean showProgressBar;

		public DownloadTask(boolean showProgressBar) {
			super();
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgressBar) {
				progressDialog = ProgressDialog.show(AddObjectActivity.this,
						getResources()
								.getString(
										R.string.progressDialogLoadingObjectTitle),
						getResources().getString(
								R.string.progressDialogLoadingObjectText), true);
			} else {
				progressDialog = null;
			}
		}

		@Override
		protected Long doInBackground(Long... params) {
			// Stays null unless exactly one id is passed.
			Long result = null;
			if (params != null && params.length == 1) {
				objectBitmap = BitmapParamHelper
						.openShablonAccordingDownloadStatus(params[0],
								AddObjectActivity.this);
				result = params[0];
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long param) {
			super.onPostExecute(param);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// A null overlay counts as a failed load: the overlay is reset and a connection error
			// dialog is shown.
			if (objectBitmap == null) {
				clearObject(null);
				DialogHelper.showDialog(AddObjectActivity.this, "", R.string.internetErrorTitle, R.string.internetErrorMessage);
			} else {
				if (objectBitmap != null) {
					getObjectMetric();
					showObject = true;
					ShowControlPanel();
					sampleView.invalidate();
				}
				// Clears the overlay badge on the loaded item and redraws the selected gallery
				// view with its plain image.
				GalleryItem currentItem = ((GalleryAdapter) gallery.getAdapter()).getById(param);
				currentItem.overlayImageId = GalleryItem.UNDEFINED;
				if (gallery.getSelectedView() instanceof ImageView) {
					ImageView imView = ((ImageView) gallery.getSelectedView());
					imView.setImageResource(currentItem.imageId);
					imView.invalidate();
				}
			}
		}
	}

	/**
	 * Static, so drawing reads only the activity's static fields through drawCanvas.
	 */
	private static class SampleView extends ImageView {
		public SampleView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			AddObjectActivity.drawCanvas(canvas);
		}
	}

	@Override
	public void refreshAdapter() {
		returnToPriveousMenu();
	}
}
