package com.beltetor.sdk.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * A request to the service: run() works off the main thread, then processResponse and
 * onResponseComplete run on it.
 */
public abstract class AsyncTransaction {

	public abstract StringBuffer run();

	public void processResponse(StringBuffer response) {
	}

	public void onResponseComplete() {
	}

	public void execute() {
		// The callbacks go to the main looper, whichever thread calls execute().
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks only this new thread; its result, null included, reaches processResponse
				// unchanged.
				final StringBuffer response = AsyncTransaction.this.run();
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						processResponse(response);
						onResponseComplete();
					}
				});
			}
		}).start();
	}
}
