/*
 * A content provider that adds nothing of its own to the rewards SDK storage provider.
 */
package ellalor.lanleria;

import com.beltetor.sdk.rewards.storage.StorageContentProvider;

public class RewardsSDKContentProvider extends StorageContentProvider {

}
