/*
 * Builds an ad player for an ad object by creating a web view container, wiring a bridge and
 * player to it, loading the ad viewer URL and waiting for the player's first load event. Container
 * creation, URL loading and the overall create step each send timing diagnostics through
 * sendDiagnosticEvent. Failures in the first two are captured in a Result, so the failure-time
 * event goes out before the exception is rethrown. If anything fails after the container exists,
 * invoke clears the player stored on the ad object and destroys the player, or the container if no
 * player was created yet.
 */
package com.unity3d.ads.core.domain

import android.util.Base64
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.WebViewContainer
import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdViewerLoadData
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.extensions.elapsedMillis
import com.unity3d.ads.core.extensions.toBase64
import quasavel.v1.AdResponseOuterClass.AdResponse
import quasavel.v1.DiagnosticEventRequestOuterClass.DiagnosticAdType
import quasavel.v1.DiagnosticEventRequestOuterClass.DiagnosticEventType.*
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LoadAdViewer(
    private val getWebViewContainer: GetWebViewContainerUseCase,
    private val getWebViewBridge: GetWebViewBridgeUseCase,
    private val getAdPlayer: GetAdPlayer,
    private val getHandleInvocationsFromAdViewer: HandleInvocationsFromAdViewer,
    private val deviceInfoRepository: DeviceInfoRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent
) {
    /**
     * Times container creation and sends a success or failure timing event, then returns the
     * container or rethrows the captured error.
     */
    private suspend fun createContainer(adObject: AdObject): WebViewContainer {
        return measureTimedValue {
            // Cancellation is passed on instead of being reported as a failure
            try {
                Result.success(getWebViewContainer(adObject.adScope, adObject))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }.let { timedWebViewContainer ->
            sendDiagnosticEvent(
                if (timedWebViewContainer.value.isSuccess) {
                    DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_SUCCESS_TIME
                } else {
                    DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_FAILURE_TIME
                },
                timedWebViewContainer.duration.toDouble(DurationUnit.MILLISECONDS),
                adDataObject = adObject,
            )
            // getOrThrow rethrows a captured failure only after the failure-time event has been
            // sent.
            timedWebViewContainer.value.getOrThrow()
        }
    }

    /**
     * Same timing and reporting pattern as createContainer, applied to loading the viewer URL into
     * the container.
     */
    private suspend fun loadUrl(adObject: AdObject, webViewUrl: String, webViewContainer: WebViewContainer) {
        measureTimedValue {
            // Cancellation is passed on instead of being reported as a failure
            try {
                webViewContainer.loadUrl(webViewUrl)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }.let { timedLoadUrl ->
            sendDiagnosticEvent(
                if (timedLoadUrl.value.isSuccess) {
                    DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_SUCCESS_TIME
                } else {
                    DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_FAILURE_TIME
                },
                timedLoadUrl.duration.toDouble(DurationUnit.MILLISECONDS),
                adDataObject = adObject,
            )
            timedLoadUrl.value.getOrThrow()
        }
    }

    /**
     * By default onCreated stores the player on the ad object as soon as it exists, before loading
     * finishes, which is why the catch block may need to undo it.
     */
    suspend operator fun invoke(
        adObject: AdObject,
        response: AdResponse,
        webViewUrl: String,
        adType: DiagnosticAdType,
        onCreated: (AdPlayer) -> Unit = { adObject.adPlayer = it },
    ): AdPlayer {
        // Created outside the try, so a failure here has nothing to clean up and propagates after
        // its own diagnostic.
        val webViewContainer = createContainer(adObject)
        // Stays null if setup fails before getAdPlayer returns; cleanup then destroys the
        // container directly.
        var adPlayer: AdPlayer? = null

        try {
            // The create-ad-object durations run from here to the first load event and exclude
            // container creation time.
            val startMark = TimeSource.Monotonic.markNow()
            sendDiagnosticEvent(
                DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_STARTED_AD_VIEWER,
                adDataObject = adObject
            )

            val webViewBridge = getWebViewBridge(webViewContainer, adObject.adScope)
            val player = getAdPlayer(webViewBridge, webViewContainer, adObject, adType).also {
                adPlayer = it
                onCreated(it)
            }

            // Impression configuration is serialized to bytes and Base64-encoded with NO_WRAP, so
            // the string has no line breaks; the other two fields go through toBase64.
            val adViewerLoadData = AdViewerLoadData(
                webViewUrl = webViewUrl,
                adData = response.adData.toBase64(),
                impressionConfiguration = Base64.encodeToString(
                    response.impressionConfiguration.toByteArray(),
                    Base64.NO_WRAP
                ),
                adDataRefreshToken = response.adDataRefreshToken.toBase64(),
            )
            adObject.adViewerLoadData = adViewerLoadData

            // Registered before loadUrl, so handlers for the viewer's invocations exist before the
            // page is loaded.
            webViewBridge.setExposedFunctions(
                getHandleInvocationsFromAdViewer(
                    adViewerLoadData.adData,
                    adViewerLoadData.adDataRefreshToken,
                    adViewerLoadData.impressionConfiguration,
                    adObject
                )
            )

            // Forwards every allowed-PII value to the player; collection runs in player.scope and
            // ends with that scope.
            deviceInfoRepository.allowedPii.onEach {
                player.onAllowedPiiChange(it.toByteArray())
            }.launchIn(player.scope)

            loadUrl(adObject, webViewUrl, webViewContainer)

            // Only the first load event is awaited; Error fails the load, and any other event type
            // falls through to success.
            when (val event = player.onLoadEvent.first()) {
                is LoadEvent.Error -> {
                    sendDiagnosticEvent(
                        type = DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_FAILURE_TIME,
                        durationMs = startMark.elapsedMillis(),
                        adDataObject = adObject,
                    )
                    throw AdViewerLoadException(event.message)
                }
            }

            sendDiagnosticEvent(
                type = DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_SUCCESS_TIME,
                durationMs = startMark.elapsedMillis(),
                adDataObject = adObject,
            )
            return player
        } catch (throwable: Throwable) {
            // Identity check clears the reference only if it still points at this attempt's
            // player, leaving any other player untouched.
            if (adObject.adPlayer === adPlayer) {
                adObject.adPlayer = null
            }
            // NonCancellable lets cleanup finish even when the failure is a cancellation.
            withContext(NonCancellable) { adPlayer?.destroy() ?: webViewContainer.destroy() }
            // Rethrows the original throwable, cancellation included, so callers see the real
            // cause.
            throw throwable
        }
    }
}
