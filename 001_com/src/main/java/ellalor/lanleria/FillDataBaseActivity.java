/*
 * Fills the local database from three bundled XML catalogs when its table is empty, then finishes
 * with RESULT_FIRST_USER. onCreate counts the stored rows; if there are none, a background task
 * shows a progress dialog, clears the table, SAX-parses each raw resource into
 * MyXMLHandler.sitesList and writes the entries as a parent-linked tree through storeChildren. If
 * rows already exist, it finishes at once.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FillDataBaseActivity extends Activity {
	private TodoDbAdapter mDbHelper;
	SitesList sitesList = null;
	int siteListSize = 0;
	public class LoadCatalogTaks extends AsyncTask<Long,Long,Long> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(FillDataBaseActivity.this, 
					FillDataBaseActivity.this.getResources().getString(R.string.progressDialogUnpackingTitle),
					getResources().getString(R.string.progressDialogUnpackingText), true);
		}
		@Override
		protected Long doInBackground(Long... params) {
			mDbHelper.deleteAll();
			fillDataFromXML(R.raw.frames,0);
			// Each catalog gets its own root id (0, 100000, 200000), stored as the parent of that
			// file's top-level entries, so the three trees keep distinct parent ids.
			fillDataFromXML(R.raw.objects,100000);
			fillDataFromXML(R.raw.masks,200000);
			return null;
		}
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			// The filling is over, so the database it wrote to can close.
			mDbHelper.close();
			Intent in = new Intent();
			// This is the same result code and empty intent as the early finish in onCreate.
			setResult(Activity.RESULT_FIRST_USER,in);
			finish();
		}
	}
	long count = 0;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mDbHelper = new TodoDbAdapter(this);
		mDbHelper.open();
		Cursor cursor = mDbHelper.fetchAllTodos();
		this.startManagingCursor(cursor);
		count = cursor.getCount();
		if(count==0)
		{
	    new LoadCatalogTaks().execute((Long[])null);
		}
		else
		{
			Intent in = new Intent();
			setResult(Activity.RESULT_FIRST_USER,in);
			finish();
		}
	}
    protected void fillDataFromXML(int fileXMLTagId,long parentNamberInDataBase) {
    	InputStream is = null;
    	try {
  	        /* XML Reader Code * */
  	        SAXParserFactory spf = SAXParserFactory.newInstance();
  	        // MyXMLHandler reads local names, which a parser gives only with namespaces on.
  	        spf.setNamespaceAware(true);
  	        SAXParser sp = spf.newSAXParser();
  	        XMLReader xr = sp.getXMLReader();
  	        MyXMLHandler myXMLHandler = new MyXMLHandler();
  	        xr.setContentHandler(myXMLHandler);
  	        is =  getResources().openRawResource(fileXMLTagId);
  	        InputSource ins = new InputSource(is);
  	        xr.parse(ins);
    	}
    	catch (Exception e) {
    		System.out.println("XML Pasing Excpetion = " + e);
    	}
    	finally {
    		try {
    			is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	// The parse result is read from the handler class's static field rather than from the
    	// instance created above.
    	sitesList=MyXMLHandler.sitesList;
    	// The title, parent-title and other lists are indexed in parallel, and the entry count is
    	// taken from the parent-title list.
    	siteListSize = sitesList.getParentTitle().size();
    	// Entry 0 serves as the root: it is never stored, only its descendants are.
    	storeChildren(0,parentNamberInDataBase);
    	sitesList.clear();
    }
    protected void onDestroy()
    {
    	super.onDestroy();
    	// While the catalog fills (count 0), its task closes the database when it ends.
    	if(mDbHelper!=null && count!=0)
    		mDbHelper.close();
    }
    // stores every child of the given entry and, recursively, their children
    public void storeChildren(int parentNamber, long parentNamberInDataBase )
    {
    	
    	String parentTitle = sitesList.getTitle().get(parentNamber);
    	// Each call scans all entries from 1 upward. A matching child is written, then its own
    	// children are stored, depth first, with the new row id as their parent.
    	for(int i=1;i<siteListSize;i++)
    	{
    		
    		String currentParentTitle = sitesList.getParentTitle().get(i);
    		// Children are matched by title, so an entry whose parent title equals a title held by
    		// several entries is stored once under each of them.
    		if(currentParentTitle.equals(parentTitle))
    		{
    			String downloadStatus = sitesList.getDownloadStatus().get(i);
    			String title = sitesList.getTitle().get(i);
    			
    			String url = sitesList.getURL().get(i);
    			String prevId = sitesList.getPrevId().get(i);
    			String imgId =  sitesList.getImgId().get(i);
    			String isFree =  sitesList.getIsFree().get(i);
    			// The parent id is stored as a string, and the returned row id becomes the parent
    			// id of this entry's children.
    			long createdTodo =  mDbHelper.createTodo(downloadStatus,title,url,parentNamberInDataBase+"",prevId,imgId,isFree);
    			storeChildren(i,createdTodo );
    		}
    	}
    }
}
