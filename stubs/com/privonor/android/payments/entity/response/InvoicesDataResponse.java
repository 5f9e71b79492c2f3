/*
 * Replacement of the maker's payments library (not served anywhere): the statuses an invoice of a
 * payment goes through, as the payments backend names them in lower case.
 */
package com.privonor.android.payments.entity.response;

import androidx.annotation.NonNull;

public final class InvoicesDataResponse {
    private InvoicesDataResponse() {}

    public enum Status {
        CREATED(false),
        PROCESSING(false),
        DONE(true),
        ERROR(true),
        CANCELED(false),
        UNKNOWN(false);

        private final boolean finished;

        Status(boolean finished) {
            this.finished = finished;
        }

        /** Done or failed: the payment went as far as it will. */
        public boolean isFinishedStatus() {
            return finished;
        }

        /** The status the backend names, e.g. "done"; UNKNOWN for any other name. */
        @NonNull
        public static Status fromValue(@NonNull String value) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(value)) return status;
            }
            return UNKNOWN;
        }
    }
}
