/*
 * Holds a table's database name, table name, column metadata and primary key names.
 */
package com.pelvario.rdb.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TableSchema {
    private String database           ; // 数据库名称
    private String table              ; // 表名
    private List<ColumnMetadata> columns; // 列元数据列表
    private List<String> primaryKeys; // 主键列表

    //===== 扩展方法====
    /**
     * 根据列名获取列元数据
     */
    public ColumnMetadata getColumn(String columnName) {
        // Linear scan returning the first case-insensitive name match, so with columns ID and id,
        // a lookup of Id returns ID; null if none matches.
        return columns.stream()
                .filter(col -> col.getColumnName().equalsIgnoreCase(columnName))
                .findFirst()
                .orElse(null);
    }

    /**
     * 判断列是否存在
     */
    public boolean hasColumn(String columnName) {
        return getColumn(columnName) != null;
    }

    /**
     * 获取构建器
     */
    public static TableSchemaBuilder builder() {
        return new TableSchemaBuilder();
    }
}
