package ellalor.lanleria;

import android.content.Context;

import com.lanleria.android.common.ui.AbstractVersionAnalyzer;

public class VersionAnalyzer extends AbstractVersionAnalyzer {

    private static final String paidVersionURL = "market://details?id=com.lanleria.imagic.pro";

    public VersionAnalyzer(Context context) {
        super(context);
    }

    /**
     * The key is the device identifier wrapped in a fixed prefix and suffix.
     */
    @Override
    protected String getKey(String IMEI) {
        return "KEY_PREFIX_PLACEHOLDER" + IMEI + "KEY_SUFFIX_PLACEHOLDER";
    }

    @Override
    protected void earnFullVersionByGetJar() {
    }

    @Override
    public int getPaidObjectMessage() {
        return com.lanleria.android.common.R.string.paidObjectMessage;
    }

    @Override
    public int getPaidObjectTitle() {
        return com.lanleria.android.common.R.string.paidObjectTitle;
    }

    @Override
    protected String getPaidVersionURL() {
        return paidVersionURL;
    }

    @Override
    protected String getPaidPackage() {
        // A relative package suffix, not a full package name.
        return ".imagic.pro";
    }
}
