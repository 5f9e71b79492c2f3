package io.github.bratara.centrifuge.internal.protocol;

import com.google.protobuf.MessageLiteOrBuilder;

public interface Protocol$RPCRequestOrBuilder extends MessageLiteOrBuilder {
}
