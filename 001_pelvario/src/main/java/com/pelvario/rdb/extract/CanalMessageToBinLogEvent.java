/*
 * Turns Canal row-change entries into BinlogEvent objects and sends each one to every configured
 * target client through the message service. It overrides two hooks of CanalMessageHandler. One
 * decides from an entry's header whether that schema, table and event type are monitored. The
 * other parses the entry's rows, fills an event and sends it once per row, Base64-encoding blob
 * values. Any failure is wrapped in a RuntimeException and thrown to the caller.
 */
package com.pelvario.rdb.extract;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.pelvario.config.SyncToolProperties;
import com.pelvario.constant.MsgContentType;
import com.pelvario.rdb.dto.BinlogEvent;
import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.constant.RequestConstants;
import com.pelvario.sdk.service.SendMsgService;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;
import com.pelvario.util.CanalUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

/**
 *  canal消息数据处理发送服务
 **/
@Component
public class CanalMessageToBinLogEvent extends CanalMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(CanalMessageToBinLogEvent.class);

    @Autowired
    private SyncToolProperties syncToolProperties;

    @Autowired
    private CrossNetProperties crossNetProperties;

    @Autowired
    private SendMsgService sendMsgService;

    @Override
    protected boolean filterBinLogEventToProcess(CanalEntry.Header header) {
        // 未配置过滤项时，默认发送所有数据库操作消息
        List<SyncToolProperties.MonitorSetting> monitorSettings = syncToolProperties.getMonitorSettings();
        if (CollectionUtil.isEmpty(monitorSettings)) {
            return true;
        }
        // A missing header cannot be matched, so it is rejected, but only once filters exist. With
        // no settings, even a null header passes.
        if (header == null) {
            return false;
        }
        String schemaName = header.getSchemaName();
        String tableName = header.getTableName();
        CanalEntry.EventType eventType = header.getEventType();
        // The entry passes if any one setting accepts it: the database must equal the schema name
        // exactly, and the set of events configured for that table must hold the event type. For
        // example, with database shop and tableEvents {orders: [INSERT, UPDATE]}, an INSERT on
        // shop.orders passes, but a DELETE on shop.orders or an INSERT on shop.users does not.
        return syncToolProperties.getMonitorSettings().stream().anyMatch(item -> {
            // 如果匹配到monitorSettings中对应的库
            if (item.getDatabase().equals(schemaName)) {
                // 如果匹配到monitorSettings中对应的表
                Set<CanalEntry.EventType> tableEventTypes = item.getTableEvents().getOrDefault(tableName, Collections.emptySet());
                // 只有属于对应的事件配置，才进行消息发送处理
                return tableEventTypes.contains(eventType);
            }
            return false;
        });
    }

    @Override
    public void processRowChange(CanalEntry.Entry entry)  {
        try {
            // Any failure here, in parsing or in sending, is logged and rethrown, so the listener
            // rolls the batch back and fetches it again.
            CanalEntry.RowChange rowChange = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
            CanalEntry.EventType eventType = rowChange.getEventType();
            // One event object carries the header fields shared by all rows of this entry. Only
            // its column maps are set again for each row before each send.
            BinlogEvent binlogEvent = new BinlogEvent();

            binlogEvent.setDatabaseName(entry.getHeader().getSchemaName());
            binlogEvent.setTableName(entry.getHeader().getTableName());
            binlogEvent.setEventType(eventType.name());
            binlogEvent.setGtid(CanalUtil.getCurtGtid(entry));
            binlogEvent.setExecuteTime(entry.getHeader().getExecuteTime());

            // An entry with several rows, such as a multi-row INSERT, leads to one send per row.
            // Event types other than the three below leave the column maps unset but are still
            // sent.
            for (CanalEntry.RowData rowData : rowChange.getRowDatasList()) {
                if (eventType == CanalEntry.EventType.DELETE) {
                    binlogEvent.setBeforeColumns(convertColumns(rowData.getBeforeColumnsList()));
                } else if (eventType == CanalEntry.EventType.INSERT) {
                    binlogEvent.setAfterColumns(convertColumns(rowData.getAfterColumnsList()));
                } else if (eventType == CanalEntry.EventType.UPDATE) {
                    binlogEvent.setBeforeColumns(convertColumns(rowData.getBeforeColumnsList()));
                    binlogEvent.setAfterColumns(convertColumns(rowData.getAfterColumnsList()));
                }
                // 发送binlog事件消息
                sendBinLogEvent(binlogEvent);
            }
        } catch (Exception e) {
            log.error("处理binlog事件失败", e);
            throw new RuntimeException("处理binlog事件失败", e);
        }
    }

    private Map<String, Object> convertColumns(List<CanalEntry.Column> columns) {
        // Keyed by column name, so a repeated name keeps the last value. SQL NULL is stored as a
        // null value rather than left out.
        Map<String, Object> result = new HashMap<>();

        for (CanalEntry.Column column : columns) {
            String value = column.getValue();
            if (column.getIsNull()) {
                value = null;
            } else if (column.getMysqlType().equals("blob")) {
                // Latin1 maps each char from 0 to 255 to exactly one byte, so the string becomes
                // bytes one for one before Base64. Only a type string exactly equal to blob takes
                // this path; all other types pass through as text.
                value = Base64Utils.encodeToString(value.getBytes(Charset.forName("latin1")));
            }
            result.put(column.getName(), value);
        }
        return result;
    }

    private void sendBinLogEvent(BinlogEvent binlogEvent) {
        Map<String, CrossNetProperties.RemoteRecvUri> targetClients = crossNetProperties.getTargetClients();
        if (CollectionUtil.isEmpty(targetClients)) {
            // With no target clients, the event is dropped after a warning and no exception is
            // raised.
            log.warn("没有配置目标的客户端，请检查配置，确认是否需要发送同步消息");
            return;
        }
        // 构造请求体
        targetClients.entrySet().stream()
                .map(item -> {
                    // Clients with no settings or an unset or empty msgUri get no request.
                    if (item.getValue() == null) {
                        return null;
                    }
                    String targetClientId = item.getKey();
                    String msgUri = item.getValue().getMsgUri();
                    RequestConstants.ExchangeType exchangeType = item.getValue().getExchangeType();
                    RequestConstants.SecretLevel secretLevel = item.getValue().getSecretLevel();
                    String msgRouteKey = item.getValue().getMsgRouteKey();
                    if (msgUri == null || msgUri.isEmpty()) {
                        return null;
                    }

                    SendMessageRequest sendMessageRequest = new SendMessageRequest();
                    sendMessageRequest.setSendClientId(crossNetProperties.getClientId());
                    sendMessageRequest.setRecvClientId(targetClientId);
                    // 设置消息内容中的数据
                    sendMessageRequest.setContent(new MessageContent(MsgContentType.BINLOG_TYPE,
                            binlogEvent,
                            syncToolProperties.getCurrentZone().getCode()));
                    // Exchange type and secret level are sent as enum ordinals, so reordering the
                    // constants of either enum changes the numbers receivers get.
                    sendMessageRequest.setExchangeType(exchangeType.ordinal());
                    sendMessageRequest.setSecretLevel(secretLevel.ordinal());
                    sendMessageRequest.setRouteKey(msgRouteKey);
                    sendMessageRequest.setIsCallBack(true);
                    // The client's msgUri becomes the callback URL with callbacks turned on, which
                    // is why clients without one are skipped above.
                    sendMessageRequest.setCallBackUrl(msgUri);
                    return sendMessageRequest;
                }).filter(ObjectUtil::isNotEmpty) // 过滤掉为空的请求
                .forEach(sendMessageRequest -> {
                    // Sends run one after another on the caller's thread. An exception from one
                    // send stops the rest and leaves processRowChange as a RuntimeException.
                    SendMessageResponse sendMessageResponse = sendMsgService.singleSendMsg(sendMessageRequest);
                    log.debug("调用消息发送接口，输出：{}", JSONUtil.toJsonPrettyStr(sendMessageResponse));
                });
    }
}
