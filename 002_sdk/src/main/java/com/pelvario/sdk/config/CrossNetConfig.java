package com.pelvario.sdk.config;

import feign.Logger;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 按配置的日志级别提供Feign客户端的日志级别bean
 */
@Configuration
@EnableConfigurationProperties(CrossNetProperties.class)
public class CrossNetConfig {
    private final CrossNetProperties crossNetProperties;

    public CrossNetConfig(CrossNetProperties crossNetProperties) {
        this.crossNetProperties = crossNetProperties;
    }

    /**
     * Feign clients log at this level, read from nicg.cross-net.log-level and BASIC when unset.
     */
    @Bean
    Logger.Level feignLoggerLevel() {
        return crossNetProperties.getLogLevel();
    }

}
