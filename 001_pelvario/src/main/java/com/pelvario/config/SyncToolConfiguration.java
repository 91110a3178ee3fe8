/*
 * Builds the CanalConnector bean that reads database change events, using the host, port,
 * destination and subscribe filter from SyncToolProperties.
 */
package com.pelvario.config;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description 对该工程同步数据的配置
 */
@Configuration
@EnableConfigurationProperties(SyncToolProperties.class)
public class SyncToolConfiguration {

    @Autowired
    private SyncToolProperties syncToolProperties;

    @Bean
    public CanalConnector canalConnector() {
        // 传统的单机连接模式
        CanalConnector exampleConnector = CanalConnectors.newSingleConnector(new InetSocketAddress(syncToolProperties.getCanal().getHost(),
                syncToolProperties.getCanal().getPort()),
                syncToolProperties.getCanal().getDestination(),
                "", "");
        // The connector is connected and subscribed during bean creation, so an unreachable Canal
        // server makes application startup fail rather than the first read.
        exampleConnector.connect();
        exampleConnector.subscribe(syncToolProperties.getCanal().getSubscribe());
        return exampleConnector;
    }
}
