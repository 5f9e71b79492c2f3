package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$RPCRequest extends GeneratedMessageLite
        implements Protocol$RPCRequestOrBuilder {
    private Protocol$RPCRequest() {}
    public static final int DATA_FIELD_NUMBER = 1;
    private ByteString data_ = ByteString.EMPTY;

    public static final int METHOD_FIELD_NUMBER = 2;
    private String method_ = "";

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$RPCRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "data_",
                        "method_",
                };
                String info =
                        "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\n\u0002\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$RPCRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$RPCRequest.class) {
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

    private static final Protocol$RPCRequest DEFAULT_INSTANCE;
    static {
        Protocol$RPCRequest defaultInstance = new Protocol$RPCRequest();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$RPCRequest.class, defaultInstance);
    }

    private static volatile Parser<Protocol$RPCRequest> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$RPCRequestOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

}
