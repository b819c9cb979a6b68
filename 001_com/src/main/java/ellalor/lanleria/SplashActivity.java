/*
 * Supplies the base splash screen with its welcome and main activity classes, and with an image
 * URI taken from the launch intent through ImageSendHelper.getFinalUriFromIntent.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

public class SplashActivity extends com.lanleria.android.common.ui.SplashActivity {
    @Override
    public Class<? extends Activity> getWelcomeScreenActivityClass() {
        return WhatsNewActivity.class;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return StartActivity.class;
    }

    @Override
    protected Uri getExtraUri() {
        Uri imageUri = null;
        try {
            // Any failure is swallowed and yields a null URI.
            imageUri = ImageSendHelper.getFinalUriFromIntent(this, getIntent());
        } catch (Exception e){
            Log.v("!!!", ""+e);
        }
        return imageUri;
    }
}
