package com.beltetor.sdk.utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog that shows one view, with no title.
 */
public class GetJarDialog extends Dialog {

	public GetJarDialog(Context context, View view) {
		super(context);
		// Must come before setContentView, since a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
	}
}
