/*
 * Receives callbacks from the cross-network transport layer and acts on delivered files and
 * messages. Downloaded files and echo messages trigger an asynchronous reply to the sending
 * client. Binlog messages are copied into a BinlogEvent and applied, and plain strings are only
 * logged. Before a message or file is processed, the beforeProcess methods can persist one
 * Statistic row holding the transfer's speed, data usage, zones and send and receive times.
 * Replies and statistics both read the local zone from SyncToolProperties, so currentZone must be
 * configured, and a reply also needs the target client listed in crossNetProperties targetClients.
 */
package com.pelvario.config;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.json.JSONUtil;

import com.pelvario.constant.MsgContentType;
import com.pelvario.constant.ProjectConstant;
import com.pelvario.dto.EchoObj;
import com.pelvario.rdb.apply.service.BinlogApplyService;
import com.pelvario.rdb.dto.BinlogEvent;
import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.service.SendMsgService;
import com.pelvario.sdk.service.impl.AbstractReceiveService;
import com.pelvario.sdk.transport.fileFormat.dto.BizContent;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;
import com.pelvario.sdk.util.TransportMetric;
import com.pelvario.sync.constant.DataConstant;
import com.pelvario.sync.mbpg.entity.Statistic;
import com.pelvario.sync.mbpg.service.StatisticService;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 针对接收服务的一些处理实现
 */
@Service
public class ReceiveServiceImpl extends AbstractReceiveService {
    private static final Logger log = LoggerFactory.getLogger(ReceiveServiceImpl.class);

    @Autowired
    private SyncToolProperties syncToolProperties;

    @Autowired
    private CrossNetProperties crossNetProperties;

    @Autowired
    private StatisticService statisticService;

    @Autowired
    private BinlogApplyService binlogApplyService;

    @Autowired
    private SendMsgService sendMsgService;

    /**
     * 文件下载完毕后
     *
     * @param path
     * @param bizContent
     * @return
     */
    @Override
    public Boolean afterDownload(String path, BizContent bizContent) {
        // An echo goes out only when the content is a String starting with ECHO_CLIENT_MARK.
        // Other content is only logged. Always returns true.
        log.info("下载文件位置在：{}，业务信息：{}", path, bizContent.getContent());

        // Non-String content, such as a structured payload, skips the echo check entirely.
        if (bizContent.getContent() instanceof String) {
            String content = (String) bizContent.getContent();
            // 验证是否为回声
            if (content.startsWith(ProjectConstant.ECHO_CLIENT_MARK)) {
                // 回声文件
                String recvClientId = content.replace(ProjectConstant.ECHO_CLIENT_MARK, "");
                String echoMsg = String.format("收到来自%s的文件，保存位置:%s", recvClientId, path);
                echoMsgSend(recvClientId, echoMsg);
            }
        }
        return true;
    }

    /**
     * 收到消息后
     *
     * @param msgContent
     * @return
     */
    @Override
    public Boolean afterRecvMsg(MessageContent msgContent) {
        log.debug("收到消息，消息内容为：{}", msgContent.getContent());

        // 对于不同的消息类型，采取不同的措施
        if (msgContent.getType().equals(MsgContentType.SIMPLE.getTypeId())) {
            log.info("收到的字符串为：{}", msgContent.getContent());
        } else if (msgContent.getType().equals(MsgContentType.BINLOG.getTypeId())) {
            BinlogEvent binlogEvent = new BinlogEvent();
            // copyProperties fills only the BinlogEvent properties whose names match the content's
            // properties, and unmatched fields keep their defaults.
            BeanUtil.copyProperties(msgContent.getContent(), binlogEvent);
            binlogApplyService.applyBinlogEvent(binlogEvent);
        } else if (msgContent.getType().equals(MsgContentType.ECHO.getTypeId())) {
            EchoObj echoObj = new EchoObj();
            log.info("收到回声字符串为：{}", JSONUtil.toJsonStr(msgContent.getContent()));
            BeanUtil.copyProperties(msgContent.getContent(), echoObj);
            // The reply goes to the client named as sender inside the echo payload.
            String recvClientId = echoObj.getSendClientId();
            String echoMsg = String.format("收到来自%s的echo消息", recvClientId);
            echoMsgSend(recvClientId, echoMsg);
        }
        return true;
    }

    /**
     * 回声信息发送
     *
     * @param recvClientId
     * @param echoMsg
     */
    private void echoMsgSend(String recvClientId, String echoMsg) {
        // The send runs on Hutool's shared thread pool, so the receive callback returns at once,
        // and exceptions from singleSendMsg surface only inside that pool, never to the caller.
        ThreadUtil.execAsync(() -> {
            SendMessageRequest sendMessageRequest = new SendMessageRequest();
            sendMessageRequest.setSendClientId(crossNetProperties.getClientId());
            sendMessageRequest.setRecvClientId(recvClientId);
            // 设置消息内容
            sendMessageRequest.setContent(new MessageContent(MsgContentType.SIMPLE_TYPE, echoMsg,
                    syncToolProperties.getCurrentZone().getCode()));
            // 是否是回调
            sendMessageRequest.setIsCallBack(true);
            // 读取目标客户端的对端配置
            CrossNetProperties.RemoteRecvUri remoteRecv =
                    crossNetProperties.getTargetClients().get(recvClientId);
            // Without a targetClients entry keyed by this client id, nothing is sent and only an
            // error is logged.
            if (remoteRecv != null) {
                // Enum ordinals are sent, so reordering the ExchangeType or SecretLevel constants
                // changes the values the peer receives.
                sendMessageRequest.setExchangeType(remoteRecv.getExchangeType().ordinal());
                sendMessageRequest.setIsEncrypt(false);
                sendMessageRequest.setSecretLevel(remoteRecv.getSecretLevel().ordinal());
                sendMessageRequest.setRouteKey(remoteRecv.getMsgRouteKey());
                // The peer's configured message URI doubles as the callback URL.
                sendMessageRequest.setCallBackUrl(remoteRecv.getMsgUri());
                // 调用消息发送接口
                SendMessageResponse sendMessageResponse =
                        sendMsgService.singleSendMsg(sendMessageRequest);
                log.info("调用消息发送接口，输出：{}", JSONUtil.toJsonPrettyStr(sendMessageResponse));
            } else {
                log.error("未配置客户端ID为{}的对端配置", recvClientId);
            }
        });
    }

    public void beforeProcessMsg(MessageContent messageContent, TransportMetric transportMetric, long recvTime) {
        log.debug("本次消息传输性能度量：{}", transportMetric);
        // 如果dodb save才进行处理,并且本次需要记录数据库
        if (syncToolProperties.getDoDbSave() && messageContent.getDoDBLog()) {
            Statistic statistic = new Statistic();

            statistic.setTransportType(DataConstant.TRANSPORT_TYPE.BY_MESSAGE);
            statistic.setSpeed(transportMetric.getSpeed().toString());
            statistic.setDataUsed(transportMetric.getUsage().toString());
            // 来源区和去向区
            statistic.setFromZone(messageContent.getFrom());
            statistic.setToZone(syncToolProperties.getCurrentZone().getCode());

            // sendTime is stamped by the sender and recvTime on this side, and DateTime.of treats
            // both longs as epoch milliseconds.
            statistic.setSendTime(DateTime.of(messageContent.getSendTime()));
            statistic.setRecvTime(DateTime.of(recvTime));

            boolean save = statisticService.save(statistic);
            // A failed insert is only logged; processing continues and nothing is retried.
            if (!save) {
                log.error("保存消息传输性能数据失败，数据为：{}", statistic);
            }
        }
    }

    /**
     * Mirrors beforeProcessMsg for file transfers, with the same flags and fields, but the row is
     * tagged BY_FILE and the source zone and send time come from the BizContent.
     */
    public void beforeProcessFile(BizContent bizContent, TransportMetric transportMetric, long recvTime) {
        log.debug("本次文件传输性能度量：{}", transportMetric);
        // 如果dodb save才进行处理,并且本次需要记录数据库
        if (syncToolProperties.getDoDbSave() && bizContent.getDoDBLog()) {
            Statistic statistic = new Statistic();

            statistic.setTransportType(DataConstant.TRANSPORT_TYPE.BY_FILE);
            statistic.setSpeed(transportMetric.getSpeed().toString());
            statistic.setDataUsed(transportMetric.getUsage().toString());
            // 来源区和去向区
            statistic.setFromZone(bizContent.getFrom());
            statistic.setToZone(syncToolProperties.getCurrentZone().getCode());

            statistic.setSendTime(DateTime.of(bizContent.getSendTime()));
            statistic.setRecvTime(DateTime.of(recvTime));

            boolean save = statisticService.save(statistic);
            if (!save) {
                log.error("保存文件传输性能数据失败，数据为：{}", statistic);
            }
        }
    }

    /**
     * 处理文件流
     *
     * @param fileName
     * @param contentType
     * @param input
     * @return
     */
    @Override
    protected String dealWithStream(String fileName, String contentType, InputStream input) {
        return "";
    }

    /**
     * 处理文件url
     *
     * @param fileName
     * @param link
     * @return
     */
    @Override
    protected String dealWithUrl(String fileName, String link) {
        return "";
    }
}
