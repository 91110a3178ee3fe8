/*
 * Walks a batch of Canal entries in order. Each row-data entry whose header passes the subclass's
 * filter goes to processRowChange. Entries of any other type are skipped, and an empty list does
 * nothing.
 */
package com.pelvario.rdb.extract;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.List;

/**
 * canal消息处理：把通过过滤的行数据交给子类处理
 */
public abstract class CanalMessageHandler {

    public void handleMessage(List<CanalEntry.Entry> entries) {
        for (CanalEntry.Entry entry : entries) {
            if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA && filterBinLogEventToProcess(entry.getHeader())) {
                processRowChange(entry);
            }
        }
    }

    protected abstract boolean filterBinLogEventToProcess(CanalEntry.Header header);

    public abstract void processRowChange(CanalEntry.Entry entry);
}
