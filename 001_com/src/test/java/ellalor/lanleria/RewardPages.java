package ellalor.lanleria;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltetor.sdk.rewards.GetJarJavaScriptInterface;

import org.robolectric.shadows.ShadowDialog;

/** The script interface of the reward page last shown, which the page's script would call. */
public final class RewardPages {
    private RewardPages() {
    }

    public static GetJarJavaScriptInterface script() {
        WebView webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return (GetJarJavaScriptInterface) shadowOf(webView).getJavascriptInterface("rewardPage");
    }

    public static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
