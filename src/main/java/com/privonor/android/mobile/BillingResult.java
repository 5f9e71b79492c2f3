/*
 * Carries the outcome of a billing operation: a response code, a debug message and a
 * recoverability flag. Results come from the Builder, from public create overloads that format the
 * message and delegate to the Builder, or from a package-private create that sets recoverability
 * directly. forWrongState builds an ERROR result for a wrong connection state. isRecoverable and
 * isSuccessful compare the code against fixed lists through isAnyOf.
 */
package com.privonor.android.mobile;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * BillingResult is returned by the BillingClient in various operations.
 */
@AnyThread
public final class BillingResult {
    @BillingClient.BillingResponseCode
    private final int responseCode;
    @NonNull
    private final String debugMessage;
    @NonNull
    private final Recoverability recoverability;

    /**
     * Codes counted as recoverable whatever the stored flag says.
     */
    @NonNull
    private final static List<Integer> RECOVERABLE_RESPONSE_CODES = asList(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.NETWORK_ERROR);

    @NonNull
    private final static List<Integer> SUCCESSFUL_RESPONSE_CODES = singletonList(BillingClient.BillingResponseCode.OK);

    /**
     * Returns response code of the operation
     */
    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns debug message of the operation if any
     */
    @NonNull
    public String getDebugMessage() {
        return debugMessage;
    }

    @NonNull
    @Override
    public String toString() {
        // The code is turned into a readable name through ResponseCode.fromResponseCode before
        // being joined with the debug message.
        return "Response Code: " + ResponseCode.fromResponseCode(responseCode).toString() + ", Debug Message: " + debugMessage;
    }

    @AnyThread
    public boolean isRecoverable() {
        // True when the result was created with RECOVERABLE, or when its code is
        // SERVICE_DISCONNECTED or NETWORK_ERROR. Results from the Builder carry ABSOLUTE, so for
        // them only the code decides.
        return this.recoverability == Recoverability.RECOVERABLE || isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    @AnyThread
    public boolean isSuccessful() {
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @AnyThread
    public boolean isAnyOf(@NonNull List<Integer> responseCodes) {
        // Each Integer in the list is unboxed for the comparison, so codes match by value rather
        // than by object identity. An empty list gives false.
        return responseCodes.stream().anyMatch(code -> code == getResponseCode());
    }

    private BillingResult(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            @NonNull Recoverability recoverability
    ) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.recoverability = recoverability;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, @NonNull String debugMessage) {
        // Goes through the Builder, so the result is marked ABSOLUTE.
        return newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    @NonNull
    static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            @NonNull Recoverability recoverability
    ) {
        // The only factory that sets recoverability explicitly; it bypasses the Builder.
        return new BillingResult(responseCode, debugMessage, recoverability);
    }

    @NonNull
    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            Object...params
    ) {
        // The message is used as a format string and filled with params before being stored.
        return create(responseCode, StringUtils.format(debugMessage, params));
    }

    @NonNull
    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            @NonNull String debugMessage,
            @Nullable Throwable throwable
    ) {
        // Appends a colon, a line break and the throwable's toString, while a null throwable
        // leaves the message as given. Example: "Failed" with an exception becomes "Failed:", a
        // newline, then the exception text.
        return create(responseCode, StringUtils.format("%s%s", debugMessage, throwable != null ? ":\n" + throwable : ""));
    }

    @NonNull
    static BillingResult forWrongState(@NonNull String prefix, @NonNull String suffix, @NonNull IBillingConnectionState connectionState) {
        // The prefix gains ": Failed due to the" before MiscUtils joins it with the suffix and the
        // connection state.
        return create(BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage(prefix + ": Failed due to the", suffix, connectionState)
        );
    }

    public static final class Builder {

        /**
         * Starts at 0, the int default, when setResponseCode is not called.
         */
        @BillingClient.BillingResponseCode
        private int responseCode;
        /**
         * Defaults to an empty string, so a result built without a message still has one.
         */
        private String debugMessage = "";

        private Builder() {
        }

        @NonNull
        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public Builder setDebugMessage(@NonNull String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        @NonNull
        public BillingResult build() {
            // Every result built here is ABSOLUTE; only the package-private create can produce
            // RECOVERABLE.
            return new BillingResult(responseCode, debugMessage, Recoverability.ABSOLUTE);
        }
    }
}
