package com.privonor.android.mobile;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Google Play client used with the user-choice billing configuration. Calls that return a
 * BillingResult answer NOT_SUPPORTED, and the purchase query, acknowledge, consume and
 * endConnection calls return without ever invoking their listener, so callers must not wait on
 * one.
 */
final class BillingClientGooglePlayWithUserChoice extends IBillingClientImplGooglePlay {

	@NonNull
	private final Config.Integration.GooglePlay.WithUserChoice withUserChoice;

	@Override
	@NonNull
	public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
		// Same answer for every feature string, known or not.
		return BillingResultHelper.NOT_SUPPORTED;
	}

	// User Choice Billing doesn't support `BillingFlowParams` for `launchBillingFlow`
	@Override
	@NonNull
	public BillingResult launchBillingFlow(
		@NonNull Activity activity,
		@NonNull BillingFlowParams params
	) {
		return BillingResultHelper.NOT_SUPPORTED;
	}

	// User Choice Billing doesn't support `BillingFlowTokenParams` for `launchBillingFlow`
	@Override
	@NonNull
	public BillingResult launchBillingFlow(
		@NonNull Activity activity,
		@NonNull BillingFlowTokenParams params
	) {
		return BillingResultHelper.NOT_SUPPORTED;
	}


	/**
	 * User Choice Billing doesn't support purchases queries
	 **/
	@Override
	public void queryPurchaseHistoryAsync(
		@NonNull QueryPurchaseHistoryParams params,
		@NonNull PurchaseHistoryResponseListener listener
	) {}

	/**
	 * User Choice Billing doesn't support purchases queries
	 **/
	@Override
	public void queryPurchasesAsync(
		@NonNull QueryPurchasesParams params,
		@NonNull PurchasesResponseListener listener
	) {}


	/**
	 * User Choice Billing doesn't support `acknowledge`
	 **/
	@Override
	public void acknowledgePurchase(
		@NonNull AcknowledgePurchaseParams params,
		@NonNull AcknowledgePurchaseResponseListener listener
	) {}


	/**
	 * User Choice Billing doesn't support `consume`
	 **/
	@Override
	public void consumeAsync(
		@NonNull ConsumeParams params,
		@NonNull ConsumeResponseListener listener
	) {}


	/**
	 * User Choice Billing doesn't support `endConnection`
	 **/
	@Override
	public void endConnection() {}


	@Override
	public void validateAsync(
		@NonNull ValidateParams params,
		@NonNull ValidateResponseListener listener
	) {
		//TODO Implement
	}


	@Override
	public void queryProductDetailsAsync
	(
		@NonNull QueryProductDetailsParams params,
		@NonNull ProductDetailsResponseListener listener
	) {
		//TODO Implement
	}


	@Override
	public void getBillingConfigAsync(
		@NonNull GetBillingConfigParams params,
		@NonNull BillingConfigResponseListener listener
	) {
		//TODO Implement
	}


	@Override
	public void startConnection(@NonNull BillingClientStateListener listener) {
		//TODO implement
	}


	BillingClientGooglePlayWithUserChoice(
		@NonNull Config.Integration.GooglePlay.WithUserChoice withUserChoice,
		@NonNull GooglePlayBillingClient billingClient,
		@NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args,
		@NonNull CachedTrigger cachedTrigger,
		@NonNull CachedSinkWithPayload<GooglePlayPurchasesUpdatePayload> purchasesUpdateCachedSink,
		@NonNull CachedSinkWithPayload<GooglePlayUserChoiceDetailsPayload> userChoiceBillingListenerCachedSink
	) {
		// The base class only receives args with the integration section removed, so the
		// WithUserChoice settings are reachable only through the field set next.
		super(billingClient, args);
		this.withUserChoice = withUserChoice;
		purchasesUpdateCachedSink.setCallback((payload) -> {
			// TODO implement
		});
		//TODO implement userChoiceBillingListenerCachedSink
	}

}
