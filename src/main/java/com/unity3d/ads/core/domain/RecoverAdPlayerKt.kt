@file:JvmName("RecoverAdPlayerKt")

package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.DeferredAdPlayer

/**
 * True when the render process of this player's WebView is gone. A [DeferredAdPlayer]
 * without a created container is reported as not gone.
 */
public fun AdPlayer.isRenderProcessGone(): Boolean =
    if (this is DeferredAdPlayer) {
        // A missing container or value counts as not gone; `== true` turns null into false.
        createdWebViewContainer?.isRenderProcessGone?.value == true
    } else {
        webViewContainer.isRenderProcessGone.value
    }
