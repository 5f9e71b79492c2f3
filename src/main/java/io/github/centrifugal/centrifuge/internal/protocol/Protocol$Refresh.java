package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$Refresh extends GeneratedMessageLite
        implements Protocol$RefreshOrBuilder {
    private Protocol$Refresh() {}
    public static final int EXPIRES_FIELD_NUMBER = 1;
    private boolean expires_;

    public static final int TTL_FIELD_NUMBER = 2;
    private int ttl_;

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$Refresh();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "expires_",
                        "ttl_",
                };
                String info =
                        "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u0007\u0002\u000b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$Refresh> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$Refresh.class) {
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

    private static final Protocol$Refresh DEFAULT_INSTANCE;
    static {
        Protocol$Refresh defaultInstance = new Protocol$Refresh();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$Refresh.class, defaultInstance);
    }

    private static volatile Parser<Protocol$Refresh> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$RefreshOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
