/*
 * Reads a table's column definitions from MySQL's INFORMATION_SCHEMA through JdbcTemplate and
 * caches the resulting TableSchema under the database and table name. A lookup loads the schema on
 * the first miss and reuses the cached entry after that. refreshTableSchema reloads one table, and
 * a scheduled task empties the whole cache so later lookups load fresh data.
 */
package com.pelvario.rdb.extract;

import com.pelvario.rdb.dto.ColumnMetadata;
import com.pelvario.rdb.dto.TableSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 表结构元数据服务
 * 从MySQL information_schema获取表结构并缓存
 */
@Service
public class TableSchemaService {

    private static final Logger log = LoggerFactory.getLogger(TableSchemaService.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // 表结构缓存: database.table -> TableSchema
    private final Map<String, TableSchema> schemaCache = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        log.info("初始化表结构缓存服务");
    }

    /**
     * 获取表结构（带缓存）
     * @param database 数据库名
     * @param table 表名
     * @return 表结构
     */
    public TableSchema getTableSchema(String database, String table) {
        String cacheKey = database + "." + table;

        // computeIfAbsent runs the load at most once per key, even under concurrent calls. If the
        // load throws, nothing is stored, so the next call tries again.
        return schemaCache.computeIfAbsent(cacheKey, k -> loadTableSchema(database, table));
    }

    /**
     * 加载表结构
     * @param database 数据库名
     * @param table 表名
     * @return 表结构
     */
    private TableSchema loadTableSchema(String database, String table) {
        try {
            // Columns are ordered by ORDINAL_POSITION, so both the column list and the primary-key
            // list follow the table's definition order; a composite key on (a, b) comes out as [a,
            // b].
            String sql = "SELECT " +
                    "COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, " +
                    "IS_NULLABLE, COLUMN_KEY, COLUMN_DEFAULT, " +
                    "CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE " +
                    "FROM INFORMATION_SCHEMA.COLUMNS " +
                    "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? " +
                    "ORDER BY ORDINAL_POSITION";

            // Only the exact strings YES and PRI count as true; anything else, NULL included,
            // gives false. getInt returns 0 for SQL NULL, so maxLength is 0 for non-character
            // columns, and precision and scale are 0 where the type has none.
            List<ColumnMetadata> columns = jdbcTemplate.query(sql,
                    new Object[]{database, table},
                    (rs, rowNum) -> ColumnMetadata.builder()
                            .columnName(rs.getString("COLUMN_NAME"))
                            .dataType(rs.getString("DATA_TYPE"))
                            .columnType(rs.getString("COLUMN_TYPE"))
                            .isNullable("YES".equals(rs.getString("IS_NULLABLE")))
                            .isPrimaryKey("PRI".equals(rs.getString("COLUMN_KEY")))
                            .defaultValue(rs.getString("COLUMN_DEFAULT"))
                            .maxLength(rs.getInt("CHARACTER_MAXIMUM_LENGTH"))
                            .numericPrecision(rs.getInt("NUMERIC_PRECISION"))
                            .numericScale(rs.getInt("NUMERIC_SCALE"))
                            .build()
            );

            // 提取主键列
            List<String> primaryKeys = columns.stream()
                    .filter(ColumnMetadata::isPrimaryKey)
                    .map(ColumnMetadata::getColumnName)
                    .collect(Collectors.toList());

            // A table that does not exist gives an empty column list rather than an error, and
            // that empty schema is cached like any other.
            TableSchema schema = TableSchema.builder()
                    .database(database)
                    .table(table)
                    .columns(columns)
                    .primaryKeys(primaryKeys)
                    .build();

            log.info("加载表结构: {}.{}, 列数: {}, 主键: {}", database, table, columns.size(), primaryKeys);
            return schema;

        } catch (Exception e) {
            log.error("加载表结构失败: {}.{}", database, table, e);
            throw new RuntimeException("无法加载表结构: " + database + "." + table, e);
        }
    }

    /**
     * 手动刷新表结构
     * @param database 数据库名
     * @param table 表名
     */
    public void refreshTableSchema(String database, String table) {
        String cacheKey = database + "." + table;
        // Removing the entry first makes getTableSchema run a fresh query instead of returning the
        // cached one. If that reload throws, the table stays uncached and the log line is skipped.
        schemaCache.remove(cacheKey);
        getTableSchema(database, table); // 重新加载
        log.info("刷新表结构缓存: {}", cacheKey);
    }

    /**
     * 定时清空表结构缓存，下次访问时重新加载
     */
    @Scheduled(fixedRate = 300000) // 每5分钟
    public void refreshAllSchemas() {
        log.info("开始刷新所有表结构缓存");
        // Clearing only drops entries. Nothing is reloaded until the next getTableSchema call for
        // each key.
        schemaCache.clear();
    }
}
