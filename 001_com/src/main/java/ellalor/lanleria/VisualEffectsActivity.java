/*
 * Lets the user preview effects over a photo and bake them into it. The photo is loaded from the
 * intent's URI into mBitmap, and oldBitmap keeps a mutable copy of the photo as loaded. SampleView
 * draws mBitmap at the preview scale, then lets the selected effect draw on top using the slider's
 * intensity. A gallery click selects an effect, saveEffect writes it into mBitmap, and next
 * returns the result and scale. Back either drops a pending effect, asks before discarding baked
 * changes, or closes the screen.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.List;

import ellalor.lanleria.effect.EffectGalleryImageAdapter;
import ellalor.lanleria.effect.IEffect;
import ellalor.lanleria.effect.MagicEffect;
import ellalor.lanleria.effect.OverlayEffect;
import ellalor.lanleria.effect.RevertToOriginal;
import ellalor.lanleria.effect.SnowEffect;

public class VisualEffectsActivity extends Activity {
	/**
	 * Slider value, 0 to 255, passed to both the preview draw and applyOnBitmap; being static, it
	 * is shared by every instance.
	 */
	private static float intensity = 0F;

	/**
	 * Set to the clicked gallery position, and to 333 once an effect is saved or dropped; only
	 * compared against 0 in this class.
	 */
	private static int effectNumber = 99;
	/**
	 * Factor from bitmap pixels to preview pixels, used for drawing, for baking effects and
	 * forwarded to the next screen under "c".
	 */
	private static float scale = 1F;
	private SampleView sampleView;
	private SeekBar brightbar;
	/**
	 * Working image that accumulates every saved effect; static, so it outlives a single instance.
	 */
	private static Bitmap mBitmap = null;
	protected IEffect currentEffect;
	/**
	 * Restore point for the discard dialog.
	 */
	private Bitmap oldBitmap;
	private View doneButton;
	private List<IEffect> effects;
	private Uri imageUri;
	private View okButton;
	private View cancelButton;
	/**
	 * Reset to false on each gallery click, so one selection is baked in at most once by
	 * saveEffect.
	 */
	boolean saved = false;
	/**
	 * Set once any effect is baked in; back uses it to decide whether to ask before leaving.
	 */
	private boolean THERE_IS_SOME_CHANGEST = false;
	/**
	 * True between showElements and hideElements, while an effect is previewed but not saved.
	 */
	private boolean THERE_IS_SOME_OBJECT = false;
	private int displayHeightPixels;
	private int displayWidthPixels;

	
	/**
	 * List order is the gallery order, and position 0 must stay RevertToOriginal because the click
	 * handler treats position 0 as a revert.
	 */
	private void initEffects() {
		effects = new ArrayList<IEffect>();
		effects.add(new RevertToOriginal());
		effects.add(new OverlayEffect(this, R.drawable.ep_39, R.drawable.e_39));
		effects.add(new OverlayEffect(this, R.drawable.ep_40, R.drawable.e_40));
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
	 * Calls destroy on every effect; does nothing if the list was never built.
	 */
	private void releaseEffects() {
		if (effects != null) {
			for (IEffect iEffect : effects) {
				iEffect.destroy();
			}
		} else {
			return;
		}
	}

	/**
	 * Reloads the photo from imageUri on any returned result and closes the screen if it can no
	 * longer be read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			try {
				mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (mBitmap == null) {
			finish();
			return;
		}
		// Refreshing the copy makes a later discard restore the reloaded photo.
		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (oldBitmap != null)
			oldBitmap.recycle();
		if (mBitmap != null)
			mBitmap.recycle();
		releaseEffects();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The effect list must exist before the gallery adapter is built below.
		initEffects();
		LayoutInflater controlInflater = LayoutInflater.from(this);
		ViewGroup mainLayout = (ViewGroup) controlInflater.inflate(R.layout.postfiltermain, null);
		NavigatorPanelHelper.setStepInformation(mainLayout, R.string.stepVisualEffect, R.string.stepVisualEffectDescription);
		setContentView(mainLayout);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		try {
			imageUri = i.getData();
			mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A photo that can not be read closes the screen.
		if (mBitmap == null || mBitmap.isRecycled()) {
			finish();
			return;
		}
		
		if (extras != null) {
			// "c" is the key next() writes, so a returning flow keeps the same preview scale.
			scale = extras.getFloat("c");
		} else {
			// fit the preview to the screen
			float sizeXofPreview = mBitmap.getWidth();
			float sizeYofPreview = mBitmap.getHeight();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			displayWidthPixels = displaymetrics.widthPixels;
			displayHeightPixels = displaymetrics.heightPixels;

			// Picks the smaller ratio so the whole photo fits: a 2000x1500 photo on a 1080x1920
			// display gives 0.54 against 1.28, so scale is 0.54 and the preview is 1080x810.
			if ((displayWidthPixels / sizeXofPreview) < (displayHeightPixels / sizeYofPreview)) {
				scale = (displayWidthPixels / sizeXofPreview);
			} else {
				scale = (displayHeightPixels / sizeYofPreview);
			}
		}
		oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true); 
		brightbar = (SeekBar) findViewById(R.id.sb_brightbar);
		brightbar.setMax(255);
		brightbar.setKeyProgressIncrement(1);
		// Slider starts at the middle of 0..255 and intensity is set to match, so the first draw
		// agrees with the slider.
		brightbar.setProgress(128);
		brightbar.setVisibility(255);
		intensity = 128F;

		brightbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only redraws the preview; the image itself changes only in saveEffect.
				intensity = progress;
				sampleView.invalidate();
			}
		});

		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new EffectGalleryImageAdapter(this, effects));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				effectNumber = position;
				if (currentEffect != null) {
					// The previous effect is destroyed before the new one replaces it.
					currentEffect.destroy();
				}

				currentEffect = effects.get(position);
				if (effectNumber != 0) {
					showElements();
				}
				brightbar.setVisibility(View.VISIBLE);
				// Each selection restarts at 90; the listener sets intensity to 90 whenever the
				// slider held another value.
				brightbar.setProgress(90);
				saved = false;

				// the first entry reverts to the original image
				if (effectNumber == 0) {
					// currentEffect stays set to RevertToOriginal here, so it is still drawn while
					// the discard dialog is open.
					hideElements();
					showPopUpDialogToAbAdonallChanges();
				}

				sampleView.invalidate();
			}
		});

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

		sampleView = new SampleView(this);
		
		// A blank bitmap of the scaled size only makes the ImageView measure to the preview size,
		// e.g. 2000*0.54 = 1080 wide; onDraw paints the real content.
		sampleView.setImageBitmap(Bitmap.createBitmap((int) (mBitmap.getWidth() * scale), (int) (mBitmap.getHeight() * scale), mBitmap.getConfig()));
		sampleView.setLayoutParams(layoutParam);

		// Index 0 places the preview beneath the layout's other children.
		mainLayout.addView(sampleView, 0, layoutParam);

		doneButton = findViewById(R.id.doneButton);
		okButton = findViewById(R.id.fpBtnOK);
		cancelButton = findViewById(R.id.fpBtnCancel);

		// No effect is selected yet, so the slider and done button start hidden.
		hideElements();
	
	}

	/**
	 * Ends the pending-effect state and re-enables OK and Cancel.
	 */
	private void hideElements() {
		brightbar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		THERE_IS_SOME_OBJECT = false;
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	

	/**
	 * OK and Cancel are disabled so a previewed effect must be saved or dropped first.
	 */
	private void showElements() {
		brightbar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		THERE_IS_SOME_OBJECT = true;
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	/**
	 * Needs a selected effect when saved is false; applyOnBitmap's returned bitmap replaces
	 * mBitmap, and saved makes a second press only redraw.
	 */
	public void saveEffect(View view) {
		if (!saved) {
			THERE_IS_SOME_CHANGEST = true;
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
	 * Stores mBitmap with BitmapParamHelper, adds scale under "c", then recycles both bitmaps and
	 * finishes with result code 2.
	 */
	public void next(View view) {
		Intent newIntent = new Intent(this, SignActivity.class);
		Bundle bundle = new Bundle();
		bundle.putFloat("c", scale);
		
		BitmapParamHelper.putBitmap(this,newIntent, mBitmap);
		newIntent.putExtras(bundle);
		
		
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		if (mBitmap != null) {
			mBitmap.recycle();
		}

		setResult(2, newIntent);
		finish();
	}

	public void back(View view) {
		// Baked changes with nothing pending ask before leaving; a pending effect is only dropped;
		// otherwise the screen closes.
		if (THERE_IS_SOME_CHANGEST && !THERE_IS_SOME_OBJECT) {
			showPopUpDialogToAbAdonallChanges();
		} else {
			if (THERE_IS_SOME_OBJECT) {
				THERE_IS_SOME_OBJECT = false;
				effectNumber = 333;
				// The effect is cleared without destroy, unlike in saveEffect.
				currentEffect = null;
				sampleView.invalidate();
				hideElements();

			} else {
				if (oldBitmap != null) {
					oldBitmap.recycle();
				}
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				finish();
			}
		}
	}

	/**
	 * Yes restores mBitmap from a fresh copy of oldBitmap and closes the screen; No leaves
	 * everything as it was.
	 */
	private void showPopUpDialogToAbAdonallChanges() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle(R.string.discradDialogTitle);
		helpBuilder.setMessage(R.string.discradDialogMessage);
		helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true); 
				saved = true;
				sampleView.invalidate();
				finish();
			}
		});
		helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The back key goes through the same logic as the back button and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * super.onDraw is never called, so the blank placeholder bitmap is not shown; only mBitmap and
	 * the effect are painted.
	 */
	private class SampleView extends ImageView {

		/**
		 * Filtering and anti-aliasing smooth the scaled bitmap.
		 */
		private Paint paint = new Paint();

		public SampleView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Matrix mBitmapMatrix = new Matrix();
			// Scaling on the canvas keeps mBitmap at full resolution, and only the preview is
			// reduced.
			mBitmapMatrix.postScale(scale, scale);
			canvas.drawBitmap(mBitmap, mBitmapMatrix, paint);
			if (currentEffect != null) {
				currentEffect.draw(canvas, mBitmap, scale,intensity);
			}

		}
	}

}
