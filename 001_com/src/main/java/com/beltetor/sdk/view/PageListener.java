package com.beltetor.sdk.view;

/**
 * Hears the reward page open, close, and be canceled by the user.
 */
public interface PageListener {
	void onPageOpen();

	void onPageClose();

	void onPageCanceled();
}
