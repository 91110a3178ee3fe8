/*
 * Exposes two POST endpoints through which a counterpart pushes a message or a file-download
 * notice; they are registered only when the receiver registration property is "true". Each handler
 * reads the request map, starts the real work on a background thread through ThreadUtil.execAsync,
 * and sets the HTTP status at once. The status therefore shows only whether a key parameter was
 * present, not whether processing succeeded. For a message, ReceiveService gets beforeProcessMsg
 * and then afterRecvMsg. For a file, it gets beforeProcessFile, then a download in the configured
 * DownloadType, then afterDownload with the resulting path.
 */
package com.pelvario.sdk.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.json.JSONUtil;

import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.constant.RequestConstants;
import com.pelvario.sdk.service.ReceiveService;
import com.pelvario.sdk.transport.fileFormat.dto.BizContent;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.util.SDKUtils;
import com.pelvario.sdk.util.TransportMetric;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 处理通道接收 消息和文件 的请求接口
 **/
@ConditionalOnProperty(prefix = "nicg.cross-net", name = "receiver.is-registered-in-cross-net", havingValue = "true")
@RestController
@RequestMapping("/dd")
public class ReceiveController {

    private static final Logger log = LoggerFactory.getLogger(ReceiveController.class);

    @Autowired
    private CrossNetProperties crossNetProperties;

    @Autowired
    private ReceiveService receiveService;

    /**
     * 处理消息接收 请求
     *
     * @param params
     */
    @PostMapping("${nicg.cross-net.receiver.registered-msg-receive-uri:/recv/msg}")
    public void msgRecByCounterpart(@NotNull(message = "消息接收接口参数不能为空") @RequestBody Map<String, Object> params,
                                    HttpServletResponse response) {

        // The response depends only on whether the "message" key is present; an exception inside
        // the async task never reaches the caller.
        if (params.containsKey("message")) {

            log.debug("接收到消息参数：{}", params);
            ThreadUtil.execAsync(() -> {
                Object message = params.get("message");
                MessageContent messageContent = new MessageContent();
                BeanUtil.copyProperties(message, messageContent);
                long recvTime = System.currentTimeMillis();
                // Transit time is local receive time minus the sender's sendTime: received at 1500
                // with sendTime 1000 gives 500.
                Long spendTime = recvTime - messageContent.getSendTime();
                TransportMetric transportMetric = SDKUtils.calcMetric(spendTime, message);
                // The pre-processing hook always runs before afterRecvMsg within the same task.
                receiveService.beforeProcessMsg(messageContent, transportMetric, recvTime);
                receiveService.afterRecvMsg(messageContent);
            });
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            log.warn("未接收到消息参数：{}", params);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 处理文件接收 请求
     */
    @PostMapping("${nicg.cross-net.receiver.registered-file-download-uri:/recv/file}")
    public void fileRecByCounterpart(@NotNull(message = "文件接收接口参数不能为空")
                                     @RequestBody Map<String, Object> map, HttpServletResponse response) {
        log.debug("收到的文件参数：{}", JSONUtil.toJsonPrettyStr(map));
        // 获取文件信息
        String fileId = map.getOrDefault("fileId", "").toString();
        String sendClientId = map.getOrDefault("sendClientId", "").toString();
        String recvClientId = map.getOrDefault("recvClientId", "").toString();
        // FileUtil.getName keeps only the last path segment, so "a/b/c.txt" becomes "c.txt" and
        // directory parts from the sender are dropped.
        String fileName = FileUtil.getName(map.getOrDefault("fileName", "").toString());
        // A missing fileSize or burnFile yields "", which Integer.parseInt rejects with
        // NumberFormatException in the request thread, before any task is queued.
        Integer fileSize = Integer.parseInt(map.getOrDefault("fileSize", "").toString());
        Integer burnFile = Integer.parseInt(map.getOrDefault("burnFile", "").toString());

        String bizContent = map.getOrDefault("bizContent", "{}").toString();  // 业务内容，为了保存log
        log.info("接收到文件，文件名为：{}，文件大小：{}, bizContent内容：{}",
                fileName, fileSize, bizContent);
        // Parsing happens here, before the task starts, so a malformed bizContent string fails in
        // the request thread rather than in the background.
        BizContent bizCont = JSONUtil.toBean(bizContent, BizContent.class);

        // 将 接收文件的操作 异步进行
        ThreadUtil.execAsync(() -> {
            long recvTime = System.currentTimeMillis();
            Long spendTime = recvTime - bizCont.getSendTime();
            TransportMetric transportMetric = SDKUtils.calcMetric(spendTime, fileSize);
            // This hook runs before the parameter checks below, so it is still called for requests
            // that are then rejected.
            receiveService.beforeProcessFile(bizCont, transportMetric, recvTime);
            // All three ids must be non-empty; throwing here ends only the background task,
            // because the response status is set independently.
            if (!ArrayUtil.isAllNotEmpty(fileId, sendClientId, recvClientId)) {
                throw new IllegalArgumentException(String.format("接收到的文件下载参数异常，fileId：%s；sendClientId：%s；recvClientId：%s", fileId, sendClientId, recvClientId));
            }
            // Because getName has already removed any directories, only the bare "." and ".."
            // names still need rejecting.
            if (".".equals(fileName) || "..".equals(fileName)) {
                throw new IllegalArgumentException(String.format("接收到的文件名称异常，fileName：%s", fileName));
            }

            RequestConstants.DownloadType downloadMethod = crossNetProperties.getReceiver().getDownloadMethod();
            String downloadPath;
            // Stream and slice modes share recvFileByStream and are told apart by the enum code (2
            // or 3); URL mode does not pass burnFile.
            switch (downloadMethod) {
                case STREAM_MODE:
                case SLICE_MODE:
                    downloadPath = receiveService.recvFileByStream(fileName, fileId, sendClientId, recvClientId, burnFile, downloadMethod.getCode());
                    break;
                case URL_MODE:
                    downloadPath = receiveService.recvFileByUrl(fileName, fileId, sendClientId, recvClientId);
                    break;
                // Every current DownloadType constant has a case above, so this branch is reached
                // only for a constant added without one.
                default:
                    throw new IllegalArgumentException(String.format("下载类型配置有误，当前配置：%s", downloadMethod));
            }
            receiveService.afterDownload(downloadPath, bizCont);
        });


        // The task is already queued at this point, so an empty fileId still runs
        // beforeProcessFile before failing the id check.
        if (!fileId.isEmpty()) { // 说明 已经接收到文件的下载参数
            log.info("接收到文件参数：{}", fileId);
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            log.warn("未接收到文件参数：{}", map);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}
