package com.unity3d.ads.core.domain

import quasavel.v1.InitializationRequestOuterClass.InitializationRequest

/**
 * Provides [InitializationRequest] object to the consumer.
 * The provided object contains in-progress request. If request is done, and no new requests are coming, the request
 * can be taken from latest field. If a new request is expected to come, caller can wait until the request is finished.
 */
public interface SharedInitializationRequestPayload {

    /**
     * Returns current request object if there is any request for this payload at the moment.
     */
    public fun latest(): InitializationRequest?

    /**
     * Waits until an initialization payload is ready and returns its value.
     */
    public suspend fun build(): InitializationRequest
}
