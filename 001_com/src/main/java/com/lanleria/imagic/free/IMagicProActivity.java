/*
 * Configures the splash screen to open StartActivity next and, by returning null, supplies no
 * welcome-screen activity.
 */
package com.lanleria.imagic.free;

import android.app.Activity;

import com.lanleria.android.common.ui.SplashActivity;

import ellalor.lanleria.StartActivity;

public class IMagicProActivity extends SplashActivity {
	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return StartActivity.class;
	}
	@Override
	public Class<? extends Activity> getWelcomeScreenActivityClass() {
		return null;
	}
}
