package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$RefreshResult extends GeneratedMessageLite
        implements Protocol$RefreshResultOrBuilder {
    private Protocol$RefreshResult() {}
    public static final int CLIENT_FIELD_NUMBER = 1;
    private String client_ = "";

    public static final int VERSION_FIELD_NUMBER = 2;
    private String version_ = "";

    public static final int EXPIRES_FIELD_NUMBER = 3;
    private boolean expires_;

    public static final int TTL_FIELD_NUMBER = 4;
    private int ttl_;

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$RefreshResult();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "client_",
                        "version_",
                        "expires_",
                        "ttl_",
                };
                String info =
                        "\0\u0004\0\0\u0001\u0004\u0004\0\0\0\u0001\u0208\u0002\u0208\u0003\u0007\u0004\u000b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$RefreshResult> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$RefreshResult.class) {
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

    private static final Protocol$RefreshResult DEFAULT_INSTANCE;
    static {
        Protocol$RefreshResult defaultInstance = new Protocol$RefreshResult();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$RefreshResult.class, defaultInstance);
    }

    private static volatile Parser<Protocol$RefreshResult> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$RefreshResultOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
