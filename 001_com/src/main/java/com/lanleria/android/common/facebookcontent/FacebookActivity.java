package com.lanleria.android.common.facebookcontent;

import android.app.Activity;
import android.os.Bundle;

import ellalor.lanleria.ImageSendHelper;

/**
 * Sends the user to the maker's page, which makes the Facebook content active.
 */
public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageSendHelper.openPageInFaceBook(this);
		// Set as soon as the page is asked to open; the user's return is not awaited.
		FacebookContentHelper.setActiveFacebookContent(this);
		// No screen of its own; it finishes at once.
		finish();
	}
}
