package com.lanleria.android.common.ui;

/**
 * A screen whose gallery is rebuilt when the full version is unlocked.
 */
public interface AdapterRefreshAware {
	void refreshAdapter();
}
