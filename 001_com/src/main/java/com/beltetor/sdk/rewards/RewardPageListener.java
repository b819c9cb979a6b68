package com.beltetor.sdk.rewards;

import com.beltetor.sdk.view.PageListener;

/**
 * This interface is to be implemented by clients to receive callbacks from the reward page.
 */
public interface RewardPageListener extends PurchaseListener, PageListener {
	/**
	 * Adds reward-selection notice to the purchase and page callbacks it inherits.
	 */
	public void onRewardSelected();
}
