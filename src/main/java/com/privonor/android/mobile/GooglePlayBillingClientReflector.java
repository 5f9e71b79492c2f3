/*
 * Loads the Google Play Billing library's classes at run time by name and drives them through
 * reflection, so this code can use the library only when an app has linked it. create looks up the
 * core classes plus those a FeatureLevel needs, and fails with an error if any is missing. connect
 * then builds a billing client, registers listener proxies and starts the connection, completing
 * its future from the setup callback. findClass and BillingResult.parse share one lazily cached
 * class loader from getClassLoader, and Client wraps the connected client object so its connection
 * can be ended.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

final class GooglePlayBillingClientReflector {

	@NonNull
	private static final String BASE_PACKAGE_NAME = "com.android.billingclient.api";

	/**
	 * Set once by getClassLoader and then read by every lookup; an AtomicReference lets concurrent
	 * first calls agree on a single loader.
	 */
	@NonNull
	private static final AtomicReference<ClassLoader> classLoader = new AtomicReference<>();

	@NonNull
	private final FeatureLevel featureLevel;

	@NonNull
	private final BillingClientClasses billingClientClasses;

	/**
	 * Extra classes required by the feature level, keyed by simple name, e.g. "BillingConfig";
	 * empty for levels that need none.
	 */
	@NonNull
	private final Map<String, Class<?>> additionalClasses;

	@AnyThread
	@NonNull
	public final CompletableFuture<Either<Error, Client>> connect(@NonNull final Context context) {
		// Returned right away and completed later from the state-listener callbacks, or completed
		// at once with a Left if any reflective step throws.
		final CompletableFuture<Either<Error, Client>> future = new CompletableFuture<>();

		try {
			// Holds the single argument for each one-argument invoke below and is refilled before
			// each call.
			final Object[] args = new Object[1];
			final ClassLoader classLoader = GooglePlayBillingClientReflector.getClassLoader();
			final BillingClientClasses billingClientClasses = this.getBillingClientClasses();

			final Class<?> billingClientClass = billingClientClasses.getBillingClientClass();
			// newBuilder is static, so the receiver passed to invoke is null.
			final Object builder = billingClientClass.getMethod("newBuilder", Context.class)
				.invoke(
					null,
					context
				);
			// setListener requires a PurchasesUpdatedListener; a no-op proxy satisfies it, so
			// purchase updates delivered to this client are dropped.
			args[0] = ReflectionProxyUtils.newNoOpProxy(
				classLoader,
				billingClientClasses.getPurchasesUpdatedListenerClass()
			);
			Objects.requireNonNull(builder).getClass()
				.getMethod("setListener", billingClientClasses.getPurchasesUpdatedListenerClass())
				.invoke(
					builder,
					args
				);

			// Try to enable automatic service reconnection
			try {
				// If this method is absent or throws, the empty catch leaves the builder unchanged
				// and the connection continues.
				Objects.requireNonNull(builder).getClass().getMethod("enableAutoServiceReconnection")
					.invoke(builder);
			} catch (final Exception ex) {
			}

			// Try to enable pending purchases (one-time products only)
			try {
				final Optional<Class<?>> pendingPurchasesParamsClassOptional = GooglePlayBillingClientReflector
					.findClass("PendingPurchasesParams");

				// When PendingPurchasesParams exists, pending purchases are enabled through a
				// params object built with enableOneTimeProducts; otherwise the no-argument
				// enablePendingPurchases overload is called.
				if (pendingPurchasesParamsClassOptional.isPresent()) {
					args[0] = null;

					final Class<?> pendingPurchasesParamsClass = pendingPurchasesParamsClassOptional.get();

					final Object pendingPurchasesParamsBuilder = pendingPurchasesParamsClass.getMethod("newBuilder")
						.invoke(
							null
						);
					final Class<?> pendingPurchasesParamsBuilderClass = Objects.requireNonNull(
						pendingPurchasesParamsBuilder
					).getClass();

					pendingPurchasesParamsBuilderClass
						.getMethod("enableOneTimeProducts")
						.invoke(pendingPurchasesParamsBuilder);

					args[0] = Objects.requireNonNull(pendingPurchasesParamsBuilderClass
						.getMethod("build")
						.invoke(pendingPurchasesParamsBuilder));

					Objects.requireNonNull(builder).getClass()
						.getMethod("enablePendingPurchases", pendingPurchasesParamsClass)
						.invoke(
							builder,
							args
						);
				} else {
					Objects.requireNonNull(builder).getClass().getMethod("enablePendingPurchases")
						.invoke(builder);
				}
			} catch (final Exception ex) {
				// A failure here is logged but not fatal: the client is still built and connected,
				// possibly without pending purchases enabled.
				Logger.errorD(
					Error.of(ex)
				);
			}

			// The built client is captured by the setup callback below and handed to Client on
			// success.
			final Object billingClient = Objects.requireNonNull(
				Objects.requireNonNull(builder).getClass().getMethod("build")
					.invoke(builder)
			);

			args[0] = Objects.requireNonNull(
				ReflectionProxyUtils.newVoidListenerProxy(
					classLoader,
					billingClientClasses.getBillingClientStateListenerClass(),
					new HashMap<String, ReflectionProxyUtils.VoidMethodHandler>() {{
						// Completes the future from the first callback argument, the library's
						// billing result. A success code gives a Right(Client), a non-success code
						// completes it through completeAsError, and a result that cannot be parsed
						// gives a Left with the parse error.
						this.put("onBillingSetupFinished", (proxy, method, arguments) -> {
							if (arguments != null && arguments.length > 0) {
								// Parse the billing result
								BillingResult.parse(
									arguments[0]
								).voidFold(
									(error -> FutureUtils.completeAsLeft(future, error)),
									(result -> {
										if (result.isSuccess()) {
											FutureUtils.completeAsRight(
												future,
												new Client(
													billingClient
												)
											);
										} else {
											FutureUtils.completeAsError(
												future,
												"Failed to connect to Google Play services"
											);
										}
									})
								);
							} else {
								// This should never happen
								FutureUtils.completeAsError(
									future,
									"Unexpected Google Play Billing connection response signature"
								);
							}
						});
						this.put("onBillingServiceDisconnected", (proxy, method, arguments) -> {
							// The isDone check keeps a disconnect that arrives after setup has
							// completed from affecting the result; before that point, a disconnect
							// ends the wait with a Left.
							if (!future.isDone()) {
								// Failed
								FutureUtils.completeAsLeft(
									future,
									Error.of("Google Play Billing services have disconnected")
								);
							}
						});
					}}
				)
			);
			// startConnection is looked up on the BillingClient class rather than on the built
			// object's runtime class; the listener proxy in args[0] receives the setup outcome.
			billingClientClass.getMethod("startConnection", billingClientClasses.getBillingClientStateListenerClass())
				.invoke(
					billingClient,
					args
				);

		} catch (final Exception ex) {
			// Any reflective failure, such as a missing method or an exception thrown inside an
			// invoked method, completes the future with a Left naming the connection failure.
			FutureUtils.completeAsLeft(
				future,
				Error.of(
					ex,
					"Failed to connect to Google Play Billing services"
				)
			);
		}

		return future;
	}

	@NonNull
	public final FeatureLevel getFeatureLevel() {
		return this.featureLevel;
	}

	@NonNull
	public final BillingClientClasses getBillingClientClasses() {
		return this.billingClientClasses;
	}

	@NonNull
	public final Map<String, Class<?>> getAdditionalClasses() {
		return this.additionalClasses;
	}

	@AnyThread
	@NonNull
	public static Either<Error, GooglePlayBillingClientReflector> create(@NonNull final FeatureLevel featureLevel) {
		// The three core classes are found in turn. If any lookup is empty, the chain yields
		// Optional.empty, and Either.ofOptional turns it into a Left with the linking error.
		return Either.ofOptional(
			GooglePlayBillingClientReflector.findClass("BillingClient")
				.flatMap(
					billingClientClass -> GooglePlayBillingClientReflector.findClass("PurchasesUpdatedListener")
						.flatMap(purchasesUpdatedListenerClass ->
							GooglePlayBillingClientReflector.findClass("BillingClientStateListener")
								.map(billingClientStateListenerClass ->
									new BillingClientClasses(
										billingClientClass,
										purchasesUpdatedListenerClass,
										billingClientStateListenerClass
									)
								)
						)
					),
			() -> Error.of(
				"Google Play Billing is not linked" +
					" (make sure that it's linked via 'implementation' in your Gradle build script" +
					" andnot stripped away by ProGuard or R8)"
			)
		).flatMapRight(billingClientClasses -> {
			final List<Class<?>> additionalClasses;
			// Each feature level lists the extra classes it needs. A level whose classes are not
			// all present leaves additionalClasses null, which becomes the unsupported-level error
			// below.
			switch (featureLevel) {
				case FEATURE_LEVEL_61:
					additionalClasses = GooglePlayBillingClientReflector.findClass(
						"GetBillingConfigParams"
					).flatMap(
						getBillingConfigParamsClass -> GooglePlayBillingClientReflector.findClass(
							"BillingConfigResponseListener"
						).flatMap(
							billingConfigResponseListenerClass -> GooglePlayBillingClientReflector.findClass(
								"BillingConfig"
							).map(
								billingConfigClass -> ReflectorLists.listOf(
									getBillingConfigParamsClass,
									billingConfigResponseListenerClass,
									billingConfigClass
								)
							)
						)
					).orElse(null);
					break;
				default:
					additionalClasses = Collections.EMPTY_LIST;
			}

			// For FEATURE_LEVEL_61, featureLevel's toString gives 6.1 and toVersionString gives
			// 6.1.0.
			if (additionalClasses == null) {
				return Either.left(
					Error.of(
						"The linked Google Play Billing" +
							" doesn't support feature level %s" +
							" (make sure at least 'com.android.billingclient:billing:%s' is added" +
							" as a dependency to your Gradle build script)",
						featureLevel,
						featureLevel.toVersionString()
					)
				);
			}

			// Collectors.toMap keys each class by its simple name, so lookups use names such as
			// "GetBillingConfigParams"; toMap throws on duplicate keys, and the three distinct
			// names here produce none.
			return Either.right(
				new GooglePlayBillingClientReflector(
					featureLevel,
					billingClientClasses,
					additionalClasses.stream().collect(
						Collectors.toMap(
							(Class::getSimpleName),
							(clazz -> clazz)
						)
					)
				)
			);
		});
	}

	@AnyThread
	@NonNull
	public static Optional<Class<?>> findClass(@NonNull String className) {
		// Empty or null names return empty instead of reaching Class.forName.
		if (TextUtils.isEmpty(className)) {
			return Optional.empty();
		}

		// Names that do not start with "com." are taken as relative to the billing package. For
		// example, "BillingClient$BillingResponseCode" becomes
		// com.android.billingclient.api.BillingClient$BillingResponseCode, the binary name of the
		// nested class. Names starting with "com." are used unchanged.
		if (!className.startsWith("com.") && !className.startsWith(GooglePlayBillingClientReflector.BASE_PACKAGE_NAME)) {
			className = GooglePlayBillingClientReflector.BASE_PACKAGE_NAME + "." + className;
		}

		try {
			// initialize is false, so the class is loaded without running its static initializers;
			// a missing class is reported as empty rather than thrown.
			return Optional.of(Class.forName(
				className,
				false,
				GooglePlayBillingClientReflector.getClassLoader()
			));
		} catch (final ClassNotFoundException ex) {
			return Optional.empty();
		}
	}

	@AnyThread
	@NonNull
	public static ClassLoader getClassLoader() {
		// Lazily resolves the loader: this class's own loader first, then the thread context
		// loader if that is null.
		ClassLoader classLoader = GooglePlayBillingClientReflector.classLoader.get();
		if (classLoader == null) {
			classLoader = GooglePlayBillingClientReflector.class.getClassLoader();
			if (classLoader == null) {
				classLoader = Thread.currentThread().getContextClassLoader();
			}

			// If another thread stored a loader first, compareAndSet fails and that stored loader
			// is used, so all callers share one loader.
			if (!GooglePlayBillingClientReflector.classLoader.compareAndSet(null, classLoader)) {
				classLoader = GooglePlayBillingClientReflector.classLoader.get();
			}
		}

		return Objects.requireNonNull(classLoader);
	}

	private GooglePlayBillingClientReflector(
			@NonNull final FeatureLevel featureLevel,
			@NonNull final BillingClientClasses billingClientClasses,
			@NonNull final Map<String, Class<?>> additionalClasses
	) {
		this.featureLevel = featureLevel;
		this.billingClientClasses = billingClientClasses;
		this.additionalClasses = additionalClasses;
	}

	/**
	 * Holds the three classes every connect call needs; create builds it only when all three were
	 * found.
	 */
	public static final class BillingClientClasses {

		@NonNull
		private final Class<?> billingClientClass;

		@NonNull
		private final Class<?> purchasesUpdatedListenerClass;

		@NonNull
		private final Class<?> billingClientStateListenerClass;

		public BillingClientClasses(
				@NonNull final Class<?> billingClientClass,
				@NonNull final Class<?> purchasesUpdatedListenerClass,
				@NonNull final Class<?> billingClientStateListenerClass
		) {
			this.billingClientClass = billingClientClass;
			this.purchasesUpdatedListenerClass = purchasesUpdatedListenerClass;
			this.billingClientStateListenerClass = billingClientStateListenerClass;
		}

		@NonNull
		public final Class<?> getBillingClientClass() {
			return this.billingClientClass;
		}

		@NonNull
		public final Class<?> getPurchasesUpdatedListenerClass() {
			return this.purchasesUpdatedListenerClass;
		}

		@NonNull
		public final Class<?> getBillingClientStateListenerClass() {
			return this.billingClientStateListenerClass;
		}
	}

	/**
	 * Wraps a billing client object whose setup finished with a success code.
	 */
	public static final class Client {

		@NonNull
		private final Object billingClient;

		/**
		 * Calls endConnection reflectively; any Exception is swallowed, so a failed or repeated
		 * disconnect does not surface to the caller.
		 */
		public final void disconnect() {
			try {
				this.billingClient.getClass().getMethod("endConnection").invoke(this.billingClient);
			} catch (final Exception ex) {
			}
		}

		@NonNull
		public final Object getBillingClient() {
			return this.billingClient;
		}

		Client(@NonNull final Object billingClient) {
			this.billingClient = billingClient;
		}
	}

	/**
	 * Reduces a library billing result object to whether its response code equals the library's OK
	 * code.
	 */
	public static final class BillingResult {

		private final boolean success;

		public final boolean isSuccess() {
			return this.success;
		}

		@NonNull
		public static Either<Error, BillingResult> parse(@NonNull final Object billingResult) {
			// Both the BillingResult class and the nested BillingResponseCode class must be found;
			// otherwise parse returns the Left at the end.
			final Optional<Pair<Class<?>, Class<?>>> billingResultClassesOptional = GooglePlayBillingClientReflector
				.findClass(
					"BillingResult"
				).flatMap(
					billingResultClass -> GooglePlayBillingClientReflector.findClass(
						"BillingClient$BillingResponseCode"
					).map(
						billingResponseCodeClass -> Pair.create(
							billingResultClass,
							billingResponseCodeClass
						)
					)
				);

			if (billingResultClassesOptional.isPresent()) {
				final Class<?> billingResultClass = billingResultClassesOptional.get().first;
				final Class<?> billingResponseCodeClass = billingResultClassesOptional.get().second;

				// The OK value is read from the static int field BillingResponseCode.OK; if that
				// read throws, the catch leaves the initial 0 in place.
				int okResponseCode = 0;
				try {
					okResponseCode = billingResponseCodeClass.getField("OK").getInt(null);
				} catch (final Exception ex) {
				}

				try {
					final Object responseCode = billingResultClass.getMethod("getResponseCode")
						.invoke(
							billingResult
						);

					// Success requires the reflective return to be an Integer equal to the OK
					// code. With OK read as 0, a code of 0 gives true, and any other int, or a
					// non-Integer, gives false.
					return Either.right(
						new BillingResult(
							(responseCode instanceof Integer) && (((int) responseCode) == okResponseCode)
						)
					);
				} catch (final Exception ex) {
					return Either.left(Error.of(ex, "Failed to get a response code from the billing result"));
				}
			}

			return Either.left(Error.of("Reflection couldn't locate a billing result class"));
		}

		private BillingResult(final boolean success) {
			this.success = success;
		}
	}

	/**
	 * Names a minimum library version; create maps each level to the extra classes it checks for.
	 */
	public enum FeatureLevel {

		FEATURE_LEVEL_61(6, 1, 0);

		private final int major;
		private final int minor;
		private final int extra;

		@Override
		@NonNull
		public final String toString() {
			// Drops trailing zero parts: 6.1.0 prints as 6.1, and a level with minor and extra
			// both 0 would print only the major number.
			if (this.extra != 0) {
				return this.major + "." + this.minor + "." + this.extra;
			} else if (this.minor != 0) {
				return this.major + "." + this.minor;
			} else {
				return String.valueOf(this.major);
			}
		}

		@NonNull
		public final String toVersionString() {
			// Always gives all three parts, e.g. 6.1.0, matching a full dependency version string.
			return this.major + "." + this.minor + "." + this.extra;
		}

		FeatureLevel(final int major, final int minor, final int extra) {
			this.major = major;
			this.minor = minor;
			this.extra = extra;
		}
	}
}
