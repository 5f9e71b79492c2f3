/*
 * Carries the config, Android context, thread pool and purchases-updated listener into billing
 * client implementations. The generic config type lets callers ask for either the full config or
 * the integration-free one.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Safe to read from any thread after construction, because every field is final and assigned once
 * in the constructor.
 */
@AnyThread
class BillingClientImplArgsBase<T extends ConfigWithoutIntegration>
{

	//======== PUBLIC START ===========//

	@NonNull
	public T getConfig() { return config; }

	@NonNull
	public Context getContext() { return context; }

	@NonNull
	public ThreadPool getThreadPool() { return threadPool; }

	@NonNull
	public PurchasesUpdatedListener getPurchasesUpdatedListener() { return purchasesUpdatedListener; }

	//======== PUBLIC END ===========//


	//======== PRIVATE START ===========//

	@NonNull private final T config;
	@NonNull private final Context context;
	@NonNull private final ThreadPool threadPool;
	@NonNull private final PurchasesUpdatedListener purchasesUpdatedListener;

	//======== PRIVATE END ===========//


	BillingClientImplArgsBase(
		@NonNull T config,
		@NonNull Context context,
		@NonNull ThreadPool threadPool,
		@NonNull PurchasesUpdatedListener purchasesUpdatedListener
	) {
		this.config = config;
		this.context = context;
		this.threadPool = threadPool;
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}
}
