/*
 * Spring configuration that turns the bound CrossNetProperties into beans for Feign clients. The
 * Feign logger level is taken from the properties, and a JsonFormWriter is registered for map form
 * fields.
 */
package com.pelvario.sdk.config;

import feign.Logger;

import java.util.Map;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.support.JsonFormWriter;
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

    @Bean
    Logger.Level feignLoggerLevel() {
        // Falls back to BASIC when no log level is configured, since that is the property's
        // default.
        return crossNetProperties.getLogLevel();
    }

    /**
     * Multipart forms write a map field, such as DirectSendFileRequest's content, as a JSON part.
     */
    @Bean
    JsonFormWriter jsonFormWriter() {
        return new JsonFormWriter() {
            @Override
            public boolean isApplicable(Object object) {
                // Matching on Map means every Map-typed form field, not only one request class's
                // field, is written as a JSON part.
                return object instanceof Map;
            }
        };
    }

}
