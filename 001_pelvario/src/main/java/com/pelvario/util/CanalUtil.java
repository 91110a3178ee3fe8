/*
 * Looks up the curtGtid pair among a Canal entry's header props and returns its value.
 */
package com.pelvario.util;

import com.alibaba.otter.canal.protocol.CanalEntry;

public class CanalUtil {
    public static final String curtGtidKey = "curtGtid";
    public static final String curtGtidSnKey = "curtGtidSn";
    public static final String curtGtidLctKey = "curtGtidLct";
    public static final String rowsCountKey = "rowsCount";
    public static String getCurtGtid(CanalEntry.Entry entry) {
        if (entry.hasHeader()) {
            for (CanalEntry.Pair pair : entry.getHeader().getPropsList()) {
                // The first matching key wins, so later duplicate pairs are ignored.
                if (pair.getKey().equals(curtGtidKey)) {
                    return pair.getValue();
                }
            }
        }
        // Null means either no header or no matching pair.
        return null;
    }
}
