/*
 * Binds settings under the nicg.sync prefix: Canal connection details, the switch for saving
 * transfer statistics, the local zone and per-database monitor settings.
 */
package com.pelvario.config;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.pelvario.sync.constant.DataConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description 属性配置
 */
@ConfigurationProperties(prefix = SyncToolProperties.PREFIX)
@Data
public class SyncToolProperties {

    public static final String PREFIX = "nicg.sync";

    /**
     * Canal defaults to localhost, port 11111 and instance example, so an empty configuration
     * still yields a complete connection setting.
     */
    private Canal canal = new Canal();

    // 是否要保存统计数据到数据库
    private Boolean doDbSave = true;

    // 本区所属，使用大区编码
    private DataConstant.ZONE currentZone;

    private List<MonitorSetting> monitorSettings = new ArrayList<>();

    /**
     * canal的相关
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Canal {
        // canal的地址
        private String host = "localhost";

        private int port = 11111;
        // canal的实例名称
        private String destination = "example";
        // 要监听的数据库和表
        private String subscribe = ".*\\..*";

        private Integer timeWait = 0;
    }

    /**
     * 库与需要监控的表
     */
    @Data
    public static class MonitorSetting {
        private String database;

        /**
         * Maps a string key to the set of Canal event types to watch, and it starts empty so an
         * unset map is never null.
         */
        private Map<String, Set<CanalEntry.EventType>> tableEvents = new HashMap<>();
    }
}
