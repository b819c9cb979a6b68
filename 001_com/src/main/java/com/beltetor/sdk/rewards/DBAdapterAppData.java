package com.beltetor.sdk.rewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the AppData of rewarded applications, one row a package.
 */
public class DBAdapterAppData extends SQLiteOpenHelper {
	private static final String TABLE = "appData";
	private final SQLiteDatabase mDatabase;

	public DBAdapterAppData(Context context) {
		super(context, "GetJarAppData.db", null, 1);
		// Opened once here, which creates the table on first use; every method shares this handle.
		mDatabase = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// packageName is the primary key, so the replace in appDataUpsert keeps at most one row
		// per package.
		db.execSQL("CREATE TABLE " + TABLE + " (packageName TEXT PRIMARY KEY, status TEXT NOT NULL, "
				+ "versionCode INTEGER, versionName TEXT, appName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Inserts the application's row, or replaces the one kept for its package. */
	public void appDataUpsert(AppData data) {
		ContentValues values = new ContentValues();
		values.put("packageName", data.getPackageName());
		values.put("status", data.getStatus().name());
		values.put("versionCode", data.getVersionCode());
		values.put("versionName", data.getVersionName());
		values.put("appName", data.getAppName());
		mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The row kept for the package, or null. */
	public AppData appDataLoad(String packageName) {
		Cursor cursor = mDatabase.query(TABLE, null, "packageName = ?", new String[] { packageName }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// Read by position: the query asks for all columns, which come back in the order
			// onCreate declares them.
			return new AppData(cursor.getString(0), AppData.AppStatus.valueOf(cursor.getString(1)),
					cursor.getInt(2), cursor.getString(3), cursor.getString(4));
		} finally {
			cursor.close();
		}
	}

	@Override
	public void close() {
		super.close();
		mDatabase.close();
	}
}
