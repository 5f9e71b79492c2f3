/*
 * Replacement of the maker's payments library (not served anywhere), with only the calls this
 * project makes. The intent it builds opens the payment page of an order (the backend's, or a
 * custom domain's) with the page's settings; the page answers through the activity result, whose
 * data is the redirect URI with the payment's status and invoice id. The backend's address is the
 * system property "privonor.backend.url".
 */
package com.privonor.android.payments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

public final class XPayments {
    public enum PayStationVersion { V3, V4 }

    /** The outcome the payment page reports. */
    public enum Status { COMPLETED, CANCELLED, UNKNOWN }

    /** Told whether the page closed with a result. */
    public interface PayStationClosedCallback {
        void onClosed(boolean isResultOk);
    }

    @Nullable
    private static volatile CustomDomainConfig customDomainConfig;

    private XPayments() {}

    /** The payment page opens on these domains from now on. */
    public static void setCustomDomainConfig(@NonNull CustomDomainConfig config) {
        customDomainConfig = config;
    }

    @NonNull
    public static IntentBuilder createIntentBuilder(@NonNull Context context) {
        return new IntentBuilder(context);
    }

    /** Builds the intent that opens the payment page. */
    public static class IntentBuilder {
        @NonNull
        private final Context context;
        @Nullable
        private AccessToken accessToken;
        private boolean sandbox;
        @Nullable
        private PayStationClosedCallback closedCallback;
        @NonNull
        private String redirectScheme = "app";
        @Nullable
        private String redirectHost;
        @Nullable
        private ActivityType activityType;
        private boolean forceSystemBrowser;
        @Nullable
        private ActivityOrientationLock orientationLock;
        @Nullable
        private TrustedWebActivityImageRef trustedWebActivityImage;

        public IntentBuilder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public IntentBuilder accessToken(@NonNull AccessToken token) {
            accessToken = token;
            return this;
        }

        @NonNull
        public IntentBuilder isSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        @NonNull
        public IntentBuilder setPayStationClosedCallback(@Nullable PayStationClosedCallback callback) {
            closedCallback = callback;
            return this;
        }

        @NonNull
        public IntentBuilder setRedirectUriScheme(@NonNull String scheme) {
            redirectScheme = scheme;
            return this;
        }

        @NonNull
        public IntentBuilder setRedirectUriHost(@NonNull String host) {
            redirectHost = host;
            return this;
        }

        @NonNull
        public IntentBuilder setActivityType(@Nullable ActivityType type) {
            activityType = type;
            return this;
        }

        @NonNull
        public IntentBuilder setForceSystemBrowser(boolean force) {
            forceSystemBrowser = force;
            return this;
        }

        @NonNull
        public IntentBuilder setActivityOrientationLock(@Nullable ActivityOrientationLock lock) {
            orientationLock = lock;
            return this;
        }

        @NonNull
        public IntentBuilder setTrustedWebActivityImage(@Nullable TrustedWebActivityImageRef image) {
            trustedWebActivityImage = image;
            return this;
        }

        /**
         * A VIEW intent of the page for the access token, on the custom domain when one is set
         * for the sandbox or production, else on the backend. Fails without an access token.
         */
        @NonNull
        public Intent build() {
            if (accessToken == null) throw new IllegalStateException("An access token is required");
            final CustomDomainConfig domains = customDomainConfig;
            final PayStationDomainConfig domain = domains != null ? domains.get(PayStationVersion.V4) : null;
            final String customDomain = domain == null ? null : sandbox ? domain.sandboxDomain : domain.productionDomain;
            final String base = customDomain != null ? "https://" + customDomain : System.getProperty("privonor.backend.url");
            if (base == null) throw new IllegalStateException("The backend address is not set (privonor.backend.url)");
            final Uri page = Uri.parse(base + "/paystation").buildUpon()
                    .appendQueryParameter("access_token", accessToken.getToken())
                    .appendQueryParameter("sandbox", String.valueOf(sandbox))
                    .appendQueryParameter("redirect_uri",
                            redirectScheme + "://" + (redirectHost != null ? redirectHost : "xpayment." + context.getPackageName()))
                    .build();
            return new Intent(Intent.ACTION_VIEW, page)
                    .putExtra("activity_type", forceSystemBrowser ? "system" : activityType != null ? activityType.name() : null)
                    .putExtra("orientation_lock", orientationLock != null ? orientationLock.name() : null)
                    .putExtra("twa_image", trustedWebActivityImage != null ? trustedWebActivityImage.toString() : null)
                    .putExtra("closed_callback", closedCallback != null);
        }
    }

    /** What the payment page reported. */
    public static final class Result {
        @Nullable
        private final Status status;
        @Nullable
        private final Long invoiceId;

        /** Null when the page reported no status. */
        @Nullable
        public Status getStatus() {
            return status;
        }

        @Nullable
        public Long getInvoiceId() {
            return invoiceId;
        }

        /**
         * Reads the redirect URI in the data: its "status" ("done" or "completed", "canceled" or
         * "cancelled", else UNKNOWN) and "invoice_id". No data gives no status and no invoice.
         */
        @NonNull
        public static Result fromResultIntent(@Nullable Intent data) {
            final Uri uri = data != null ? data.getData() : null;
            if (uri == null) return new Result(null, null);
            final String status = uri.getQueryParameter("status");
            final String invoice = uri.getQueryParameter("invoice_id");
            return new Result(
                    status == null ? null
                            : status.equals("done") || status.equals("completed") ? Status.COMPLETED
                            : status.equals("canceled") || status.equals("cancelled") ? Status.CANCELLED
                            : Status.UNKNOWN,
                    invoice != null ? Long.valueOf(invoice) : null);
        }

        private Result(@Nullable Status status, @Nullable Long invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }
    }
}
