/*
 * Maps MySQL column type names to Java classes and JDBC type codes through two static lookup
 * tables that are filled once at class load, and coerces raw values into the mapped Java class.
 * Each lookup strips any parenthesised parameters and lowercases the rest before searching, so
 * null or unknown types fall back to Object.class or Types.OTHER. convertValue builds on
 * getJavaType: it returns values already of the target class unchanged and otherwise parses their
 * toString form. On any parse failure it logs a warning and returns the original value.
 */
package com.pelvario.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

@Component
public class SqlTypeMapper {
    private static final Logger log = LoggerFactory.getLogger(SqlTypeMapper.class);
    
    // MySQL到Java类型映射
    private static final Map<String, Class<?>> TYPE_MAPPING = new HashMap<>();
    
    // MySQL到JDBC类型映射
    private static final Map<String, Integer> JDBC_TYPE_MAPPING = new HashMap<>();
    
    static {
        // 初始化类型映射
        TYPE_MAPPING.put("tinyint", Integer.class);
        TYPE_MAPPING.put("smallint", Integer.class);
        TYPE_MAPPING.put("mediumint", Integer.class);
        // Keys are lowercase base names, and lookups lowercase their input, so mixed-case source
        // types still match.
        TYPE_MAPPING.put("int", Integer.class);
        TYPE_MAPPING.put("bigint", Long.class);
        TYPE_MAPPING.put("float", Float.class);
        TYPE_MAPPING.put("double", Double.class);
        TYPE_MAPPING.put("decimal", BigDecimal.class);
        TYPE_MAPPING.put("char", String.class);
        TYPE_MAPPING.put("varchar", String.class);
        TYPE_MAPPING.put("text", String.class);
        TYPE_MAPPING.put("longtext", String.class);
        TYPE_MAPPING.put("date", Date.class);
        TYPE_MAPPING.put("datetime", Timestamp.class);
        TYPE_MAPPING.put("timestamp", Timestamp.class);
        TYPE_MAPPING.put("time", Time.class);
        TYPE_MAPPING.put("year", Integer.class);
        TYPE_MAPPING.put("binary", byte[].class);
        TYPE_MAPPING.put("varbinary", byte[].class);
        TYPE_MAPPING.put("blob", byte[].class);
        TYPE_MAPPING.put("longblob", byte[].class);
        TYPE_MAPPING.put("enum", String.class);
        TYPE_MAPPING.put("set", String.class);
        TYPE_MAPPING.put("json", String.class);  // JSON类型
        TYPE_MAPPING.put("boolean", Boolean.class);
        TYPE_MAPPING.put("bool", Boolean.class);
        
        // 初始化JDBC类型映射
        JDBC_TYPE_MAPPING.put("tinyint", Types.TINYINT);
        JDBC_TYPE_MAPPING.put("smallint", Types.SMALLINT);
        // java.sql.Types has no mediumint code, so mediumint shares INTEGER with int.
        JDBC_TYPE_MAPPING.put("mediumint", Types.INTEGER);
        JDBC_TYPE_MAPPING.put("int", Types.INTEGER);
        JDBC_TYPE_MAPPING.put("bigint", Types.BIGINT);
        JDBC_TYPE_MAPPING.put("float", Types.FLOAT);
        JDBC_TYPE_MAPPING.put("double", Types.DOUBLE);
        JDBC_TYPE_MAPPING.put("decimal", Types.DECIMAL);
        JDBC_TYPE_MAPPING.put("char", Types.CHAR);
        JDBC_TYPE_MAPPING.put("varchar", Types.VARCHAR);
        // Both text kinds map to LONGVARCHAR, unlike char and varchar.
        JDBC_TYPE_MAPPING.put("text", Types.LONGVARCHAR);
        JDBC_TYPE_MAPPING.put("longtext", Types.LONGVARCHAR);
        JDBC_TYPE_MAPPING.put("date", Types.DATE);
        JDBC_TYPE_MAPPING.put("datetime", Types.TIMESTAMP);
        JDBC_TYPE_MAPPING.put("timestamp", Types.TIMESTAMP);
        JDBC_TYPE_MAPPING.put("time", Types.TIME);
        JDBC_TYPE_MAPPING.put("year", Types.INTEGER);
        JDBC_TYPE_MAPPING.put("binary", Types.BINARY);
        JDBC_TYPE_MAPPING.put("varbinary", Types.VARBINARY);
        JDBC_TYPE_MAPPING.put("blob", Types.BLOB);
        JDBC_TYPE_MAPPING.put("longblob", Types.BLOB);
        JDBC_TYPE_MAPPING.put("enum", Types.VARCHAR);
        JDBC_TYPE_MAPPING.put("set", Types.VARCHAR);
        JDBC_TYPE_MAPPING.put("json", Types.VARCHAR);
        JDBC_TYPE_MAPPING.put("boolean", Types.BOOLEAN);
        JDBC_TYPE_MAPPING.put("bool", Types.BOOLEAN);
    }
    
    /**
     * 将MySQL类型转换为Java类型
     */
    public static Class<?> getJavaType(String mysqlType) {
        // A null type yields Object.class instead of failing in the split below.
        if (mysqlType == null) {
            return Object.class;
        }
        
        // 处理类型参数，如varchar(255) -> varchar
        String baseType = mysqlType.split("\\(")[0].toLowerCase();
        // Example: 'VARCHAR(255)' becomes 'varchar' and maps to String.class, while 'int unsigned'
        // has no parenthesis, keeps its suffix and misses the table.
        Class<?> javaType = TYPE_MAPPING.get(baseType);
        
        if (javaType == null) {
            log.warn("未知的MySQL类型: {}, 使用Object.class", mysqlType);
            return Object.class;
        }
        return javaType;
    }
    
    /**
     * 获取JDBC类型代码
     */
    public static int getJdbcType(String mysqlType) {
        // Null and unknown types both yield Types.OTHER rather than throwing.
        if (mysqlType == null) {
            return Types.OTHER;
        }
        
        // 处理类型参数，如varchar(255) -> varchar
        String baseType = mysqlType.split("\\(")[0].toLowerCase();
        Integer jdbcType = JDBC_TYPE_MAPPING.get(baseType);
        
        if (jdbcType == null) {
            log.warn("未知的MySQL类型: {}, 使用Types.OTHER", mysqlType);
            return Types.OTHER;
        }
        return jdbcType;
    }
    
    /**
     * 将值转换为适当的Java类型值
     */
    public static Object convertValue(Object value, String mysqlType) {
        if (value == null) {
            return null;
        }
        
        try {
            // Unknown and null types resolve to Object.class, so the isInstance check returns any
            // non-null value as is.
            Class<?> targetType = getJavaType(mysqlType);
            
            // 如果已经是目标类型，直接返回
            if (targetType.isInstance(value)) {
                return value;
            }
            
            // 转换字符串为需要的类型
            String stringValue = value.toString();
            
            // The numeric parsers reject text such as '3.0' for Integer, or blank strings, which
            // drops to the catch and returns the input.
            if (targetType == Integer.class) {
                return Integer.parseInt(stringValue);
            } else if (targetType == Long.class) {
                return Long.parseLong(stringValue);
            } else if (targetType == Float.class) {
                return Float.parseFloat(stringValue);
            } else if (targetType == Double.class) {
                return Double.parseDouble(stringValue);
            } else if (targetType == BigDecimal.class) {
                return new BigDecimal(stringValue);
            } else if (targetType == Boolean.class) {
                // Only '1' or 'true' in any case give true; '0' and every other string give false
                // without throwing.
                return "1".equals(stringValue) || "true".equalsIgnoreCase(stringValue);
            } else if (targetType == Date.class) {
                // Date.valueOf accepts only yyyy-[m]m-[d]d, so text with a time part falls to the
                // catch.
                return Date.valueOf(stringValue);
            } else if (targetType == Timestamp.class) {
                // Swapping T for a space lets ISO-style text reach the yyyy-mm-dd hh:mm:ss form
                // that Timestamp.valueOf parses.
                return Timestamp.valueOf(stringValue.replace("T", " "));
            } else if (targetType == Time.class) {
                return Time.valueOf(stringValue);
            } else if (targetType == byte[].class) {
                // 处理二进制类型，假设值已经是Base64编码
                return Base64Utils.decodeFromString(stringValue);
            }
            
            // 默认返回字符串
            return stringValue;
        } catch (Exception e) {
            // Any failure, including a bad Base64 string, is logged and the original object is
            // returned, so callers may receive a value that is not of the mapped class.
            log.warn("类型转换失败, 值: {}, 目标类型: {}, 使用原始值", value, mysqlType);
            return value;
        }
    }
}
