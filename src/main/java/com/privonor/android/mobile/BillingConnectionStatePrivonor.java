/*
 * Privonor connection states: Disconnected, Connecting, Closed, Connected (which holds a JWT
 * cache) and Authenticated (which wraps a Connected and adds an auth future, managers and an
 * optional purchases query future). Holders move between states by swapping one state reference
 * for another. asConnecting picks out the Connecting state without instanceof. The abstract
 * IConnected and IAuthenticated types let code read the JWT cache, futures and managers from any
 * connected or authenticated state.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Namespace for the Privonor connection states. States are immutable; the with methods return a new
 * state instead of changing one.
 */
@AnyThread
final class BillingConnectionStatePrivonor
{

	/**
	 * Base for the states that can supply a JWT cache; Authenticated reads its cache from the
	 * wrapped Connected instead of storing its own.
	 */
	public static abstract class IConnected extends IBillingConnectionStatePrivonor {

		//======== PACKAGE START ===========//

		@NonNull
		abstract JWTCache getJWTCache();

		//======== PACKAGE END ===========//

	}


	public static final class Authenticated extends IAuthenticated {

		//======== PUBLIC START ===========//

		@NonNull
		public final Connected connected;

		@Override
		@NonNull
		public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
			// Empty until a purchases query future is attached with withPurchasesQueryFuture;
			// passing null there makes it empty again.
			return Optional.ofNullable(purchasesQueryFuture);
		}

		@Override
		@NonNull
		public IAuthenticated withPurchasesQueryFutureI(
			@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
		) {
			// Bridges the abstract IAuthenticated signature to the concrete method, so code
			// holding an IAuthenticated still gets a new copy.
			return withPurchasesQueryFuture(purchasesQueryFuture);
		}

		@NonNull
		public Authenticated withPurchasesQueryFuture(
			@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
		) {
			// Copies every other field unchanged, so the auth future and managers carry over and
			// only the query future differs.
			return new Authenticated(
				connected,
				authFuture,
				eventManager,
				purchaseManager,
				storeManager,
				purchasesQueryFuture
			);
		}

		//======== PUBLIC END ===========//


		//======== PACKAGE START ===========//

		@NonNull
		final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;

		/**
		 * The package entry point always starts with no purchases query future; only the private
		 * constructor accepts one.
		 */
		Authenticated(
			@NonNull Connected connected,
			@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
			@Nullable PrivonorEventManager eventManager,
			@NonNull PrivonorPurchaseManager purchaseManager,
			@NonNull PrivonorStoreManager storeManager
		) {
			this(
				connected,
				authFuture,
				eventManager,
				purchaseManager,
				storeManager,
				null
			);
		}

		/**
		 * Keeps the current purchases query future, so replacing the auth future does not drop a
		 * running query.
		 */
		@NonNull
		Authenticated withAuthFuture(
			@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture
		) {
			return new Authenticated(
				connected,
				authFuture,
				eventManager,
				purchaseManager,
				storeManager,
				purchasesQueryFuture
			);
		}

		@Override
		@NonNull
		CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
			return authFuture;
		}

		@Override
		@NonNull
		Optional<PrivonorEventManager> getEventManager() {
			// The event manager is optional: a null passed to the constructor becomes an empty
			// Optional.
			return Optional.ofNullable(eventManager);
		}

		@Override
		@NonNull
		PrivonorPurchaseManager getPurchaseManager() {
			return purchaseManager;
		}

		@Override
		@NonNull
		PrivonorStoreManager getStoreManager() {
			return storeManager;
		}

		@Override
		@NonNull
		JWTCache getJWTCache() {
			// Delegated rather than stored, so the cache stays the same object as in the Connected
			// state this came from.
			return connected.getJWTCache();
		}

		@Override
		@NonNull
		Connected toConnected() {
			return connected;
		}

		@Override
		@NonNull
		IAuthenticated withAuthFutureI(
			@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture
		) {
			return withAuthFuture(authFuture);
		}

		//======== PACKAGE END ===========//


		//======== PRIVATE START ===========//

		@Nullable private final PrivonorEventManager eventManager;
		@NonNull private final PrivonorPurchaseManager purchaseManager;
		@NonNull private final PrivonorStoreManager storeManager;
		@Nullable public final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

		@NonNull
		public static String getStaticName() {
			// Used by toString and by the joined name list in IAuthenticated.
			return Authenticated.class.getSimpleName();
		}

		private Authenticated(
			@NonNull Connected connected,
			@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
			@Nullable PrivonorEventManager eventManager,
			@NonNull PrivonorPurchaseManager purchaseManager,
			@NonNull PrivonorStoreManager storeManager,
			@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
		) {
			this.connected = connected;
			this.authFuture = authFuture;
			this.eventManager = eventManager;
			this.purchaseManager = purchaseManager;
			this.storeManager = storeManager;
			this.purchasesQueryFuture = purchasesQueryFuture;
		}

		@Override
		@NonNull
		public Optional<Connecting> asConnecting() {
			// Connecting is the only state that returns a value here; every other state, this one
			// included, returns empty.
			return Optional.empty();
		}

		@NonNull
		@Override
		public String toString() {
			return getStaticName();
		}

		//======== PRIVATE END ===========//


	}


	public static final class Closed extends IBillingConnectionStatePrivonor {

		//======== PUBLIC START ===========//

		@NonNull
		public static Closed getInstance() {
			return InstanceHolder.instance;
		}

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private static final class InstanceHolder {

			/**
			 * Created on the first getInstance call; the private constructor keeps this the only
			 * instance.
			 */
			public static final Closed instance = new Closed();

		}


		private Closed() {}

		@Override
		@NonNull
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}

		@NonNull
		@Override
		public String toString() {
			return Closed.class.getSimpleName();
		}

		//======== PRIVATE END ===========//

	}



	public static final class Disconnected extends IBillingConnectionStatePrivonor {

		//======== PUBLIC START ===========//

		@NonNull
		public static Disconnected getInstance() {
			return InstanceHolder.instance;
		}

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private static final class InstanceHolder {

			/**
			 * Same lazy holder pattern as Closed; the private constructor keeps this the only
			 * instance.
			 */
			public static final Disconnected instance = new Disconnected();

		}


		private Disconnected() {}

		@NonNull
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}

		@NonNull
		@Override
		public String toString() {
			return Disconnected.class.getSimpleName();
		}

		//======== PRIVATE END ===========//

	}


	public static final class Connecting extends IBillingConnectionStatePrivonor {

		//======== PUBLIC START ===========//

		@NonNull
		public static Connecting getInstance() {
			return InstanceHolder.instance;
		}

		@NonNull
		public static String getStaticName() { return InstanceHolder.STATIC_NAME; }

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private Connecting() {}

		private static final class InstanceHolder {
			/**
			 * A literal here, where the other states call getSimpleName; it matches this class's
			 * simple name.
			 */
			public static final String STATIC_NAME = "Connecting";

			public static final Connecting instance = new Connecting();

		}

		@NonNull
		@Override
		public Optional<Connecting> asConnecting() {
			// Returns itself, so callers can branch on Connecting and use it without a cast.
			return Optional.of(this);
		}

		@NonNull
		@Override
		public String toString() {
			return getStaticName();
		}

		//======== PRIVATE END ===========//

	}


	/**
	 * Each connection creates its own Connected with its own JWT cache; there is no shared
	 * instance.
	 */
	public static final class Connected extends IConnected {

		//======== PUBLIC START ===========//

		@NonNull
		public static String getStaticName() {
			return Connected.class.getSimpleName();
		}

		//======== PUBLIC END ===========//


		//======== PACKAGE START ===========//

		Connected(@NonNull JWTCache jwtCache) {
			this.jwtCache = jwtCache;
		}

		@Override
		@NonNull
		JWTCache getJWTCache() {
			return jwtCache;
		}

		//======== PACKAGE END ===========//


		//======== PRIVATE START ===========//

		@NonNull
		private final JWTCache jwtCache;

		@NonNull
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}

		@NonNull
		@Override
		public String toString() {
			return getStaticName();
		}

		//======== PRIVATE END ===========//

	}


	public static abstract class IAuthenticated extends IConnected {

		//======== PUBLIC START ===========//

		@NonNull
		public static String getStaticName() {
			// A bracketed list built from the names of the concrete authenticated states,
			// ALL_NAMES, which holds only Authenticated.
			return Internal.ALL_JOINED_NAMES;
		}

		@NonNull
		public abstract IAuthenticated withPurchasesQueryFutureI(
			@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
		);

		@NonNull
		public abstract Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

		//======== PUBLIC END ===========//


		//======== PACKAGE START ===========//

		@NonNull
		abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

		/**
		 * Abstract counterpart of Authenticated.withAuthFuture, so code typed as IAuthenticated
		 * can swap the auth future and get a new state back.
		 */
		@NonNull
		abstract IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);

		@NonNull
		abstract Optional<PrivonorEventManager> getEventManager();

		@NonNull
		abstract PrivonorPurchaseManager getPurchaseManager();

		@NonNull
		abstract PrivonorStoreManager getStoreManager();

		/**
		 * Steps back from an authenticated state to plain Connected while keeping the same JWT
		 * cache.
		 */
		@NonNull
		abstract Connected toConnected();

		//======== PACKAGE END ===========//


		//======== PRIVATE START ===========//

		private static final class Internal {

			/**
			 * Static fields initialise in textual order, so ALL_NAMES must stay above
			 * ALL_JOINED_NAMES, which reads it.
			 */
			@NonNull
			public static final List<String> ALL_NAMES = List.of(
				Authenticated.getStaticName()
			);

			@NonNull
			public static final String ALL_JOINED_NAMES = String.format(
				"[%s]",
				ListUtils.reduceToString(ALL_NAMES, ", ")
			);

		}

		//======== PRIVATE END ===========//

	}

}
