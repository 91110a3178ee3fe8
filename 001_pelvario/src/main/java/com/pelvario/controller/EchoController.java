/*
 * Exposes two GET endpoints under /echo that send a test payload from this client to a chosen
 * target client, one as a message and one as a file. The message path builds an ECHO-typed
 * MessageContent carrying this client's id, looks up the target's route key and callback URI in
 * CrossNetProperties, and hands a SendMessageRequest to SendMsgService. The file path first runs a
 * pre-send with the file's MD5 to get a ticket id, then enqueues an asynchronous upload that
 * references that ticket. Both return the service response, or null when the message target is not
 * configured or the file is not found.
 */
package com.pelvario.controller;

import cn.hutool.crypto.digest.MD5;
import cn.hutool.json.JSONUtil;

import com.pelvario.config.SyncToolProperties;
import com.pelvario.constant.MsgContentType;
import com.pelvario.constant.ProjectConstant;
import com.pelvario.dto.EchoObj;
import com.pelvario.file.dto.CustomMultipartFile;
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

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ResourceUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/echo")
public class EchoController {

    private static final Logger log = LoggerFactory.getLogger(EchoController.class);

    @Autowired
    private CrossNetProperties crossNetProperties;
    @Autowired
    private SendMsgService sendMsgService;
    @Autowired
    private SyncToolProperties syncToolProperties;
    @Autowired
    private SendFileService sendFileService;

    @GetMapping("/msg")
    public Object testEcho(@RequestParam("targetClientId") String targetClientId) {
        MessageContent messageContent = new MessageContent(MsgContentType.ECHO_TYPE,
                new EchoObj(crossNetProperties.getClientId()),
                syncToolProperties.getCurrentZone().getCode());

        // An id with no entry in the targets map returns null here, so nothing is sent.
        CrossNetProperties.RemoteRecvUri remoteRecv = crossNetProperties.getTargetClients().get(targetClientId);
        if (remoteRecv == null) {
            log.error("目前配置中没有给出跨网的目标端：{}", targetClientId);
            return null;
        }
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setSendClientId(crossNetProperties.getClientId());
        sendMessageRequest.setRecvClientId(targetClientId);
        sendMessageRequest.setContent(messageContent);
        // Exchange type and secret level are sent as enum ordinals, so reordering those enums
        // would change the values sent.
        sendMessageRequest.setExchangeType(RequestConstants.ExchangeType.CONTROLLED.ordinal());
        sendMessageRequest.setRouteKey(remoteRecv.getMsgRouteKey());
        sendMessageRequest.setSecretLevel(RequestConstants.SecretLevel.NB.ordinal());
        //指定消息是否需要集成回调
        sendMessageRequest.setIsCallBack(true);
        // The callback URL and the route key come from the same target entry, so both describe one
        // target.
        sendMessageRequest.setCallBackUrl(remoteRecv.getMsgUri());

        // The response is logged as pretty JSON and returned to the HTTP caller unchanged.
        SendMessageResponse sendMessageResponse = sendMsgService.singleSendMsg(sendMessageRequest);
        log.info("调用消息发送接口，输出：{}", JSONUtil.toJsonPrettyStr(sendMessageResponse));
        return sendMessageResponse;
    }


    @GetMapping("/file")
    public Object testFileEcho(@RequestParam("targetClientId") String targetClientId) {
        try {
            File file = ResourceUtils.getFile("/data/testCase/test.png");
            CustomMultipartFile customMultipartFile = new CustomMultipartFile(file.toPath());
            //同样需要记录文件的MD5
            String md5 = MD5.create().digestHex16(file);
            // Must run before the enqueue request is built, because that request needs the ticket
            // id returned here.
            PreSendFileForAsyncRes preRes = sendFileService.perSendFileForAsync(md5, customMultipartFile, false);
            log.info("预请求接口返回:{}", preRes);
            // The arguments are the ticket id, sender id, receiver id, exchange type ordinal,
            // secret level ordinal and a false flag, matching the values used by testFile in
            // SendController.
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

            //设置响应结果为ECHO_CLIENT_MARK + 本地id即可；
            bizContent.setContent(ProjectConstant.ECHO_CLIENT_MARK + crossNetProperties.getClientId());
            bizContent.setFrom(syncToolProperties.getCurrentZone().getCode());
            // Called only after every BizContent field is set.
            fileUploadByEnQueueRequest.generateContent(bizContent);
            log.info("文件发送入队请求为：{}", JSONUtil.toJsonPrettyStr(fileUploadByEnQueueRequest));
            // The enqueue response is logged and handed back to the HTTP caller.
            FileUploadByEnQueueResponse fileUploadByEnQueueResponse = sendFileService.asyncSendFile(fileUploadByEnQueueRequest);
            log.info("调用文件异步发送接口，输出：{}", JSONUtil.toJsonPrettyStr(fileUploadByEnQueueResponse));
            return fileUploadByEnQueueResponse;
        } catch (FileNotFoundException e) {
            log.error("文件未找到：{}", e.getMessage());
            return null;
        }
    }

}
