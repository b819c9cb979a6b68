/*
 * Wraps the rewards SDK: one method creates its context, and the other offers the full version as
 * a product on a reward page.
 */
package ellalor.lanleria;

import android.content.Context;
import android.util.Log;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.GetJarPage;

public class GetJarHelper
{
    private static final String mAppId = "YOUR_GETJAR_APP_ID";
    private static final String mToken = "YOUR_GETJAR_APP_TOKEN";
    private static final String TAG = GetJarHelper.class.getSimpleName();
    
    /**
     * Returns null, after logging, if creating the context is interrupted.
     */
    public static GetJarContext createGetJarContext(Context context)
    {
        GetJarContext getJarContext = null;
        try
        {
            getJarContext = GetJarManager.createContext(mToken, context, null);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return getJarContext;
    }
    
    /**
     * Sets product id "1", a name and description from string resources, and a cost of 1, then
     * shows the page with that product.
     */
    public static void earnFullVersion(Context context, GetJarPage rewardPage)
    {
        String theProductId = "1";
        String theProductName = context.getString(R.string.getJarProductName);
        String theProductDescription = context.getString(R.string.getJarProductDescription);
        int theProductCost = 1;
        rewardPage.setProduct(theProductId, theProductName, theProductDescription, theProductCost);
        rewardPage.showPage();
    }
}
