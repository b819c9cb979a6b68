/*
 * Runs the visual-effect step of the photo flow. It loads a photo from the intent's URI, keeps an
 * untouched copy in oldBitmap, and shows the photo scaled in a SampleView above a Gallery of
 * effects. Picking an effect makes it currentEffect, which SampleView draws as a live preview at
 * the SeekBar intensity; saveEffect bakes it into mBitmap, and the first gallery entry instead
 * offers to discard all changes. Next hands the result on through an AsyncTask that sets the
 * activity result, recycles both bitmaps and finishes. The photo, scale, intensity and effect
 * number are static, so every instance of the screen shares them.
 */
package ellalor.lanleria.effect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lanleria.android.common.R;
import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;

import java.util.ArrayList;
import java.util.List;

import ellalor.lanleria.AnimationHelper;
import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.NavigatorPanelHelper;
import ellalor.lanleria.SignActivity;
import ellalor.lanleria.VersionAnalyzer;

public class PostFilterActivity extends Activity {
	/**
	 * Effect previewed over the photo; while it is null, SampleView draws the photo alone.
	 */
	protected IEffect currentEffect;
	protected List<IEffect> effects;
	protected Gallery gallery;
	private SeekBar brightbar;
	/**
	 * Mirrors the SeekBar progress, 0 to 255, and is read by both the preview and saveEffect.
	 */
	private static float intensity = 0.0f;
	private static int effectNumber = 99;
	private SampleView sampleView;
	private Uri imageUri;
	private int displayWidthPixels;
	private int displayHeightPixels;
	/**
	 * Factor from bitmap pixels to screen pixels; it sizes SampleView, scales its draw matrix and
	 * is passed to every effect call.
	 */
	private static float scale = 1f;
	/**
	 * Working photo that saveEffect replaces with each baked result; it is recycled when the
	 * screen ends.
	 */
	private static Bitmap mBitmap = null;
	/**
	 * Stops saveEffect from applying the same selection twice; each gallery click clears it.
	 */
	boolean saved = false;
	private RelativeLayout topLayout;
	private View doneButton;
	private View okButton;
	private View cancelButton;
	private ProgressDialog progressDialog;
	/**
	 * Set once an effect has been baked in, so back asks before throwing the work away.
	 */
	private boolean THERE_IS_SOME_CHANGEST = false;
	/**
	 * True while an effect is being previewed; back then drops the preview instead of leaving.
	 */
	private boolean THERE_IS_SOME_OBJECT = false;
	/**
	 * Unmodified copy of the loaded photo, restored when the user discards all changes.
	 */
	private Bitmap oldBitmap;
	/**
	 * True until the first hideElements call, which slides the gallery in instead of fading the
	 * controls.
	 */
	protected boolean START_ACTIVITY = true;
	public boolean isProVersion;

	/**
	 * Gallery positions map straight to indexes in this list, so index 0 must stay
	 * RevertToOriginal: the click handler treats position 0 as the discard-all entry.
	 */
	protected void initEffects() {
		effects = new ArrayList<IEffect>();
		effects.add(new RevertToOriginal());
		effects.add(new OverlayEffect(this, R.drawable.ep_33, R.drawable.e_33));
		effects.add(new OverlayEffect(this, R.drawable.ep_34, R.drawable.e_34));
		effects.add(new OverlayEffect(this, R.drawable.ep_35, R.drawable.e_35));	
		effects.add(new OverlayEffect(this, R.drawable.ep_36, R.drawable.e_36));		
		effects.add(new OverlayEffect(this, R.drawable.ep_37, R.drawable.e_37));	
		effects.add(new OverlayEffect(this, R.drawable.ep_38, R.drawable.e_38));	
		effects.add(new OverlayEffect(this, R.drawable.ep_18, R.drawable.e_18));	
		effects.add(new OverlayEffect(this, R.drawable.ep_14, R.drawable.e_14));	
		effects.add(new OverlayEffect(this, R.drawable.ep_12, R.drawable.e_12));	 	
		effects.add(new OverlayEffect(this, R.drawable.ep_21, R.drawable.e_21));
		effects.add(new OverlayEffect(this, R.drawable.ep_20, R.drawable.e_20));	
		effects.add(new SnowEffect(this));
		effects.add(new OverlayEffect(this, R.drawable.ep_22, R.drawable.e_22));	
		effects.add(new OverlayEffect(this, R.drawable.ep_23, R.drawable.e_23));
		effects.add(new OverlayEffect(this, R.drawable.ep_8, R.drawable.e_8));
		effects.add(new MagicEffect(this));	
		effects.add(new OverlayEffect(this, R.drawable.ep_7, R.drawable.e_7));
		effects.add(new OverlayEffect(this, R.drawable.ep_6, R.drawable.e_6));
		effects.add(new OverlayEffect(this, R.drawable.ep_19, R.drawable.e_19));
		effects.add(new OverlayEffect(this, R.drawable.ep_29, R.drawable.smoke));
		effects.add(new OverlayEffect(this, R.drawable.ep_24, R.drawable.e_24));
		effects.add(new OverlayEffect(this, R.drawable.ep_25, R.drawable.e_25));
		effects.add(new OverlayEffect(this, R.drawable.ep_26, R.drawable.e_26));
		effects.add(new OverlayEffect(this, R.drawable.ep_28, R.drawable.flame));
		effects.add(new OverlayEffect(this, R.drawable.ep_27, R.drawable.flash));
		effects.add(new OverlayEffect(this, R.drawable.ep_9, R.drawable.e_9));
		effects.add(new OverlayEffect(this, R.drawable.ep_10, R.drawable.e_10));
		effects.add(new OverlayEffect(this, R.drawable.ep_13, R.drawable.e_13));
		effects.add(new OverlayEffect(this, R.drawable.ep_1, R.drawable.e_1));
		effects.add(new OverlayEffect(this, R.drawable.ep_2, R.drawable.e_2));
		effects.add(new OverlayEffect(this, R.drawable.ep_3, R.drawable.e_3));
		effects.add(new OverlayEffect(this, R.drawable.ep_4, R.drawable.e_4));
		effects.add(new OverlayEffect(this, R.drawable.ep_5, R.drawable.e_5));
		effects.add(new OverlayEffect(this, R.drawable.ep_17, R.drawable.e_17));
		effects.add(new OverlayEffect(this, R.drawable.ep_15, R.drawable.e_15));
		effects.add(new OverlayEffect(this, R.drawable.ep_16, R.drawable.e_16));
		effects.add(new OverlayEffect(this, R.drawable.ep_11, R.drawable.e_11));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		releaseEffects();
	}

	/**
	 * Lets each effect free what it holds; it does nothing if initEffects has not run yet.
	 */
	private void releaseEffects() {
		if (effects != null) {
			for (IEffect effect : effects) {
				effect.destroy();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A photo that can not be read again closes the screen.
		if (mBitmap == null) {
			finish();
			return;
		}
		// A mutable ARGB_8888 copy, so it can later be copied back into a working photo.
		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Free memory
		if (oldBitmap != null)
			oldBitmap.recycle();
		if (mBitmap != null)
			mBitmap.recycle();
		releaseEffects();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEffects();
		LayoutInflater controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(R.layout.postfiltermain, null); // root
																									// for
																									// layout
		NavigatorPanelHelper.setStepInformation(mainLayout, R.string.stepVisualEffect, R.string.stepVisualEffectDescription);
		setContentView(mainLayout);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		try {
			// load the image
			imageUri = intent.getData();
			// The photo must load before any view set-up, because later steps read its size and
			// config.
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A photo that can not be read closes the screen.
		if (mBitmap == null || mBitmap.isRecycled()) {
			finish();
			return;
		}
		// scale from the previous step, or fit the image to the display
		if (extras != null) {
			// Uses the "c" key, the same key AsyncTaskSaveState writes for the next step.
			scale = extras.getFloat("c");						
		} else {

			float sizeXofPreview = mBitmap.getWidth();
			float sizeYofPreview = mBitmap.getHeight();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			displayWidthPixels = displaymetrics.widthPixels;
			displayHeightPixels = displaymetrics.heightPixels;
			// Takes the smaller ratio so the whole photo fits: a 1000x800 photo on a 480x800
			// display gives 0.48 against 1.0, so scale becomes 0.48.
			if ((displayWidthPixels / (float) sizeXofPreview) < (displayHeightPixels / (float) sizeYofPreview))
				scale = displayWidthPixels / (float) sizeXofPreview;
			else
				scale = displayHeightPixels / (float) sizeYofPreview;

		}
		// The untouched copy is taken before any effect can change mBitmap.
		oldBitmap =  mBitmap.copy(Bitmap.Config.ARGB_8888, true);

		// Setup brigh bar
		brightbar = (SeekBar) findViewById(R.id.sb_brightbar);
		// A range of 0 to 255 starting at 128, matching the intensity set just below.
		brightbar.setMax(255);
		brightbar.setKeyProgressIncrement(1);
		brightbar.setProgress(128);
		brightbar.setVisibility(255);
		intensity = 128.0f;
		brightbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Fires for touch and for setProgress alike, so every change updates the shared
			// intensity and redraws the preview.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				intensity = progress;
				sampleView.invalidate();

			}
		});

		// Setup gallery
		gallery = (Gallery) findViewById(R.id.gallery);
		
		gallery.setAdapter(new EffectGalleryImageAdapter(this, effects));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Destroys the previous effect before switching, so only one preview holds resources
			// at a time.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				effectNumber = position;
				if (currentEffect != null) {
					currentEffect.destroy();
				}
				currentEffect = effects.get(position);

				if (effectNumber != 0)
					showElements();
				brightbar.setVisibility(View.VISIBLE);
				// Each new pick resets the bar to 90; through the listener this also sets
				// intensity to 90 when the value changes.
				brightbar.setProgress(90);
				saved = false;
				// Position 0 keeps the browsing controls and asks whether to throw away all
				// changes.
				if (effectNumber == 0) {
					hideElements();
					showPopUpDialogToAbAdonallChanges();
				}
				sampleView.invalidate();
			}
		});

		topLayout = (RelativeLayout) findViewById(R.id.postfilterTopPanel);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

		sampleView = new SampleView(this);
		// The blank bitmap only gives the view its scaled size under WRAP_CONTENT; onDraw paints
		// mBitmap itself.
		sampleView.setImageBitmap(Bitmap.createBitmap((int) (mBitmap.getWidth() * scale), (int) (mBitmap.getHeight() * scale),
				mBitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);
		// Inserted at index 0 so the panels and buttons in the layout stay on top of the photo.
		mainLayout.addView(sampleView, 0, layoutParam);
		doneButton = (View) findViewById(R.id.doneButton);
		okButton = (View) findViewById(R.id.fpBtnOK);
		cancelButton = (View) findViewById(R.id.fpBtnCancel);
		// The first call here also slides the gallery in and clears START_ACTIVITY.
		hideElements();

		// Ads are shown only when the version check reports a non-pro build.
		isProVersion = new VersionAnalyzer(this).isProVersion();
		if (!isProVersion) {
			RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.linearLayout);
			InMobiAdsHelper.showAds(this, adsLayout);
		}
		
		
	}

	/**
	 * Returns to browsing: the bar and done button go away, OK and cancel are enabled again, and
	 * the top panel comes back.
	 */
	private void hideElements() {
		brightbar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		THERE_IS_SOME_OBJECT = false;
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		topLayout.setVisibility(View.VISIBLE);
		AnimationHelper.setLayoutAnim_slideDownFromTop(topLayout, this);

		if (START_ACTIVITY) {
			AnimationHelper.setLayoutAnim_slideDownFromBotton(gallery, this);
			START_ACTIVITY = false;
		} else {
			AnimationHelper.setLayoutAnimAlphaDisappearence(brightbar, this);
			AnimationHelper.setLayoutAnimAlphaDisappearence(doneButton, this);
		}

	}

	/**
	 * Enters preview mode; OK and cancel stay disabled until the effect is applied with done or
	 * dropped with back.
	 */
	private void showElements() {
		brightbar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		THERE_IS_SOME_OBJECT = true;
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		AnimationHelper.setLayoutAnim_slideDownToTop(topLayout, this);
		topLayout.setVisibility(View.INVISIBLE);
		AnimationHelper.setLayoutAnimAlphaAppearence(brightbar, this);
		AnimationHelper.setLayoutAnimAlphaAppearence(doneButton, this);

	}

	/**
	 * On click apply the current effect to the bitmap
	 * 
	 * @param view
	 */
	public void saveEffect(View view) {
		if (!saved) {
			THERE_IS_SOME_CHANGEST = true;
			// Replaces mBitmap with the effect's result; the preview is then destroyed because it
			// is now part of the photo.
			mBitmap = currentEffect.applyOnBitmap(mBitmap, intensity, scale);
			currentEffect.destroy();
			currentEffect = null;
			saved = true;
			effectNumber = 333;
		}
		sampleView.invalidate();
		hideElements();
	}

	/**
	 * Saves the state and passes the image on to the sign step
	 * 
	 * @param view
	 */
	public void next(View view) {
		// Passes exactly one value, which doInBackground needs before it builds the result intent.
		new AsyncTaskSaveState(true).execute(1L);

	}

	/**
	 * If exist modifiaction go one step back otherwise abort activity
	 * 
	 * @param view
	 */
	public void back(View view) {
		// With changes baked in and nothing previewed, the user must confirm before anything is
		// lost.
		if (THERE_IS_SOME_CHANGEST && !THERE_IS_SOME_OBJECT) {
			showPopUpDialogToAbAdonallChanges();

		} else if (THERE_IS_SOME_OBJECT) {
			// An effect is only being previewed, so it is dropped without touching mBitmap.
			THERE_IS_SOME_OBJECT = false;
			effectNumber = 333;
			currentEffect = null;
			sampleView.invalidate();
			hideElements();
		} else {
			// Nothing applied and nothing previewed: both bitmaps are freed and the screen closes
			// without setting a result.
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
		helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			// Yes restores the photo from the untouched copy and closes the screen without setting
			// a result.
			public void onClick(DialogInterface dialog, int which) {
				// Free bitmap memory
				if (mBitmap != null)
					mBitmap.recycle();
				mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
				saved = true;
				sampleView.invalidate();
				finish();
			}
		});

		helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		// Remember, create doesn't show the dialog
		AlertDialog helpDialog = helpBuilder.create();

		helpDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The hardware back key follows the same three-way logic as the on-screen back button and
		// is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds the result for the sign step off the UI thread, then frees the bitmaps and closes the
	 * screen.
	 */
	public class AsyncTaskSaveState extends AsyncTask<Long, Long, Long> {
		private boolean showProgressBar;

		AsyncTaskSaveState(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgressBar) {
				// An indeterminate progress dialog that onPostExecute dismisses.
				progressDialog = ProgressDialog.show(PostFilterActivity.this, getResources().getString(
						R.string.progressDialogSavingStateTitle), getResources().getString(
						R.string.progressDialogSavingStateText), true);
			} else {
				progressDialog = null;
			}
		}

		@Override
		protected Long doInBackground(Long... n) {
			Long doneReturn = null;

			// Without exactly one argument no result is set and null is returned, but
			// onPostExecute still recycles and finishes.
			if (n != null && n.length == 1) {
				Intent newIntent = new Intent(PostFilterActivity.this, SignActivity.class);
				Bundle bundle = new Bundle();
				bundle.putFloat("c", scale);
				// The bitmap is handed to the intent before both bitmaps are recycled in
				// onPostExecute, on the UI thread that draws them.
				BitmapParamHelper.putBitmap(PostFilterActivity.this, newIntent, mBitmap);
				newIntent.putExtras(bundle);
				// Result code 2 carries the photo and scale back to the caller.
				setResult(2, newIntent);
				doneReturn = n[0];
			}
			return doneReturn;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Recycling happens only after doInBackground has handed mBitmap to the intent.
			if (oldBitmap != null)
				oldBitmap.recycle();
			if (mBitmap != null)
				mBitmap.recycle();
			finish();

		}

	}

	/**
	 * This view displays the image and the currently selected effect.
	 */
	private class SampleView extends ImageView {

		private Paint paint;

		public SampleView(Context context) {
			super(context);

			// Anti-aliasing, bitmap filtering and dithering smooth the photo when the matrix
			// scales it.
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final Matrix mBitmapMatrix = new Matrix();
			// Uses the same scale that sized the view, so the photo fills it exactly.
			mBitmapMatrix.postScale(scale, scale);
			canvas.drawBitmap(mBitmap, mBitmapMatrix, paint);
			// The effect draws over the photo only as a preview; nothing changes in mBitmap until
			// saveEffect.
			if (currentEffect != null) {
				currentEffect.draw(canvas, mBitmap, scale, intensity);
			}

		}
	}

}
