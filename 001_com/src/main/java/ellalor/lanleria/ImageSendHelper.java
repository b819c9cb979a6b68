/*
 * Builds share, attach and email intents for an image URI, checks whether given app activities are
 * installed, and turns an incoming intent into a local JPEG copy of its image.
 * getFinalUriFromIntent chains getUriFromIntent, which picks the image URI, with
 * decodeInputStringToUri. That method maps a content URI to a file path through
 * getRealPathFromURI, strips a file scheme, and refuses paths under the app's own data directory
 * via isInsideAppDataDir. It then decodes the file and writes it out through
 * BitmapParamHelper.saveBitmap. existApplication backs both install checks.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImageSendHelper {
    private static final String TAG = "com.lanleria.ellalor.ImageSendHelper";

    /**
     * Page address that openPageInFaceBook opens with a browsable VIEW intent.
     */
    public static final String LanleRia_Album = "http://www.facebook.com/ExampleStudio";
    /**
     * Shares the URI as a JPEG stream; the chooser has an empty title, so only the app list is
     * shown.
     */
    public static void sendWithChooser(Context ctx, Uri imageUri){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_STREAM,imageUri);
        ctx.startActivity(Intent.createChooser(i,""));
    }

    /**
     * Prefers EXTRA_STREAM over the intent data, which is read whether or not the intent has
     * extras.
     */
    public static Uri getUriFromIntent(Activity activity, Intent i) {
        Uri imageUri = i.getData();
        if (i.getExtras() != null) {
            try {
                if (i.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                    Log.v(TAG,"threre is String Intent.EXTRA_STREAM ");
                    // A non-Uri parcelable under EXTRA_STREAM makes this cast throw before the
                    // assignment, so the catch leaves the getData value in place.
                    imageUri = (Uri)i.getExtras().getParcelable(Intent.EXTRA_STREAM);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"get imageUri error: " + e);
            }
        }
        return imageUri;
    }

    /**
     * A null URI comes back unchanged, and an exception before the save also returns the input URI
     * as it was.
     */
    public static Uri decodeInputStringToUri(Activity activity, Uri imageUri){
        if (imageUri != null) {
            try {
                String filePath = imageUri.toString();
                // A content URI has no usable file path, so the MediaStore DATA column supplies
                // one.
                if (filePath.contains("content://")) {
                    filePath = getRealPathFromURI(activity, imageUri);
                }
                filePath = filePath.replaceFirst("file://(/\\S+)", "$1");
                // Files inside the app's private data directory are refused with null, not with
                // the original URI.
                if (isInsideAppDataDir(activity, filePath)) {
                    Log.e(TAG, "decodeInputStringToUri error: not an image source " + filePath);
                    return null;
                }

                File externalDir = Environment.getExternalStorageDirectory();
                String tmpFileName = "/android/data/" + activity.getPackageName();
                BitmapParamHelper.createDirIfNotExists(tmpFileName);
                // Every call overwrites the same EllaLor.jpg, so an earlier result is
                // replaced.
                File tmpFile = new File(externalDir, tmpFileName + "/EllaLor.jpg");

                // Decodes the source file and saves the bitmap to tmpFile; the URI that comes back
                // replaces the incoming one.
                imageUri = BitmapParamHelper.saveBitmap(activity, BitmapFactory.decodeFile(filePath), tmpFile);
                filePath = imageUri.toString();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"decodeInputStringToUri error: " + e);
            }
        }
        return imageUri;
    }
    public static Uri getFinalUriFromIntent(Activity activity, Intent i) {
        return decodeInputStringToUri(activity, getUriFromIntent(activity, i));
    }

    private static boolean isInsideAppDataDir(Context ctx, String filePath) throws IOException {
        // Canonical paths resolve ".." parts and symlinks, so a path that climbs back into the
        // data directory still counts as inside.
        String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
        String path = new File(filePath).getCanonicalPath();
        // Requiring the separator keeps a sibling from matching: with dataDir /data/data/a.b, the
        // path /data/data/a.bc/x is not inside.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    public static String getRealPathFromURI(Activity activity, Uri contentUri)
    {
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor's lifecycle to the activity; the value comes from the DATA
        // column of the first row.
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null,null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }


    /**
     * Installed only if this exact package and activity class pair resolves.
     */
    public static boolean existLanleriaEllaLor(Context ctx)
    {
        return existApplication(ctx,"com.lanleria.imagic.free","ellalor.lanleria.StartActivity");
    }
    public static void openPageInFaceBook(Context ctx)
    {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(LanleRia_Album));
        ctx.startActivity(i);
    }
    public static boolean existFaceBook(Context ctx)
    {
        return existApplication(ctx,"com.facebook.katana","com.facebook.katana.ProfileTabHostActivity");
    }


    /**
     * The explicit component limits the query to that one activity, so a non-empty result means it
     * is installed and resolvable.
     */
    public static boolean existApplication(Context ctx, String applicationPackage, String applicationStartActivityClass)
    {
        Intent intent = new Intent(Intent.ACTION_RUN);
        intent.setComponent(new ComponentName(applicationPackage, applicationStartActivityClass));
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent,0);
        return (activities.size() > 0);
    }
    /**
     * startActivity throws ActivityNotFoundException when this class is absent, so existFaceBook
     * is the matching check.
     */
    public static void runFaceBook(Context ctx)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProfileTabHostActivity");
        intent.putExtra("launched_internally", "ExampleStudio");
        ctx.startActivity(intent);
    }


    public static void emailWithSingleAttachment(Context ctx, String emailTo, String emailSubject,Uri imageUri){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/email");
        // EXTRA_EMAIL expects a String array, hence the one-element array.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        ctx.startActivity(Intent.createChooser(i, ""));
    }

    public static void attachWithChooser(Context ctx, Uri imageUri){
        // ATTACH_DATA carries the image as the intent data, not as a stream extra, and the chooser
        // lists the apps that can use it.
        Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
        i.setData(imageUri);
        ctx.startActivity(Intent.createChooser(i,""));
    }

    /**
     * insertImage returns null when the insert fails, and so does this.
     */
    public static Uri saveBitmap(Context ctx, Bitmap bitmap, String title, String description) {
        String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, title, description);
        return url == null ? null : Uri.parse(url);
    }
}
