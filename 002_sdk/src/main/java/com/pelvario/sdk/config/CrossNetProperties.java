/*
 * Holds settings bound from properties under the nicg.cross-net prefix. These cover service
 * addresses, the Feign log level, receiver behaviour, client credentials, an SSL switch and
 * per-target receive settings keyed by configured strings. Lombok @Data generates the accessors
 * that Spring binding uses, and the nested classes set defaults so unset properties still have
 * values. generateBasicAuth builds an HTTP Basic authorization value from the client ID and
 * secret.
 */
package com.pelvario.sdk.config;

import cn.hutool.core.util.StrUtil;

import com.pelvario.sdk.constant.RequestConstants;

import feign.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 动态属性配置
 */
@Data
@ConfigurationProperties(prefix = CrossNetProperties.PREFIX)
@EnableFeignClients
public class CrossNetProperties {
    /**
     * With Spring's relaxed binding, fields bind from keys such as nicg.cross-net.client-id or
     * nicg.cross-net.receiver.file-save-dir.
     */
    public static final String PREFIX = "nicg.cross-net";

    private String commonIpAndPort;
    private String apiIpAndPort;
    private Logger.Level logLevel = Logger.Level.BASIC;
    private Receiver receiver = new Receiver();
    private String clientId;
    private String clientSecret;
    private Boolean ignoreSsl = true;
    /**
     * A map entry that leaves some fields unset keeps the values set in RemoteRecvUri's
     * constructor for those fields.
     */
    private Map<String, RemoteRecvUri> targetClients = new HashMap<>();

    @Data
    public static class Receiver {
        private Boolean isRegisteredInCrossNet = true; // 是否在交换机注册
        private String registeredFileDownloadUri = "/recv/file"; // 注册在交换机的文件下载URI
        private String registeredMsgReceiveUri = "/recv/msg"; // 注册在交换机的消息接收URI
        private Boolean isSaveLocal = true;
        private String fileSaveDir = "/tmp/dht"; // 下载文件的本地存储目录
        private RequestConstants.DownloadType downloadMethod = RequestConstants.DownloadType.SLICE_MODE;
    }

    @Data
    public static class RemoteRecvUri {
        private String msgUri;
        private String fileUri;
        private RequestConstants.ExchangeType exchangeType;
        private RequestConstants.SecretLevel secretLevel;
        private String msgRouteKey;

        public RemoteRecvUri() {
            this.msgUri = "/recv/msg";
            this.fileUri = "/recv/file";
            this.exchangeType = RequestConstants.ExchangeType.CONTROLLED;
            this.secretLevel = RequestConstants.SecretLevel.NB;
            // Defaults to an empty string rather than null.
            this.msgRouteKey = "";
        }
    }

    /**
     * 拼接授权值: Basic空格+Base64编码值
     *
     * @return 授权值
     */
    public String generateBasicAuth() {
        // Both client ID and secret must be set and non-empty before the header is built.
        if (StrUtil.isEmpty(getClientId()) || StrUtil.isEmpty(getClientSecret())) {
            // Whitespace-only values still pass, because isEmpty rejects only null and empty
            // strings.
            throw new IllegalArgumentException("客户端ID和客户端Secret没有配置");
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Basic ");
        // For client ID "abc" and secret "xyz", the text "abc:xyz" is UTF-8 encoded and then
        // Base64 encoded, giving "Basic YWJjOnh5eg==".
        builder.append(new String(Base64.getEncoder().encode((getClientId() + ":" + getClientSecret()).getBytes(StandardCharsets.UTF_8))));

        return builder.toString();
    }
}
