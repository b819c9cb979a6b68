package com.beltetor.sdk.rewards;

/**
 * Provides a convenient implementation of RewardPageListener.
 * 
 * Classes may optionally extend AbstractRewardPageListener to save them from
 * having to provide empty implementations of whatever methods in
 * RewardPageListener they care nothing about.
 */
public class AbstractRewardPageListener implements RewardPageListener
{

	/**
	 * Every callback is empty; subclasses override only the events they need, such as open, close,
	 * cancel or purchase results.
	 */
	@Override
	public void onPurchaseSucceeded(String theProductId, int theProductCost, String theTransactionId)
	{
	}

	@Override
	public void onPurchaseFailed(String theProductId, int theProductCost)
	{
	}

	@Override
	public void onRewardSelected()
	{
	}

	@Override
	public void onPageCanceled()
	{
	}

	@Override
	public void onPageOpen()
	{
	}

	@Override
	public void onPageClose()
	{
	}

}
