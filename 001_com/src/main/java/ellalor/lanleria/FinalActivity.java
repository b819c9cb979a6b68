/*
 * Final editing screen: it loads the incoming image, keeps a working copy of it behind imageUri,
 * and shows it in imageView. The gallery built by initButtons launches the editor screens, and
 * each one is handed imageUri. When an editor returns with result code 2, onActivityResult loads
 * the returned URI and makes it the new working copy. The save, send, attach and contest actions
 * each write mBitmap to a file first. onCreate runs setContentView, initButtons and
 * getDisplayMetric before loading, because the scaled load needs the display size and
 * StatrtAnimation animates the views that initButtons found; onDestroy recycles the bitmap and
 * deletes the working copy.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;

import java.io.File;
import java.util.Date;

import ellalor.lanleria.canvas.AddCanvasFrameActivity;
import ellalor.lanleria.canvas.AddCanvasMaskActivity;
import ellalor.lanleria.canvas.AddCanvasWithMovementObjectActivity;
import ellalor.lanleria.effect.PostFilterActivity;

public class FinalActivity extends Activity
{

    public ImageView         imageView;
    public boolean           isProVersion;

    /**
     * Static, so one bitmap is shared by every instance of this screen; onDestroy recycles it.
     */
    private static Bitmap    mBitmap;
    /**
     * URI of the working copy of the image: passed to every editor screen and removed by
     * deleteImageUri when the screen is destroyed; null means there is nothing to delete.
     */
    private Uri              imageUri;
    /**
     * Gallery item ids; the click switch in initButtons dispatches on these ids, not on item
     * positions.
     */
    private static final int MENU_CAPTIONS       = 3;
    private static final int MENU_OBJECTS        = 4;
    private static final int MENU_FRAMES         = 5;
    /**
     * Display size in pixels, filled by getDisplayMetric and zero until then.
     */
    private float            sizeXofDisplay;
    private float            sizeYofDisplay;
    private ProgressDialog   progressDialog;
    private static final String TAG = FinalActivity.class.getSimpleName();
    private Gallery gallery;
    public RelativeLayout topPanel;
    /**
     * Value of the "from fic" extra that makes onCreate load the incoming image at full size and
     * keep its URI as the working copy.
     */
    private final int const_FROM_FIC = 21;
    private final String String_FROM_FIC = "from fic";

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 counts as an edited image; any other result, including a cancel,
        // keeps the current image.
        if (resultCode == 2)
        {
            try
            {
                // Once its image loads, the returned URI becomes the source for the next editing
                // step and is the one deleteImageUri removes when the activity is destroyed.
                final Bitmap bitmap = BitmapParamHelper.getBitmap(this, data.getData());
                if (bitmap != null)
                {
                    imageUri = data.getData();
                    mBitmap = bitmap;
                    imageView.setImageBitmap(mBitmap);
                }
            }
            catch (Exception e)
            {
                // A null data intent also fails inside the try and ends up here, so the current
                // image stays.
                Log.e(TAG, "The edited image was not loaded", e);
            }
        }
    }

    private void deleteImageUri()
    {
        if (imageUri != null && imageUri.toString().contains("file://"))
        {
            File f = new File(imageUri.getPath());
            if (f.isFile())
            {
                f.delete();
            }
        }
        else if (imageUri != null)
        {
            getContentResolver().delete(imageUri, null, null);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.lanleria.android.common.R.layout.finalcontrol);
        
        
        // Must follow setContentView, since it looks up the panel and gallery views of that
        // layout.
        initButtons();
        isProVersion = new VersionAnalyzer(this).isProVersion();
        // The display size must be known before the scaled load below, which uses it as the target
        // size.
        getDisplayMetric();
        
        int current_const_FROM_FIC = 0;
        final Intent i = getIntent();
        
        imageUri = i.getData();
        
        final Bundle extras = i.getExtras();
        // Without extras the flag stays 0, and getInt also gives 0 for an absent key, so only an
        // explicit 21 takes the full-size path.
        if (extras != null)
        {
                current_const_FROM_FIC = extras.getInt(String_FROM_FIC);
        }
        
        if (const_FROM_FIC == current_const_FROM_FIC)
        {
                // Full-size load; the incoming URI itself stays the working copy and is deleted on
                // destroy.
                mBitmap = BitmapParamHelper.getBitmap(this, imageUri);
        }
        else
        {
                try
                {
                        // Target size is the display size times PRESCALE_BITMAP_CONSTANT; for
                        // example, a 720x1280 pixel display with the constant at 1 asks for
                        // 720x1280.
                        mBitmap = BitmapParamHelper.loadScaledBitmap(getBaseContext(), imageUri, (int)sizeXofDisplay * PRESCALE_BITMAP_CONSTANT, (int)sizeYofDisplay * PRESCALE_BITMAP_CONSTANT, true);
                }
                catch (final Exception e)
                {
                        e.printStackTrace();
                }
                // An image that can not be loaded closes the screen and leaves the caller's image
                // where it is.
                if (mBitmap == null)
                {
                        imageUri = null;
                        finish();
                        return;
                }
                
                try
                {
                        // putBitmap writes the loaded bitmap and sets a URI on the intent; that
                        // URI becomes the working copy, so editors receive this copy instead of
                        // the caller's URI.
                        final Intent intent = new Intent();
                        BitmapParamHelper.putBitmap(this, intent, mBitmap);
                        imageUri = intent.getData();
                }
                catch (final Exception e)
                {
                        // No working copy: the incoming image is not ours to delete.
                        imageUri = null;
                        e.printStackTrace();
                }
                
        }
        imageView = (ImageView)findViewById(com.lanleria.android.common.R.id.finalImageView);
        imageView.setImageBitmap(mBitmap);
        
        
        // create ad
        if (!isProVersion)
        {
            // Ads are shown only in the free version.
            final RelativeLayout adsLayout = (RelativeLayout)findViewById(com.lanleria.android.common.R.id.linearLayout);
            InMobiAdsHelper.showAds(this, adsLayout);
        }

        // Runs last, after initButtons has set topPanel and gallery.
        StatrtAnimation();
        
    }

    /**
     * Slides the top panel and the gallery into view; both fields are null until initButtons runs.
     */
    public void StatrtAnimation(){
        AnimationHelper.setLayoutAnim_slideDownFromTop(topPanel, this);
        AnimationHelper.setLayoutAnim_slideDownFromBotton(gallery, this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The bitmap is recycled before the working copy is deleted; once recycled it can not be
        // drawn again.
        if (mBitmap != null)
        {
            mBitmap.recycle();
        }
        deleteImageUri();
    }

    public void sendWithChooser(final View view)
    {
        // Each send overwrites the same file that save writes.
        ImageSendHelper.sendWithChooser(this, save());
    }

    /**
     * Writes mBitmap to EllaLor.jpg in /android/data/<package name> on external storage, creating
     * the folder if needed, and returns the URI that saveBitmap gives; each call overwrites the
     * previous file.
     */
    public Uri save()
    {
          final File externalDir = Environment.getExternalStorageDirectory();

          String tmpFileName = "/android/data/" + getPackageName();
          BitmapParamHelper.createDirIfNotExists(tmpFileName);

          final File tmpFile = new File(externalDir, tmpFileName + "/EllaLor.jpg");

          return BitmapParamHelper.saveBitmap(this, mBitmap, tmpFile);
    }

    public void viewFaceBookAlbum(final View view)
    {
        showPopUpDialogToGoTOFB();
    }

    public void attachWithChooser(final View view)
    {
        final Uri uri = ImageSendHelper.saveBitmap(getBaseContext(), mBitmap, "", "");
        ImageSendHelper.attachWithChooser(this, uri);
    }

    /**
     * Saves a new JPEG in /iMagic on external storage, named by the current time in milliseconds,
     * so each save gets its own file unless two saves fall in the same millisecond.
     */
    public void saveToSdCard(final View view)
    {
        final File externalDir = Environment.getExternalStorageDirectory();

        String tmpFileName = "/iMagic";
        BitmapParamHelper.createDirIfNotExists(tmpFileName);
        Date date = new Date();
        final File tmpFile = new File(externalDir, tmpFileName + "/" + date.getTime() +".jpg");

        final Uri uri = BitmapParamHelper.saveBitmap(this, mBitmap, tmpFile);
        
        new SingleMediaScanner(this, tmpFile);
        Toast.makeText(this, FILE_IS_SAVED + uri.toString(), Toast.LENGTH_SHORT).show();
    }

    public String FILE_IS_SAVED = "file is saved ";
    public void participateInCompetition(final View view)
    {
        showPopUpDialogToParticipateInCompetition();
    }

    /**
     * On Yes, the pro version mails the saved image through emailWithSingleAttachment and then
     * shows the confirmation dialog, while the free version only shows the pro-only notice. No
     * just closes the dialog.
     */
    private void showPopUpDialogToParticipateInCompetition()
    {
        final android.app.AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle(com.lanleria.android.common.R.string.participateInCompetitionDialogTitle);
        helpBuilder.setMessage(com.lanleria.android.common.R.string.participateInCompetitionDialogMessage);

        helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (isProVersion)
                {
                    ImageSendHelper.emailWithSingleAttachment(FinalActivity.this, "contest@photoapp.example", "competition", save());
                    showPopUpDialogAboutParticipationInCompetition();
                }
                else
                {
                    new VersionAnalyzer(FinalActivity.this).availableInProVersionOnly();
                }
            }
        });

        helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Do nothing
            }
        });

        final AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
    }

    private void showPopUpDialogAboutParticipationInCompetition()
    {
        final android.app.AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle(com.lanleria.android.common.R.string.participationInCompetitionDialogTitle);
        helpBuilder.setMessage(com.lanleria.android.common.R.string.participationInCompetitionDialogMessage);

        helpBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Do nothing
            }

        });

        final AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
    }

    private void showPopUpDialogToGoTOFB()
    {
        final android.app.AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle(com.lanleria.android.common.R.string.goToFBDialogTitle);
        helpBuilder.setMessage(com.lanleria.android.common.R.string.goToFBDialogMessage);

        helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                ImageSendHelper.openPageInFaceBook(FinalActivity.this);
            }
        });

        helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Do nothing
            }
        });

        final AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
    }

    public final int PRESCALE_BITMAP_CONSTANT = 1;

    protected static final int MENU_PHOTO_EFFECTS = 1;
    

    /**
     * Each editor is started with request code 0 and the working copy; its result arrives in
     * onActivityResult, which acts only on result code 2.
     */
    public void photoEffects(final View view)
    {
    	Intent newIntent = new Intent(this, PostFilterActivity.class);
        newIntent.setData(imageUri);
        startActivityForResult(newIntent, 0);
    }

    private static final int MENU_VISUAL_EFFECTS = 2;

    public void visualEffects(final View view)
    {
        Intent newIntent = new Intent(this, AddCanvasMaskActivity.class);
        newIntent.setData(imageUri);
        startActivityForResult(newIntent, 0);
    }

    public void addFrame(final View view)
    {
        Intent newIntent = new Intent(this, AddCanvasFrameActivity.class);
        newIntent.setData(imageUri);
        startActivityForResult(newIntent, 0);
    }

    public void addObject(final View view)
    {
        Intent newIntent = new Intent(this, AddCanvasWithMovementObjectActivity.class);
        newIntent.setData(imageUri);
        startActivityForResult(newIntent, 0);
    }
    
    public void addSign(final View view)
    {
        final Intent newIntent = new Intent(this, SignActivity.class);
        newIntent.setData(imageUri);
        startActivityForResult(newIntent, 0);
    }

    public void hideControl(View view){
        return;
    }

    public void showControl(View view){
        return;
    }


    /**
     * Finds the top panel and gallery and fills the gallery with five menu entries. The display
     * order is photo, visual, objects, captions, frames while the ids run 1, 2, 4, 3, 5, so clicks
     * go by item id: the objects entry at position 2 has id 4 and opens addObject.
     */
    public void initButtons()
    {
        
        topPanel = (RelativeLayout) findViewById(com.lanleria.android.common.R.id.top_panel);
        
        gallery = (Gallery) findViewById(com.lanleria.android.common.R.id.gallery);
        
        GalleryItem[] items = new GalleryItem[] 
                {
                new GalleryItem(MENU_PHOTO_EFFECTS, com.lanleria.android.common.R.drawable.m_foto),
                new GalleryItem(MENU_VISUAL_EFFECTS, com.lanleria.android.common.R.drawable.m_visual), 
                new GalleryItem(MENU_OBJECTS, com.lanleria.android.common.R.drawable.m_objects), 
                new GalleryItem(MENU_CAPTIONS, com.lanleria.android.common.R.drawable.m_text), 
                new GalleryItem(MENU_FRAMES, com.lanleria.android.common.R.drawable.m_frames), 
        };
        
        gallery.setAdapter(new GalleryAdapter(this, items));
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
                // id comes from GalleryAdapter.getItemId, which returns the item's own id; an id
                // outside the five cases does nothing.
                switch ((int) id)
                {
                case MENU_PHOTO_EFFECTS:
                    photoEffects(null);
                    break;
                case MENU_VISUAL_EFFECTS:
                    visualEffects(null);
                    break;
                case MENU_CAPTIONS:
                    addSign(null);
                    break;
                case MENU_OBJECTS:
                    addObject(null);
                    break;
                case MENU_FRAMES:
                    addFrame(null);
                    
                }
            }
            
        });
        
    }

    /**
     * Stores the default display's width and height in pixels.
     */
    public void getDisplayMetric()
    {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                sizeXofDisplay = displaymetrics.widthPixels;
                sizeYofDisplay = displaymetrics.heightPixels;
    }

    /**
     * Returns the smaller of the width and height ratios, so the scaled bitmap fits inside the
     * display on both axes. Example: a 720x1280 display and a 1440x1440 bitmap give 0.5 against
     * about 0.89, so the result is 0.5 and the bitmap becomes 720x720. Equal ratios take the
     * height ratio.
     */
    public float findBitmapPreScale(Bitmap bitmap)
    {
                float preScale;
                float sizeXofbitmap = bitmap.getWidth();
                float sizeYofbitmap = bitmap.getHeight();
                if(sizeXofDisplay / sizeXofbitmap < sizeYofDisplay / sizeYofbitmap)
                        preScale = sizeXofDisplay / sizeXofbitmap;
                else
                        preScale = sizeYofDisplay / sizeYofbitmap;
                return preScale;
    }

    public void back(View view){
        // Finishing leads to onDestroy, which deletes the working copy.
        finish();
    }
    
}
