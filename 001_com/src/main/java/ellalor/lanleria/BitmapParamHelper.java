package ellalor.lanleria;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class BitmapParamHelper {
	
	/**
	 * Message recorded by openDownloadedImageFromDataBase when the path stored in imgId no longer
	 * exists.
	 */
	private static String deletedFile = "file was deleted from disk";
	/**
	 * Message recorded when a built-in template's drawable cannot be decoded.
	 */
	private static String fileNotFound = "file not found";

	//this picture is shown when the main picture was deleted from disk
	private static String exeptionBitmap = "dir_0_0";
	
	private static final String TAG = "com.lanleria.ellalor.BitmapParamHelper";
	

	
	//возможный статус скачанности шаблона
	//не скачан - шаблон достается из drawable
	public static final long DOWNLOAD_STATUS_BUILTIN = 1;
	//не скачан - шаблон скачается, его статус перейдет в 3
	public static final long DOWNLOAD_STATUS_NOT_DOWNLOADED = 2;
	//скачан
	public static final long DOWNLOAD_STATUS_DOWNLOADED = 3;
	
	
	
	/**
	 * Suffix of downloaded template files; downloadFileWithCurrentId and
	 * saveDownloadedImgToDataBase both append it after the prevId value.
	 */
	public static final String faceInCardTemplateFileExtension = ".fic";
	
	//длина и ширина превьюшек шаблонов
	public static final int PREVIEW_WIDTH = 50;
	public static final int PREVIEW_HEIGHT = 50;
	
	/**
	 * These three parts build the template folder under external storage:
	 * <root>/Android/data/<package>/templates, with separator placed before the file name.
	 */
	private static String appDataDir="/Android/data/";
	private static String templatesDir="/templates";
	private static String separator="/";
	
	/**
	 * Holds only the first error message since the last reset; writeToErrorList never overwrites
	 * it, and openShablonAccordingDownloadStatus sets it back to null.
	 */
	private static String errorList = null;

	/**
	 * Writes the bitmap as a lossless PNG into the app cache directory and passes it to the
	 * receiver by setting the intent's data to the file Uri. The file is named after the intent's
	 * target class, or "finalActivity" when the intent has no explicit component, so a later call
	 * for the same target replaces the earlier file. It returns true whatever the outcome of the
	 * save.
	 */
	public static boolean putBitmap(Context context, Intent intent, Bitmap bitmap){
		File cacheDir = context.getCacheDir();
        File tmpFile;
        
        if(intent.getComponent()!=null){
        	tmpFile = new File(cacheDir, intent.getComponent().getClassName());
        }
        else {
        	tmpFile = new File(cacheDir, "finalActivity");
        }
        
		saveBitmap(context, bitmap, tmpFile, Bitmap.CompressFormat.PNG, 100);
		intent.setData(Uri.fromFile(tmpFile));		
		return true;
	}
	
	
	/**
	 * Anti-aliasing, bitmap filtering and dithering smooth the edges and colour steps when a
	 * bitmap is drawn scaled.
	 */
	public static Paint initPaint() {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        return paint;
    }
	
	
	

	/**
	 * Builds a 50x50 thumbnail and saves it as a JPEG under <external
	 * storage>/android/data/<package>, using the current time in milliseconds as the file name,
	 * which has no extension. The scaling does not keep the aspect ratio: a 200x100 image gets
	 * factors 0.25 and 0.5, so both sides end up 50.
	 */
	public static Uri createPreviewBitmap(Context context, Bitmap bitmap){
		//create new Bitmap finalBitmap for the preview
		Bitmap finalBitmap = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		Canvas canvas;
		Paint paint = initPaint();
		File tmpFile = null;
		
        //compute scaling matrix
		matrix.preScale((float) PREVIEW_WIDTH / bitmap.getWidth(), (float) PREVIEW_HEIGHT / bitmap.getHeight());

        //creating canvas with previously crearted bitmap(finalBitmap)
        canvas = new Canvas(finalBitmap);
        //filling canvas with white color
        paint.setColor(Color.WHITE);
        // The white fill shows through wherever the source bitmap has transparent pixels, because
        // JPEG has no alpha channel.
        canvas.drawRect(0,0,PREVIEW_WIDTH, PREVIEW_HEIGHT,paint);
        //drawing scaled bitmap onto created bitmap
        canvas.drawBitmap(bitmap, matrix, initPaint());
		
		Uri uri = null;

		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File file = null;
		//create new imageDir for my app
		String dirName = "/android/data/"+context.getPackageName();
		boolean isDirCreated=createDirIfNotExists(dirName);
		
		//add current time to bitmap name
		Date date = new Date();
		file = new File(extStorageDirectory, dirName+"/"+date.getTime());
		
        uri = saveBitmap(context, finalBitmap, file);
		return uri;		
	}
	
	/**
	 * Shortcut that saves as a JPEG at quality 100.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, File file){
		return BitmapParamHelper.saveBitmap(context, bitmap, file, Bitmap.CompressFormat.JPEG, 100);
	}
	
	/**
	 * Compresses the bitmap straight into the file. IOExceptions are swallowed, and the file's Uri
	 * is returned whether or not the write succeeded.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality){
		BufferedOutputStream bos = null;
		try{
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(format, quality, bos);
			bos.flush();
		}
		catch (IOException e) {
		}
		finally{
			if(bos!=null) {
				try{
					bos.close();
				}
				catch(IOException ignore) {
				}
			}
		}

		return Uri.fromFile(file);
	}
	
	/**
	 * Reads the bitmap carried in the intent's "bitmap" extra.
	 */
	public static Bitmap getBitmap(Context context, Intent intent){
		return intent.getParcelableExtra("bitmap");
	}
	
	/**
	 * Decodes in two passes. The first reads only the image size. The loop then doubles the sample
	 * size while both halved sides stay above the target. Example: 4000x3000 to 500x500 gives
	 * 2000x1500, then 1000x750, and stops at sample size 4. With aspect preserved, the wider side
	 * keeps the target and the other shrinks: 500/(1000/750) gives 500x375. Images not larger than
	 * the target in both directions are decoded at full size with no scaling. On failure the trace
	 * is printed and null is returned.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri imageUri, int width, int height, boolean preserveAspectRatio){
    	ContentResolver cr = context.getContentResolver();    	
    	    	
        Bitmap bmp = null;
        InputStream in = null;
        try {
        	in = cr.openInputStream(imageUri);
            BitmapFactory.Options o = new BitmapFactory.Options();
        	o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            int origWidth = o.outWidth;
            int origHeight = o.outHeight;			
            // The bounds-only decode has consumed the stream, so a fresh one is opened below for
            // the real decode.
            in.close();
            
            // estimate sample size for efficient memory usage
            int sampleSize = 1;
            while (origWidth / 2 > width && origHeight / 2 > height) {
            	origHeight /= 2;
            	origWidth /= 2;
            	sampleSize *= 2;
            }
            
           
            //decode the bitmap with inSampleSize set
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sampleSize;
            
            int targetWidth = width;
            int targetHeight = height;
            
            if(preserveAspectRatio){
	            // The ratio uses the halved sizes from the loop; integer halving can shift it
	            // slightly from the original ratio.
	            float factor = (float)origWidth/origHeight;
	            if(origWidth > origHeight){
	            	targetHeight = (int)(targetWidth/factor);
	            }
	            else{
	            	targetWidth = (int)(targetHeight*factor);
	            }
            }
            
            in = cr.openInputStream(imageUri);      
            // The original bounds (o, not the halved values) decide whether scaling happens at
            // all.
            if(o.outWidth > width && o.outHeight > height) {
	        	Bitmap temp = BitmapFactory.decodeStream(in, null, o2);        	        	
	        	bmp = Bitmap.createScaledBitmap(temp, targetWidth, targetHeight, true);
            }

            else{
            	bmp = BitmapFactory.decodeStream(in);
            }   
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {			
					e.printStackTrace();
				}
			}
		}
		return bmp;	
	}
	
    /**
     * Fetches the URL over HTTP and decodes the response body. It returns null on a malformed URL,
     * on any IOException, or when the data cannot be decoded.
     */
    public static Bitmap downloadBitmap(String fileUrl) {

		URL myFileUrl = null;
		Bitmap bitmap = null;
	
		try {
			myFileUrl = new URL(fileUrl);
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
			return bitmap;
		}
	
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);        //activate input
			conn.connect();
	
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
    
    /**
     * Chunk size used by copy.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Same idea as downloadBitmap, but reads through an 8 KB buffer and returns null on
     * OutOfMemoryError. It also returns null, with no logging, on URL or I/O errors.
     */
    public static Bitmap downloadImage(String iUrl) {
        HttpURLConnection conn = null;
        BufferedInputStream buf_stream = null;
        Bitmap bitmap = null;
        
        try {
            URL url = new URL(iUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();

            buf_stream = new BufferedInputStream(conn.getInputStream(), 8192);
            bitmap = BitmapFactory.decodeStream(buf_stream);
            
            buf_stream.close();
            conn.disconnect();
            //already released, nothing left for finally
            buf_stream = null;
            conn = null;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (buf_stream != null) {
                try {
                    buf_stream.close();
                } catch (IOException e) {
                }
            }
            
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }

 /**
  * Downloads the template file for row Id only when a WIFI or MOBILE network is connected and the
  * status is NOT_DOWNLOADED or DOWNLOADED. A DOWNLOADED template is fetched again and its file
  * overwritten. The file is streamed in 10000-byte chunks, and then the row is updated. Errors are
  * logged and recorded, and the method returns true in every case, so callers must check the row's
  * state instead.
  */
 public static boolean downloadFileWithCurrentId(long Id, Context context){
	 
	//copies the template file from its URL into the templates folder
	 TodoDbAdapter mDbHelper=null;
	 Cursor accordingShablon = null;
	 String prevIdString = "";
	 String urlToDownload = "";
	 String downloadStatusString="";
	 long downloadStatus=DOWNLOAD_STATUS_BUILTIN;
	 // The templates folder must exist before the FileOutputStream is opened, or opening the file
	 // fails.
	 createTemplateDirIfNotExists(context);
	 
	 try{
		 mDbHelper = new TodoDbAdapter(context);
		 mDbHelper.open();

		 //search according record in DB and get picture URL from this record
		 accordingShablon = mDbHelper.fetchTodo(Id);
		 downloadStatusString=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("downloadStatus"));
		 downloadStatus=Integer.parseInt(downloadStatusString);
			 
			//проверяется соединение с интернетом
			//проверяется статус файла
		 if(hasInternetConnection(context)){
			
			if((downloadStatus==DOWNLOAD_STATUS_NOT_DOWNLOADED)||(downloadStatus==DOWNLOAD_STATUS_DOWNLOADED)){
				urlToDownload = accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("URL"));
				prevIdString = accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("prevId"));
				InputStream input = null;
				OutputStream output = null;
				URL url = null;
	
				try {
					
					url = new URL(urlToDownload);
					Log.v(TAG, "Starting loading image by URL: " + url);
					input = url.openStream();
					// This path must match the imgId that saveDownloadedImgToDataBase writes. Both
					// are built as <external storage>/Android/data/<package>/templates/<prevId>.fic.
					output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+appDataDir+context.getPackageName()+templatesDir+separator+prevIdString+faceInCardTemplateFileExtension);
					try {
						byte[] buffer = new byte[10000];
						int bytesRead = 0;
						while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {	            	
							output.write(buffer, 0, bytesRead);
						}	            
						// The row is updated only after the whole stream has been copied without
						// an exception, so a failed download leaves the status and imgId as they
						// were.
						saveDownloadedImgToDataBase(Id, context);
					}
					finally {
						output.close();
					}
				} catch (MalformedURLException e) {	        	
					Log.e(TAG, "url parsing was failed: " + url);
					writeToErrorList("url parsing was failed: " + url);
				} catch (IOException e) {	        	
					Log.d(TAG, url +" does not exists");
					writeToErrorList(url +" does not exists");
				}
				catch (OutOfMemoryError e){
					Log.w(TAG, "Out of memory!!!");
					writeToErrorList("Out of memory!!!");
				}
				finally	{
					try {
						input.close();					
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		 }
        
    } catch(Exception err) {
      Log.e(TAG, "Error in transaction" + err.toString());
    } finally {
    	//free resources
    	accordingShablon.close();
        mDbHelper.close();
    }
    return true;
}

 /**
  * Rereads every column of row Id and writes them back through updateTodo. Only downloadStatus
  * changes, to 3, and imgId, to the local template path. All other fields are passed back
  * unchanged, so updateTodo needs the full set. It always returns true.
  */
 public static boolean saveDownloadedImgToDataBase(long Id, Context context){
		//marks the template as downloaded and stores the path of its file
		 Cursor accordingShablon = null;
		 TodoDbAdapter mDbHelper=null;
	
	 try{
		 mDbHelper = new TodoDbAdapter(context);
		 mDbHelper.open();
		 accordingShablon = mDbHelper.fetchTodo(Id);
		 
		 String prevIdString = "";
		 prevIdString = accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("prevId"));
		 String imgName = Environment.getExternalStorageDirectory().getPath()+appDataDir+context.getPackageName()+templatesDir+separator+prevIdString+faceInCardTemplateFileExtension;
		 String name=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("name"));
		//this status symbolises that img is in the phone memory, not in network
		  String downloadStatusString=String.valueOf(DOWNLOAD_STATUS_DOWNLOADED);
			
		  String URL=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("URL"));
		  String parentId=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("parentId"));
		  String isFree=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("isFree"));
		  
	      mDbHelper.updateTodo(Id, downloadStatusString, name, URL, parentId, prevIdString, imgName, isFree);
		  
    } catch(Exception err) {
      Log.e(TAG, "Error in transaction." + err.toString());
    } finally {
    	//free resources
    	accordingShablon.close();
        mDbHelper.close();
    }
    return true;
}
 
 /**
  * Downloads and then opens from the row's imgId. If the download did not happen, the file opened
  * is whatever imgId already points to, or the fallback drawable.
  */
 public static Bitmap downloadFileWithCurrentIdandSaveAndOpen(long Id, Context context) {
	 
	 downloadFileWithCurrentId(Id, context);
	 return openDownloadedImageFromDataBase(Id, context);
	 
 }
 
 
 //нужна функция, которая проверяет наличие файла на диске, если файл найден, то загружает его
 //в память
 //if on the storage no file образ берется из ресурсов памяти 
 public static Bitmap openDownloadedImageFromDataBase(long Id, Context context){
		TodoDbAdapter mDbHelper=null;
		Bitmap bitmap=null;
		Cursor accordingShablon = null;
		String imgIdString=null;
		String pathName = null;
	
		try{
			mDbHelper = new TodoDbAdapter(context);
			mDbHelper.open();
			accordingShablon = mDbHelper.fetchTodo(Id);
		 
			//path of the template file stored in the according record
			imgIdString=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("imgId"));
	
	    } catch(Exception err) {
	    	Log.e(TAG, "Error in transaction" + err.toString());
	    } finally {
	    	//free resources
	    	mDbHelper.close();
	    	accordingShablon.close();
	    }

		pathName=imgIdString;
		if((new File(pathName)).exists()) {
			bitmap = BitmapFactory.decodeFile(pathName);
		}
		else{
			// getIdentifier looks the drawable up by name at runtime, so the resource must exist
			// in this package under that exact name.
			int exeptionBitmapId = context.getResources().getIdentifier(exeptionBitmap, "drawable", context.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(), exeptionBitmapId);
			writeToErrorList(deletedFile);
			Log.d(TAG, deletedFile);
		}
		return bitmap;
 }
 
/**
 * Reads the row's downloadStatus column and parses it as a long, which is compared with the
 * DOWNLOAD_STATUS constants.
 */
public static long downloadStatus(long Id, Context context){
	Cursor accordingShablon = null;
	TodoDbAdapter mDbHelper=null;
	String downloadStatusString=null;
	try{
		mDbHelper = new TodoDbAdapter(context);
		mDbHelper.open();
		accordingShablon = mDbHelper.fetchTodo(Id);
		downloadStatusString=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("downloadStatus"));
    } catch(Exception err) {
   		Log.e(TAG, "Error in transaction" + err.toString());
    } finally {
    	//free resources
    	accordingShablon.close();
    	mDbHelper.close();    	
    }
    return Long.parseLong(downloadStatusString);
}
	
/**
 * Returns the raw imgId column. For a built-in template it is read as a drawable name; after a
 * download it holds a file path.
 */
public static String imgIdString(long Id, Context context){
	Cursor accordingShablon = null;
	TodoDbAdapter mDbHelper=null;
	String imgIdString=null;
	try{
		mDbHelper = new TodoDbAdapter(context);
		mDbHelper.open();
		accordingShablon = mDbHelper.fetchTodo(Id);
		imgIdString=accordingShablon.getString(accordingShablon.getColumnIndexOrThrow("imgId"));
		
    } catch(Exception err) {
   		Log.e(TAG, "Error in transaction" + err.toString());
    } finally {
    	//free resources
    	accordingShablon.close();
    	mDbHelper.close();    	
    }
    return imgIdString;
}



//opens a shablon according to its download status
 public static Bitmap openShablonAccordingDownloadStatus(long Id, Context context){
	
	// Status and imgId are read with separate database opens before any branch runs.
	long downloadStatus=downloadStatus(Id, context);
	
	Bitmap bmp = null;
	String pathName = imgIdString(Id, context);
	
	//builtin shablon is taken from resources
	//not downloaded shablon is downloaded and saved in the storage
	//downloaded shablon is opened from the storage
	if(downloadStatus==DOWNLOAD_STATUS_BUILTIN){
			// For built-in templates, imgId is used as a drawable resource name rather than a
			// path.
			int endId = context.getResources().getIdentifier(pathName, "drawable", context.getPackageName());
			bmp = BitmapFactory.decodeResource(context.getResources(), endId);
			if(bmp==null) {
				bmp = changeNullBitmaptoExeptionBitmap(bmp, context, fileNotFound);
			}
	}
	else{
		// A status other than 1, 2 or 3 matches no branch and leaves bmp null.
		if (downloadStatus==DOWNLOAD_STATUS_NOT_DOWNLOADED){
			bmp = downloadFileWithCurrentIdandSaveAndOpen(Id, context);
		}
		else{
			if(downloadStatus==DOWNLOAD_STATUS_DOWNLOADED) {
				bmp = openDownloadedImageFromDataBase(Id, context);
			}
		}
	}
	
	// Clearing here means each template open starts with an empty error record.
	if(errorList!=null) {
		errorList=null;
	}
	
	return bmp;
 }
 
 /**
  * The incoming bitmap is ignored; the result is always the drawable named "exeption". The given
  * message is logged and recorded.
  */
 public static Bitmap changeNullBitmaptoExeptionBitmap(Bitmap bmp, Context context, String errors) {
	 int idExcep = context.getResources().getIdentifier("exeption", "drawable", context.getPackageName());	 
	 bmp=BitmapFactory.decodeResource(context.getResources(), idExcep);
	 writeToErrorList(errors);
	 Log.d(TAG, errors);
	 return bmp;
	 
 }


/**
 * Walks all networks and returns true at the first connected WIFI or MOBILE entry. Every other
 * entry visited records "no internet connection found"; because only the first message is kept,
 * the record holds one copy. It returns false when the ConnectivityManager is unavailable or no
 * network matches.
 */
public static boolean hasInternetConnection(Context context) {
	boolean isConnected=false;
	ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(
	            Context.CONNECTIVITY_SERVICE);
	NetworkInfo[] netInfo;
	String err = null;
	
	if (cm == null){
		
		Log.d(TAG, "ConnectivityManager works incorrectly");	
		err="no internet connection found";
		writeToErrorList(err);
	}
	else{

        netInfo = cm.getAllNetworkInfo();
        
        if (netInfo != null){
		    for (NetworkInfo ni : netInfo) {
		        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		            if (ni.isConnected()){
		            	isConnected = true;
		            	Log.d(TAG, "test: wifi conncetion found");
		            	return isConnected;
		            }
		        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		            if (ni.isConnected()){
		            	isConnected = true;
		            	Log.d(TAG, "test: mobile connection found");
		            	return isConnected;
		            }
		        Log.d(TAG, "test: no connection found");
		        err="no internet connection found";
				writeToErrorList(err);
		    }
        }
        else{
        	err="no internet connection found";
			writeToErrorList(err);
        	Log.d(TAG, "no networkInfo"); //"NetworkInfo is null"
        }
        
		
	}
    return isConnected;

}

/**
 * Keeps the first message until errorList is cleared; later messages are dropped. It always
 * returns true.
 */
private static boolean writeToErrorList(String errors){
	
	if (errorList == null) errorList = errors;
	
	return true;
}
	
//@return null if the image could not be saved
public static Uri saveBitmapNow(Context context, Bitmap bitmapData, int orientation) {
	Uri photoUri = null;
	
	Calendar cal = Calendar.getInstance();
    long timestamp = cal.getTime().getTime()/1000;
    
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
    values.put(MediaStore.Images.Media.DATE_ADDED, timestamp);
    values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
    values.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp);
    // Portrait is stored as a 90-degree rotation. Any other value is stored as 0.
    values.put(MediaStore.Images.Media.ORIENTATION, ((orientation==Configuration.ORIENTATION_PORTRAIT) ? 90 : 0));
    
    photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    
    boolean success = false;
    
    try {
		OutputStream outStream = context.getContentResolver().openOutputStream(photoUri);
		success = bitmapData.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		outStream.close();
	} 
    catch (Exception e) {
		e.printStackTrace();
	}
    
    if(!success){
    	photoUri = null;
    }
	
	return photoUri;
}

/**
 * Decodes the full-size image behind the content Uri in a single pass. A missing source is logged
 * and returns null.
 */
public static Bitmap getBitmap(Context context, Uri imageUri){
	ContentResolver cr = context.getContentResolver();
	Bitmap bmp = null;
	InputStream in = null;
	try {
		in = cr.openInputStream(imageUri);
		bmp = BitmapFactory.decodeStream(in);
	} catch (FileNotFoundException e) {
		Log.i(TAG, e.getMessage());
	} finally{
		if(in!=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	return bmp;
}

/**
 * The path is resolved against the external storage root. mkdirs also creates missing parent
 * folders. The method returns false only when the folder was missing and could not be created.
 */
public static boolean createDirIfNotExists(String path) {
    boolean ret = true;

    File file = new File(Environment.getExternalStorageDirectory(), path);
    if (!file.exists()) {
        if (!file.mkdirs()) {
            Log.e("TravellerLog :: ", "Problem creating Image folder");
            ret = false;
        }
    }
    return ret;
}

/**
 * Returns true whether or not the folder could be created.
 */
public static boolean createTemplateDirIfNotExists(Context context) {
    boolean ret = true;
    String path = appDataDir+context.getPackageName()+templatesDir;
    BitmapParamHelper.createDirIfNotExists(path);
    return ret;
}

/**
 * Reads the stream to its end into memory. The caller keeps ownership of the stream and must close
 * it.
 */
public static byte[] toByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
}

//copies the whole stream, returns the number of bytes copied
public static long copy(InputStream from, OutputStream to) throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    long total = 0;
    int r;
    while ((r = from.read(buf)) != -1) {
        to.write(buf, 0, r);
        total += r;
    }
    return total;
}

}
