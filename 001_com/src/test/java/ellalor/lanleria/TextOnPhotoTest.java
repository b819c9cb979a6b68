package ellalor.lanleria;

import static ellalor.lanleria.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives SignActivity directly. Its state sits in static fields, which these tests read by
 * reflection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOnPhotoTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screen keeps its text in statics, as a process would between two visits.
        Field text = SignActivity.class.getDeclaredField("userText");
        text.setAccessible(true);
        text.set(null, "");
    }

    private SignActivity open(int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The grey is 0x40 = 64 in red, below the 160 threshold used by lit(), so only bright text
        // counts as lit.
        photo.eraseColor(0xff404040);
        File file = new File(app.getCacheDir(), "black.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, SignActivity.class).setData(Uri.fromFile(file));
        return Robolectric.buildActivity(SignActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String name) throws Exception {
        Field field = SignActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /** Types the text into the editor dialog that the button opens, and confirms it. */
    private static void type(SignActivity screen, int button, String text) {
        screen.findViewById(button).performClick();
        confirm(text);
    }

    /** A tap on the window places the text there and opens the editor, as a user starts. */
    private static void typeAt(SignActivity screen, float x, float y, String text) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 5 ms apart form a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x, y, 0));
        confirm(text);
    }

    private static void confirm(String text) {
        // The most recent dialog must be the text editor. Idling afterwards lets the posted work
        // run.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = Robo.find(editor.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap photo() throws Exception {
        // A copy is taken so that later drawing on the screen's bitmap cannot change this
        // snapshot.
        return ((Bitmap) get("bitmap")).copy(Bitmap.Config.ARGB_8888, false);
    }

    private static boolean same(Bitmap a, Bitmap b) {
        int[] pa = new int[a.getWidth() * a.getHeight()];
        int[] pb = new int[b.getWidth() * b.getHeight()];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Bitmaps of different sizes give arrays of different lengths, so they never compare as
        // equal.
        return java.util.Arrays.equals(pa, pb);
    }

    private static Rect lit(Bitmap bitmap) {
        // The box starts inverted. With no lit pixel, left stays above right.
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), -1, -1);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) > 160) {
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    @Test
    public void aTextIsTypedMovedSizedTurnedAndReturnedInThePhoto() throws Exception {
        SignActivity screen = open(200, 150);
        assertEquals(app.getString(R.string.stepAddText), ((android.widget.TextView) screen.findViewById(R.id.stepName)).getText().toString());
        Bitmap plain = photo();
        typeAt(screen, 150, 200, "Hello");
        assertEquals("Hello", get("userText"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.turnLeft).getVisibility());

        long t = SystemClock.uptimeMillis();
        float x = get("corSuperSaveX");
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 15 px drag in x must move the text's x by exactly 15.
        screen.onTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 25, 10, 0));
        assertEquals(x + 15, (float) get("corSuperSaveX"), 0.01);
        ((SeekBar) screen.findViewById(R.id.brightBar)).setProgress(200);
        assertTrue((float) get("textScale") > 1);
        screen.findViewById(R.id.turnRight).performClick();
        screen.findViewById(R.id.turnRight).performClick();
        screen.findViewById(R.id.turnLeft).performClick();
        // Right twice and left once leave a net +3, so one turn is 3 degrees.
        assertEquals(3f, (float) get("degrees"), 0.01);

        type(screen, R.id.addTextButton, "World");
        screen.findViewById(R.id.fpBtnOK).performClick();
        waitFor(screen::isFinishing);
        assertEquals(2, shadowOf(screen).getResultCode());
        Bitmap result = BitmapParamHelper.getBitmap(app, shadowOf(screen).getResultIntent().getData());
        assertFalse(same(plain, result));
        // The result keeps the photo's width of 200.
        assertEquals(200, result.getWidth());
    }

    @Test
    public void aFontIsPickedFromTheSpinner() throws Exception {
        SignActivity screen = open(200, 150);
        type(screen, R.id.addTextButton, "Font");
        Spinner fonts = screen.findViewById(R.id.Spinner2);
        assertTrue(fonts.getAdapter().getCount() > 50);
        fonts.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        Typeface picked = get("currentFont");
        assertNotNull(picked);
        // Font 5 must differ from the default bold face.
        assertNotSame(Typeface.defaultFromStyle(Typeface.BOLD), picked);
    }

    @Test
    public void theColourPickerGivesTheColourToTheTextOrTheShadowByItsKey() throws Exception {
        SignActivity screen = open(200, 150);
        type(screen, R.id.addTextButton, "Colour");
        int shadow = get("currentShadowColor");
        screen.findViewById(R.id.editTextColorButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.color_picker_view)).setProgress(120);
        picker.findViewById(R.id.new_color_panel).performClick();
        // The picker's bar sets the hue: 120 gives full green. Only the colour of the key that
        // opened the picker changes.
        assertEquals(Color.HSVToColor(new float[] {120, 1f, 1f}), (int) get("currentColor"));
        assertEquals(shadow, (int) get("currentShadowColor"));

        screen.findViewById(R.id.editTextShadowColorButton).performClick();
        picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.color_picker_view)).setProgress(240);
        picker.findViewById(R.id.new_color_panel).performClick();
        assertEquals(Color.HSVToColor(new float[] {240, 1f, 1f}), (int) get("currentShadowColor"));
        assertEquals(Color.HSVToColor(new float[] {120, 1f, 1f}), (int) get("currentColor"));
    }

    @Test
    public void aTextIsEditedClearedAndEverythingClearedBackToThePhoto() throws Exception {
        SignActivity screen = open(200, 150);
        Bitmap plain = photo();
        typeAt(screen, 150, 200, "First");
        type(screen, R.id.editTextButton, "Second");
        assertEquals("Second", get("userText"));
        screen.clearText(null);
        assertEquals("", get("userText"));
        typeAt(screen, 150, 200, "Third");
        // Done draws the text into the photo. Clear all must bring back the exact original pixels.
        screen.findViewById(R.id.doneButton).performClick();
        assertFalse(same(plain, photo()));
        screen.findViewById(R.id.clearAllTextButton).performClick();
        assertTrue(same(plain, photo()));
    }

    @Test
    public void anEmptyTextLeavesThePhotoUnchanged() throws Exception {
        SignActivity screen = open(200, 150);
        Bitmap plain = photo();
        type(screen, R.id.addTextButton, "");
        screen.done(null);
        assertTrue(same(plain, photo()));
    }

    @Test
    public void backAsksBeforeDiscardingAppliedText() throws Exception {
        SignActivity screen = open(200, 150);
        type(screen, R.id.addTextButton, "Kept");
        screen.back(null);
        // Back before Done only drops the typed text and keeps the screen open. Once text has been
        // applied, Back asks first.
        assertEquals("", get("userText"));
        assertFalse(screen.isFinishing());
        type(screen, R.id.addTextButton, "Applied");
        screen.done(null);
        screen.back(null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.discradDialogTitle), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTextStandsOnTheTappedPointOfThePhotoAtTheScaleThatThePreviewShowed() throws Exception {
        SignActivity screen = open(1600, 1600);
        float c = SignActivity.previewScale;
        // A 1600 px photo must be shown scaled down. Preview coordinates are divided by c to land
        // in the photo, so a tolerance of 3 px on screen becomes 3 / c, for example 12 px at c =
        // 0.25.
        assertTrue(c < 1);
        // The preview is taken as the first child of the brightness bar's parent, so this depends
        // on that layout order.
        View preview = ((ViewGroup) screen.findViewById(R.id.brightBar).getParent()).getChildAt(0);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        typeAt(screen, at[0] + 100, at[1] + 200, "HHHH");
        // White text on a black shadow keeps lit() to the letters alone.
        screen.colorChanged("font_color_key", Color.WHITE);
        screen.colorChanged("shadow_color_key", Color.BLACK);
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        Rect onScreen = lit(shown);
        screen.done(null);
        Rect inPhoto = lit(photo());
        assertTrue(onScreen.width() > 0);
        assertEquals(onScreen.left / c, inPhoto.left, 3 / c);
        assertEquals(onScreen.bottom / c, inPhoto.bottom, 3 / c);
        assertEquals(onScreen.width() / c, inPhoto.width(), 4 / c);
        // The text's baseline stands on the tapped point of the photo.
        assertEquals(200 / c, inPhoto.bottom, 3 / c);
    }
}
