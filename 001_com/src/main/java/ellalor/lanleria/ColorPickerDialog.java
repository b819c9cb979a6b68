package ellalor.lanleria;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks a colour by its hue. The old panel shows the colour the dialog opened with and brings the
 * default back; the new panel shows the picked colour and gives it back, with the key, when pressed.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private final OnColorChangedListener mListener;
	private final String mKey;
	private final int mInitialColor;
	private final int mDefaultColor;
	private int mColor;
	private View mNewColorPanel;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
		super(context);
		mListener = listener;
		mKey = key;
		mInitialColor = initialColor;
		mDefaultColor = defaultColor;
		// The new panel starts at the initial colour, so pressing it unchanged returns that
		// colour.
		mColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_color_picker);
		setTitle(R.string.dialog_color_picker);
		findViewById(R.id.old_color_panel).setBackgroundColor(mInitialColor);
		findViewById(R.id.old_color_panel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only shows the default on the new panel; nothing is reported until the new panel
				// is pressed.
				setColor(mDefaultColor);
			}
		});
		mNewColorPanel = findViewById(R.id.new_color_panel);
		mNewColorPanel.setBackgroundColor(mColor);
		mNewColorPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The only place the listener is told; any other dismissal returns no colour.
				mListener.colorChanged(mKey, mColor);
				dismiss();
			}
		});
		SeekBar hue = (SeekBar) findViewById(R.id.color_picker_view);
		// Progress is the hue in degrees at full saturation and value, e.g. 120 gives pure green
		// (0xFF00FF00).
		hue.setMax(359);
		hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setColor(Color.HSVToColor(new float[] { progress, 1f, 1f }));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void setColor(int color) {
		mColor = color;
		mNewColorPanel.setBackgroundColor(color);
	}
}
