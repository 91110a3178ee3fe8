/*
 * Shared enums for syncing: how a transfer travelled, and the network zones. Zone fields such as
 * Statistic.fromZone store the zone codes 0, 1 and 2.
 */
package com.pelvario.sync.constant;

/**
 * 同步数据相关常量
 */
public interface DataConstant {

    /**
     * 传输方式
     */
    enum TRANSPORT_TYPE {
        BY_MESSAGE, BY_FILE
    }

    /**
     * 大区，code为跨网消息的来源区编码
     */
    enum ZONE {
        INNER(0), // 内网
        SHARED(1), // 专网
        CONTROLLED(2); // 管控网

        private final Integer code;

        ZONE(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }
}
