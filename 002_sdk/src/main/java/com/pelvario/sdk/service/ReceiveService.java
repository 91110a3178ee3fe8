package com.pelvario.sdk.service;

import com.pelvario.sdk.transport.fileFormat.dto.BizContent;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.util.TransportMetric;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.web.bind.annotation.RequestParam;

/**
 * 接收文件和消息的业务类
 **/
public interface ReceiveService {

    /**
     * 文件接收的前置处理
     *
     * @param bizContent    消息体
     * @param transportMetric    传输指标
     * @param recvTime    接收时间
     */
    void beforeProcessFile(BizContent bizContent, TransportMetric transportMetric, long recvTime);

    /**
     * 消息接收的前置处理
     *
     * @param messageContent    消息体
     * @param transportMetric    传输指标
     * @param recvTime    接收时间
     */
    void beforeProcessMsg(MessageContent messageContent, TransportMetric transportMetric, long recvTime);

    /**
     * 消息接收后的处理
     *
     * @param messageContent    消息体
     */
    Boolean afterRecvMsg(MessageContent messageContent);

    /**
     * 被动接收文件后的处理
     *
     * @param downloadPath 下载路径
     * @param bizContent    消息体
     */
    Boolean afterDownload(String downloadPath, BizContent bizContent);

    /**
     * 通过流式传输的方式接收文件
     *
     * @param fileName 文件名称
     * @param fileId 文件id
     * @param sendClientId 源端id
     * @param recvClientId 目的端id
     * @param burnFile burnFile
     * @param downloadMethod 流下载方式
     */
    String recvFileByStream(@NotEmpty(message = "文件名称") @RequestParam String fileName,
                            @NotEmpty(message = "文件id") @RequestParam String fileId,
                            @NotEmpty(message = "目的端（接收端）业务code") @RequestParam String sendClientId,
                            @NotEmpty(message = "源端（发送端）业务code") @RequestParam String recvClientId,
                            @NotNull(message = "阅后即焚不为空") @RequestParam Integer burnFile,
                            @NotNull(message = "流下载方式不为空") Integer downloadMethod);

    /**
     * 通过url地址下载文件
     *
     * @param fileName 文件名称
     * @param fileId 文件id
     * @param sendClientId 源端id
     * @param recvClientId 目的端id
     */
    String recvFileByUrl(@NotEmpty(message = "文件名称") @RequestParam String fileName,
                         @NotEmpty(message = "文件id") @RequestParam String fileId,
                         @NotEmpty(message = "目的端（接收端）业务code") @RequestParam String sendClientId,
                         @NotEmpty(message = "源端（发送端）业务code") @RequestParam String recvClientId);
}
