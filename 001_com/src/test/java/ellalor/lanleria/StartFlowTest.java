package ellalor.lanleria;

import static ellalor.lanleria.Robo.started;
import static ellalor.lanleria.Robo.startedIntent;
import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.lanleria.android.common.ui.BaseSplashActivity;
import com.lanleria.android.common.ui.VideoSplashActivity;
import com.lanleria.imagic.free.IMagicProActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.MediaStoreProvider;

/**
 * Runs the start flow in Robolectric with native graphics, so bitmaps that are compressed, decoded
 * and read pixel by pixel hold real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFlowTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.register();
    }

    private static Intent afterSplash(Activity splash) {
        // 2100 ms must stay longer than the splash's delay. A shorter wait leaves the splash
        // unfinished and fails the assertion below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void theSplashLeadsToWhatsNewOnTheFirstStartAndToTheStartScreenLater() {
        // Robolectric starts each test from fresh app state, so this first splash sees a first
        // start.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashImage).getVisibility());
        Intent next = afterSplash(splash);
        assertEquals(WhatsNewActivity.class.getName(), next.getComponent().getClassName());

        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.whatsNewText), shadowOf((android.webkit.WebView) whatsNew.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        whatsNew.findViewById(R.id.ok).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());

        // This splash is built after the What's New screen was confirmed, and it depends on the
        // state the first pass left behind.
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), afterSplash(later).getComponent().getClassName());

        // Back during the splash leaves the app: nothing starts when the delay runs out.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is backed out and destroyed before the delay, so no pending start may survive
        // the destroy.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void theWelcomeFlagIsKeptPerVersion() throws Exception {
        // Marking the welcome as shown applies to the installed version name only. Installing the
        // same package as "2.0" makes the flag read as not shown again.
        BaseSplashActivity.setShowWelcomeScreen(app, true);
        // create() alone is enough to read the flag, so the splash delay never starts here.
        assertFalse(Robolectric.buildActivity(SplashActivity.class).create().get().showWelcomeScreen());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(Robolectric.buildActivity(SplashActivity.class).create().get().showWelcomeScreen());
    }

    @Test
    public void aTapFlipsTheSplashTypeAndTheVideoSplashMovesOnWhenTheVideoEnds() {
        // The welcome is marked shown, so a tap leads straight to the start screen and not to
        // What's New.
        BaseSplashActivity.setShowWelcomeScreen(app, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splashLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseSplashActivity.SPLASH_TYPE_VIDEO, splash.getSplashType());
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Once the type is video, the splash starts VideoSplashActivity at once and hands it the
        // main and welcome classes to go on to.
        Intent video = shadowOf(second).getNextStartedActivity();
        assertEquals(VideoSplashActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(StartActivity.class, video.getSerializableExtra(BaseSplashActivity.MAIN_ACTIVITY_CLASS_PARAM));
        assertEquals(WhatsNewActivity.class, video.getSerializableExtra(BaseSplashActivity.WELCOME_ACTIVITY_CLASS_PARAM));

        VideoSplashActivity videoSplash = Robolectric.buildActivity(VideoSplashActivity.class, video).setup().get();
        VideoView view = videoSplash.findViewById(R.id.splashVideo);
        assertTrue(shadowOf(view).getVideoURIString().endsWith("/raw/" + R.raw.splash_video));
        // Five seconds without completion must not end the video splash. Only the completion
        // listener moves it on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(videoSplash.isFinishing());
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(videoSplash).getNextStartedActivity().getComponent().getClassName());

        // skip() also turns the stored splash type back to image, so the next start shows the
        // image splash.
        videoSplash.skip();
        assertEquals(BaseSplashActivity.SPLASH_TYPE_IMAGE, videoSplash.getSplashType());
    }

    @Test
    public void theProSplashHasNoWelcomeScreen() {
        // Even on a first start, the pro splash goes straight to the start screen.
        IMagicProActivity splash = Robolectric.buildActivity(IMagicProActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), afterSplash(splash).getComponent().getClassName());
    }

    /** The rows of the catalog under a parent id: name to child count. */
    private static Map<String, Long> rows(Cursor cursor) {
        Map<String, Long> rows = new HashMap<String, Long>();
        while (cursor.moveToNext()) {
            // Callers use column 0 as the row id: they pass it back as a parent id and to
            // fetchTodo. Rows with the same name collapse into one entry, so size() counts
            // distinct names.
            rows.put(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getLong(0));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void theCatalogIsFilledOnceWithEachTreeUnderItsRoot() {
        ActivityController<FillDataBaseActivity> fill = Robolectric.buildActivity(FillDataBaseActivity.class).setup();
        // The screen goes (as on a rotation) while the catalog fills; the filling still ends.
        fill.pause().stop().destroy();
        // The fill finishes after its activity is destroyed, so the test waits for isFinishing and
        // does not idle for a fixed time.
        waitFor(() -> fill.get().isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(fill.get()).getResultCode());

        TodoDbAdapter db = new TodoDbAdapter(app).open();
        Map<String, Long> frames = rows(db.fetchAllTodosWithCurrentParentId(0));
        Map<String, Long> objects = rows(db.fetchAllTodosWithCurrentParentId(100000));
        Map<String, Long> masks = rows(db.fetchAllTodosWithCurrentParentId(200000));
        assertEquals(3, frames.size());
        assertEquals(3, objects.size());
        assertEquals(3, masks.size());
        assertEquals(3, rows(db.fetchAllTodosWithCurrentParentId(frames.get("Classic frames"))).size());
        Map<String, Long> facebook = rows(db.fetchAllTodosWithCurrentParentId(objects.get("Facebook")));
        assertEquals(2, facebook.size());
        Cursor like = db.fetchTodo(facebook.get("Like"));
        assertEquals("po_8_1", like.getString(like.getColumnIndexOrThrow("prevId")));
        assertEquals(2, rows(db.fetchAllTodosWithCurrentParentId(masks.get("Colour masks"))).size());
        // This count is taken before the second fill and must still match afterwards. A second
        // fill may not add rows.
        int all = db.fetchAllTodos().getCount();
        db.close();

        ActivityController<FillDataBaseActivity> again = Robolectric.buildActivity(FillDataBaseActivity.class).setup();
        // With the catalog already filled, the activity finishes during setup and does not wait
        // for any work.
        assertTrue(again.get().isFinishing());
        TodoDbAdapter after = new TodoDbAdapter(app).open();
        assertEquals(all, after.fetchAllTodos().getCount());
        after.close();
    }

    @Test
    public void theStartScreenShowsItsStepAndAdsAndHidesEarningInThePaidVersion() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(app.getString(R.string.stepSelectPhotoSource), ((android.widget.TextView) start.findViewById(R.id.stepName)).getText().toString());
        assertNotNull(start.findViewById(R.id.im_ad_banner_view));
        assertEquals(View.VISIBLE, start.findViewById(R.id.earnFullVersion).getVisibility());
        // On its first open, the start screen starts the catalog fill by itself.
        assertEquals(FillDataBaseActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Robo.buyFullVersion();
        StartActivity paid = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.earnFullVersion).getVisibility());
        // In the paid version the container is left with no children at all.
        assertEquals(0, ((ViewGroup) paid.findViewById(R.id.linearLayout)).getChildCount());
    }

    private static Camera camera(CameraPreviewActivity activity) throws Exception {
        // These private field names are read by reflection, so renaming mPreview or mCamera breaks
        // these tests.
        Field preview = CameraPreviewActivity.class.getDeclaredField("mPreview");
        preview.setAccessible(true);
        Field camera = CameraPreview.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(preview.get(activity));
    }

    @Test
    public void aPhotoFromTheCameraOpensOnTheFinalScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.insertFace).performClick();
        ShadowActivity.IntentForResult request = started(start, TakePhotoActivity.class);
        TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class, request.intent).setup().get();
        Camera camera = camera(take);

        take.findViewById(R.id.coImageButton).performClick();
        // The shutter stays disabled from the tap until the picture has arrived.
        assertFalse(take.findViewById(R.id.coImageButton).isEnabled());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The device's camera gives the JPEG; Robolectric's gives an empty one, so the test hands one in.
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        take.defaultPictureCallback_JPG.onPictureTaken(jpeg.toByteArray(), camera);

        assertTrue(take.isFinishing());
        // The same result code 2 and the saved Uri are handed back to the start screen, which must
        // open FinalActivity on that Uri.
        assertEquals(2, shadowOf(take).getResultCode());
        Uri saved = shadowOf(take).getResultIntent().getData();
        assertEquals(64, BitmapParamHelper.getBitmap(app, saved).getWidth());
        shadowOf(start).receiveResult(request.intent, 2, shadowOf(take).getResultIntent());
        Intent fin = startedIntent(start, FinalActivity.class);
        assertEquals(saved, fin.getData());
    }

    @Test
    public void theCameraRotatesItsPicturesBySector() throws Exception {
        TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        Camera camera = camera(take);
        Field listenerField = CameraPreviewActivity.class.getDeclaredField("mOListener");
        listenerField.setAccessible(true);
        OrientationEventListener listener = (OrientationEventListener) listenerField.get(take);
        Field orientation = CameraPreviewActivity.class.getDeclaredField("mOrientation");
        orientation.setAccessible(true);
        // Each case is {degrees, expected orientation, expected picture rotation}. At 100° and
        // 300° the phone counts as landscape with rotation 0. At 30°, 200° and 330° it counts as
        // portrait with rotation 90.
        int[][] cases = {{30, Configuration.ORIENTATION_PORTRAIT, 90}, {100, Configuration.ORIENTATION_LANDSCAPE, 0},
            {200, Configuration.ORIENTATION_PORTRAIT, 90}, {300, Configuration.ORIENTATION_LANDSCAPE, 0}, {330, Configuration.ORIENTATION_PORTRAIT, 90}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            assertEquals("at " + c[0], c[1], orientation.getInt(take));
            assertEquals("at " + c[0], c[2], camera.getParameters().getInt("rotation"));
        }
    }

    @Test
    public void aPhotoFromTheGalleryOpensOnTheFinalScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.insertImage).performClick();
        ShadowActivity.IntentForResult request = started(start, ChoosePhotoActivity.class);
        ChoosePhotoActivity choose = Robolectric.buildActivity(ChoosePhotoActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(choose).getNextStartedActivityForResult();
        // The gallery request is wrapped in a chooser, so the real request sits in EXTRA_INTENT.
        Intent asked = ask.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        Uri picked = Robo.photo(app, 40, 30);
        shadowOf(choose).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(choose.isFinishing());
        assertEquals(2, shadowOf(choose).getResultCode());
        shadowOf(start).receiveResult(request.intent, 2, shadowOf(choose).getResultIntent());
        assertEquals(picked, startedIntent(start, FinalActivity.class).getData());
    }

    /** The splash's hand-over to the start screen, with the image it passes on. */
    private Intent throughTheSplash(Intent shared) {
        // Resolving inside the app's package checks that the manifest sends this shared intent to
        // the splash.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(new Intent(shared).setPackage(app.getPackageName()), 0).activityInfo.name);
        Intent startIntent = afterSplash(Robolectric.buildActivity(SplashActivity.class, shared).setup().get());
        assertEquals(StartActivity.class.getName(), startIntent.getComponent().getClassName());
        return startIntent;
    }

    @Test
    public void anImageSharedIntoTheAppGoesAsTheAppsOwnCopyThroughTheCatalogFillToTheFinalScreen() throws Exception {
        BaseSplashActivity.setShowWelcomeScreen(app, true);
        File sender = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "sent.jpg");
        sender.getParentFile().mkdirs();
        // The test photo is moved into DCIM so that it stands as another app's file.
        new File(Robo.photo(app, 50, 40).getPath()).renameTo(sender);
        Intent startIntent = throughTheSplash(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sender)));
        // The start screen gets the app's own copy named EllaLor.jpg, not the sender's file.
        assertTrue(startIntent.getData().getPath().endsWith("/EllaLor.jpg"));

        StartActivity start = Robolectric.buildActivity(StartActivity.class, startIntent).setup().get();
        ShadowActivity.IntentForResult fill = started(start, FillDataBaseActivity.class);
        shadowOf(start).receiveResult(fill.intent, Activity.RESULT_FIRST_USER, new Intent());
        Intent fin = startedIntent(start, FinalActivity.class);
        assertEquals(startIntent.getData(), fin.getData());
        ActivityController<FinalActivity> finalScreen = Robolectric.buildActivity(FinalActivity.class, fin).setup();
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) finalScreen.get().imageView.getDrawable()).getBitmap();
        assertEquals(50, shown.getWidth());
        int sent = android.graphics.BitmapFactory.decodeFile(sender.getPath()).getPixel(25, 20);
        // Shifts 0, 8 and 16 compare blue, green and red with a tolerance of 3, because the copy
        // is encoded as JPEG again. Alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(sent >> shift & 0xff, shown.getPixel(25, 20) >> shift & 0xff, 3);
        }
        finalScreen.pause().stop().destroy();
        // Closing the final screen must leave the sender's file in place.
        assertTrue(sender.isFile());

        // An image of the media store opened with VIEW, and the video splash type: the image
        // splash stays, and the copy is handed on.
        BaseSplashActivity.setShowWelcomeScreen(app, true);
        // Only create() is needed to store the splash type for the next splash built.
        Robolectric.buildActivity(SplashActivity.class).create().get().setSplashType(BaseSplashActivity.SPLASH_TYPE_VIDEO);
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        Uri stored = ImageSendHelper.saveBitmap(app, bitmap, "stored", "");
        Intent viewed = throughTheSplash(new Intent(Intent.ACTION_VIEW).setDataAndType(stored, "image/jpeg"));
        assertEquals(30, BitmapParamHelper.getBitmap(app, viewed.getData()).getWidth());
        assertTrue(viewed.getData().getPath().endsWith("/EllaLor.jpg"));
    }

    @Test
    public void aSharedFileInsideTheAppsOwnDataIsRefusedAtTheSplash() throws Exception {
        BaseSplashActivity.setShowWelcomeScreen(app, true);
        File inside = new File(app.getFilesDir(), "private.jpg");
        new File(Robo.photo(app, 20, 20).getPath()).renameTo(inside);
        // The same file is reached a second way through "..". Both spellings must be refused, so
        // the check cannot rest on the path text as given.
        File sibling = new File(new File(app.getFilesDir(), ".."), "files/private.jpg");
        for (File file : new File[] {inside, sibling}) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            assertNull(file.getPath(), throughTheSplash(send).getData());
        }
    }
}
