/*
 * Supplies the shared what's-new screen with its text resource and with StartActivity as the next
 * screen.
 */
package ellalor.lanleria;

import android.app.Activity;

import com.lanleria.android.common.ui.AbstractWhatsNewActivity;

public class WhatsNewActivity extends AbstractWhatsNewActivity {
    @Override
    protected int getHTMLText() {
        return com.lanleria.android.common.R.string.whatsNewText;
    }

    @Override
    protected Class<? extends Activity> getMainClass() {
        return StartActivity.class;
    }
}
