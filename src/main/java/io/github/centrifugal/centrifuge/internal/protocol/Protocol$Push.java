package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Protocol$Push extends GeneratedMessageLite
        implements Protocol$PushOrBuilder {
    private Protocol$Push() {}
    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;

    public static final int CHANNEL_FIELD_NUMBER = 2;
    private String channel_ = "";

    public static final int DATA_FIELD_NUMBER = 3;
    private ByteString data_ = ByteString.EMPTY;

    public static final int PUB_FIELD_NUMBER = 4;
    private Protocol$Publication pub_;

    public static final int JOIN_FIELD_NUMBER = 5;
    private Protocol$Join join_;

    public static final int LEAVE_FIELD_NUMBER = 6;
    private Protocol$Leave leave_;

    public static final int UNSUBSCRIBE_FIELD_NUMBER = 7;
    private Protocol$Unsubscribe unsubscribe_;

    public static final int MESSAGE_FIELD_NUMBER = 8;
    private Protocol$Message message_;

    public static final int SUBSCRIBE_FIELD_NUMBER = 9;
    private Protocol$Subscribe subscribe_;

    public static final int CONNECT_FIELD_NUMBER = 10;
    private Protocol$Connect connect_;

    public static final int DISCONNECT_FIELD_NUMBER = 11;
    private Protocol$Disconnect disconnect_;

    public static final int REFRESH_FIELD_NUMBER = 12;
    private Protocol$Refresh refresh_;


    /**
     * @return The channel.
     */
    public String getChannel() {
        return channel_;
    }

    public boolean hasPub() {
        return pub_ != null;
    }

    public Protocol$Publication getPub() {
        return pub_ == null ? Protocol$Publication.getDefaultInstance() : pub_;
    }


    public boolean hasJoin() {
        return join_ != null;
    }

    public Protocol$Join getJoin() {
        return join_ == null ? Protocol$Join.getDefaultInstance() : join_;
    }

    public boolean hasLeave() {
        return leave_ != null;
    }

    public Protocol$Leave getLeave() {
        return leave_ == null ? Protocol$Leave.getDefaultInstance() : leave_;
    }

    public boolean hasUnsubscribe() {
        return unsubscribe_ != null;
    }

    public Protocol$Unsubscribe getUnsubscribe() {
        return unsubscribe_ == null ? Protocol$Unsubscribe.getDefaultInstance() : unsubscribe_;
    }

    public boolean hasMessage() {
        return message_ != null;
    }

    public Protocol$Message getMessage() {
        return message_ == null ? Protocol$Message.getDefaultInstance() : message_;
    }

    public boolean hasSubscribe() {
        return subscribe_ != null;
    }

    public Protocol$Subscribe getSubscribe() {
        return subscribe_ == null ? Protocol$Subscribe.getDefaultInstance() : subscribe_;
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$Push();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "type_",
                        "channel_",
                        "data_",
                        "pub_",
                        "join_",
                        "leave_",
                        "unsubscribe_",
                        "message_",
                        "subscribe_",
                        "connect_",
                        "disconnect_",
                        "refresh_",
                };
                String info =
                        "\0\f\0\0\u0001\f\f\0\0\0\u0001\f\u0002\u0208\u0003\n\u0004\t\u0005" +
                                "\t\u0006\t\u0007\t\b\t\t\t\n\t\u000b\t\f\t";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$Push> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$Push.class) {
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

    private static final Protocol$Push DEFAULT_INSTANCE;
    static {
        Protocol$Push defaultInstance = new Protocol$Push();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                Protocol$Push.class, defaultInstance);
    }

    public static Protocol$Push getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Protocol$Push> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$PushOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
