/*
 * An immutable record of one external transaction: its header, type, package name, completion
 * time, and its pre-tax and tax amounts, each held as its own price with a currency. Only code in
 * this package can build it. Every field is required and set once in the constructor.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Date;

final class ExternalTransaction {
    @NonNull
    private final ExternalTransactionHeader header;

    @NonNull
    private final ExternalTransactionType type;

    @NonNull
    private final String packageName;

    @NonNull
    private final Date completionTime;

    @NonNull
    private final ExternalTransactionPrice originalPreTaxAmount;

    @NonNull
    private final ExternalTransactionPrice originalTaxAmount;

    @NonNull
    public ExternalTransactionHeader getHeader() {
        return header;
    }

    @NonNull
    public ExternalTransactionType getType() {
        return type;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the stored Date itself; Date is mutable, so a caller that changes it changes this
     * record too.
     */
    @NonNull
    public Date getCompletionTime() {
        return completionTime;
    }

    @NonNull
    public ExternalTransactionPrice getOriginalPreTaxAmount() {
        return originalPreTaxAmount;
    }

    @NonNull
    public ExternalTransactionPrice getOriginalTaxAmount() {
        return originalTaxAmount;
    }

    /**
     * Values are stored as given, with no checks here; the checks live in the create methods of
     * the part types, such as ExternalTransactionPrice.
     */
    ExternalTransaction(@NonNull final ExternalTransactionHeader header,
                        @NonNull final ExternalTransactionType type,
                        @NonNull final String packageName,
                        @NonNull final Date completionTime,
                        @NonNull final ExternalTransactionPrice originalPreTaxAmount,
                        @NonNull final ExternalTransactionPrice originalTaxAmount) {
        this.header = header;
        this.type = type;
        this.packageName = packageName;
        this.completionTime = completionTime;
        this.originalPreTaxAmount = originalPreTaxAmount;
        this.originalTaxAmount = originalTaxAmount;
    }
}
