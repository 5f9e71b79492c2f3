/*
 * Protobuf-lite view of the refresh result, adding nothing beyond MessageLiteOrBuilder.
 */
package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.MessageLiteOrBuilder;

public interface Protocol$RefreshResultOrBuilder extends MessageLiteOrBuilder {
}
