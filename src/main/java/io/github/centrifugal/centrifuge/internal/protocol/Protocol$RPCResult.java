package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$RPCResult extends GeneratedMessageLite
        implements Protocol$RPCResultOrBuilder {
    private Protocol$RPCResult() {}
    public static final int DATA_FIELD_NUMBER = 1;
    private ByteString data_ = ByteString.EMPTY;

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$RPCResult();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "data_",
                };
                String info =
                        "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\n";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$RPCResult> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$RPCResult.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    private static final Protocol$RPCResult DEFAULT_INSTANCE;
    static {
        Protocol$RPCResult defaultInstance = new Protocol$RPCResult();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$RPCResult.class, defaultInstance);
    }

    private static volatile Parser<Protocol$RPCResult> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$RPCResultOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

}
