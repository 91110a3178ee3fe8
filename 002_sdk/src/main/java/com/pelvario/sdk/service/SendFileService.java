package com.pelvario.sdk.service;

import com.pelvario.sdk.transport.fileFormat.dto.DirectSendFileRequest;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.fileFormat.vo.DirectSendFileResponse;
import com.pelvario.sdk.transport.fileFormat.vo.FileUploadByEnQueueResponse;
import com.pelvario.sdk.transport.fileFormat.vo.PreSendFileForAsyncRes;

import org.springframework.web.multipart.MultipartFile;

/**
 * 发送文件相关Service
 **/
public interface SendFileService {

    /**
     * 文件异步发送前的预发送
     *
     * @param sendClientId 目的端的业务Code
     * @param file 文件
     * @param burnFile 阅后即焚方式
     */
    PreSendFileForAsyncRes perSendFileForAsync(String sendClientId, MultipartFile file, Boolean burnFile);

    /**
     * 文件异步发送
     *
     * @param sendFileRequest 文件数据
     */
    FileUploadByEnQueueResponse asyncSendFile(FileUploadByEnQueueRequest sendFileRequest);

    /**
     * 文件同步发送
     *
     * @param sendFileRequest 文件数据
     */
    @Deprecated()
    DirectSendFileResponse syncSendFile(DirectSendFileRequest sendFileRequest);
}
