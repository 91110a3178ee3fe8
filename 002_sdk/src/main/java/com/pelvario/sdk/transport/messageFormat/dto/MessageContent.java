/*
 * Body of a cross-network message: type, payload, source zone and send time, plus a static,
 * thread-safe registry from type ids to content classes. The three-argument constructor stamps
 * sendTime with the current time. The no-args constructor leaves it null.
 */
package com.pelvario.sdk.transport.messageFormat.dto;

import com.pelvario.sdk.util.IContent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 跨网消息的内容：类型、内容、来源区与发送时间
 */
@Data
@NoArgsConstructor
public class MessageContent implements IContent {
    /** 消息类型id与内容类的登记 */
    private static final Map<Integer, Class<?>> CONTENT_TYPES = new ConcurrentHashMap<>();

    private Integer type;
    private Object content;
    private Integer from;
    private Long sendTime;
    private Boolean doDBLog = true;

    public MessageContent(Integer type, Object content, Integer from) {
        this.type = type;
        this.content = content;
        this.from = from;
        this.sendTime = System.currentTimeMillis();
    }

    /**
     * A later registration for the same id replaces the earlier class.
     */
    public static void addNewContent(Integer typeId, Class<?> contentClazz) {
        CONTENT_TYPES.put(typeId, contentClazz);
    }
}
