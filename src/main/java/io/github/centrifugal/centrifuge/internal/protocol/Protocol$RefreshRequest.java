package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$RefreshRequest extends GeneratedMessageLite
        implements Protocol$RefreshRequestOrBuilder {
    private Protocol$RefreshRequest() {}
    public static final int TOKEN_FIELD_NUMBER = 1;
    private String token_ = "";

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$RefreshRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "token_",
                };
                String info =
                        "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$RefreshRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$RefreshRequest.class) {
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

    private static final Protocol$RefreshRequest DEFAULT_INSTANCE;
    static {
        Protocol$RefreshRequest defaultInstance = new Protocol$RefreshRequest();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$RefreshRequest.class, defaultInstance);
    }

    private static volatile Parser<Protocol$RefreshRequest> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$RefreshRequestOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
