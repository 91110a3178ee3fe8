/*
 * Describes one database column; its Java class and JDBC type code come from passing dataType to
 * SqlTypeMapper.
 */
package com.pelvario.rdb.dto;

import com.pelvario.util.SqlTypeMapper;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ColumnMetadata {
    private String columnName; // 列名
    private String dataType;
    private String columnType; // 数据库原始列类型
    /**
     * For a boolean field starting with is, Lombok names the getter isNullable() and the setter
     * setNullable(); the same holds for isPrimaryKey.
     */
    private boolean isNullable; // 是否允许为空
    private boolean isPrimaryKey; // 是否是主键
    private String defaultValue; // 默认值
    private Integer maxLength; // 最大长度 (对字符串、二进制等)
    private Integer numericPrecision; // 数值精度
    private Integer numericScale; // 数值小数点位数

    /**
     * 获取Java对应的Class类型
     */
    public Class<?> getJavaType() {
        // Reads dataType, not the raw columnType.
        return SqlTypeMapper.getJavaType(dataType);
    }

    /**
     * 获取对应的JDBC类型
     */
    public int getJdbcType() {
        return SqlTypeMapper.getJdbcType(dataType);
    }

    public static ColumnMetadataBuilder builder() {
        return new ColumnMetadataBuilder();
    }
}
