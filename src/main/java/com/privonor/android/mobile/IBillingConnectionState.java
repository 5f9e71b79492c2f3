package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A client's connection state. toString gives the state's name.
 */
@AnyThread
public abstract class IBillingConnectionState {
    public abstract boolean isConnecting();

    public abstract boolean isConnected();

    public abstract boolean isDisconnected();

    public abstract boolean isClosed();

    /** Runs the action unless the client is closed. */
    public void ifNotClosed(@NonNull Runnable action) {
        if (!isClosed()) {
            action.run();
        }
    }
}
