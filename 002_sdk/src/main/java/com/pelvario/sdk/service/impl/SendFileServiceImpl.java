/*
 * Uploads a file to object storage through presigned POST forms handed out by the cross-net
 * service, then sends it across the network by ticket. perSendFileForAsync asks fileCrossNet for
 * form data, either as one form or as a list of part forms. It stops if the server reports the
 * file is already stored. Otherwise it builds a Feign client at runtime for the storage URL the
 * server returned and posts the file or each part, counting only 204 as success. It returns the
 * server's fileTicketId, and asyncSendFile and syncSendFile then pass a request to fileCrossNet
 * and unwrap the R result. Every failure surfaces as a SendException.
 */
package com.pelvario.sdk.service.impl;

import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.http.R;
import com.pelvario.sdk.http.exception.ErrorCode;
import com.pelvario.sdk.http.exception.SendException;
import com.pelvario.sdk.service.SendFileService;
import com.pelvario.sdk.transport.fileFormat.DynamicFileClient;
import com.pelvario.sdk.transport.fileFormat.FileCrossNet;
import com.pelvario.sdk.transport.fileFormat.dto.DirectSendFileRequest;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.fileFormat.dto.PreSendFileRequest;
import com.pelvario.sdk.transport.fileFormat.vo.DirectSendFileResponse;
import com.pelvario.sdk.transport.fileFormat.vo.FileUploadByEnQueueResponse;
import com.pelvario.sdk.transport.fileFormat.vo.GetPreSignedFormDataByPartsResponse;
import com.pelvario.sdk.transport.fileFormat.vo.GetPreSignedFormDataResponse;
import com.pelvario.sdk.transport.fileFormat.vo.PreSendFileForAsyncRes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps no mutable state of its own, so calls share only the injected beans and the basic-auth
 * value is generated anew on each call.
 */
@Service
public class SendFileServiceImpl implements SendFileService {

    private static final Logger log = LoggerFactory.getLogger(SendFileServiceImpl.class);

    /**
     * Client for the cross-net endpoints that issue presigned forms and accept enqueue and
     * direct-send requests.
     */
    @Autowired
    FileCrossNet fileCrossNet;
    /**
     * FeignClientBuilder needs the context to create clients whose URL is only known after the
     * presign response arrives.
     */
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Source of the basic-auth header passed to every fileCrossNet call.
     */
    @Autowired
    private CrossNetProperties crossNetProperties;

    /**
     * isPart picks chunked or whole-file upload; a null isPart fails when unboxed in the branch
     * test. Throws SendException with ALREADY_EXIST, PRE_SIGNED_ERR or PRE_SEND_ERR, and otherwise
     * returns the ticket id together with the same isPart.
     */
    @Override
    public PreSendFileForAsyncRes perSendFileForAsync(String md5, MultipartFile file, Boolean isPart) {

        String basicAuth = crossNetProperties.generateBasicAuth();
        // Content type comes from the file name's extension, not from the client-sent header, and
        // falls back to application/octet-stream, e.g. "a.pdf" gives application/pdf while an
        // unknown extension gives octet-stream.
        String contentType = MediaTypeFactory.getMediaType(file.getOriginalFilename()).orElse(MediaType.APPLICATION_OCTET_STREAM).toString();
        String fileName = file.getOriginalFilename();
        // Decimal byte count, passed only to the by-parts presign request.
        String fileSize = Long.toString(file.getSize());
        String fileTicketId;
        if (isPart) {
            //大文件分块发送
            R<GetPreSignedFormDataByPartsResponse> preSignedFormDataByParts = fileCrossNet.getPreSignedFormDataByParts(basicAuth, md5, fileName, contentType, fileSize);
            //判断是否成功返回
            if (preSignedFormDataByParts.getSuccess()) {
                // Only a hasFile of "yes" in any letter case stops the upload; every other value
                // proceeds.
                GetPreSignedFormDataByPartsResponse preSignedFormDataByPartsData = preSignedFormDataByParts.getData();
                //判断文件是否已经存在
                if (preSignedFormDataByPartsData.getHasFile().equalsIgnoreCase("yes")) {
                    log.info("文件{}已经存在，共{}个分块", fileName, preSignedFormDataByPartsData.getPartCount());
                    throw new SendException(ErrorCode.ALREADY_EXIST, "文件已存在");
                }
                // Parts are sent in the order the server lists them, the i-th with the i-th of as
                // many equal slices of the file (the last one shorter). The first failed part stops
                // the loop, and parts already sent stay uploaded.
                byte[] bytes = readBytes(file);
                // The slice size is rounded up so the slices cover the whole file, e.g. 10 bytes
                // and 3 forms give 4, so slices [0,4), [4,8) and [8,10). With more forms than
                // bytes the trailing slices come out empty, and with no forms the loop sends
                // nothing.
                int partSize = (int) Math.ceil((double) bytes.length / preSignedFormDataByPartsData.getData().size());
                int from = 0;
                for (GetPreSignedFormDataByPartsResponse.PreSignedFormDataItem dataItem : preSignedFormDataByPartsData.getData()) {
                    //分块发送上传请求
                    PreSendFileRequest preSendFileRequest = new PreSendFileRequest();
                    preSendFileRequest.setKey(dataItem.getKey());
                    preSendFileRequest.setPolicy(dataItem.getPolicy());
                    preSendFileRequest.setContentType(contentType);
                    // Math.min clamps the end of the last slice to the file length; from is
                    // advanced only after the slice is copied.
                    preSendFileRequest.setFile(new FilePart(file, Arrays.copyOfRange(bytes, from, Math.min(from + partSize, bytes.length))));
                    from += partSize;
                    preSendFileRequest.setX_amz_credential(dataItem.getX_amz_credential());
                    preSendFileRequest.setX_amz_algorithm(dataItem.getX_amz_algorithm());
                    preSendFileRequest.setX_amz_date(dataItem.getX_amz_date());
                    preSendFileRequest.setX_amz_signature(dataItem.getX_amz_signature());

                    // A fresh client is built for each part, bound to the single URL from the
                    // presign response.
                    FeignClientBuilder feignClientBuilder = new FeignClientBuilder(applicationContext);
                    //动态接口代理
                    DynamicFileClient dynamicClient = feignClientBuilder.forType(DynamicFileClient.class, "dynamicClient").
                            url(preSignedFormDataByPartsData.getUrl())
                            .build();
                    //动态代理发送请求
                    log.info("上传请求参数:key={}, contentType={}", preSendFileRequest.getKey(), preSendFileRequest.getContentType());
                    // Posts the signing fields, key, content type and the slice as one form to
                    // storage.
                    ResponseEntity<Object> dcp = dynamicClient.dcp(preSendFileRequest.getX_amz_date(), preSendFileRequest.getX_amz_signature(), preSendFileRequest.getX_amz_algorithm(), preSendFileRequest.getX_amz_credential(), preSendFileRequest.getPolicy(), preSendFileRequest.getKey(), preSendFileRequest.getContentType(), preSendFileRequest.getFile());
                    // Only 204 No Content counts as stored; any other status aborts the remaining
                    // parts and reports the part number.
                    if (dcp.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
                        continue;
                    } else {
                        log.warn("大文件上传失败，文件名为：{}，当前分块号为：{}，文件类型：{}", fileName, dataItem.getPNum(), contentType);
                        throw new SendException(ErrorCode.PRE_SEND_ERR, "大文件上传失败");
                    }
                }

                // Reached only after every part got 204, so the ticket is never returned for a
                // partial upload.
                fileTicketId = preSignedFormDataByPartsData.getFileTicketId();

            } else {
                log.warn("获取大文件异步上传预签表单失败，文件名为：{}，文件类型：{}", fileName, contentType);
                throw new SendException(ErrorCode.PRE_SIGNED_ERR, "获取大文件异步上传预签表单失败");
            }

        } else {
            //小文件整体发送
            R<GetPreSignedFormDataResponse> preSignedFormData = fileCrossNet.getPreSignedFormData(basicAuth, md5, fileName, contentType);
            //判断是否成功返回
            if (preSignedFormData.getSuccess()) {
                // Single-form path mirrors the part path but sends the file as received, without
                // reading it into memory here.
                GetPreSignedFormDataResponse preSignedFormDataData = preSignedFormData.getData();
                //判断文件是否已经存在
                if (preSignedFormDataData.getHasFile().equalsIgnoreCase("yes")) {
                    log.info("文件{}已经存在，路径为{}", fileName, preSignedFormDataData.getKey());
                    // Logs the storage key of the existing object before aborting.
                    throw new SendException(ErrorCode.ALREADY_EXIST, "文件已存在");
                }
                //发送上传请求
                PreSendFileRequest preSendFileRequest = new PreSendFileRequest();
                preSendFileRequest.setKey(preSignedFormDataData.getKey());
                preSendFileRequest.setPolicy(preSignedFormDataData.getPolicy());
                preSendFileRequest.setContentType(contentType);
                preSendFileRequest.setX_amz_credential(preSignedFormDataData.getX_amz_credential());
                preSendFileRequest.setX_amz_algorithm(preSignedFormDataData.getX_amz_algorithm());
                preSendFileRequest.setX_amz_date(preSignedFormDataData.getX_amz_date());
                preSendFileRequest.setX_amz_signature(preSignedFormDataData.getX_amz_signature());
                preSendFileRequest.setFile(file);

                FeignClientBuilder feignClientBuilder = new FeignClientBuilder(applicationContext);
                //动态接口代理
                DynamicFileClient dynamicClient = feignClientBuilder.forType(DynamicFileClient.class, "dynamicClient").
                        url(preSignedFormDataData.getUrl())
                        .build();
                //动态代理发送请求
                ResponseEntity<Object> dcp = dynamicClient.dcp(preSendFileRequest.getX_amz_date(), preSendFileRequest.getX_amz_signature(), preSendFileRequest.getX_amz_algorithm(), preSendFileRequest.getX_amz_credential(), preSendFileRequest.getPolicy(), preSendFileRequest.getKey(), preSendFileRequest.getContentType(), preSendFileRequest.getFile());
                // The ticket is taken only when storage answers 204; any other status throws
                // PRE_SEND_ERR.
                if (dcp.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
                    fileTicketId = preSignedFormDataData.getFileTicketId();
                } else {
                    log.warn("小文件上传失败，文件名为：{}，文件类型：{}", fileName, contentType);
                    throw new SendException(ErrorCode.PRE_SEND_ERR, "小文件上传失败");
                }
            } else {
                log.warn("获取小文件异步上传预签表单失败，文件名为：{}，文件类型：{}", fileName, contentType);
                throw new SendException(ErrorCode.PRE_SIGNED_ERR, "获取小文件异步上传预签表单失败");
            }
        }
        // Built only when one of the branches above assigned fileTicketId; every other route has
        // thrown.
        return PreSendFileForAsyncRes.builder().fileTicketId(fileTicketId).isPart(isPart).build();
    }

    /**
     * Loads the whole file into memory for slicing; an IOException is turned into PRE_SEND_ERR so
     * the caller sees the same error type as a failed part.
     */
    private static byte[] readBytes(MultipartFile file) {
        try {
            return file.getBytes();
        } catch (IOException e) {
            throw new SendException(ErrorCode.PRE_SEND_ERR, "大文件读取失败");
        }
    }

    /**
     * 大文件的一个分块：名称和类型同原文件，内容为原文件的一段
     */
    private static class FilePart implements MultipartFile {
        /**
         * Source upload, consulted only for name, original filename and content type.
         */
        private final MultipartFile file;
        /**
         * This part's bytes; getBytes hands back this same array.
         */
        private final byte[] bytes;

        FilePart(MultipartFile file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getOriginalFilename() {
            return file.getOriginalFilename();
        }

        @Override
        public String getContentType() {
            return file.getContentType();
        }

        @Override
        public boolean isEmpty() {
            // True for the empty trailing slices produced when there are more forms than bytes.
            return bytes.length == 0;
        }

        @Override
        public long getSize() {
            return bytes.length;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public InputStream getInputStream() {
            // Each call opens a new stream from position zero, so the slice can be read more than
            // once.
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Files.write with default options creates dest or truncates it before writing the
            // slice.
            Files.write(dest.toPath(), bytes);
        }
    }

    /**
     * Passes the request with basic auth to the enqueue endpoint; on failure logs the request's
     * file ticket and throws SEND_ERR instead of returning null.
     */
    @Override
    public FileUploadByEnQueueResponse asyncSendFile(FileUploadByEnQueueRequest request) {
        String basicAuth = crossNetProperties.generateBasicAuth();
        R<FileUploadByEnQueueResponse> fileUploadByEnQueueResponseR = fileCrossNet.fileUploadByEnQueue(basicAuth, request);
        if (fileUploadByEnQueueResponseR.getSuccess()) {
            return fileUploadByEnQueueResponseR.getData();
        } else {
            log.warn("文件跨网发送失败（入队），文件上传票据为：{}", request.getFileTicketId());
            throw new SendException(ErrorCode.SEND_ERR, "文件跨网发送失败（入队）");
        }
    }
    /**
     * Same unwrap-or-throw pattern for the direct send endpoint, logging the file name on failure.
     */
    @Deprecated
    @Override
    public DirectSendFileResponse syncSendFile(DirectSendFileRequest request) {
        String basicAuth = crossNetProperties.generateBasicAuth();
        R<DirectSendFileResponse> directSendFileResponseR = fileCrossNet.directSendFile(basicAuth, request);
        if (directSendFileResponseR.getSuccess()) {
            return directSendFileResponseR.getData();
        } else {
            log.warn("文件跨网发送失败（同步），文件名称：{}", request.getFileName());
            throw new SendException(ErrorCode.SEND_ERR, "文件跨网发送失败（同步）");
        }
    }
}
