package ellalor.lanleria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class TodoDbAdapter {

    public static final String KEY_ROWID = "_id";
 	public static final String KEY_DOWNLOADSTATUS = "downloadStatus";
    public static final String KEY_NAME = "name";
    public static final String KEY_URL = "URL";
    public static final String KEY_PARENTID = "parentId";
    public static final String KEY_PREVID = "prevId";
    public static final String KEY_IMGVID = "imgId";
    public static final String KEY_ISFREE = "isFree";

    private static final String DATABASE_TABLE = "todo";
    private Context context;
    private SQLiteDatabase database;
    private TodoDatabaseHelper dbHelper;

    public TodoDbAdapter(Context context) {
        this.context = context;
    }

    public TodoDbAdapter open() throws SQLException {
    	dbHelper = new TodoDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Create a new todo If the todo is successfully created return the new
     * rowId for that todo, otherwise return a -1 to indicate failure.
     */
    
    public long createTodo(String downloadStatus, String name , String URL, String parentId, String prevId, 
    		String imgId, String isFree) {
        ContentValues initialValues = createContentValues(downloadStatus, name, URL, parentId, prevId, imgId, isFree);

        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    
    /**
     * Update the todo
     */
    public boolean updateTodo(long rowId,String downloadStatus, String name , String URL, String parentId, String prevId, String imgId, String isFree) {
        ContentValues updateValues = createContentValues(downloadStatus, name, URL, parentId, prevId, imgId, isFree);

        // rowId is a long, so concatenating it into the where clause cannot inject SQL. Returns
        // false when no row matches.
        return database.update(DATABASE_TABLE, updateValues, KEY_ROWID + "="
                + rowId, null) > 0;
    }

    /**
     * Deletes todo
     */
    public boolean deleteTodo(long rowId)
    {
        return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * delete all rows
     */
    public boolean deleteAll()
    {
        // Returns false when the table was already empty.
        return database.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * Return a Cursor over the list of all todo in the database
     * 
     * @return Cursor over all todos
     */
    public Cursor fetchAllTodos() {
    	return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_DOWNLOADSTATUS, KEY_NAME, KEY_URL, KEY_PARENTID, KEY_PREVID, KEY_IMGVID, KEY_ISFREE}, 
                null, null, null, null, null);
    }
    
    
    /**
     * Return a Cursor over the list of all todo in the database
     * with current parentId
     * @return Cursor over the matching todos
     */
    public Cursor fetchAllTodosWithCurrentParentId(long parentId) {
    	return database.query(DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_DOWNLOADSTATUS, KEY_NAME, KEY_URL, KEY_PARENTID, KEY_PREVID, KEY_IMGVID, KEY_ISFREE}, 
                KEY_PARENTID + "="   + parentId, null, null, null, null);
    }


    /**
     * Return a Cursor positioned at the todo that matches the given rowId
     */
    public Cursor fetchTodo(long rowId) throws SQLException {

        Cursor mCursor =

                database.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        KEY_DOWNLOADSTATUS, KEY_NAME, KEY_URL, KEY_PARENTID, KEY_PREVID, KEY_IMGVID, KEY_ISFREE}, KEY_ROWID + "="
                        + rowId, null, null, null, null, null);
        // If rowId matches nothing, the cursor is still returned but is empty.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    private ContentValues createContentValues(String downloadStatus, String name , String URL, String parentId, String prevId, String imgId, String isFree) {
        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOADSTATUS, downloadStatus);
        values.put(KEY_NAME, name);
        values.put(KEY_URL, URL);
        values.put(KEY_PARENTID, parentId);
        values.put(KEY_PREVID, prevId);
        values.put(KEY_IMGVID, imgId);
        values.put(KEY_ISFREE, isFree);
        return values;
    }
}
