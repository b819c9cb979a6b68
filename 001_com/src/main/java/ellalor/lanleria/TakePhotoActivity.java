/*
 * Camera screen that captures a photo when its button is tapped and ignores orientation changes.
 */
package ellalor.lanleria;

import android.os.Bundle;
import android.view.View;

public class TakePhotoActivity extends CameraPreviewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        findViewById(R.id.coImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so that further taps cannot start a second capture while focusing
                // and taking are under way.
                findViewById(R.id.coImageButton).setEnabled(false);
                autoFocusAndTake();
            }
        });
    }
    @Override
    protected void onOrientationChanged(int orientation) {}
}
