/*
 * Provides POST endpoints under /send that forward caller-supplied content to a target client:
 * plain text as a message and an uploaded multipart file as an asynchronous file transfer. The
 * text path wraps the string in a SIMPLE-typed MessageContent, resolves the target's route key and
 * callback URI from CrossNetProperties, and sends a SendMessageRequest through SendMsgService. The
 * file path hashes the upload, calls the pre-send to obtain a ticket id, then enqueues an upload
 * request tied to that ticket, with a BizContent describing the transfer. Each returns the service
 * response, or null for an unknown message target or an I/O failure.
 */
package com.pelvario.controller;

import cn.hutool.crypto.digest.MD5;
import cn.hutool.json.JSONUtil;

import com.pelvario.config.SyncToolProperties;
import com.pelvario.constant.MsgContentType;
import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.constant.RequestConstants;
import com.pelvario.sdk.service.SendFileService;
import com.pelvario.sdk.service.SendMsgService;
import com.pelvario.sdk.transport.fileFormat.dto.BizContent;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.fileFormat.vo.FileUploadByEnQueueResponse;
import com.pelvario.sdk.transport.fileFormat.vo.PreSendFileForAsyncRes;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/send")
public class SendController {

    private static final Logger log = LoggerFactory.getLogger(SendController.class);

    @Autowired
    private CrossNetProperties crossNetProperties;
    @Autowired
    private SyncToolProperties syncToolProperties;
    @Autowired
    private SendMsgService sendMsgService;
    @Autowired
    private SendFileService sendFileService;

    @PostMapping("/msg")
    public SendMessageResponse testMsg(@RequestParam("targetClientId") String targetClientId,
                                       @RequestParam("text") String msgText) {
        MessageContent messageContent = new MessageContent(MsgContentType.SIMPLE_TYPE,
                msgText,
                syncToolProperties.getCurrentZone().getCode());

        // An id missing from the targets map returns null before any request is sent.
        CrossNetProperties.RemoteRecvUri remoteRecv = crossNetProperties.getTargetClients().get(targetClientId);
        if (remoteRecv == null) {
            log.error("目前配置中没有给出跨网的目标端：{}", targetClientId);
            return null;
        }
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setSendClientId(crossNetProperties.getClientId());
        sendMessageRequest.setRecvClientId(targetClientId);
        sendMessageRequest.setContent(messageContent);
        // CONTROLLED and NB are passed as ordinals, the same choices the file endpoint makes.
        sendMessageRequest.setExchangeType(RequestConstants.ExchangeType.CONTROLLED.ordinal());
        sendMessageRequest.setRouteKey(remoteRecv.getMsgRouteKey());
        sendMessageRequest.setSecretLevel(RequestConstants.SecretLevel.NB.ordinal());
        //指定消息是否需要集成回调
        sendMessageRequest.setIsCallBack(true);
        // The callback goes to the target's configured message URI, taken from the same entry as
        // the route key.
        sendMessageRequest.setCallBackUrl(remoteRecv.getMsgUri());

        // The call's response is logged as pretty JSON and returned directly as the endpoint's
        // body.
        SendMessageResponse sendMessageResponse = sendMsgService.singleSendMsg(sendMessageRequest);
        log.info("调用消息发送接口，输出：{}", JSONUtil.toJsonPrettyStr(sendMessageResponse));
        return sendMessageResponse;
    }


    @PostMapping("/file")
    public Object testFile(@RequestPart("targetClientId") String targetClientId, @RequestPart("file") MultipartFile file) {
        // try-with-resources closes the stream that is opened only for hashing; the MultipartFile
        // itself is then passed to the pre-send.
        try (InputStream fileStream = file.getInputStream()) {
            //首先记录文件的md5
            String md5 = MD5.create().digestHex16(fileStream);

            // The returned ticket id is what links the enqueue request below to this pre-sent
            // file.
            PreSendFileForAsyncRes preRes = sendFileService.perSendFileForAsync(md5, file, false);
            log.info("预请求接口返回:{}", preRes);

            FileUploadByEnQueueRequest fileUploadByEnQueueRequest = new FileUploadByEnQueueRequest(preRes.getFileTicketId(),
                    crossNetProperties.getClientId(),
                    targetClientId,
                    RequestConstants.ExchangeType.CONTROLLED.ordinal(),
                    RequestConstants.SecretLevel.NB.ordinal(),
                    false
            );

            //流模式
            fileUploadByEnQueueRequest.setDownloadType(RequestConstants.DownloadType.STREAM_MODE.getCode());
            BizContent bizContent = new BizContent();
            bizContent.setSendTime(System.currentTimeMillis());
            // Describes the transfer for the receiver; for example, target "B" and file "a.png"
            // give "向B发送文件(a.png)....".
            bizContent.setContent(String.format("向%s发送文件(%s)....", targetClientId, file.getOriginalFilename()));
            bizContent.setFrom(syncToolProperties.getCurrentZone().getCode());

            // Called only once all three BizContent fields have been set.
            fileUploadByEnQueueRequest.generateContent(bizContent);
            log.info("文件发送入队请求为：{}", JSONUtil.toJsonPrettyStr(fileUploadByEnQueueRequest));
            FileUploadByEnQueueResponse fileUploadByEnQueueResponse = sendFileService.asyncSendFile(fileUploadByEnQueueRequest);
            log.info("调用文件异步发送接口，输出：{}", JSONUtil.toJsonPrettyStr(fileUploadByEnQueueResponse));
            return fileUploadByEnQueueResponse;
        } catch (IOException e) {
            log.error("读取文件流失败：{}", e.getMessage());
            return null;
        }
    }


}
