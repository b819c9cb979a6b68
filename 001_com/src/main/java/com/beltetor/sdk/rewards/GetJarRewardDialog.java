package com.beltetor.sdk.rewards;

import android.content.Context;
import android.view.View;

import com.beltetor.sdk.utilities.GetJarDialog;

import java.util.ArrayList;

/**
 * Custom dialog that can call the cancel callbacks on
 * RewardPageListener when the dialog is either canceled from flipping back
 * gesture or tapping with hardware back button. Otherwise it would work just
 * like GetJarDialog.
 */
public class GetJarRewardDialog extends GetJarDialog
{

	/**
	 * Starts empty, so no callbacks fire until setListeners is called. The list passed in is held
	 * as is.
	 */
	private ArrayList<RewardPageListener> mListeners = new ArrayList<RewardPageListener>();

	public GetJarRewardDialog(Context context, View aView)
	{
		super(context, aView);
	}

	@Override
	public void show()
	{
		super.show();
		for (RewardPageListener aListener : mListeners)
		{
			aListener.onPageOpen();
		}
	}

	@Override
	public void cancel()
	{
		// Listeners run first; the finally block still cancels the dialog if one of them throws.
		try
		{
			for (RewardPageListener aListener : mListeners)
			{
				aListener.onPageCanceled();
			}
		}
		finally
		{
			super.cancel();
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			for (RewardPageListener aListener : mListeners)
			{
				aListener.onPageClose();
			}
		}
		finally
		{
			super.onStop();
		}
	}

	/**
	 * Note: This has to be set before show() for show() to actually use the new
	 * listener.
	 * 
	 * @param listeners
	 */
	public void setListeners(ArrayList<RewardPageListener> listeners)
	{
		// Pass a non-null list; show, cancel and onStop iterate it without a check.
		mListeners = listeners;
	}

}
