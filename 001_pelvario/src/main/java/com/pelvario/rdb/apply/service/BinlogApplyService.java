/*
 * Replays row change events onto a target relational database as parameterised INSERT, UPDATE and
 * DELETE statements. applyBinlogEvent loads the table schema and dispatches on the event type. The
 * matching apply method builds SQL text that starts with a GTID assignment, opens its own
 * connection from the DataSource, and binds values through the set*Parameters helpers. Each SQL
 * builder and its binder must walk the same columns in the same order: parameter 1 is the GTID and
 * row values start at 2. Rows are found by primary key, or by every before-image column plus LIMIT
 * 1 when the table has no key.
 */
package com.pelvario.rdb.apply.service;

import com.pelvario.rdb.dto.BinlogEvent;
import com.pelvario.rdb.dto.ColumnMetadata;
import com.pelvario.rdb.dto.TableSchema;
import com.pelvario.rdb.extract.TableSchemaService;
import com.pelvario.util.SqlTypeMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * binlog同步服务，用于根据传入的binlog事件，在目标RDB中进行增删改操作
 */
@Service
public class BinlogApplyService {

    private static final Logger log = LoggerFactory.getLogger(BinlogApplyService.class);

    @Autowired
    private TableSchemaService schemaService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    private DataSource dataSource;

    /**
     * Maps "database.table" to a primary key column name and is filled lazily by getPrimaryKey.
     * ConcurrentHashMap lets concurrent callers share it without extra locking.
     */
    private final Map<String, String> tablePrimaryKeyCache = new ConcurrentHashMap<>();

    /**
     * 应用binlog事件到目标数据库
     *
     * @param event binlog事件
     */
    @Transactional(rollbackFor = Exception.class)
    public void applyBinlogEvent(BinlogEvent event) {
        // Every failure is logged and rethrown unchecked so the transactional proxy rolls back.
        // This includes the NullPointerException that a switch on a null event type raises.
        try {
            // 获取表结构信息
            TableSchema schema = schemaService.getTableSchema(
                    event.getDatabaseName(), event.getTableName());

            // 根据事件类型执行相应操作
            switch (event.getEventType()) {
                // Event types match only as exact upper-case strings; "insert" falls to the
                // default branch.
                case "INSERT":
                    applyInsert(event, schema);
                    break;

                case "UPDATE":
                    applyUpdate(event, schema);
                    break;

                case "DELETE":
                    applyDelete(event, schema);
                    break;

                // Any other type runs no SQL. It only logs a warning and then reaches the success
                // log below.
                default:
                    log.warn("未知的事件类型: {}", event.getEventType());
            }

            log.info("成功应用binlog事件: {}.{} {}", event.getDatabaseName(), event.getTableName(), event.getEventType());

        } catch (Exception e) {
            log.error("应用binlog事件失败: {}", event, e);
            throw new RuntimeException("应用binlog失败", e);
        }
    }

    /**
     * 应用INSERT事件
     */
    private void applyInsert(BinlogEvent event, TableSchema schema) {
        // Every column in the after image is written, with or without metadata, just as
        // setParameters binds every entry. Example: after {id=5, name="a"} gives "SET GTID_NEXT=
        // ?;INSERT INTO `db`.`t` (`id`, `name`) VALUES (?, ?)", bound as gtid, 5, "a" in map
        // order.
        Map<String, Object> columns = event.getAfterColumns();
        // SET GTID_NEXT is placed before the DML in the same statement text, so the change is
        // recorded under the source GTID. The GTID is parameter 1, so the DML values start at 2.
        String sql = gtidSqlGenerator(event.getGtid());
        sql+=buildInsertSql(schema, columns);

        // Each apply method takes a new connection from the DataSource, and try-with-resources
        // closes it and the statement when the block ends.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, event.getGtid());
            // 设置参数
            setParameters(pstmt, columns, schema);

            int affectedRows = pstmt.executeUpdate();
            log.debug("INSERT成功, 表: {}.{}, 影响行数: {}",
                    event.getDatabaseName(), event.getTableName(), affectedRows);

        } catch (Exception e) {
            // The failure is logged with the full SQL text and wrapped; applyBinlogEvent then
            // wraps it a second time.
            log.error("INSERT执行失败: {}", sql, e);
            throw new RuntimeException("INSERT失败", e);
        }
    }

    /**
     * 应用UPDATE事件
     */
    private void applyUpdate(BinlogEvent event, TableSchema schema) {
        // The before image locates the target row through whereColumns; the after image supplies
        // the SET values.
        Map<String, Object> before = event.getBeforeColumns();
        Map<String, Object> after = event.getAfterColumns();
        String sql = gtidSqlGenerator(event.getGtid());
        sql+=buildUpdateSql(schema, before, after);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, event.getGtid());
            // 设置参数（UPDATE参数 + WHERE条件参数）
            setUpdateParameters(pstmt, before, after, schema);

            int affectedRows = pstmt.executeUpdate();
            log.debug("UPDATE成功, 表: {}.{}, 影响行数: {}",
                    event.getDatabaseName(), event.getTableName(), affectedRows);

        } catch (Exception e) {
            log.error("UPDATE执行失败: {}", sql, e);
            throw new RuntimeException("UPDATE失败", e);
        }
    }

    /**
     * 应用DELETE事件
     */
    private void applyDelete(BinlogEvent event, TableSchema schema) {
        // The row to delete is matched by whereColumns values taken from the before image.
        Map<String, Object> columns = event.getBeforeColumns();
        String sql = gtidSqlGenerator(event.getGtid());
        sql+=buildDeleteSql(schema, columns);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, event.getGtid());
            // 设置WHERE参数
            setWhereParameters(pstmt, columns, schema);

            int affectedRows = pstmt.executeUpdate();
            log.debug("DELETE成功, 表: {}.{}, 影响行数: {}",
                    event.getDatabaseName(), event.getTableName(), affectedRows);

        } catch (Exception e) {
            log.error("DELETE执行失败: {}", sql, e);
            throw new RuntimeException("DELETE失败", e);
        }
    }

    /**
     * 获取完整表名
     */
    private String getFullTableName(BinlogEvent event) {
        // Joins database and table with a dot, the same form getPrimaryKey uses as its cache key.
        return event.getDatabaseName() + "." + event.getTableName();
    }

    /**
     * 获取表主键
     */
    private String getPrimaryKey(String database, String table) {
        String cacheKey = database + "." + table;
        // computeIfAbsent runs the lookup at most once per table while it succeeds. If the lookup
        // throws, nothing is stored and the next call tries again.
        return tablePrimaryKeyCache.computeIfAbsent(cacheKey, k -> {
            // 查询information_schema获取主键信息
            String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS " +
                    "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_KEY = 'PRI'";

            try {
                // queryForObject needs exactly one row. A composite key (several PRI rows) or no
                // key at all throws, which sends control to the fallback.
                return jdbcTemplate.queryForObject(sql, String.class, database, table);
            } catch (Exception e) {
                log.warn("无法获取表主键，使用第一列作为主键: {}", cacheKey);
                // The fallback takes a single column through LIMIT 1 with no ORDER BY. An unknown
                // table throws here too, and that exception leaves computeIfAbsent.
                return jdbcTemplate.queryForObject(
                        "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS " +
                                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? LIMIT 1",
                        String.class, database, table);
            }
        });
    }


    /**
     * The GTID is bound as parameter 1: gtid "abc:7" runs as "SET GTID_NEXT= 'abc:7';".
     */
    private String gtidSqlGenerator(String gtid){
        // The gtid argument is not written into the text. Its value reaches the server only
        // through setString on parameter 1 in each apply method.
        return "SET GTID_NEXT= ?;";
    }

    /**
     * 定位行的列：主键；没有主键的表用前镜像中的全部列
     */
    private List<String> whereColumns(TableSchema schema, Map<String, Object> before) {
        // A non-empty key list is returned as it is, so its order fixes the WHERE order. Example:
        // a table with no key and before {a=1, b=null} gives columns a and b, in before's key
        // order.
        return schema.getPrimaryKeys().isEmpty() ? new ArrayList<>(before.keySet()) : schema.getPrimaryKeys();
    }

    /**
     * 构建INSERT SQL
     */
    private String buildInsertSql(TableSchema schema, Map<String, Object> columns) {
        StringBuilder sql = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();

        sql.append("INSERT INTO `").append(schema.getDatabase())
                .append("`.`").append(schema.getTable())
                .append("` (");

        boolean first = true;
        // The column list follows columns.keySet(), and setParameters walks the same map again
        // through entrySet. The orders agree because the map is not changed between the two walks.
        for (String column : columns.keySet()) {
            if (first) {
                sql.append("`").append(column).append("`");
                placeholders.append("?");
                first = false;
            } else {
                sql.append(", `").append(column).append("`");
                placeholders.append(", ?");
            }
        }

        // An empty after image gives empty column and value lists, "() VALUES ()".
        sql.append(") VALUES (").append(placeholders).append(")");
        return sql.toString();
    }

    /**
     * 构建UPDATE SQL
     */
    private String buildUpdateSql(TableSchema schema,
                                  Map<String, Object> before,
                                  Map<String, Object> after) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE `").append(schema.getDatabase())
                .append("`.`").append(schema.getTable())
                .append("` SET ");

        // SET部分
        boolean first = true;
        // Columns with no metadata are left out. setUpdateParameters must apply the same
        // filter in the same order, or values land in the wrong placeholders.
        for (String column : after.keySet()) {
            // 主键列也写入，源端改了主键时目标行随之改
            ColumnMetadata colMeta = schema.getColumn(column);
            if (colMeta != null) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append("`").append(column).append("` = ?");
                first = false;
            }
        }

        // WHERE部分 - 使用主键，无主键时用前镜像的全部列
        sql.append(" WHERE ");
        first = true;
        // The row is matched by the before image's values of whereColumns, NULL-safe. Example: with
        // key id and after {id, name, age}, this gives "SET `id` = ?, `name` = ?, `age` = ? WHERE
        // `id` <=> ?". id, name and age are bound from after, then id from before.
        for (String pk : whereColumns(schema, before)) {
            if (!first) {
                sql.append(" AND ");
            }
            // <=> is MySQL's NULL-safe equality, so a before value of null matches a NULL cell,
            // where = would match no row.
            sql.append("`").append(pk).append("` <=> ?");
            first = false;
        }
        // LIMIT 1 is added only when there is no primary key, since several identical rows could
        // then match the full before image.
        if (schema.getPrimaryKeys().isEmpty()) {
            sql.append(" LIMIT 1"); // 一个行事件只改一行
        }

        return sql.toString();
    }

    /**
     * 构建DELETE SQL
     */
    private String buildDeleteSql(TableSchema schema, Map<String, Object> columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM `").append(schema.getDatabase())
                .append("`.`").append(schema.getTable())
                .append("` WHERE ");

        boolean first = true;
        // Composite keys are joined with AND in whereColumns order, the same order
        // setWhereParameters binds them.
        for (String pk : whereColumns(schema, columns)) {
            if (!first) {
                sql.append(" AND ");
            }
            sql.append("`").append(pk).append("` <=> ?");
            first = false;
        }
        if (schema.getPrimaryKeys().isEmpty()) {
            sql.append(" LIMIT 1"); // 一个行事件只删一行
        }

        return sql.toString();
    }

    /**
     * 设置WHERE参数
     */
    private void setWhereParameters(PreparedStatement pstmt,
                                    Map<String, Object> columns,
                                    TableSchema schema) throws SQLException {
        int paramIndex = 2; // 1 is the GTID
        for (String pk : whereColumns(schema, columns)) {
            // When the table has keys, a key missing from the before image comes back as null and
            // is bound as SQL NULL; with no key, every column is taken from this same map.
            Object value = columns.get(pk);
            ColumnMetadata colMeta = schema.getColumn(pk);
            setParameter(pstmt, paramIndex++, value, colMeta);
        }
    }

    /**
     * 设置UPDATE参数
     */
    private void setUpdateParameters(PreparedStatement pstmt,
                                     Map<String, Object> before,
                                     Map<String, Object> after,
                                     TableSchema schema) throws SQLException {
        int paramIndex = 2; // 1 is the GTID

        // 设置SET部分的参数（来自after）
        for (String column : after.keySet()) {
            ColumnMetadata colMeta = schema.getColumn(column);
            if (colMeta != null) {
                Object value = after.get(column);
                setParameter(pstmt, paramIndex++, value, colMeta);
            }
        }

        // 设置WHERE部分的参数（来自before，通常是主键）
        for (String pk : whereColumns(schema, before)) {
            Object value = before.get(pk);
            ColumnMetadata colMeta = schema.getColumn(pk);
            setParameter(pstmt, paramIndex++, value, colMeta);
        }
    }

    /**
     * 设置INSERT参数
     */
    private void setParameters(PreparedStatement pstmt,
                               Map<String, Object> columns,
                               TableSchema schema) throws SQLException {
        int paramIndex = 2; // 1 is the GTID

        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            String columnName = entry.getKey();
            Object value = entry.getValue();

            // A column with no metadata gets null here, and setParameter then binds it without a
            // type.
            ColumnMetadata colMeta = schema.getColumn(columnName);
            setParameter(pstmt, paramIndex++, value, colMeta);
        }
    }

    /**
     * 设置单个参数
     */
    private void setParameter(PreparedStatement pstmt,
                              int paramIndex,
                              Object value,
                              ColumnMetadata colMeta) throws SQLException {
        if (value == null) {
            // Null is bound with the column's JDBC type so the driver sends a typed NULL;
            // Types.NULL is used when there is no metadata.
            pstmt.setNull(paramIndex, colMeta != null ? colMeta.getJdbcType() : Types.NULL);
            return;
        }

        // 根据列类型设置参数
        try {
            if (colMeta != null) {
                // 类型转换
                Object convertedValue = SqlTypeMapper.convertValue( value,colMeta.getDataType());
                pstmt.setObject(paramIndex, convertedValue, colMeta.getJdbcType());
            } else {
                // 无元数据，直接设置
                pstmt.setObject(paramIndex, value);
            }
        } catch (Exception e) {
            // Any conversion or typed-binding error falls back to binding the raw value without a
            // type. If that also fails, its SQLException leaves the method.
            log.warn("参数设置失败, 位置: {}, 值: {}, 类型: {}, 使用原始值",
                    paramIndex, value, colMeta != null ? colMeta.getDataType() : "unknown");
            pstmt.setObject(paramIndex, value);
        }
    }
}
