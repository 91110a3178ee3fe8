package com.pelvario.sdk.transport.fileFormat;

import com.pelvario.sdk.http.R;
import com.pelvario.sdk.transport.fileFormat.dto.DirectSendFileRequest;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.fileFormat.vo.DirectSendFileResponse;
import com.pelvario.sdk.transport.fileFormat.vo.DownloadLinkResponse;
import com.pelvario.sdk.transport.fileFormat.vo.FileInfoListResponse;
import com.pelvario.sdk.transport.fileFormat.vo.FileUploadByEnQueueResponse;
import com.pelvario.sdk.transport.fileFormat.vo.GetPreSignedFormDataByPartsResponse;
import com.pelvario.sdk.transport.fileFormat.vo.GetPreSignedFormDataResponse;

import feign.Response;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/****
 * <p>
 *     第三方请勿调用该类，该类为系统内部代理调用类，如需使用第三方调用，请查看对应能力说明。
 * </p>
 *
 */
@Service
@FeignClient(url = "${nicg.cross-net.common-ip-and-port}", name = "fileSend")
@Validated
public interface FileCrossNet {

    /****
     * p2p
     * 获取文件上传所需参数
     * @param md5     文件的MD5值，用于验证文件完整性
     * @param fileName 文件名
     * @param contentType 文件类型,如image/png
     * @return 文件上传所需的参数（data、error）
     */
    @GetMapping(value = "/dcpProxy/proxyFile/getPreSignedFormData")
    R<GetPreSignedFormDataResponse> getPreSignedFormData(@RequestHeader("Authorization") String authorization,@NotEmpty(message = "Md5值不能为空") @RequestParam String md5,
                                                         @NotEmpty(message = "文件名不能为空") @RequestParam String fileName,
                                                         @NotNull(message = "文件类型不能为空，如image/png") @RequestParam String contentType);
    /****
     * p2p
     * 获取文件上传所需参数
     * @param md5     文件的MD5值，用于验证文件完整性
     * @param fileName 文件名
     * @param contentType 文件类型,如image/png
     * @param flag 是否基于主干网的上传
     * @return 文件上传所需的参数（data、error）
     */
    @GetMapping(value = "/dcpProxy/proxyFile/getPreSignedFormData")
    R<GetPreSignedFormDataResponse> getPreSignedFormData(@RequestHeader("Authorization") String authorization,@NotEmpty(message = "Md5值不能为空") @RequestParam String md5,
                                                         @NotEmpty(message = "文件名不能为空") @RequestParam String fileName,
                                                         @NotNull(message = "文件类型不能为空，如image/png") @RequestParam String contentType,
                                                         @RequestParam(required = false) Boolean flag);
    /***
     * p2p
     * 分片上传-分片获取上传链接
     * @param md5 文件md5
     * @param fileName 文件名(带后缀)
     * @param contentType 文件类型
     * @param fileSize 总文件大小
     * @return 分片列表
     */
    @GetMapping("/dcpProxy/proxyFile/getPreSignedFormDataByParts")
    R<GetPreSignedFormDataByPartsResponse> getPreSignedFormDataByParts(@RequestHeader("Authorization") String authorization,@RequestParam(value = "md5") String md5,
                                                                       @RequestParam(value = "fileName") String fileName,
                                                                       @RequestParam(value = "contentType") String contentType,
                                                                       @RequestParam(value = "fileSize") String fileSize);
    /***
     * p2p
     * 分片上传-分片获取上传链接
     * @param md5 文件md5
     * @param fileName 文件名(带后缀)
     * @param contentType 文件类型
     * @param fileSize 总文件大小
     * @param flag 是否基于主干网的上传
     * @return 分片列表
     */
    @GetMapping("/dcpProxy/proxyFile/getPreSignedFormDataByParts")
    R<GetPreSignedFormDataByPartsResponse> getPreSignedFormDataByParts(@RequestHeader("Authorization") String authorization,@RequestParam(value = "md5") String md5,
                                                                       @RequestParam(value = "fileName") String fileName,
                                                                       @RequestParam(value = "contentType") String contentType,
                                                                       @RequestParam(value = "fileSize") String fileSize,
                                                                       @RequestParam(required = false) Boolean flag);

    /***
     * MQ-消息发送
     *
     * @param request 文件发送所需信息
     * @return 待发送文件的唯一标识
     */
    @PostMapping(value = "/dcpProxy/proxyFile/fileUploadByEnQueue",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    R<FileUploadByEnQueueResponse> fileUploadByEnQueue(@RequestHeader("Authorization") String authorization,@Valid @RequestBody FileUploadByEnQueueRequest request);


    /****
     * P2P
     * 直接发送文件
     */
    @Deprecated
    @PostMapping(value = "/dcpProxy/proxyFile/directSendFile",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    R<DirectSendFileResponse> directSendFile(@RequestHeader("Authorization") String authorization,@Valid @RequestBody DirectSendFileRequest request);

    /***
     * P2P
     * 文件流下载
     * @param fileId        文件id
     * @param targetBusinessCode 指定参与方  目的端（接收端）业务code
     * @param sourceBusinessCode 源端（发送端）业务code
     * @param downloadType       下载方式，根据下载方式返回数据
     * @param burnAfterRead      是否阅后即焚
     */
    @GetMapping("/dcpProxy/proxyFile/downloadFileByStream")
    feign.Response downloadFileByStream(@RequestHeader("Authorization") String authorization,@NotEmpty(message = "文件id") @RequestParam String fileId,
                                        @NotEmpty(message = "目的端（接收端）业务code") @RequestParam String targetBusinessCode,
                                        @NotEmpty(message = "源端（发送端）业务code") @RequestParam String sourceBusinessCode,
                                        @NotNull(message = "下载方式（默认传2）") @RequestParam(defaultValue = "2") Integer downloadType,
                                        @NotNull(message = "是否阅后即焚不能为空") @RequestParam Integer burnAfterRead);

    /***
     * P2P
     * 获取直接下载url
     *
     * @param fileId        文件id
     * @param targetBusinessCode 指定参与方  目的端（接收端）业务code
     * @param sourceBusinessCode 源端（发送端）业务code
     * @return url
     */
    @GetMapping("dcpProxy/proxyFile/directDownloadFileUrl")
    R<DownloadLinkResponse> directDownloadFileUrl(@RequestHeader("Authorization") String authorization,@NotEmpty(message = "文件id") @RequestParam String fileId,
                                                  @NotEmpty(message = "目的端（接收端）业务code") @RequestParam String targetBusinessCode,
                                                  @NotEmpty(message = "源端（发送端）业务code") @RequestParam String sourceBusinessCode);

    /**
     * 根据thirdPartyId 获取文件id 列表
     * @param thirdPartyId thirdPartyId
     * @return 文件id
     */
    @GetMapping(value = "/proxy/file3rdIdMapping/getListBy3rdId")
    R<List<FileInfoListResponse>> getListBy3rdId(@RequestHeader("Authorization") String authorization,@NotEmpty(message = "三方Id") @RequestParam String thirdPartyId);
}
