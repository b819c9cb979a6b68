package com.lanleria.android.common.ui;

import android.content.Intent;

/**
 * The image splash; when the stored splash type is video and no image was shared, it hands over
 * to VideoSplashActivity with the main and welcome screens in the intent.
 */
public class SplashActivity extends BaseSplashActivity {

	@Override
	protected boolean beforeSetContent() {
		// A shared image keeps the image splash even when video is the stored type.
		if (getSplashType() != SPLASH_TYPE_VIDEO || uri != null) {
			return false;
		}
		Intent intent = new Intent(this, VideoSplashActivity.class);
		intent.putExtra(MAIN_ACTIVITY_CLASS_PARAM, getMainActivityClass());
		intent.putExtra(WELCOME_ACTIVITY_CLASS_PARAM, getWelcomeScreenActivityClass());
		startActivity(intent);
		finish();
		// True only after handing over to the video splash and finishing.
		return true;
	}
}
