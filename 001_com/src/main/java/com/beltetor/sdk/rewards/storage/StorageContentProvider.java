package com.beltetor.sdk.rewards.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Shares this app's transactions and package names with the other apps of the SDK. The selection
 * names the table: "TRANSACTIONS" or "PACKAGENAMES".
 */
public abstract class StorageContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A matched cursor is returned open and this storage is left open with it; only an unknown
		// selection closes it here.
		StorageManager storage = new StorageManager(getContext());
		if ("TRANSACTIONS".equals(selection)) {
			return storage.getOpenCursorToTransactions();
		} else if ("PACKAGENAMES".equals(selection)) {
			return storage.getOpenCursorToPackageNames();
		}
		storage.close();
		// Any other selection, null included, gives no cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
