/*
 * Argument bundle whose config includes integration settings; excludeIntegration narrows it to a
 * bundle typed with the integration-free config.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

final class BillingClientImplArgs extends BillingClientImplArgsBase<Config>
{


	//======== PUBLIC START ===========//

	@NonNull
	public BillingClientImplArgsBase<ConfigWithoutIntegration> excludeIntegration() {
		// The same four references go into a new base bundle, so the config is the same object
		// with only its static type narrowed.
		return new BillingClientImplArgsBase<>(
			getConfig(),
			getContext(),
			getThreadPool(),
			getPurchasesUpdatedListener()
		);
	}

	//======== PUBLIC END ===========//


	BillingClientImplArgs(
		@NonNull Config config,
		@NonNull Context context,
		@NonNull ThreadPool threadPool,
		@NonNull PurchasesUpdatedListener purchasesUpdatedListener
	) {
		super(config, context, threadPool, purchasesUpdatedListener);
	}

}
