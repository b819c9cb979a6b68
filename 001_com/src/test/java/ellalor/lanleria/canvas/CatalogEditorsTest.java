package ellalor.lanleria.canvas;

import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import com.beltetor.sdk.rewards.GetJarWebViewActivity;
import com.lanleria.android.common.facebookcontent.FacebookActivity;
import com.lanleria.android.common.facebookcontent.FacebookContentHelper;
import com.sun.net.httpserver.HttpServer;

import ellalor.lanleria.AddFrameActivity;
import ellalor.lanleria.AddObjectActivity;
import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.FillDataBaseActivity;
import ellalor.lanleria.GalleryAdapter;
import ellalor.lanleria.GalleryItem;
import ellalor.lanleria.GalleryItemListBuilder;
import ellalor.lanleria.R;
import ellalor.lanleria.Robo;
import ellalor.lanleria.StartFlowTest;
import ellalor.lanleria.TodoDbAdapter;
import ellalor.lanleria.VersionAnalyzer;
import ellalor.lanleria.VisualEffectsActivity;
import ellalor.lanleria.effect.PostFilterActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.BillingService;

/**
 * Native graphics give bitmaps real pixels, which sameAs and PNG compression below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogEditorsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device has memory to spare: the objects screen sizes its object limit from it.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Each test opens the catalog screens only after this screen has finished.
        ActivityController<FillDataBaseActivity> fill = Robolectric.buildActivity(FillDataBaseActivity.class).setup();
        waitFor(() -> fill.get().isFinishing());
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // Every screen opens with a 120×90 photo as its intent data.
        Intent intent = new Intent(app, screen).setData(Robo.photo(app, 120, 90));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Gallery gallery(Activity screen) {
        return screen.findViewById(R.id.mygallery);
    }

    private static GalleryItem item(Activity screen, int position) {
        return (GalleryItem) gallery(screen).getAdapter().getItem(position);
    }

    private static void pick(Activity screen, int position) {
        gallery(screen).performItemClick(null, position, gallery(screen).getAdapter().getItemId(position));
        // Running the main looper lets the gallery reload before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a leaf and waits until it is drawn over the photo. */
    private static void pickLeaf(Activity screen, int position) {
        pick(screen, position);
        // The done button shows only once the leaf is loaded, and that may come later, so this
        // polls.
        waitFor(() -> screen.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE);
    }

    private static AlertDialog alert() {
        // This is whichever dialog was shown last, so no other dialog may open between the action
        // and the check.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static Intent next(Activity screen) {
        screen.findViewById(R.id.fpBtnOK).performClick();
        waitFor(screen::isFinishing);
        // Every editor here finishes with result code 2 and the edited photo's Uri as its data.
        assertEquals(2, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void theCatalogIsBrowsedByCategoryWithTheBackItemFirstAndBackKeyReturnsToTheRoot() throws Exception {
        AddCanvasFrameActivity screen = open(AddCanvasFrameActivity.class);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        assertEquals(R.drawable.fp_1_1, item(screen, 0).imageId);
        pick(screen, 0);
        assertEquals(4, gallery(screen).getAdapter().getCount());
        assertEquals(R.drawable.fp, item(screen, 0).imageId);
        assertEquals(R.drawable.fp_1_1_1, item(screen, 1).imageId);
        pick(screen, 0);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        pick(screen, 1);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(3, gallery(screen).getAdapter().getCount());
        assertEquals(R.drawable.fp_1_1, item(screen, 0).imageId);
    }

    private static void drag(Activity screen, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void aFrameIsSizedDraggedInsertedClearedAndReturned() throws Exception {
        AddCanvasFrameActivity screen = open(AddCanvasFrameActivity.class);
        // This copy keeps the photo as it was before any insert, for the comparisons below.
        Bitmap photo = AddCanvasActivity.oldBitmap.copy(Bitmap.Config.ARGB_8888, false);
        pick(screen, 0);
        pickLeaf(screen, 1);
        float size = AddCanvasActivity.sizeFactor;
        ((SeekBar) screen.findViewById(R.id.sizeBar)).setProgress(200);
        assertTrue(AddCanvasActivity.sizeFactor > size);
        drag(screen, 30, 20);
        // The drag moved 30 along x, so the saved offset is 30.
        assertEquals(30, AddCanvasActivity.corSuperSaveX, 0.01);

        screen.findViewById(R.id.doneButton).performClick();
        assertFalse(photo.sameAs(AddCanvasActivity.mBitmap));
        // Clearing brings back the unedited photo.
        screen.clear(null);
        assertTrue(photo.sameAs(AddCanvasActivity.mBitmap));

        pickLeaf(screen, 2);
        screen.findViewById(R.id.doneButton).performClick();
        Bitmap framed = AddCanvasActivity.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The returned Uri must hold exactly the framed bitmap.
        assertTrue(framed.sameAs(BitmapParamHelper.getBitmap(app, next(screen).getData())));
    }

    @Test
    public void aMaskIsPickedWithItsOpacityInsertedAndReturned() throws Exception {
        AddCanvasMaskActivity screen = open(AddCanvasMaskActivity.class);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        assertEquals(R.drawable.m1, item(screen, 0).imageId);
        Bitmap photo = AddCanvasActivity.oldBitmap.copy(Bitmap.Config.ARGB_8888, false);
        pick(screen, 0);
        pickLeaf(screen, 1);
        ((SeekBar) screen.findViewById(R.id.sizeBar)).setProgress(60);
        screen.findViewById(R.id.doneButton).performClick();
        Bitmap faint = AddCanvasActivity.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // At progress 60 the mask still changes the photo.
        assertFalse(photo.sameAs(faint));
        assertTrue(faint.sameAs(BitmapParamHelper.getBitmap(app, next(screen).getData())));
    }

    @Test
    public void objectsAreAddedListedCanceledAndReturned() throws Exception {
        AddCanvasWithMovementObjectActivity screen = open(AddCanvasWithMovementObjectActivity.class);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        pick(screen, 0);
        pickLeaf(screen, 1);
        // Saving fixes the current object, so the next pick adds another instead of replacing it.
        screen.saveCanvasTranslation(null);
        pickLeaf(screen, 2);
        screen.saveCanvasTranslation(null);
        assertEquals(2, screen.SimpleObjectList.size());
        assertTrue(screen.findViewById(R.id.fpBtnList).isEnabled());

        screen.findViewById(R.id.fpBtnList).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        ShadowDialog.getLatestDialog().cancel();
        // The list closed with no choice: one back ends the choosing, the next leaves the category.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        pick(screen, 0);

        pickLeaf(screen, 1);
        // An unsaved object is counted too, and undo removes only that one.
        assertEquals(3, screen.SimpleObjectList.size());
        screen.findViewById(R.id.unDoneButton).performClick();
        assertEquals(2, screen.SimpleObjectList.size());
        assertNotNull(BitmapParamHelper.getBitmap(app, next(screen).getData()));
    }

    /** A touch on the screen at a point of the photo, as the objects screen maps it. */
    private static void touch(AddCanvasWithMovementObjectActivity screen, int action, float photoX, float photoY) {
        long t = SystemClock.uptimeMillis();
        // A photo point maps to the screen as point × oldMainScale plus sampleViewInterval: with
        // scale 2 and interval 10, photo x 5 is screen x 20.
        screen.onTouchEvent(MotionEvent.obtain(t, t, action, photoX * screen.oldMainScaleX + screen.sampleViewIntervalX,
                photoY * screen.oldMainScaleY + screen.sampleViewIntervalY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point of the object that none of its buttons covers: a press there moves it. */
    private static float[] grip(SimpleObject object) {
        float radius = object.radiusOfCurrentObject();
        // This scans the object's bounding square in 2-pixel steps and fails if every point inside
        // lies on a button.
        for (float dy = -radius; dy <= radius; dy += 2) {
            for (float dx = -radius; dx <= radius; dx += 2) {
                float x = object.centerX + dx;
                float y = object.centerY + dy;
                if (object.isCurrentObjectArea(x, y) && !object.isScaleArea(x, y) && !object.isRotationArea(x, y)
                        && !object.isReflectionArea(x, y) && !object.isUpArea(x, y) && !object.isDownArea(x, y) && !object.isCanselArea(x, y)) {
                    return new float[] {x, y};
                }
            }
        }
        throw new AssertionError("no free point on the object");
    }

    private static void tap(AddCanvasWithMovementObjectActivity screen, float photoX, float photoY) {
        touch(screen, MotionEvent.ACTION_DOWN, photoX, photoY);
        touch(screen, MotionEvent.ACTION_UP, photoX, photoY);
    }

    @Test
    public void objectsAreMovedZoomedTurnedReflectedReorderedAndDeletedByTouch() throws Exception {
        AddCanvasWithMovementObjectActivity screen = open(AddCanvasWithMovementObjectActivity.class);
        pick(screen, 0);
        pickLeaf(screen, 1);
        screen.saveCanvasTranslation(null);
        pickLeaf(screen, 2);
        SimpleObject first = screen.SimpleObjectList.get(0);
        SimpleObject object = screen.SimpleObjectList.get(1);

        float x = object.centerX;
        float[] grip = grip(object);
        touch(screen, MotionEvent.ACTION_DOWN, grip[0], grip[1]);
        touch(screen, MotionEvent.ACTION_MOVE, grip[0] + 10, grip[1]);
        touch(screen, MotionEvent.ACTION_UP, grip[0] + 10, grip[1]);
        // The move was 10 photo pixels, and the centre follows within half a pixel.
        assertEquals(x + 10, object.centerX, 0.5);

        SeekBar size = screen.findViewById(R.id.sizeBar);
        float scale = object.scaleX;
        // setProgress alone calls only onProgressChanged, so these calls stand in for a finger on
        // the bar.
        shadowOf(size).getOnSeekBarChangeListener().onStartTrackingTouch(size);
        size.setProgress(220);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertTrue(object.scaleX > scale);

        float rotation = object.rotation;
        touch(screen, MotionEvent.ACTION_DOWN, object.centerOfRotationAreaX(), object.centerOfRotationAreaY());
        touch(screen, MotionEvent.ACTION_MOVE, object.centerOfRotationAreaX() - 15, object.centerOfRotationAreaY() + 15);
        touch(screen, MotionEvent.ACTION_UP, object.centerOfRotationAreaX(), object.centerOfRotationAreaY());
        assertNotEquals(rotation, object.rotation, 0.01);

        int mirror = object.REFLECTION_MOD;
        tap(screen, object.centerOfReflectionAreaX(), object.centerOfReflectionAreaY());
        assertNotEquals(mirror, object.REFLECTION_MOD);

        // Down puts the object at index 0, up back at index 1.
        tap(screen, object.centerOfDownAreaX(), object.centerOfDownAreaY());
        assertEquals(object, screen.SimpleObjectList.get(0));
        tap(screen, object.centerOfUpAreaX(), object.centerOfUpAreaY());
        assertEquals(object, screen.SimpleObjectList.get(1));

        // A press on a button that slides off it does nothing, then or later for another object.
        touch(screen, MotionEvent.ACTION_DOWN, object.centerOfUpAreaX(), object.centerOfUpAreaY());
        touch(screen, MotionEvent.ACTION_UP, grip[0], grip[1]);
        screen.saveCanvasTranslation(null);
        // Moving the first object far off makes a tap on its grip select only it.
        first.centerX = object.centerX + 4 * (first.radiusOfCurrentObject() + object.radiusOfCurrentObject());
        float[] hold = grip(first);
        tap(screen, hold[0], hold[1]);
        tap(screen, first.centerOfUpAreaX(), first.centerOfUpAreaY());
        // The first object moving up shows that the press which slid off the other object's button
        // left nothing pending.
        assertEquals(first, screen.SimpleObjectList.get(1));
        screen.saveCanvasTranslation(null);
        grip = grip(object);
        tap(screen, grip[0], grip[1]);

        tap(screen, object.centerOfCanselAreaX(), object.centerOfCanselAreaY());
        // Delete asks for confirmation before removing anything.
        assertEquals(app.getString(R.string.deleteObjectTitle), title(alert()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, screen.SimpleObjectList.size());
        assertEquals(first, screen.SimpleObjectList.get(0));
    }

    @Test
    public void theListChoosesAmongTheObjectsUnderTheTapAndOnlyAConfirmedDeleteRemovesAnObject() throws Exception {
        AddCanvasWithMovementObjectActivity screen = open(AddCanvasWithMovementObjectActivity.class);
        pick(screen, 0);
        for (int leaf : new int[] {1, 2, 1}) {
            pickLeaf(screen, leaf);
            screen.saveCanvasTranslation(null);
        }
        SimpleObject first = screen.SimpleObjectList.get(0);
        SimpleObject aside = screen.SimpleObjectList.get(1);
        SimpleObject last = screen.SimpleObjectList.get(2);
        // The first and the last overlap at the first's centre; the one between them lies aside.
        last.centerX = first.centerX + first.radiusOfCurrentObject() / 2;
        last.centerY = first.centerY;
        // Four times the summed radii keeps the middle object clear of both.
        aside.centerX = first.centerX + 4 * (first.radiusOfCurrentObject() + aside.radiusOfCurrentObject());

        tap(screen, first.centerX, first.centerY);
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView list = choice.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 of the list is the last object.
        list.performItemClick(null, 1, 1);
        assertTrue(last.IS_CURRENT_OBJECT);
        assertFalse(choice.isShowing());

        tap(screen, last.centerOfCanselAreaX(), last.centerOfCanselAreaY());
        press(DialogInterface.BUTTON_NEGATIVE);
        screen.saveCanvasTranslation(null);
        float[] grip = grip(aside);
        tap(screen, grip[0], grip[1]);
        assertTrue(aside.IS_CURRENT_OBJECT);
        tap(screen, aside.centerOfCanselAreaX(), aside.centerOfCanselAreaY());
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the confirmed delete removed an object, and the rest keep their order.
        assertEquals(java.util.Arrays.asList(first, last), screen.SimpleObjectList);
    }

    @Test
    public void aPaidItemIsLockedInTheFreeVersion() throws Exception {
        // The service starts before any screen opens, and finally frees its port even when an
        // assertion fails.
        BillingService billing = new BillingService();
        try {
            AddCanvasFrameActivity frames = open(AddCanvasFrameActivity.class);
            pick(frames, 0);
            // Item 3 of the first category is paid.
            assertTrue(GalleryItemListBuilder.isPaidItem(item(frames, 3)));
            pick(frames, 3);
            assertEquals(app.getString(R.string.paidObjectTitle), title(alert()));
            // A locked item is not loaded, so the done button stays hidden.
            assertEquals(View.INVISIBLE, frames.findViewById(R.id.doneButton).getVisibility());

            AddCanvasWithMovementObjectActivity objects = open(AddCanvasWithMovementObjectActivity.class);
            pick(objects, 0);
            pick(objects, 3);
            // Answering no opens the rewards page, and cancelling it leaves the free version with
            // the item still locked.
            press(DialogInterface.BUTTON_NEGATIVE);
            Intent page = Robo.started(objects, GetJarWebViewActivity.class).intent;
            shadowOf(objects).receiveResult(page, Activity.RESULT_CANCELED, null);
            assertFalse(new VersionAnalyzer(objects).isProVersion());
            pick(objects, 3);
            assertEquals(app.getString(R.string.paidObjectTitle), title(alert()));
        } finally {
            billing.stop();
        }
    }

    @Test
    public void theFacebookCategoryOpensOnceTheMakersPageWasVisited() throws Exception {
        AddCanvasWithMovementObjectActivity screen = open(AddCanvasWithMovementObjectActivity.class);
        pick(screen, 2);
        // The Facebook category first opens the Facebook screen and leaves the gallery at the
        // root.
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(3, gallery(screen).getAdapter().getCount());

        FacebookActivity visit = Robolectric.buildActivity(FacebookActivity.class, facebook).setup().get();
        assertEquals("http://www.facebook.com/ExampleStudio", shadowOf(visit).getNextStartedActivity().getDataString());
        assertTrue(FacebookContentHelper.isActiveFacebookContent(app));
        // After the visit the category opens, with the back item first.
        pick(screen, 2);
        assertEquals(3, gallery(screen).getAdapter().getCount());
        assertEquals(R.drawable.fp, item(screen, 0).imageId);
    }

    /** The device is on Wi-Fi, as the download's connection check asks the connectivity service. */
    private void online() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // newInstance takes no type name, so it is written by reflection.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(connectivity).setNetworkInfo(type, info);
        }
    }

    /** Asks for the template at the position, whose download fails. */
    private void failDownload(Activity screen, int position) {
        pick(screen, position);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.internetErrorTitle).equals(title(alert())));
    }

    private long addTemplate(String url, long root) {
        TodoDbAdapter db = new TodoDbAdapter(app).open();
        Cursor category = db.fetchAllTodosWithCurrentParentId(root);
        category.moveToFirst();
        // The template row goes under the first category below the given root, and its id is
        // returned for status checks.
        long id = db.createTodo("2", "Downloaded", url, category.getString(0), "fp_1_1_3", "f_1_1_20", "1");
        db.close();
        return id;
    }

    @Test
    public void aTemplateIsDownloadedAfterAskingAndAFailedDownloadSaysSo() throws Exception {
        online();
        Bitmap template = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        template.eraseColor(0xffff8800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        template.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/t.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            long id = addTemplate("http://localhost:" + server.getAddress().getPort() + "/t.png", 0);
            AddCanvasFrameActivity screen = open(AddCanvasFrameActivity.class);
            pick(screen, 0);
            // Back plus three items fill positions 0 to 3, so the added template is at 4 and the
            // next one at 5.
            pick(screen, 4);
            assertEquals(app.getString(R.string.downloadFrameDialogTitle), title(alert()));
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> screen.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE);
            // A good download leaves status 3 and writes the file, and a failed one leaves status
            // 2.
            assertEquals(3L, BitmapParamHelper.downloadStatus(id, app));
            assertTrue(new File(BitmapParamHelper.imgIdString(id, app)).isFile());
            assertEquals(60, AddCanvasActivity.mBitmap.getWidth());
        } finally {
            server.stop(0);
        }

        // The server is stopped by now, so this download fails.
        String gone = "http://localhost:" + server.getAddress().getPort() + "/gone.png";
        long missing = addTemplate(gone, 0);
        AddCanvasFrameActivity screen = open(AddCanvasFrameActivity.class);
        Bitmap photo = AddCanvasActivity.oldBitmap.copy(Bitmap.Config.ARGB_8888, false);
        pick(screen, 0);
        failDownload(screen, 5);
        assertEquals(2L, BitmapParamHelper.downloadStatus(missing, app));
        // The photo stays and is returned, on this screen, the older frames screen and the objects screen.
        assertEquals(photo.getWidth(), BitmapParamHelper.getBitmap(app, next(screen).getData()).getWidth());
        AddFrameActivity frames = open(AddFrameActivity.class);
        pick(frames, 0);
        failDownload(frames, 5);
        assertNotNull(BitmapParamHelper.getBitmap(app, next(frames).getData()));
        addTemplate(gone, 100000);
        AddCanvasWithMovementObjectActivity objects = open(AddCanvasWithMovementObjectActivity.class);
        pick(objects, 0);
        // The template added for the objects screen is its last item.
        failDownload(objects, gallery(objects).getAdapter().getCount() - 1);
        assertNotNull(BitmapParamHelper.getBitmap(app, next(objects).getData()));
    }

    @Test
    public void anObjectClearedOrLeftForAnotherNotYetLoadedIsNotDrawn() throws Exception {
        AddObjectActivity cleared = open(AddObjectActivity.class);
        pick(cleared, 0);
        pickLeaf(cleared, 1);
        cleared.clearObject(null);
        assertNotNull(BitmapParamHelper.getBitmap(app, next(cleared).getData()));

        addTemplate("http://localhost:1/later.png", 100000);
        AddObjectActivity left = open(AddObjectActivity.class);
        pick(left, 0);
        pickLeaf(left, 1);
        pick(left, gallery(left).getAdapter().getCount() - 1);
        // The download is declined, so this URL is never fetched.
        press(DialogInterface.BUTTON_NEGATIVE);
        left.findViewById(R.id.doneButton).performClick();
        assertNotNull(BitmapParamHelper.getBitmap(app, next(left).getData()));
    }

    @Test
    public void aPhotoThatCanNotBeReadClosesTheScreen() throws Exception {
        Uri missing = Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"));
        for (Class<? extends Activity> screen : java.util.Arrays.asList(AddFrameActivity.class, VisualEffectsActivity.class,
                PostFilterActivity.class, AddCanvasFrameActivity.class, TwoCanvasWithMovementObjectActivity.class, ellalor.lanleria.FinalActivity.class)) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen, new Intent(app, screen).setData(missing)).create();
            // Each screen must finish during create when its photo can't be read.
            assertTrue(screen.getName(), opened.get().isFinishing());
            // Destroying frees the screen before the next one opens.
            opened.destroy();
        }
    }

    @Test
    public void theOlderScreensOpenWithAPhotoAndRefreshTheirGalleriesWhenPaid() throws Exception {
        AddFrameActivity frames = open(AddFrameActivity.class);
        pick(frames, 0);
        frames.refreshAdapter();
        assertEquals(3, gallery(frames).getAdapter().getCount());
        AddObjectActivity objects = open(AddObjectActivity.class);
        pick(objects, 0);
        objects.refreshAdapter();
        assertEquals(R.drawable.po_1, item(objects, 0).imageId);
        AddCanvasObjectActivity canvasObjects = open(AddCanvasObjectActivity.class);
        assertEquals(3, gallery(canvasObjects).getAdapter().getCount());
        TwoCanvasWithMovementObjectActivity two = open(TwoCanvasWithMovementObjectActivity.class);
        assertTrue(gallery(two).getAdapter().getCount() > 0);
    }

    @Test
    public void zoomFollowsItsCurveThroughTheBarsMiddle() throws Exception {
        AddCanvasFrameActivity screen = open(AddCanvasFrameActivity.class);
        // At progress 0, 128 and 256 with range 4 the zoom is 1/4, 1 and 4, so the bar's middle
        // leaves the size unchanged.
        assertEquals(0.25f, screen.zoomCalculation(0, 4), 1e-4);
        assertEquals(1f, screen.zoomCalculation(128, 4), 1e-4);
        assertEquals(4f, screen.zoomCalculation(256, 4), 1e-3);
    }

    @Test
    public void anObjectIsHitWithinItsRadiusAndItsButtonsWithinTheirs() {
        // A 60×80 bitmap on a 480×800 screen sits at the centre (240, 400) with radius 50, half
        // its 100-pixel diagonal.
        SimpleObject object = new SimpleObject(app, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), 480f, 800f);
        assertEquals(50, object.radiusOfCurrentObject(), 1e-3);
        assertTrue(object.isCurrentObjectArea(240 + 49, 400));
        assertFalse(object.isCurrentObjectArea(240 + 51, 400));
        object.putScale(object.centerOfScaleAreaX(), 1, object.centerOfScaleAreaY(), 1);
        assertEquals(1, object.scaleX, 1e-3);
        object.putObjectMetric(100, 100, 2, 2, 0);
        assertEquals(100 - object.lenghX, object.leftBoardX(), 1e-3);
        assertEquals(100 - object.lenghY, object.topBoardY(), 1e-3);
        // A button counts as hit at distance 229 from the given point and not at 231.
        assertTrue(object.isRequiredAreaWithRADIUS_BUTTON(0, 0, 0, 229));
        assertFalse(object.isRequiredAreaWithRADIUS_BUTTON(0, 0, 0, 231));
    }

    @Test
    public void onlyPaidItemsBelowTheRootOfTheFreeVersionAreMarked() throws Exception {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "prevId", "downloadStatus", "isFree"});
        cursor.addRow(new Object[] {1L, "fp_1_1_1", 1, 0});
        cursor.addRow(new Object[] {2L, "fp_1_1_3", 2, 0});
        cursor.addRow(new Object[] {3L, "fp_1_1_12", 2, 1});
        // Three rows give four items: with the flag true a back item comes first.
        GalleryItem[] items = GalleryItemListBuilder.createList(app, cursor, true);
        assertEquals(R.drawable.fp, items[0].imageId);
        // Rows with isFree 0 are paid, and each download status gets its own overlay.
        assertTrue(GalleryItemListBuilder.isPaidItem(items[1]));
        assertTrue(GalleryItemListBuilder.isPaidItem(items[2]));
        assertNotEquals(items[1].overlayImageId, items[2].overlayImageId);
        assertFalse(GalleryItemListBuilder.isPaidItem(items[3]));
        cursor.moveToPosition(-1);
        // With the flag false no back item is added and no row is marked paid.
        assertFalse(GalleryItemListBuilder.isPaidItem(GalleryItemListBuilder.createList(app, cursor, false)[0]));
        // An empty cursor gives an empty list.
        assertEquals(0, GalleryItemListBuilder.createList(app, new MatrixCursor(cursor.getColumnNames()), false).length);

        // Once the full version is bought, the same paid row is no longer marked.
        Robo.buyFullVersion();
        cursor.moveToPosition(-1);
        assertFalse(GalleryItemListBuilder.isPaidItem(GalleryItemListBuilder.createList(app, cursor, true)[1]));
    }
}
