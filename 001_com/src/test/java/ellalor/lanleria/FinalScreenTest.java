package ellalor.lanleria;

import static ellalor.lanleria.Robo.startedIntent;
import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Gallery;

import com.beltetor.sdk.rewards.GetJarJavaScriptInterface;

import ellalor.lanleria.canvas.AddCanvasFrameActivity;
import ellalor.lanleria.canvas.AddCanvasMaskActivity;
import ellalor.lanleria.canvas.AddCanvasWithMovementObjectActivity;
import ellalor.lanleria.effect.PostFilterActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BillingService;
import stubs.MediaStoreProvider;

/**
 * Native graphics mode gives bitmaps real pixels and sizes, so the width checks below see real
 * decoding and scaling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinalScreenTest {
    private Application app;
    private BillingService billing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before any screen opens, so saving, scanning and content URIs resolve, and
        // SCANNED starts empty for each test.
        MediaStoreProvider.register();
        // Each test gets its own billing service, stopped in tearDown so it cannot answer in a
        // later test.
        billing = new BillingService();
    }

    @After
    public void tearDown() {
        billing.stop();
    }

    /** The final screen as the start screen opens it with a photo from the camera or the gallery. */
    private ActivityController<FinalActivity> open(int width, int height) throws Exception {
        // Robo.photo names the file by its size, so two opens of the same size share one file.
        Intent intent = new Intent(app, FinalActivity.class).setData(Robo.photo(app, width, height));
        return Robolectric.buildActivity(FinalActivity.class, intent).setup();
    }

    private static Bitmap shown(FinalActivity activity) {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    }

    private static Uri workingCopy(FinalActivity activity) {
        // Starting the effects editor is how the test reads the working copy's URI, which every
        // editor is handed.
        activity.photoEffects(null);
        return startedIntent(activity, PostFilterActivity.class).getData();
    }

    private static void clickGallery(FinalActivity activity, int position) {
        Gallery gallery = activity.findViewById(R.id.gallery);
        // The item id comes from the adapter, so the click carries the same id a touch would.
        gallery.performItemClick(null, position, gallery.getAdapter().getItemId(position));
    }

    @Test
    public void thePhotoIsScaledToTheDisplayKeptAsAWorkingCopyAndEachMenuItemOpensItsEditor() throws Exception {
        FinalActivity activity = open(2000, 1000).get();
        // 2000 px is wider than the test display, so a shown width under 2000 means the photo was
        // scaled down.
        assertTrue(shown(activity).getWidth() < 2000);
        Uri copy = workingCopy(activity);
        assertEquals("file", copy.getScheme());
        // The working copy holds the scaled bitmap, not the 2000 px original.
        assertEquals(shown(activity).getWidth(), BitmapParamHelper.getBitmap(app, copy).getWidth());
        assertNotNull(activity.findViewById(R.id.im_ad_banner_view));

        Class<?>[] editors = {PostFilterActivity.class, AddCanvasMaskActivity.class, AddCanvasWithMovementObjectActivity.class,
            SignActivity.class, AddCanvasFrameActivity.class};
        // Gallery positions must follow the order of editors; reordering the menu breaks this
        // loop.
        for (int position = 0; position < editors.length; position++) {
            clickGallery(activity, position);
            assertEquals(copy, startedIntent(activity, editors[position]).getData());
        }
    }

    @Test
    public void aSharedImageIsShownAsItIs() throws Exception {
        // With the "from fic" extra the photo counts as shared and is shown unscaled.
        Intent intent = new Intent(app, FinalActivity.class).setData(Robo.photo(app, 2000, 1000)).putExtra("from fic", 21);
        FinalActivity activity = Robolectric.buildActivity(FinalActivity.class, intent).setup().get();
        assertEquals(2000, shown(activity).getWidth());
    }

    @Test
    public void anEditorsResultTwoReplacesThePhotoAndAnyOtherResultKeepsIt() throws Exception {
        FinalActivity activity = open(40, 30).get();
        Bitmap before = shown(activity);
        activity.photoEffects(null);
        Intent request = startedIntent(activity, PostFilterActivity.class);
        activity.photoEffects(null);
        // Result code 1 must leave the very same bitmap instance; only code 2 replaces it.
        shadowOf(activity).receiveResult(request, 1, new Intent().setData(Robo.photo(app, 20, 10)));
        assertSame(before, shown(activity));
        shadowOf(activity).receiveResult(request, 2, new Intent().setData(Robo.photo(app, 20, 10)));
        assertEquals(20, shown(activity).getWidth());
    }

    @Test
    public void savingWritesAJpegUnderIMagicScansItAndSaysSo() throws Exception {
        FinalActivity activity = open(40, 30).get();
        activity.saveToSdCard(null);
        // listFiles returns null if the folder was never made, so this fails with a
        // NullPointerException rather than an assertion.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "iMagic").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The toast is FILE_IS_SAVED followed by the saved file's URI.
        assertEquals(activity.FILE_IS_SAVED + Uri.fromFile(saved[0]), ShadowToast.getTextOfLatestToast());
        // The media scan finishes in the background, so the test waits for it.
        waitFor(() -> MediaStoreProvider.SCANNED.contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void shareOffersTheSavedImageToSendTargets() throws Exception {
        FinalActivity activity = open(40, 30).get();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing always writes the same file name, so each share overwrites the last.
        assertTrue(stream.getPath().endsWith("/EllaLor.jpg"));
        assertTrue(new File(stream.getPath()).isFile());
    }

    @Test
    public void attachPutsTheImageIntoTheMediaStoreForAttachTargets() throws Exception {
        FinalActivity activity = open(40, 30).get();
        activity.findViewById(R.id.set_as).performClick();
        // The chooser wraps the attach intent, whose data must be a content URI in the media
        // store.
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        assertEquals("content", attach.getData().getScheme());
        assertEquals(40, BitmapParamHelper.getBitmap(app, attach.getData()).getWidth());
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        // Idling runs the work the click posted, so any dialog it opens is the latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theCompetitionIsForThePaidVersionOnly() throws Exception {
        FinalActivity free = open(40, 30).get();
        free.findViewById(R.id.competition).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.paidObjectTitle), shadowOf(latestAlert()).getTitle().toString());
        // The free version only shows the paid-only dialog and starts nothing.
        assertEquals(null, shadowOf(free).getNextStartedActivity());

        // Buying happens before the second screen opens, so that screen reads the paid state.
        Robo.buyFullVersion();
        FinalActivity paid = open(40, 30).get();
        paid.findViewById(R.id.competition).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(paid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contest@photoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.participationInCompetitionDialogTitle), shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void theFacebookAlbumAsksFirstThenOpensTheMakersPage() throws Exception {
        FinalActivity activity = open(40, 30).get();
        activity.viewFaceBookAlbum(null);
        // Nothing starts until the user confirms.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(ImageSendHelper.LanleRia_Album), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesAndTheWorkingCopyGoesForAFileAndForAContentUri() throws Exception {
        ActivityController<FinalActivity> controller = open(40, 30);
        Uri copy = workingCopy(controller.get());
        // back finishes the screen, but the bitmap is recycled and the working copy deleted only
        // on destroy.
        controller.get().back(null);
        assertTrue(controller.get().isFinishing());
        Bitmap shown = shown(controller.get());
        controller.destroy();
        assertTrue(shown.isRecycled());
        assertFalse(new File(copy.getPath()).exists());

        ActivityController<FinalActivity> fromMedia = open(40, 30);
        // saveBitmap puts the image into the media store and returns a content URI.
        Uri content = ImageSendHelper.saveBitmap(app, shown(fromMedia.get()), "", "");
        fromMedia.get().addSign(null);
        // Result code 2 makes that content URI the working copy, so destroying the screen removes
        // the media entry and reading it gives null.
        shadowOf(fromMedia.get()).receiveResult(startedIntent(fromMedia.get(), SignActivity.class), 2, new Intent().setData(content));
        fromMedia.destroy();
        assertEquals(null, BitmapParamHelper.getBitmap(app, content));
    }

    @Test
    public void theProOnlyDialogBuysOnTheMarketOrEarnsThroughTheRewardsPage() throws Exception {
        // Activation needs a device id; without one it does nothing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        FinalActivity activity = open(40, 30).get();
        new VersionAnalyzer(activity).availableInProVersionOnly();
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the pro version's market page.
        assertEquals(Uri.parse("market://details?id=com.lanleria.imagic.pro"), shadowOf(activity).getNextStartedActivity().getData());

        new VersionAnalyzer(activity).availableInProVersionOnly();
        // The negative button shows the reward page in a WebView.
        press(DialogInterface.BUTTON_NEGATIVE);
        GetJarJavaScriptInterface script = Robo.rewardScript();
        script.purchase();
        // While billing answers unpaid, a purchase ends in this toast and the app stays free.
        waitFor(() -> "Your purchase failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the stand-in answers unpaid", new VersionAnalyzer(activity).isProVersion());

        // The same script interface retried after billing turns paid succeeds; the purchase is
        // asynchronous, hence waitFor.
        billing.setPaid(true);
        script.purchase();
        waitFor(() -> new VersionAnalyzer(activity).isProVersion());
    }

    @Test
    public void theActivationNeedsADeviceId() {
        // No device id is set here, so activation leaves the app not pro.
        new VersionAnalyzer(app).activateProVersion();
        assertFalse(new VersionAnalyzer(app).isProVersion());
    }
}
