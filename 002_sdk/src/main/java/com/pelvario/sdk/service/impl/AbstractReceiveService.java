/*
 * Downloads a cross-network file for a receiving client, either as a stream or through a direct
 * download link. Each request carries an HTTP Basic header built from the configured client ID and
 * secret. When the receiver is configured to save locally, both paths write the file under the
 * configured save directory and return its absolute path. Otherwise the stream or link goes to the
 * subclass's dealWithStream or dealWithUrl, and that method's result is returned. On the stream
 * path, a JSON reply means failure and the method returns an empty string.
 */
package com.pelvario.sdk.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.http.R;
import com.pelvario.sdk.service.ReceiveService;
import com.pelvario.sdk.transport.fileFormat.FileCrossNet;
import com.pelvario.sdk.transport.fileFormat.vo.DownloadLinkResponse;

import feign.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

/**
 * 接收文件共用，可由各子项目个性化策略实现文件接收逻辑
 */
public abstract class AbstractReceiveService implements ReceiveService {

    private static final Logger log = LoggerFactory.getLogger(AbstractReceiveService.class);

    @Autowired
    private FileCrossNet fileCrossNet;
    @Autowired
    private CrossNetProperties crossNetProperties;

    /**
     * Returns "" for a JSON reply or when reading the body throws IOException. Exceptions from
     * generateFile, getBasicAuth or the subclass are not caught. The try-with-resources closes the
     * Response after dealWithStream returns, so the subclass must finish reading the stream before
     * it returns.
     */
    @Override
    public String recvFileByStream(String fileName, String fileId, String sendClientId, String recvClientId, Integer burnFile, Integer code) {
        String basicAuth = getBasicAuth();

        // 接收文件
        try (Response response = fileCrossNet.downloadFileByStream(basicAuth, fileId, recvClientId, sendClientId, code, burnFile)) {
            // 判断返回的数据内容是否为JSON还是文件流，文件流为成功，JSON则失败
            Collection<String> contentTypes = response.headers().get("content-type");
            // A value of application/json, with or without parameters such as a charset, is taken
            // as an error reply. Any other value is treated as file data.
            if (contentTypes.stream().anyMatch(type -> type.startsWith(MediaType.APPLICATION_JSON_VALUE))) {
                try {
                    // The body is decoded with the platform default charset, and the true argument
                    // makes toBean ignore conversion errors. Both branches end by returning "",
                    // because no file data arrived whatever the success flag says.
                    R<?> result = JSONUtil.toBean(new String(IoUtil.readBytes(response.body().asInputStream())), new TypeReference<R<Object>>() {
                    }, true);
                    if (!result.getSuccess()) {
                        log.warn("【STREAM】接口调用文件流获取失败：错误信息如下：{}", result.getMsg());
                    } else {
                        log.warn("【STREAM】success状态为true，但未获取到文件流，信息如下：{}", result.getMsg());
                    }
                } catch (IOException e) {
                    return "";
                }
                return "";
            } else {
                try {
                    // 获取文件名
                    if (StringUtils.isEmpty(fileName)) {
                        // Multiple Content-Disposition values are joined with ";" before parsing,
                        // so that ContentDisposition.parse sees a single header string.
                        ContentDisposition contentDisposition =
                                ContentDisposition.parse(CollUtil.join(response.headers().get("Content-Disposition"), ";"));
                        fileName = contentDisposition.getFilename();
                        log.info("【STREAM】未接收到下载前置中的文件名，获取文件流中的文件名为：{}", fileName);
                        if (StringUtils.isEmpty(fileName)) {
                            fileName = UUID.randomUUID().toString();
                            log.info("【STREAM】未接受到下载前置和文件流中的文件名，随机生成文件名为：{}", fileName);
                        }
                    }

                    // 采用接收文件保存至本地服务
                    if (crossNetProperties.getReceiver().getIsSaveLocal()) {
                        // The name chosen above may come from the server's header. generateFile
                        // rejects it when it resolves outside the save directory.
                        File file = generateFile(fileName);
                        log.info("文件流头信息：{}", response.headers());
                        try (OutputStream outputStream = FileUtil.getOutputStream(file)) {
                            IoUtil.copy(response.body().asInputStream(), outputStream);
                        }
                        return file.getAbsolutePath();
                    }

                    // 不采用保存本地服务方式，流处理由子类具体实现
                    String contentType = Strings.join(response.headers().get("content-type"), ';');
                    return dealWithStream(fileName, contentType, response.body().asInputStream());
                } catch (IOException e) {
                    log.warn("【STREAM】响应体中获取文件流失败", e);
                    return "";
                }
            }

        }
    }

    /**
     * Resolves fileName against the save directory and normalizes both paths before comparing
     * them. Example: directory "/data/in" with name "../x.txt" normalizes to "/data/x.txt", which
     * does not start with "/data/in", so an IllegalArgumentException is thrown. An empty name
     * resolves to the directory itself and is rejected too. Only the parent directories are
     * created; the file is created later by whoever writes to it.
     */
    private File generateFile(String fileName) {
        String fileSaveDir = crossNetProperties.getReceiver().getFileSaveDir();
        if (fileSaveDir.isEmpty()) {
            throw new IllegalStateException("【STREAM】保存本地已开启，文件保存保存位置需要配置！");
        } else {
            File file = new File(fileSaveDir, fileName);
            Path basePath = new File(fileSaveDir).toPath().toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
                throw new IllegalArgumentException(String.format("【STREAM】文件名%s不在文件保存目录内", fileName));
            }
            FileUtil.mkParentDirs(file);
            return file;
        }
    }

    /**
     * Encodes "clientId:clientSecret" as UTF-8 and then Base64. For example, ID "a" and secret "b"
     * give "Basic YTpi". If either value is empty, an exception is thrown before any request is
     * made.
     */
    private String getBasicAuth() {
        if (StrUtil.isEmpty(crossNetProperties.getClientId()) || StrUtil.isEmpty(crossNetProperties.getClientSecret())) {
            throw new IllegalArgumentException("客户端ID和客户端Secret没有配置");
        }
        return "Basic " + new String(Base64.getEncoder().encode((crossNetProperties.getClientId() + ":" + crossNetProperties.getClientSecret()).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Unlike the stream path, this method never fills in a missing fileName. An unsuccessful reply
     * or an empty link throws RuntimeException rather than returning "".
     */
    @Override
    public String recvFileByUrl(String fileName, String fileId, String sendClientId, String recvClientId) {
        String basicAuth = getBasicAuth();
        R<DownloadLinkResponse> downloadLinkResponse = fileCrossNet.directDownloadFileUrl(basicAuth, fileId, recvClientId, sendClientId);
        if (!downloadLinkResponse.getSuccess()) {
            throw new RuntimeException(String.format("【URL】文件%s获取失败", fileName));
        }
        String link = downloadLinkResponse.getData().getLink();
        if (Strings.isEmpty(link)) {
            throw new RuntimeException(String.format("【URL】未找到文件%s的下载link", fileName));
        }
        if (crossNetProperties.getReceiver().getIsSaveLocal()) {
            File file = generateFile(fileName);
            // HttpUtil fetches the link directly, without the Basic header used for the server
            // calls above.
            HttpUtil.downloadFile(link, file);
            return file.getAbsolutePath();
        }
        // 不采用保存本地服务方式，URL处理由子类具体实现
        return dealWithUrl(fileName, link);
    }

    /**
     * 子类具体实现流处理方式
     *
     * @param fileName    文件名
     * @param contentType 响应的content-type
     * @param inputStream 文件流
     * @return 返回内容由子类自定义
     */
    protected abstract String dealWithStream(String fileName, String contentType, InputStream inputStream);

    /**
     * 子类具体实现流URL处理
     *
     * @param fileName 文件名
     * @param link     返回的URL地址
     * @return 返回内容由子类自定义
     */
    protected abstract String dealWithUrl(String fileName, String link);

}
