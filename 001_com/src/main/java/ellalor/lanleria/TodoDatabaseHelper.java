package ellalor.lanleria;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TodoDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * A new file name starts a fresh database file instead of upgrading the old one.
	 */
	private static final String DATABASE_NAME = "applicationdata38";
	/**
	 * Raising this number runs onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 20;

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table todo (_id integer primary key autoincrement, "
			+ "downloadStatus text,"
			+ "name text, " 
			+ "URL text,"
			+ "parentId text,"
			+ "prevId text,"
			+ "imgId text,"
			+ "isFree text);";

	public TodoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and rebuilds it, so every stored row is lost.
		Log.w(TodoDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS todo");
		onCreate(db);
	}

}
