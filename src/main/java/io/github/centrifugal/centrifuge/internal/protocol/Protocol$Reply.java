package io.github.centrifugal.centrifuge.internal.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.InputStream;

public final class Protocol$Reply extends GeneratedMessageLite
        implements Protocol$ReplyOrBuilder {
    private Protocol$Reply() {}

    public static final int ID_FIELD_NUMBER = 1;
    private int id_;

    public static final int ERROR_FIELD_NUMBER = 2;
    private Protocol$Error error_;

    public static final int RESULT_FIELD_NUMBER = 3;
    private ByteString result_ = ByteString.EMPTY;


    public static final int PUSH_FIELD_NUMBER = 4;
    private Protocol$Push push_;

    public static final int CONNECT_FIELD_NUMBER = 5;
    private Protocol$ConnectResult connect_;

    public static final int SUBSCRIBE_FIELD_NUMBER = 6;
    private Protocol$SubscribeResult subscribe_;

    public static final int UNSUBSCRIBE_FIELD_NUMBER = 7;
    private Protocol$UnsubscribeResult unsubscribe_;

    public static final int PUBLISH_FIELD_NUMBER = 8;
    private Protocol$PublishResult publish_;

    public static final int PRESENCE_FIELD_NUMBER = 9;
    private Protocol$PresenceResult presence_;

    public static final int PRESENCE_STATS_FIELD_NUMBER = 10;
    private Protocol$PresenceStatsResult presenceStats_;

    public static final int HISTORY_FIELD_NUMBER = 11;
    private Protocol$HistoryResult history_;

    public static final int PING_FIELD_NUMBER = 12;
    private Protocol$PingResult ping_;

    public static final int RPC_FIELD_NUMBER = 13;
    private Protocol$RPCResult rpc_;

    public static final int REFRESH_FIELD_NUMBER = 14;
    private Protocol$RefreshResult refresh_;

    public static final int SUB_REFRESH_FIELD_NUMBER = 15;
    private Protocol$SubRefreshResult subRefresh_;

    /**
     * @return The id.
     */
    public int getId() {
        return id_;
    }

    /**
     * @return The error.
     */
    public Protocol$Error getError() {
        return error_ == null ? Protocol$Error.getDefaultInstance() : error_;
    }

    public boolean hasPush() {
        return push_ != null;
    }
    /**
     * @return The push.
     */
    public Protocol$Push getPush() {
        return push_ == null ? Protocol$Push.getDefaultInstance() : push_;
    }

    public Protocol$ConnectResult getConnect() {
        return connect_ == null ? Protocol$ConnectResult.getDefaultInstance() : connect_;
    }

    public static Protocol$Reply parseDelimitedFrom(InputStream input) {
        try {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protocol$Reply();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "id_",
                        "error_",
                        "result_",
                        "push_",
                        "connect_",
                        "subscribe_",
                        "unsubscribe_",
                        "publish_",
                        "presence_",
                        "presenceStats_",
                        "history_",
                        "ping_",
                        "rpc_",
                        "refresh_",
                        "subRefresh_",
                };
                String info =
                        "\u0000\u000f\u0000\u0000\u0001\u000f\u000f\u0000\u0000\u0000\u0001\u000b\u0002\t\u0003\n\u0004\t\u0005" +
                                "\t\u0006\t\u0007\t\b\t\t\t\n\t\u000b\t\f\t\r\t\u000e\t\u000f\t";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protocol$Reply> parser = PARSER;
                if (parser == null) {
                    synchronized (Protocol$Reply.class) {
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

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final Protocol$Reply DEFAULT_INSTANCE;
    static {
        Protocol$Reply defaultInstance = new Protocol$Reply();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(Protocol$Reply.class, defaultInstance);
    }

    private static volatile Parser<Protocol$Reply> PARSER;

    public static final class Builder extends
            GeneratedMessageLite.Builder implements
            Protocol$ReplyOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

}
