/*
 * Google Play connection states as a class hierarchy in which each subclass is one state. The
 * is-methods answer by runtime type, not by a stored flag. Disconnected, Connecting and Closed
 * each expose a shared instance through getInstance, while Connected has none.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
abstract class BillingConnectionStateGooglePlay extends IBillingConnectionState
{

	//======== PUBLIC START ===========//

	@Override
	public boolean isConnecting() {
		// Answers by type, so any Connecting object counts, not only the one getInstance returns.
		return this instanceof Connecting;
	}

	@Override
	public boolean isConnected() {
		return this instanceof Connected;
	}

	@Override
	public boolean isDisconnected() {
		return this instanceof Disconnected;
	}

	@Override
	public boolean isClosed() {
		return this instanceof Closed;
	}

	//======== PUBLIC END ===========//


	//======== PRIVATE START ===========//

	@NonNull
	@Override
	public String toString() {
		// Prints the state's simple class name, for example Connecting.
		return getClass().getSimpleName();
	}

	//======== PRIVATE END ===========//


	public static final class Disconnected extends BillingConnectionStateGooglePlay
	{

		//======== PUBLIC START ===========//

		@NonNull
		public static Disconnected getInstance() {
			return InstanceHolder.INSTANCE;
		}

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private static final class InstanceHolder {
			/**
			 * The holder class is initialised only on the first getInstance call, so the instance
			 * is created lazily and once, by class initialisation.
			 */
			public static final Disconnected INSTANCE = new Disconnected();
		}

		//======== PRIVATE END ===========//

	}


	public static final class Connecting extends BillingConnectionStateGooglePlay
	{

		//======== PUBLIC START ===========//

		@NonNull
		public static Connecting getInstance() { return InstanceHolder.instance; }

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private static final class InstanceHolder {

			public static final Connecting instance = new Connecting();

		}

		//======== PRIVATE END ===========//

	}


	/**
	 * Has no shared instance; each Connected is created with new.
	 */
	public static final class Connected extends BillingConnectionStateGooglePlay {}


	public static final class Closed extends BillingConnectionStateGooglePlay
	{

		//======== PUBLIC START ===========//

		@NonNull
		public static Closed getInstance() {
			return InstanceHolder.INSTANCE;
		}

		//======== PUBLIC END ===========//


		//======== PRIVATE START ===========//

		private static final class InstanceHolder {
			public static final Closed INSTANCE = new Closed();
		}

		//======== PRIVATE END ===========//

	}

}
