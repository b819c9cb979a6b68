package ellalor.lanleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.BillingService;
import stubs.MediaStoreProvider;

/**
 * Starts the program as a device would: the launcher activity from the manifest, then every
 * activity it starts, with results handed back, until a screen waits for the user. Each screen that
 * comes to the front is written as a PNG under target/screens.
 *
 * Options: -Dshare=FILE starts it with an image file shared into it; -Dwelcome=seen starts it as a
 * later start, after What's New was shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    /**
     * A started screen with the intent and request code it came with. The code is -1 when no
     * caller waits for a result.
     */
    private static final class Screen {
        final Activity activity;
        final Intent intent;
        final int requestCode;

        Screen(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<Screen>();
    private int shots;
    /**
     * The screen last written as PNG. A caller that comes back to the front after its callee
     * finishes is shot again.
     */
    private Screen shown;

    @Test
    public void start() throws Exception {
        BillingService billing = new BillingService();
        MediaStoreProvider.register();
        if ("seen".equals(System.getProperty("welcome"))) {
            SplashActivity.setShowWelcomeScreen(RuntimeEnvironment.getApplication(), true);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        String share = System.getProperty("share");
        if (share != null && !share.isEmpty()) {
            launch = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        }
        launch.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // The launcher is started with -1, so its result goes to nobody.
        bringUp(launch, -1);
        try {
            run();
        } finally {
            // Billing is stopped even when the run fails.
            billing.stop();
        }
    }

    private void run() throws Exception {
        // At most 50 steps, so screens that keep starting each other cannot loop forever.
        for (int step = 0; step < 50 && !screens.isEmpty(); step++) {
            Screen front = screens.peek();
            settle();
            if (shown != front) {
                shot(front.activity);
                shown = front;
            }
            ShadowActivity shadow = shadowOf(front.activity);
            // A newly started screen is brought up before the finishing check, so a screen that
            // starts another one and finishes is popped only after that one ends.
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                bringUp(next.intent, next.requestCode);
            } else if (front.activity.isFinishing()) {
                screens.pop();
                Screen caller = screens.peek();
                // Only screens started for a result report back to their caller.
                if (caller != null && front.requestCode >= 0) {
                    shadowOf(caller.activity).receiveResult(front.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
            } else {
                // The run stops at the first screen that neither starts nor finishes.
                System.out.println("Waits for the user: " + front.activity.getClass().getName());
                return;
            }
        }
    }

    /** Lets the main thread and the background tasks run, as time passes on a device. */
    private void settle() throws InterruptedException {
        // Advances 30 × 100 ms = 3 s of main-looper time and sleeps 20 ms each round, so
        // background threads also get real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void bringUp(Intent intent, int requestCode) throws Exception {
        // Intents without a component, such as a chooser, are logged and not run.
        if (intent.getComponent() == null) {
            System.out.println("Handed to the system: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screens.push(new Screen(activity, intent, requestCode));
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void shot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The first frame starts the screen's entry animations; the second shows where they end.
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        // Numbered in the order they are shot, for example "03-StartActivity.png".
        File file = new File(folder, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
