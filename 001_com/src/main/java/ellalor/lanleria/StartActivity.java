/*
 * Entry screen that routes between image processing and the start menu. When launched with a data
 * URI, it opens FillDataBaseActivity with request FILL_DB_ACTIVITY, and on return passes that URI
 * to FinalActivity and finishes. Otherwise it shows the start layout, ads for non-pro users and
 * step text, then still opens FillDataBaseActivity with request 0. The photo buttons share
 * TAKE_PHOTO_ACTIVITY, and a result code 2 forwards the picked URI to FinalActivity. Any other
 * result checks the reward page and unlocks the pro version after a purchase.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.response.Response;
import com.lanleria.android.common.ads.inmobi.InMobiAdsHelper;

public class StartActivity extends Activity {

    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Used by both insertFace and insertImage, so camera and gallery results take the same branch.
     */
    private static final int TAKE_PHOTO_ACTIVITY = 21;
    private static final int FILL_DB_ACTIVITY    = 20;
    private View earnButton;

    private GetJarPage rewardPage;
    private GetJarContext getJarContext;

    /**
     * Non-null only when the launch intent carried data; it selects the branch in onCreate.
     */
    String imageUriText = null;
    Uri imageUri = null;

    /**
     * Sent to FinalActivity under fromFicKey; its value equals TAKE_PHOTO_ACTIVITY.
     */
    private final int fromFicCode     = 21;
    private final String fromFicKey   = "from fic";
    /**
     * Assigned only on the start-menu path.
     */
    public boolean isProVersion;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the branch because onActivityResult reads it on either path.
        rewardPage = new GetJarPage(GetJarHelper.createGetJarContext(this));
        try{
            imageUri = this.getIntent().getData();
            // A launch without data throws NullPointerException here, which leaves imageUriText
            // null.
            imageUriText = imageUri.toString();
        }
        catch (Exception exp){
            Log.v(TAG,"imageUri = " + imageUriText);
        }

        if ( imageUriText != null ){ // started with an image
            Intent applicationStartIntent = new Intent(this, FillDataBaseActivity.class);
            startActivityForResult(applicationStartIntent, FILL_DB_ACTIVITY);
        }else{
            setContentView(com.lanleria.android.common.R.layout.startcontrol);

            VersionAnalyzer versionAnalyzer = new VersionAnalyzer(this);
            isProVersion = versionAnalyzer.isProVersion();
            if (!isProVersion) {
                RelativeLayout linearLayout = (RelativeLayout) findViewById(com.lanleria.android.common.R.id.linearLayout);
                InMobiAdsHelper.showAds(this, linearLayout);
            }

            View mainView = findViewById(com.lanleria.android.common.R.id.mainLayout);
            NavigatorPanelHelper.setStepInformation(mainView, com.lanleria.android.common.R.string.stepSelectPhotoSource, com.lanleria.android.common.R.string.stepSelectPhotoSourceDescription);
            Intent applicationStartIntent = new Intent(this, FillDataBaseActivity.class);
            // Request code 0 makes this result fall through to the reward-page branch.
            startActivityForResult(applicationStartIntent, 0);
        }
        // The image path sets no layout, so this lookup can give null; the checks below allow for
        // that.
        earnButton = findViewById(com.lanleria.android.common.R.id.earnFullVersion);
        VersionAnalyzer analyzer = new VersionAnalyzer(this);
        if (analyzer.isProVersion()) {
            if (earnButton != null) {
                earnButton.setVisibility(View.INVISIBLE);
            }
        }
        else {
            getJarContext = GetJarHelper.createGetJarContext(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image URI goes to FinalActivity and this screen finishes.
        if(requestCode == FILL_DB_ACTIVITY)

        {

            Intent finalIntent = new Intent(getBaseContext(), FinalActivity.class);
            finalIntent.setData(imageUri);
            Bundle v = new Bundle();
            v.putInt(fromFicKey, fromFicCode);
            finalIntent.putExtras(v);
            startActivity(finalIntent);
            finish();
        }
        else if(requestCode == TAKE_PHOTO_ACTIVITY && resultCode == 2) {
            Intent takePhotoActivity = new Intent(this, FinalActivity.class);
            takePhotoActivity.setData(data.getData());
            startActivityForResult(takePhotoActivity, 0);
        } else {
            // Every other request code ends here; only a successful purchase acts, and a close
            // response is ignored.
            Response response = rewardPage.getResponse();
            if (response != null) {
                if (response instanceof PurchaseSucceededResponse) {
                    paidDone();
                }
                else if (response instanceof CloseResponse) {
                }
            }
        }
    }

    /**
     * Records the pro version through VersionAnalyzer and hides the earn button.
     */
    private void paidDone() {
        VersionAnalyzer analyzer = new VersionAnalyzer(this);
        analyzer.activateProVersion();
        if (earnButton != null) {
            earnButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The View parameter matches the signature of an XML onClick handler.
     */
    public void insertFace(View view){
        Intent takePhotoActivity = new Intent(this, TakePhotoActivity.class);
        startActivityForResult(takePhotoActivity, TAKE_PHOTO_ACTIVITY);
    }
    public void insertImage(View view){
            Intent choosePhotoActivity=new Intent(this, ChoosePhotoActivity.class);
            startActivityForResult(choosePhotoActivity,TAKE_PHOTO_ACTIVITY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume so that an unlock done on another screen hides the button on
        // return.
        VersionAnalyzer analyzer = new VersionAnalyzer(this);
        if (earnButton != null && analyzer.isProVersion()) {
            earnButton.setVisibility(View.INVISIBLE);
        }
    }

    public void earnFullVersion(View view) {
        GetJarHelper.earnFullVersion(this, rewardPage);
    }
}
