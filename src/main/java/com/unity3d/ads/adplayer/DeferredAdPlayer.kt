/*
 * Defers building an ad player until the first prepare call, then exposes it through the AdPlayer
 * interface. One MutableStateFlow holds the stage: Selected, whose ad can still be replaced, then
 * Loading, then Ready or Failed, while Destroyed can be entered from any stage. Every change goes
 * through a compareAndSet loop, so prepare, refresh, the load callback and destroy can race
 * without losing a step. Show calls and event flows need Ready. Mute, focus and similar
 * notifications go to whatever player has been built so far and are dropped if there is none.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.OfferwallShowEvent
import com.unity3d.ads.core.data.model.ShowEvent
import com.unity3d.services.ads.offerwall.OfferwallEvent
import quasavel.v1.AdResponseOuterClass.AdResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AdPlayer wrapper whose inner display container is created when [prepare] is awaited.
 */
class DeferredAdPlayer(
    override val scope: CoroutineScope,
    initialResponse: AdResponse,
    private val loadAdViewer: suspend (AdResponse, (AdPlayer) -> Unit) -> AdPlayer,
) : AdPlayer {

    @Volatile
    private var loading: Job? = null

    private val stage = MutableStateFlow<Stage>(Stage.Selected(initialResponse))

    /**
     * Non-null once the load callback has recorded a player during Loading, and in Ready.
     */
    private val createdAdPlayer: AdPlayer?
        get() = stage.value.player

    private val readyToShowAdPlayer: AdPlayer?
        get() = stage.value.let { it as? Stage.Ready }?.player

    val createdWebViewContainer: WebViewContainer?
        get() = createdAdPlayer?.webViewContainer

    /**
     * No transition leads back to Selected, so once this becomes true it stays true, including
     * after Failed or Destroyed.
     */
    val isCommittedToShow: Boolean
        get() = stage.value !is Stage.Selected

    val currentAd: AdResponse?
        get() = stage.value.let { it as? Stage.Selected }?.ad

    /**
     * If the compareAndSet loses a race, transform runs again on the newer ad, and only the last
     * result is stored. Returns false and leaves the stage untouched once loading has started.
     */
    fun tryRefresh(transform: (AdResponse) -> AdResponse): Boolean {
        while (true) {
            val previous = stage.value
            val refreshed = previous is Stage.Selected
            val next = when (previous) {
                is Stage.Selected -> Stage.Selected(transform(previous.ad))
                is Stage.Loading,
                is Stage.Ready,
                is Stage.Failed,
                Stage.Destroyed,
                -> previous
            }
            // Stage classes are not data classes, so compareAndSet compares by identity and a
            // freshly built Selected never equals the one that was read.
            if (stage.compareAndSet(previous, next)) {
                return refreshed
            }
        }
    }

    override suspend fun prepare() {
        while (true) {
            val previous = stage.value
            val next = when (previous) {
                is Stage.Selected -> Stage.Loading(previous.ad)
                is Stage.Loading,
                is Stage.Ready,
                is Stage.Failed,
                Stage.Destroyed,
                -> previous
            }
            if (stage.compareAndSet(previous, next)) {
                // Only the caller that wins the Selected to Loading transition starts a load.
                // Concurrent callers skip ahead and wait in awaitAdPlayer.
                if (previous is Stage.Selected) {
                    // coroutineScope suspends until the launched load completes, so the winning
                    // caller resumes only after the stage has settled. Launching still yields a
                    // Job that destroy can cancel.
                    coroutineScope {
                        loading = launch { load(previous.ad) }
                        // If destroy ran between Selected->Loading and assigning [loading], its
                        // loading?.cancel() will have missed this fresh job; cancel it here
                        // post-assignment so the cancel can't be lost in between.
                        if (stage.value is Stage.Destroyed) {
                            loading?.cancel()
                        }
                    }
                }
                break
            }
        }
        // The returned player is discarded. The call throws the Failed cause, or an error if the
        // player was destroyed.
        awaitAdPlayer()
    }

    private suspend fun load(ad: AdResponse) {
        val stage = try {
            // The callback can fire before loadAdViewer returns, which lets destroy and
            // webViewContainer reach a player that is still loading.
            val adPlayer = loadAdViewer(ad) { adPlayer -> onWebViewCreated(adPlayer) }
            Stage.Ready(adPlayer)
        } catch (error: CancellationException) {
            // Read before finishLoading swaps Loading for Failed, which holds no player.
            val recorded = this.stage.value.player
            if (finishLoading(Stage.Failed(error))) {
                // NonCancellable lets the suspending destroy run inside an already cancelled
                // coroutine. If finishLoading returned false, destroy has already released this
                // player itself.
                withContext(NonCancellable) { recorded?.destroy() }
            }
            throw error
        } catch (error: Throwable) {
            Stage.Failed(error)
        }

        // False means destroy already moved the stage out of Loading. A player built after that
        // would never be reached by destroy, so it is released here. A failed load releases the
        // player recorded while Loading, which Failed does not keep.
        val recorded = this.stage.value.player
        if (!finishLoading(stage)) {
            stage.player?.destroy()
        } else if (stage is Stage.Failed) {
            recorded?.destroy()
        }
    }

    /**
     * Records the player only while Loading. In any other stage the call changes nothing.
     */
    private fun onWebViewCreated(player: AdPlayer) {
        while (true) {
            val previous = stage.value
            val next = when (previous) {
                is Stage.Loading -> Stage.Loading(previous.ad, player)
                is Stage.Selected,
                is Stage.Ready,
                is Stage.Failed,
                Stage.Destroyed,
                -> previous
            }
            if (stage.compareAndSet(previous, next)) {
                return
            }
        }
    }

    /**
     * Returns true only when this call performed the Loading to result transition. That outcome
     * decides whether load or destroy releases the player.
     */
    private fun finishLoading(stage: Stage): Boolean {
        while (true) {
            val previous = this.stage.value
            val next = when (previous) {
                is Stage.Loading -> stage
                is Stage.Selected,
                is Stage.Ready,
                is Stage.Failed,
                Stage.Destroyed,
                -> previous
            }
            if (this.stage.compareAndSet(previous, next)) {
                return previous is Stage.Loading
            }
        }
    }

    private suspend fun awaitAdPlayer(): AdPlayer {
        // Suspends until Ready, Failed or Destroyed is reached.
        val settled = stage.first { it !is Stage.Selected && it !is Stage.Loading }
        return when (settled) {
            is Stage.Ready -> settled.player
            is Stage.Failed -> throw settled.cause
            // Selected and Loading cannot pass the filter above; they are listed only so the when
            // stays exhaustive.
            Stage.Destroyed,
            is Stage.Selected,
            is Stage.Loading,
            -> error("AdPlayer was destroyed")
        }
    }

    private fun requireAdPlayer(): AdPlayer {
        return checkNotNull(readyToShowAdPlayer) { "AdPlayer was not prepared before use" }
    }

    /**
     * The flow is cold, so requireAdPlayer runs when it is collected. Collecting before Ready
     * throws IllegalStateException at that point.
     */
    override val onShowEvent: Flow<ShowEvent> = flow {
        emitAll(requireAdPlayer().onShowEvent)
    }

    override val onOfferwallEvent: Flow<OfferwallShowEvent> = flow {
        emitAll(requireAdPlayer().onOfferwallEvent)
    }

    override val onLoadEvent: Flow<LoadEvent> = flow {
        emitAll(requireAdPlayer().onLoadEvent)
    }

    /**
     * Unlike the show calls, this already works during Loading once the callback has recorded a
     * player.
     */
    override val webViewContainer: WebViewContainer
        get() = checkNotNull(createdAdPlayer?.webViewContainer) { "AdPlayer was not prepared before use" }

    override suspend fun requestShow(unityAdsShowOptions: Map<String, Any?>?) {
        // Starts or joins the load and throws on Failed or Destroyed. After that, requireAdPlayer
        // fails only if destroy ran after prepare returned.
        prepare()
        requireAdPlayer().requestShow(unityAdsShowOptions)
    }

    /**
     * These calls do not prepare first, so they throw unless the stage is already Ready.
     */
    override fun dispatchShowCompleted() {
        requireAdPlayer().dispatchShowCompleted()
    }

    override fun show(showOptions: ShowOptions) {
        requireAdPlayer().show(showOptions)
    }

    override suspend fun destroy() {
        // Setting Destroyed before cancelling makes load's finishLoading return false, so load
        // releases any player it finishes afterwards. previous.player is the player recorded
        // during Loading or the Ready player; Failed holds none.
        val previous = stage.getAndUpdate { Stage.Destroyed }
        loading?.cancel()
        previous.player?.destroy()
        super.destroy()
    }

    /**
     * If no player has been created yet, this and the following notifications are dropped, not
     * queued.
     */
    override suspend fun sendMuteChange(isMuted: Boolean) {
        createdAdPlayer?.sendMuteChange(isMuted)
    }

    override suspend fun sendVisibilityChange(isVisible: Boolean) {
        createdAdPlayer?.sendVisibilityChange(isVisible)
    }

    override suspend fun sendFocusChange(isFocused: Boolean) {
        createdAdPlayer?.sendFocusChange(isFocused)
    }

    override suspend fun sendActivityDestroyed() {
        createdAdPlayer?.sendActivityDestroyed()
    }

    override suspend fun sendVolumeChange(volume: Double) {
        createdAdPlayer?.sendVolumeChange(volume)
    }

    override suspend fun sendUserConsentChange(value: ByteArray) {
        createdAdPlayer?.sendUserConsentChange(value)
    }

    override suspend fun sendPrivacyFsmChange(value: ByteArray) {
        createdAdPlayer?.sendPrivacyFsmChange(value)
    }

    override suspend fun onAllowedPiiChange(value: ByteArray) {
        createdAdPlayer?.onAllowedPiiChange(value)
    }

    override suspend fun onBroadcastEvent(event: String) {
        createdAdPlayer?.onBroadcastEvent(event)
    }

    override suspend fun sendOfferwallEvent(event: OfferwallEvent) {
        createdAdPlayer?.sendOfferwallEvent(event)
    }

    /**
     * Only Loading (after the callback fires) and Ready carry a player. The default getter returns
     * null for every other stage.
     */
    private sealed interface Stage {
        val player: AdPlayer?
            get() = null

        class Selected(
            val ad: AdResponse,
        ) : Stage

        class Loading(
            val ad: AdResponse,
            override val player: AdPlayer? = null,
        ) : Stage

        class Ready(
            override val player: AdPlayer,
        ) : Stage

        class Failed(
            val cause: Throwable,
        ) : Stage

        object Destroyed : Stage
    }
}
