/*
 * Supplies the shared version analyzer with this app's pro-version settings: a key built around
 * the IMEI, the store address and package suffix of the paid app, message resources, and a rewards
 * page. A purchase confirmed by that page calls paidDone.
 */
package ellalor.lanleria;

import android.content.Context;

import com.beltetor.sdk.rewards.AbstractRewardPageListener;
import com.beltetor.sdk.rewards.RewardPage;
import com.lanleria.android.common.ui.AbstractVersionAnalyzer;

public class VersionAnalyzer extends AbstractVersionAnalyzer {

    private static final String paidVersionURL = "market://details?id=com.lanleria.imagic.pro";

    public VersionAnalyzer(Context context) {
        super(context);
    }

    @Override
    protected String getKey(String IMEI) {
        // The IMEI is wrapped between fixed prefix and suffix strings.
        return "KEY_PREFIX_PLACEHOLDER" + IMEI + "KEY_SUFFIX_PLACEHOLDER";
    }

    /**
     * Shows the rewards page for the full version; a purchase that the service confirms unlocks it.
     */
    @Override
    protected void earnFullVersionByGetJar() {
        RewardPage page = new RewardPage(GetJarHelper.createGetJarContext(context));
        // The listener reacts only to a successful purchase; other page outcomes do nothing here.
        page.addListener(new AbstractRewardPageListener() {
            @Override
            public void onPurchaseSucceeded(String productId, int productCost, String transactionId) {
                paidDone();
            }
        });
        page.showPage("1", context.getString(R.string.getJarProductName), context.getString(R.string.getJarProductDescription), 1);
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
        // Returns only a package suffix that begins with a dot.
        return ".imagic.pro";
    }
}
