/*
 * Shared numeric constants: small Integer flags compared with equals, the five-minute token
 * window, and mqtt compression and message type codes.
 */
package com.ho.common.tools.constant;

/**
 * 公共常量
 */
public class CommonConstant {

    /**
     * These are Integer objects, so callers write CommonConstant.ONE.equals(flag), which gives
     * false for a null flag instead of throwing.
     */
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;

    /**
     * token 的有效时间段（5分钟）
     */
    public static final long FIVE_MINUTE_MS = 300000L;

    /**
     * mqtt 消息是否压缩
     */
    public static class MQTT_ISZIP {
        public static final Integer NOT_IS = 0;
    }

    /**
     * mqtt 消息类型
     */
    public static class MQTT_DATATYPE {
        public static final Integer READ_ALL_REQUEST = 100;
        public static final Integer READ_RESPONSE = 101;
        public static final Integer HEARTBEAT_DETECTION = 102;
        public static final Integer WRITE_RESPONSE = 103;
        public static final Integer PUSH_TIMING = 104;
        public static final Integer BURST = 105;
        public static final Integer EVENT_PUSH = 106;
        public static final Integer DISCONNECT = 107;
    }
}
