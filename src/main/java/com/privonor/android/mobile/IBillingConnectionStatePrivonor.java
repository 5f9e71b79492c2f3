package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * A connection state of the Privonor client; the states are in BillingConnectionStatePrivonor and
 * each check below is its class.
 */
@AnyThread
abstract class IBillingConnectionStatePrivonor extends IBillingConnectionState {
	/** Only Connecting returns a value. */
	@NonNull
	public abstract Optional<BillingConnectionStatePrivonor.Connecting> asConnecting();

	@Override
	public boolean isConnecting() {
		return asConnecting().isPresent();
	}

	/** Connected, or authenticated on top of a connection. */
	@Override
	public boolean isConnected() {
		return this instanceof BillingConnectionStatePrivonor.IConnected;
	}

	@Override
	public boolean isDisconnected() {
		return this instanceof BillingConnectionStatePrivonor.Disconnected;
	}

	@Override
	public boolean isClosed() {
		return this instanceof BillingConnectionStatePrivonor.Closed;
	}

	public boolean isAuthenticated() {
		return this instanceof BillingConnectionStatePrivonor.IAuthenticated;
	}
}
