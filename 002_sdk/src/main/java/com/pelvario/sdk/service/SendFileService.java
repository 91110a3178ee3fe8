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
     * @param md5 文件的MD5值
     * @param file 文件
     * @param isPart 是否分块发送
     */
    PreSendFileForAsyncRes perSendFileForAsync(String md5, MultipartFile file, Boolean isPart);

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
