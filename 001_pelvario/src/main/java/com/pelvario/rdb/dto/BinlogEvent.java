/*
 * Holds one binlog change event, with column values before and after the change; Lombok generates
 * accessors and a constructor taking every field.
 */
package com.pelvario.rdb.dto;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Binlog事件实体
 */
@Data
@AllArgsConstructor
public class BinlogEvent {
    /**
     * 事件唯一ID
     */
    private String id;

    /**
     * 数据库名
     */
    private String databaseName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * GTID
     */
    private String gtid;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * 修改前数据
     */
    private Map<String, Object> beforeColumns;

    /**
     * 修改后数据
     */
    private Map<String, Object> afterColumns;

    /**
     * 执行时间
     */
    private Long executeTime;

    /**
     * 接收时间
     */
    private LocalDateTime receiveTime;

    /**
     * Only this constructor assigns a random UUID id and the current local receive time; all other
     * fields stay null until set.
     */
    public BinlogEvent() {
        this.id = UUID.randomUUID().toString();
        this.receiveTime = LocalDateTime.now();
    }
}
