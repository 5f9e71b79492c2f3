/*
 * Reports a failed ad load to the backend as a load_error operative event, but only for failures
 * that errorTypeFor maps to an error type. invoke serializes an error-data message built from the
 * failure and the optional load context, then passes it to getOperativeEventApi along with the ad
 * object's tracking token, an empty token when there is no ad object, the player server id and a
 * banner format flag. Sending is best effort: failures are logged, and only cancellation
 * propagates.
 */
package com.unity3d.ads.core.domain.events

import com.google.protobuf.ByteString
import com.unity3d.ads.core.data.model.AssetCacheTracker
import com.unity3d.ads.core.data.model.LoadResult
import com.unity3d.ads.core.data.model.exception.GatewayException
import com.unity3d.ads.core.data.model.exception.UnityAdsNetworkException
import com.unity3d.ads.core.domain.LoadContext
import com.unity3d.ads.core.extensions.elapsedMillis
import com.unity3d.ads.core.log.Logger
import quasavel.v1.AdFormatOuterClass.AdFormat
import quasavel.v1.OperativeEventErrorDataKt
import quasavel.v1.OperativeEventRequestOuterClass.OperativeEventErrorType
import quasavel.v1.OperativeEventRequestOuterClass.OperativeEventType
import quasavel.v1.operativeEventErrorData
import java.util.concurrent.CancellationException

internal class SendLoadErrorEvent(
    private val getOperativeEventApi: GetOperativeEventApi,
    private val logger: Logger,
) {
    suspend operator fun invoke(
        failure: LoadResult.Failure,
        opportunityId: ByteString,
        loadContext: LoadContext?,
        isBanner: Boolean,
    ) {
        // A null type means nothing is sent at all. For example, reason "timeout_initialization"
        // maps to TIMEOUT, while reason "foo" returns here.
        val errorType = errorTypeFor(failure) ?: return
        val adObject = loadContext?.adObject

        try {
            getOperativeEventApi(
                OperativeEventType.OPERATIVE_EVENT_TYPE_LOAD_ERROR,
                opportunityId,
                adObject?.trackingToken ?: ByteString.EMPTY,
                operativeEventErrorData {
                    this.errorType = errorType
                    message = failure.messageFor()
                    // Optional fields are set only when a value exists, so absent values keep the
                    // message's defaults instead of being written as empty.
                    failure.errorToken?.let { errorToken = it }
                    loadContext?.startTime?.let {
                        // Load time is the elapsed milliseconds since the load context's start
                        // time, as computed by elapsedMillis.
                        loadTimeMs = it.elapsedMillis().toLong()
                    }
                    // Cache details are included only when the ad object has a tracker and its
                    // snapshot is non-null.
                    adObject?.assetCacheTracker?.snapshot()?.let { setAssetCache(it) }
                }.toByteString(),
                adObject?.playerServerId,
                if (isBanner) AdFormat.AD_FORMAT_BANNER else null,
            )
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // logged by the generic handler below as a send failure.
            throw ex
        } catch (ex: Exception) {
            // Any other error is swallowed after logging, so a failed send never fails the caller.
            logger.error("Failed to send load_error operative event", ex)
        }
    }

    /**
     * When a throwable is present, its message always wins. A throwable with a null message yields
     * "" even if reasonDebug is set. Without a throwable, reasonDebug is used, then message, then
     * "".
     */
    private fun LoadResult.Failure.messageFor(): String = throwable?.let { it.message ?: "" }
        ?: reasonDebug
        ?: message
        ?: ""

    /**
     * Copies only the snapshot fields that are non-null. Byte size and caching time are converted
     * to Long, and the file counts are converted to Int.
     */
    private fun OperativeEventErrorDataKt.Dsl.setAssetCache(
        assetCache: AssetCacheTracker.Snapshot,
    ) {
        assetCache.cacheHit?.let { cacheHit = it }
        assetCache.cachedAssetSizeBytes?.let { cachedAssetSizeBytes = it.toLong() }
        assetCache.cachingTimeMs?.let { cachingTimeMs = it.toLong() }
        assetCache.mandatoryFilesRequested?.let { mandatoryFilesRequested = it.toInt() }
        assetCache.mandatoryFilesCached?.let { mandatoryFilesCached = it.toInt() }
    }

    companion object {
        /**
         * Maps the [LoadResult.Failure.reason] of a load failure to the [OperativeEventErrorType]
         * reported to the backend. Returns null for a non-gateway [UnityAdsNetworkException]
         * or an unknown reason; the caller then sends nothing.
         */
        fun errorTypeFor(failure: LoadResult.Failure): OperativeEventErrorType? {
            val throwable = failure.throwable
            // A GatewayException is a network exception but is not skipped here; it falls through
            // to the reason mapping below.
            if (throwable is UnityAdsNetworkException && throwable !is GatewayException) return null
            // Reason strings must match exactly; for example, "webview_assets_cache" maps to
            // DOWNLOAD_FAILED.
            return when (failure.reason) {
                "timeout", "timeout_initialization" -> OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_TIMEOUT
                "asset_cache", "webview_assets_cache", "no_webview_entry_point", "invalid_url" ->
                    OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_DOWNLOAD_FAILED
                "gateway" -> OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_GATEWAY
                "invalid_admarkup" -> OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_INVALID_AD_MARKUP
                "adviewer" -> OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_AD_VIEWER
                else -> null
            }
        }
    }
}
