package ellalor.lanleria;

import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SeekBar;

import ellalor.lanleria.effect.OverlayEffect;
import ellalor.lanleria.effect.PostFilterActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEffectsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        Intent intent = new Intent(app, screen).setData(Robo.photo(app, 80, 60));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Bitmap photoOf(Activity screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("mBitmap");
        field.setAccessible(true);
        // mBitmap is static, hence get(null); every screen opened in a test shares it.
        return (Bitmap) field.get(null);
    }

    /** What the screen's preview shows. */
    private static Bitmap preview(Activity screen) {
        // The preview is taken to be the first child of the intensity bar's parent; changing that
        // layout order breaks this.
        View view = ((ViewGroup) screen.findViewById(R.id.sb_brightbar).getParent()).getChildAt(0);
        // An unmeasured view has size 0, and createBitmap rejects zero, so each side is at least
        // 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void pick(Activity screen, int position) {
        Gallery gallery = screen.findViewById(R.id.gallery);
        // Passes the position as the item id, assuming the adapter's ids equal positions.
        gallery.performItemClick(null, position, position);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEffectIsPreviewedAndTheIntensityBarChangesIt() throws Exception {
        PostFilterActivity screen = open(PostFilterActivity.class);
        assertEquals(app.getString(R.string.stepVisualEffect), ((android.widget.TextView) screen.findViewById(R.id.stepName)).getText().toString());
        Bitmap plain = preview(screen);
        pick(screen, 1);
        SeekBar bar = screen.findViewById(R.id.sb_brightbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Picking an effect resets the bar to 90.
        assertEquals(90, bar.getProgress());
        Bitmap at90 = preview(screen);
        assertFalse(plain.sameAs(at90));
        bar.setProgress(255);
        assertFalse(at90.sameAs(preview(screen)));
    }

    @Test
    public void appliedEffectsStackAndASecondPressOfApplyDoesNothing() throws Exception {
        PostFilterActivity screen = open(PostFilterActivity.class);
        Bitmap loaded = photoOf(screen);
        pick(screen, 1);
        screen.saveEffect(null);
        Bitmap once = photoOf(screen);
        assertFalse(loaded.sameAs(once));
        // A second apply with no new pick must keep the same bitmap instance.
        screen.saveEffect(null);
        assertSame(once, photoOf(screen));
        pick(screen, 2);
        screen.saveEffect(null);
        assertFalse(once.sameAs(photoOf(screen)));
    }

    @Test
    public void nextReturnsTheEditedPhotoWithTheScale() throws Exception {
        PostFilterActivity screen = open(PostFilterActivity.class);
        pick(screen, 3);
        screen.saveEffect(null);
        // Copied because the static bitmap may be replaced or recycled once the screen finishes.
        Bitmap edited = photoOf(screen).copy(Bitmap.Config.ARGB_8888, false);
        screen.findViewById(R.id.fpBtnOK).performClick();
        waitFor(screen::isFinishing);
        // 2 is the result code the final screen takes as "replace the photo".
        assertEquals(2, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The "c" extra carries the scale and must be positive.
        assertTrue(result.getFloatExtra("c", 0) > 0);
        assertTrue(edited.sameAs(BitmapParamHelper.getBitmap(app, result.getData())));
    }

    @Test
    public void backDropsAShownEffectAsksBeforeDiscardingAndOtherwiseCloses() throws Exception {
        PostFilterActivity screen = open(PostFilterActivity.class);
        Bitmap loaded = photoOf(screen).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap plain = preview(screen);
        pick(screen, 1);
        // Back with a picked but unapplied effect only drops it: the screen stays, the done button
        // hides, and the preview is plain again.
        screen.back(null);
        assertFalse(screen.isFinishing());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.doneButton).getVisibility());
        assertTrue(plain.sameAs(preview(screen)));

        pick(screen, 1);
        screen.saveEffect(null);
        screen.back(null);
        assertEquals(app.getString(R.string.discradDialogTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Discarding restores the photo as it was loaded.
        assertTrue(loaded.sameAs(photoOf(screen)));

        PostFilterActivity untouched = open(PostFilterActivity.class);
        untouched.back(null);
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void theRevertEntryAsksToDiscardEverything() throws Exception {
        PostFilterActivity screen = open(PostFilterActivity.class);
        pick(screen, 1);
        screen.saveEffect(null);
        // Position 0 is the revert entry; the negative button keeps the screen open.
        pick(screen, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        pick(screen, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOlderEffectsScreenWorksTheSameWay() throws Exception {
        VisualEffectsActivity screen = open(VisualEffectsActivity.class);
        Bitmap loaded = photoOf(screen).copy(Bitmap.Config.ARGB_8888, false);
        // Position 14 of the older screen's gallery must be an effect that changes the photo.
        pick(screen, 14);
        screen.saveEffect(null);
        assertFalse(loaded.sameAs(photoOf(screen)));
        screen.next(null);
        waitFor(screen::isFinishing);
        assertEquals(2, shadowOf(screen).getResultCode());
    }

    @Test
    public void anOverlayChangesThePhotoInProportionToTheIntensity() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        OverlayEffect effect = new OverlayEffect(app, R.drawable.ep_1, R.drawable.e_1);
        // Each call starts from the same black photo, so applyOnBitmap must leave its input
        // unchanged; the intensity-0 check below depends on that too.
        int full = Color.red(effect.applyOnBitmap(photo, 255, 1f).getPixel(20, 20))
                + Color.green(effect.applyOnBitmap(photo, 255, 1f).getPixel(20, 20));
        int quarter = Color.red(effect.applyOnBitmap(photo, 64, 1f).getPixel(20, 20))
                + Color.green(effect.applyOnBitmap(photo, 64, 1f).getPixel(20, 20));
        assertNotEquals(0, full);
        // 64 is about a quarter of 255. For full = 200 the quarter must be 50 ± 12 (5 % plus 2 for
        // rounding).
        assertEquals(full / 4.0, quarter, full * 0.05 + 2);
        assertEquals(Color.BLACK, effect.applyOnBitmap(photo, 0, 1f).getPixel(20, 20));
    }
}
