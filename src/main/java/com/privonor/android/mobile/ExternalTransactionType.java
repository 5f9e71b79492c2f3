package com.privonor.android.mobile;

/**
 * The kind of an ExternalTransaction. No kind is named yet; the type is carried as is.
 */
enum ExternalTransactionType {
}
