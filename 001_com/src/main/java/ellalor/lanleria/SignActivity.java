package ellalor.lanleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.lanleria.android.common.R;
import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;

/**
 * This class is for photo editor functionality
 */
public class SignActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {
	/**Static parameters for color pickers*/
	private final static String FONT_COLOR_KEY = "font_color_key";
	private final static String SHADOW_COLOR_KEY = "shadow_color_key";
	
	/**coordinates and  flags of the start  dragging*/
	private float corX=0;
	private float  corY=0;
	private float corSaveX=0;
	private float corSaveY=0;
	private final static int START_DRAGGING = 0;
	private  final static int STOP_DRAGGING = 1;
	private int status;
	
	/**static parameters of image and it's size*/
	private static float normalizedX;
	private static float normalizedY;

	/**Image being processed*/
	private static Bitmap  bitmap;
	/**Original image before editing*/
	private static Bitmap oldBitmap;
	/**Image URI*/
	private Uri  imageUri;	
	private static int sizeXofPreview;
	private static int sizeYofPreview;
	private static int displayWidthPixels;
	private static int displayHeightPixels;
	/**Scale of the image preview on the screen*/
	public static float previewScale = 1.0f;
	
	/**Font parameters*/
	private static Typeface currentFont = Typeface.defaultFromStyle(Typeface.ITALIC);
	private Spinner fontSpinner;

	private static float textScale = 1.0f;
	
	/**edit text in color function*/
	private static float corSuperSaveX= 50;
	private static float corSuperSaveY=50 ;
	private static String userText= "";
	private boolean editorIsNotOpen = true;
	private static EditText editText;
	
	/**Default color for any text in any function*/
	private static int currentColor = Color.BLACK;
	private  static int currentShadowColor = Color.RED;
	/**Sampleview for image surface view */
	private SampleView sampleView ;
	
	/**coordinates and  rotation of text*/
	private static float degrees = 0;

	/**Zoom  on the whole image*/
	private float zoom;
	public boolean  isProVersion;
	
	TableLayout tableLayout;
	ImageView imageView;
	
	private SeekBar brightbar;
	public String selectedColor;
	
	private ProgressDialog progressDialog;

	private LayoutInflater controlInflater = null;

	/**
	 * On activity result function
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On result code 2 the image is reloaded from this activity's intent, and a fresh pristine
		// copy is made for clear().
		if (resultCode == 2 ){
			Intent i = getIntent();

			try {
				imageUri = i.getData();
				bitmap = BitmapParamHelper.getBitmap(this, imageUri);
			} catch (Exception e){
				e.printStackTrace();
			}
			oldBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Function that will create all necessary preview for SignActivity
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);				
		// Inflating layout
		controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(R.layout.signcontrol, null);		
		NavigatorPanelHelper.setStepInformation(mainLayout, R.string.stepAddText, R.string.stepAddTextDescription);
		// Setting groupLayout as main layout
		setContentView(mainLayout);
		
		getDisplayMetrics();
		Intent i = getIntent();
		try {
			imageUri = i.getData();
			oldBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e){
			e.printStackTrace();
		}
		// A photo that can not be read closes the screen.
		if (oldBitmap == null || oldBitmap.isRecycled()) {
			finish();
			return;
		}
		
		sizeXofPreview = oldBitmap.getWidth();
		sizeYofPreview = oldBitmap.getHeight();
		// Fit the whole image on screen by taking the smaller of the two screen-to-image ratios.
		// For example, a 480x800 screen and a 960x1280 image give 0.5 and 0.625, so previewScale
		// becomes 0.5. Every preview-to-bitmap conversion below divides or multiplies by
		// previewScale.
		if ((float)displayWidthPixels/sizeXofPreview < (float)displayHeightPixels/sizeYofPreview) {
			previewScale = ((float)displayWidthPixels/sizeXofPreview);
		} else {
			previewScale = ((float)displayHeightPixels/sizeYofPreview);
		}

		// Redraw the decoded image into a fresh ARGB_8888 bitmap so later drawing has a known
		// config. The decoded original is recycled, and oldBitmap becomes a separate copy kept
		// untouched, which clear() restores from.
		bitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas refCanvas = new Canvas(bitmap);
		refCanvas.drawBitmap(oldBitmap, 0, 0, null);
		oldBitmap.recycle();
		oldBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		//default text position
		corSuperSaveX=sizeXofPreview/2;
		corSuperSaveY=sizeYofPreview/2;
		
		// Fonts
		fontSpinner=(Spinner) findViewById(R.id.Spinner2);
		initFonts();
		fontSpinner.setAdapter(fontAdapter);
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The first two spinner entries are built-in styles rather than font files, so
				// they are mapped directly. Every other position takes its typeface from the
				// adapter.
				if (pos == 0){
					currentFont = Typeface.defaultFromStyle(Typeface.NORMAL);
				} else if (pos == 1){
					currentFont = Typeface.defaultFromStyle(Typeface.BOLD);
				} else {
					currentFont = fontAdapter.getTypeface(pos);
				}
				sampleView.invalidate();
			}
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		//Selected Color
		selectedColor = getString(R.string.selected_color);
		
		//Change the size of the text being drawn
		mainZoomCalculation();
		brightbar = (SeekBar) findViewById(R.id.brightBar);
		brightbar.setMax( 255 );
		brightbar.setKeyProgressIncrement( 1 );
		// Starting at 128 makes the initial text scale 1 (see zoomCalculation).
		brightbar.setProgress(128);
		brightbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				textScale = zoomCalculation( progress,zoom);
				sampleView.invalidate();
			}
		} );

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		sampleView = new SampleView(this);
		// The view gets an empty bitmap of the scaled preview size only, so that WRAP_CONTENT
		// sizes it to the preview. The actual image is painted in onDraw.
		sampleView.setImageBitmap(Bitmap.createBitmap((int)(bitmap.getWidth() * previewScale), (int)(bitmap.getHeight() * previewScale), bitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);
		mainLayout.addView(sampleView, 0, layoutParam);

		initButtons();
		// Start in placement mode, before any text has been entered.
		disableControls();
		
		isProVersion = new VersionAnalyzer(this).isProVersion();
		if(!isProVersion){
			//Add product's banner 
			RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.linearLayout);	
			InMobiAdsHelper.showAds(this, adsLayout);
		}
	}

	private View addTextButton;
	private View editTextButton;
	private View clearAllTextButton;
	private View editTextColorButton;
	private View editTextShadowColorButton;
	private View doneButton ;
	private View turnLeftButton;
	private View turnRightButton;
	private View okButton;
	private View cancelButton;
	private void initButtons(){
		addTextButton = findViewById(R.id.addTextButton);
		editTextButton=findViewById(R.id.editTextButton);		
		clearAllTextButton=findViewById(R.id.clearAllTextButton);		
		editTextColorButton=findViewById(R.id.editTextColorButton);		
		editTextShadowColorButton=findViewById(R.id.editTextShadowColorButton);
		doneButton=findViewById(R.id.doneButton);
		turnLeftButton= findViewById(R.id.turnLeft);	
		turnRightButton= findViewById(R.id.turnRight);		
		okButton=findViewById(R.id.fpBtnOK);
		cancelButton=findViewById(R.id.fpBtnCancel);
	}
	
	private FontAdapter fontAdapter;
	private void initFonts(){
		fontAdapter = new FontAdapter(this, new FontAdapter.FontItem[]{ 
				new FontAdapter.FontItem("Normal", "Typeface.NORMAL", 16), 				
				new FontAdapter.FontItem("Bold", "Typeface.BOLD", 16), 
				new FontAdapter.FontItem("Cashless", "fonts/cashless.ttf", 16), 
				new FontAdapter.FontItem("Cactus love", "fonts/Cactus_Love.ttf", 20), 
				new FontAdapter.FontItem("Cain", "fonts/cain.ttf", 20), 
				new FontAdapter.FontItem("Candice", "fonts/Candice.ttf", 20), 
				new FontAdapter.FontItem("Candy sniper", "fonts/Candy_Sniper.ttf", 20), 
				new FontAdapter.FontItem("Candy stripe", "fonts/Candy_Stripe.ttf", 20), 
				new FontAdapter.FontItem("Captain swabby", "fonts/CaptainSwabby.ttf", 24),
				new FontAdapter.FontItem("Carbonized timber", "fonts/Carbonized_Timber.ttf", 20),
				new FontAdapter.FontItem("Carlisle regular", "fonts/Carlisle_Regular.ttf", 20),
				new FontAdapter.FontItem("Rock", "fonts/RockFont.ttf", 20),
				new FontAdapter.FontItem("Rabbits", "fonts/bunny_rabbits.ttf", 20),
				new FontAdapter.FontItem("Candy cane", "fonts/candy_cane.ttf", 20),
				new FontAdapter.FontItem("Cartoon", "fonts/cartoon_80.ttf", 20),
				new FontAdapter.FontItem("chocolate_box", "fonts/chocolate_box.ttf", 20),
				new FontAdapter.FontItem("Christmas flakes", "fonts/christmas_flakes.ttf", 20),
				new FontAdapter.FontItem("Comic andy", "fonts/comic_andy.ttf", 24),
				new FontAdapter.FontItem("Estrogen", "fonts/estrogen.ttf", 20),
				new FontAdapter.FontItem("Helloweenia", "fonts/helloweenia.ttf", 20),			
				new FontAdapter.FontItem("Ice sticks", "fonts/ice_sticks.ttf", 20),
				new FontAdapter.FontItem("Scarabeo", "fonts/jd_scarabeo.ttf", 24),
				new FontAdapter.FontItem("Jenna sue", "fonts/jenna_sue.ttf", 20),
				new FontAdapter.FontItem("Jules love", "fonts/jules_love.ttf", 24),
				new FontAdapter.FontItem("Kingthings christmas", "fonts/kingthings_christmas_2.2.ttf", 20),			
				new FontAdapter.FontItem("Kiss kiss from paris", "fonts/kiss_kiss_from_paris.ttf", 20),
				new FontAdapter.FontItem("Komika display", "fonts/komika_display.ttf", 20),
				new FontAdapter.FontItem("Labrit", "fonts/labrit.ttf", 20),					
				new FontAdapter.FontItem("October crow", "fonts/october_crow.ttf", 20),
				new FontAdapter.FontItem("Pixelsplitter bold", "fonts/pixelsplitter_bold.ttf", 16),
				new FontAdapter.FontItem("Product design", "fonts/product_design.ttf", 16),
				new FontAdapter.FontItem("Retro stereo wide", "fonts/retro_stereo_wide.ttf", 16),
				new FontAdapter.FontItem("Romantiques", "fonts/romantiques.ttf", 16),		
				new FontAdapter.FontItem("Taco box", "fonts/taco_box.ttf", 20),
				new FontAdapter.FontItem("Taco modern", "fonts/taco_modern.ttf", 20),
				new FontAdapter.FontItem("Vampire", "fonts/vampire.ttf", 20),
				new FontAdapter.FontItem("Welbut", "fonts/welbut.ttf", 16),				
				new FontAdapter.FontItem("Anagram", "fonts/Anagram.ttf", 16),
				new FontAdapter.FontItem("Carnevalee freakshow", "fonts/Carnevalee-Freakshow.ttf", 16),
				new FontAdapter.FontItem("Craig regular", "fonts/Craig-Regular.otf", 16),
				new FontAdapter.FontItem("Demi lovato", "fonts/Demi-Lovato-Font.ttf", 16),
				new FontAdapter.FontItem("FFF tusj", "fonts/FFF-Tusj.ttf", 16),
				new FontAdapter.FontItem("Fat cat", "fonts/FatC.ttf", 20),				
				new FontAdapter.FontItem("Initialized", "fonts/Initialized.ttf", 16),
				new FontAdapter.FontItem("Kravet", "fonts/KRAVET.TTF", 16),
				new FontAdapter.FontItem("Levibrush", "fonts/LEVIBRUSH.TTF", 16),
				new FontAdapter.FontItem("Oh (photo) shoot", "fonts/Oh-Shoot!.ttf", (int)(16/1.4f)),
				new FontAdapter.FontItem("Sparkly", "fonts/Sparkly.ttf", 20),
				new FontAdapter.FontItem("Urban", "fonts/Urban.ttf", 20),
				new FontAdapter.FontItem("Will grace", "fonts/Will-Grace.ttf", 20),
				new FontAdapter.FontItem("Y Yo Tags", "fonts/Y-Yo-Tags.ttf", 20),
				new FontAdapter.FontItem("Yazata", "fonts/YAZATA.TTF", 20),
				new FontAdapter.FontItem("You are what you eat", "fonts/You-are-what-you-eat.ttf", 16),
				new FontAdapter.FontItem("Zombie", "fonts/ZOMBIE.TTF", 20),
				
				new FontAdapter.FontItem("Fd stenciluxe", "fonts/fd-stenciluxe.otf", 16),
				new FontAdapter.FontItem("Freeze regular", "fonts/freeze-regular.ttf", 5),
				new FontAdapter.FontItem("Guttural", "fonts/guttural.ttf", 16)
		});
	}
	
	/**
	 * Mode with no pending text: only add, clear-all and OK/Cancel are usable. The styling and
	 * rotation controls stay hidden or disabled until the editor dialog returns text.
	 */
	private void disableControls(){
		brightbar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		turnLeftButton.setVisibility(View.INVISIBLE);
		turnRightButton.setVisibility(View.INVISIBLE);
		
		addTextButton.setEnabled(true);
		clearAllTextButton.setEnabled(true);

		editTextButton.setEnabled(false);
		editTextColorButton.setEnabled(false);
		editTextShadowColorButton.setEnabled(false);
		fontSpinner.setEnabled(false);
		
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	/**
	 * Mode while a text is pending: styling, rotation and Done are available, and OK/Cancel are
	 * disabled so the pending text must be applied or cleared first.
	 */
	private void enableControls(){
		brightbar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		turnLeftButton.setVisibility(View.VISIBLE);
		turnRightButton.setVisibility(View.VISIBLE);
		
		addTextButton.setEnabled(true);
		editTextButton.setEnabled(true);
		clearAllTextButton.setEnabled(true);
		
		editTextColorButton.setEnabled(true);
		editTextShadowColorButton.setEnabled(true);
		fontSpinner.setEnabled(true);
		
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}
	
	//catch the touch event manually, and not the listener
	/**
	 * Touch event listener
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		final int pointerCount = ev.getPointerCount();
		for (int p=0; p< pointerCount; p++){
			// Remember where the drag began and where the text was, so each move applies only the
			// finger's offset from the down position.
			if(ev.getAction()==MotionEvent.ACTION_DOWN)  {
				status=START_DRAGGING;
				corX=ev.getX(0);
				corY=ev.getY(0);	
				corSaveX=corSuperSaveX;
				corSaveY=corSuperSaveY;
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				status=STOP_DRAGGING;
				// A tap with no pending text and no open editor opens the editor and puts the
				// anchor at the tap point.
				if(userText.equals("") && editorIsNotOpen ){
					corSuperSaveX=ev.getX(0);
					corSuperSaveY=ev.getY(0);
					editorIsNotOpen=false;
					editText(null); 
				}
			}
			else if ((ev.getAction() == MotionEvent.ACTION_MOVE) && (status == START_DRAGGING)) {
				// New anchor = anchor at down + finger displacement. This keeps the text from
				// jumping to the finger.
				corSuperSaveX=corSaveX+ev.getX(0)-corX;
				corSuperSaveY=corSaveY+ev.getY(0)-corY;
				sampleView.invalidate();
			}
		}
		return true; 
	}

	/**
	 * Function for adding text
	 * @param v
	 */
	public void addText(View v){
		// Any pending text is burned into the bitmap first, so starting a new text never loses the
		// previous one.
		if(!userText.equals("")){
			setText(v);
		}
		editText(v);
	}	

	/**
	 * Function of setting text
	 * @param v
	 */
	public void  setText(View v){
		// From here on, back() asks before discarding, because the bitmap now differs from
		// oldBitmap.
		THERE_IS_SOME_CHANGEST = true;
		Bitmap refCover = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas refCanvas = new Canvas(refCover);
		refCanvas.drawBitmap(bitmap, 0, 0, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(currentColor);
		paint.setTypeface(currentFont);
		paint.setShadowLayer(2, 1, 3, currentShadowColor);
		// The text is drawn into the full-resolution bitmap, so both the on-screen size and the
		// position are divided by previewScale. With previewScale = 0.5 and textScale = 1, text
		// shown at 50 px is drawn at 100 px, and a preview point (120, 200) lands at (240, 400).
		paint.setTextSize(50*textScale/previewScale);
		refCanvas.save();
		// Rotate around the text anchor, as SampleView.onDraw does, so the drawn text matches what
		// the preview showed.
		refCanvas.rotate(degrees,  normalizedX/previewScale,normalizedY/previewScale);
		refCanvas.drawText(userText, normalizedX/previewScale,normalizedY/previewScale, paint);
		refCanvas.restore();
		bitmap.recycle();
		bitmap = refCover;
		// The text now lives in the bitmap, so the pending text is emptied and the preview no
		// longer draws it as an overlay.
		userText ="";
		editorIsNotOpen=true;
		sampleView.invalidate();
	}

	/**
	 * Button to confirm user's input
	 * @param v
	 */
	public void OK(View v){
		userText = editText.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}	

	/**
	 * Function assigning text
	 * @param v
	 */
	public void done(View v){
		setText(v);
		sampleView.invalidate();
		disableControls();
	}

	/**
	 * Button to clear text
	 * @param v
	 */
	public void clearText(View v){
		userText = "";
		sampleView.invalidate();
		disableControls();
	}

	/**
	 * clear all text and changes 
	 * @param v
	 */
	public void clear(View v){
		clearText(v);
		// Restores the image from the untouched copy, dropping all text already burned in.
		bitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		sampleView.invalidate();
		disableControls();
	}	

	/**
	 * Function for the button to open the next activity for save image to device 
	 * @param v
	 */
	public void next(View v){
		nextActivityOpen(v);
	}

	/**
	 * Open the next activity for save image to device 
	 * @param v
	 */
	public void nextActivityOpen(View v){
		// Pending text is applied before saving, so the saved image contains it.
		setText(v);
		new AsyncTaskSaveState(true).execute(1L);
	}

	
	/**
	 * Asynctask to save bitmap 
	 */
	class AsyncTaskSaveState extends AsyncTask<Long, Long, Long> {
		private boolean showProgressBar;

		AsyncTaskSaveState(boolean showProgressBar){
			this.showProgressBar = showProgressBar;
		}

		protected void onPreExecute(){
			super.onPreExecute();
			if (showProgressBar) {
				progressDialog = ProgressDialog.show(
						SignActivity.this,
						getResources().getString(R.string.progressDialogSavingStateTitle),
						getResources().getString(R.string.progressDialogSavingStateText),
						true);
			} else {
				progressDialog = null;
			}
		}

		protected Long doInBackground(Long... arg){
			Long resultCode = null;

			// Exactly one argument is expected. Anything else yields null, and the activity still
			// finishes in onPostExecute.
			if (arg != null && arg.length == 1 ){
				Intent nextIntent = new Intent();
				BitmapParamHelper.putBitmap(SignActivity.this, nextIntent, bitmap);
				// Both bitmaps are recycled in onPostExecute, on the UI thread that draws them, so
				// nothing may use them after this task runs.
				
				// Result code 2 is the same code onActivityResult treats as "image updated".
				setResult(2, nextIntent);
				resultCode = arg[0];		
			} else {
				return null;
			}

			return resultCode;
		}

		protected void onPostExecute(Long id){
			super.onPostExecute(id);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			oldBitmap.recycle();
			bitmap.recycle();

			finish();
		}
	}	
	/**Whether text was already drawn onto the image*/
	private boolean THERE_IS_SOME_CHANGEST = false;
	/**
	 * Go back to the previous activities
	 * @param option
	 */
	public void back(View option){
		// There are three cases. Burned-in text with nothing pending asks for confirmation.
		// Pending text is only discarded and the activity stays open. Otherwise the activity
		// closes straight away.
		if(THERE_IS_SOME_CHANGEST && userText.equals("")){			
			showPopUpDialogToAbAdonallChanges();
		}else if(!userText.equals("")){			
			userText="";
			sampleView.invalidate();
			disableControls();
			}
		else {
			oldBitmap.recycle();
			finish(); 
		}
	}
	
	/**
	 *   Method to show the popup warning massage if user to much editing his picture, but didn't save 
	 */
	private void showPopUpDialogToAbAdonallChanges(){
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);			
		helpBuilder.setTitle(R.string.discradDialogTitle);
		helpBuilder.setMessage(R.string.discradDialogMessage);
		// Yes button
		helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Discard changes and close the activity
				if (oldBitmap != null){
					oldBitmap.recycle();
				}
				finish();
			}
		});
		// No button
		helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing but close the dialog
			}
		});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	/**
	 * Open dialog box for text edition
	 * @param v
	 */
	public void editText(View v){
		editorIsNotOpen=false;
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
	    helpBuilder.setTitle("Text");
	    helpBuilder.setMessage("Edit Text");
		final EditText inputText = new EditText(this);   
		//ok	
	    helpBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				userText = inputText.getText().toString();
				sampleView.invalidate();
				editorIsNotOpen=true;
				enableControls();
			}
		});
	    inputText.setSingleLine();
	    inputText.setText(userText);
	    inputText.setHint("Enter your text");
	    helpBuilder.setView(inputText);	
	
	    //cancel
	    helpBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editorIsNotOpen=true;
			}
		});
	    //delete
	    helpBuilder.setNeutralButton("Delete",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				userText="";
				sampleView.invalidate();
				editorIsNotOpen=true;
				disableControls();
			}
		});
	
	AlertDialog helpDialog = helpBuilder.create();
	helpDialog.show();
	// This flag was also reset inside each button handler. Setting it here lets a new tap open the
	// editor again while this dialog is still showing.
	editorIsNotOpen=true;
	}
	
	/**
	 * riase dialog for text color
	 * @param v
	 */
	public void editTextColor(View v){
		new ColorPickerDialog(this,this,FONT_COLOR_KEY,
                currentColor,currentColor).show();
	}	
	public void editShadowColor(View v){
		new ColorPickerDialog(this,this,SHADOW_COLOR_KEY,
                currentShadowColor,currentShadowColor).show();
	}	
	
	/**
	 * Method to change the size of text being drawn
	 * @param Progress
	 * @param zoom
	 * @return  text scale, linear in the progress (1/zoom for progress 0)
	 */
	public float zoomCalculation(float Progress, float zoom) { 
		// Text scale is linear in the seek bar progress. It equals 1/zoom at progress 0 and
		// exactly 1 at progress 128, which is the bar's initial value. For example, with zoom = 4
		// the scale is 0.25 at 0, 1 at 128 and about 1.74 at 255.
		return (zoom-1)*Progress/(128*zoom)+1/zoom;
	}
	public void mainZoomCalculation(){		
		// All operands here are ints, so both the ratios and zoom are truncated integer results.
		// For example, a 960 px wide image on a 480 px wide screen gives 960 * 25 / 480 = 50.
		if(sizeXofPreview/displayWidthPixels>sizeYofPreview/displayHeightPixels){
			zoom=((sizeXofPreview*50/2)/(displayWidthPixels));
		}
		else{
			zoom=((sizeYofPreview*50/2)/(displayHeightPixels ));
		}
	}	
	/**
	 * Method to normalize coordinates as to original sizes. Border.
	 */
	private static  void normalizationOfCoordinates(){
		// Convert a touch point in screen coordinates into preview-image coordinates by removing
		// the centering margin. For example, a 480x800 screen with a 480x640 preview has no
		// horizontal margin and an 80 px vertical margin (160 / 2).
		normalizedX = corSuperSaveX - (displayWidthPixels - sizeXofPreview * previewScale)/2f;
		normalizedY = corSuperSaveY - (displayHeightPixels - sizeYofPreview * previewScale)/2f;
		
		// Clamp to the preview rectangle so the anchor stays on the image even when the touch
		// falls in the margin.
		if(normalizedX<0){
			normalizedX=0;
		}
		if(normalizedY<0){
			normalizedY=0;
		}
		if(normalizedX> sizeXofPreview * previewScale){
			normalizedX= sizeXofPreview * previewScale-2;
		}
		if(normalizedY>sizeYofPreview * previewScale){			
			normalizedY= sizeYofPreview * previewScale;
		}
	}
	/**
	 * For cover size definition based on a device screen
	 */		
	public void getDisplayMetrics(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    		
	    displayWidthPixels = displaymetrics.widthPixels;
	    displayHeightPixels = displaymetrics.heightPixels;
	}

	/**
	 * color changed
	 */
	public void colorChanged(String key, int color) {
		// One callback serves both pickers, and the key passed when the dialog was opened selects
		// which color changes.
		if(key.equals(FONT_COLOR_KEY)){
			currentColor=color;
		}
		else if(key.equals(SHADOW_COLOR_KEY)){
			currentShadowColor=color;
		}
	sampleView.invalidate();
	}
	
	public void turnRight(View v){
		// Each tap rotates the text by 3 degrees, both in the preview and when it is burned in.
		degrees=degrees+3;
		sampleView.invalidate();
	}
	
	public void turnLeft(View v){
		degrees=degrees-3;
		sampleView.invalidate();
	}
	
	/**
	 * View for setting image 
	 */
	private static class SampleView extends ImageView {
		
		private Paint paint   = new Paint();
		public SampleView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setFilterBitmap( true );
			paint.setDither( true );
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Matrix matrix = new Matrix();	    	
			// Draw the full-resolution bitmap scaled down by previewScale to fill the preview.
			matrix.postScale(previewScale, previewScale);
			
			canvas.drawBitmap(bitmap, matrix,paint);
	    	Paint paint = new Paint();
	    	paint.setColor(currentColor);
	    	paint.setTypeface(currentFont);
	    	paint.setTextSize(50*textScale );
	    	paint.setShadowLayer(2, 1, 3, currentShadowColor);
	    	// The anchor is recomputed on every draw, so drags and clamping apply at once. The
	    	// text is drawn at preview size (without /previewScale).
	    	normalizationOfCoordinates();
	    	canvas.save();
	    	canvas.rotate(degrees,normalizedX,normalizedY);
	    	canvas.drawText(userText, normalizedX,normalizedY , paint);	    	    		    	
	    	canvas.restore();	    	
		}
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent) {
		boolean res;
		// The hardware back key follows the same discard rules as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, keyEvent);
		}
		return res;	
	}	
}
