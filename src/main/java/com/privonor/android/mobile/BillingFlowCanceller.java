package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that helps to cancel the [BillingFlow].
 *
 * The callback runs once: on {@link #cancel()}, or right away if it is set after cancellation.
 **/
public final class BillingFlowCanceller {

	//======== PUBLIC START ===========//

	@AnyThread
	public void cancel() {
		// The flag is set before cancelImpl. A setCallback racing with this call then finds it set
		// either here or in its own cancelImpl, so the callback is not lost.
		cancelled = true;
		cancelImpl();
	}

	@AnyThread
	public boolean isCancelled() {
		return cancelled;
	}

	//======== PUBLIC END ===========//


	//======== PACKAGE START ===========//

	@AnyThread
	void setCallback(@NonNull Runnable callback) {
		// Replaces any callback that has not run yet; the replaced one never runs.
		this.callback.set(callback);
		cancelImpl();
	}

	//======== PACKAGE END ===========//


	//======== PRIVATE START ===========//

	@NonNull private final AtomicReference<Runnable> callback = new AtomicReference<>();
	private volatile boolean cancelled = false;

	@AnyThread
	private void cancelImpl() {

		if (cancelled) {

			@Nullable
			final Runnable cb = callback.getAndSet(null);

			if (cb != null) {
				// Runs on the thread that called cancel or setCallback.
				cb.run();
			}
		}
	}

	//======== PRIVATE END ===========//
}
