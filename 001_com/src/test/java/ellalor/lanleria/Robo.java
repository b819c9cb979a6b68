package ellalor.lanleria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltetor.sdk.rewards.GetJarJavaScriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubs.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: waiting as a device would, and following the screens the app starts. */
public final class Robo {
    private Robo() {
    }

    /** A JPEG photo of one colour, as a file URI. */
    public static Uri photo(Context context, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3070c0);
        // The name comes from the size, so a later photo of the same size overwrites this one.
        File file = new File(context.getExternalCacheDir(), "photo-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 10 ms: about 4 s plus idle time before failing.
        for (int i = 0; i < 400; i++) {
            // Idling first lets posted main-thread work run before every check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children; null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The script interface of the reward page last shown, which the page's script would call. */
    public static GetJarJavaScriptInterface rewardScript() {
        WebView webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // "rewardPage" is the name the interface is registered under.
        return (GetJarJavaScriptInterface) shadowOf(webView).getJavascriptInterface("rewardPage");
    }

    /**
     * Buys the full version as a user of a device with an id would: the pro-only dialog's earn
     * button, then a purchase that the billing stand-in, set to paid here, confirms.
     */
    public static void buyFullVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Activation needs a device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // This billing service is stopped in finally, so a failed purchase cannot leave it
        // running.
        BillingService billing = new BillingService();
        try {
            billing.setPaid(true);
            // A plain Activity is enough to host the pro-only dialog.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            VersionAnalyzer analyzer = new VersionAnalyzer(activity);
            analyzer.availableInProVersionOnly();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            rewardScript().purchase();
            waitFor(analyzer::isProVersion);
        } finally {
            billing.stop();
        }
    }

    /** The next activity the caller started for a result with the given class. */
    public static ShadowActivity.IntentForResult started(Activity caller, Class<?> type) {
        ShadowActivity.IntentForResult next;
        // Non-matching intents are consumed and dropped, so a later call cannot find them.
        while ((next = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        fail("not started: " + type.getName());
        // Not reached, since fail throws; the method still needs a return.
        return null;
    }

    /** The next activity the caller started with the given class. */
    public static Intent startedIntent(Activity caller, Class<?> type) {
        ShadowActivity.IntentForResult next = started(caller, type);
        assertNotNull(next);
        return next.intent;
    }
}
