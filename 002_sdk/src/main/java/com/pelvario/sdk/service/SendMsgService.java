package com.pelvario.sdk.service;

import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;

import java.util.List;

/**
 * 发送消息类
 **/
public interface SendMsgService {

    /**
     * 单条消息的发送
     *
     * @param sendMessageDto 待发送的消息数据
     */
    SendMessageResponse singleSendMsg(SendMessageRequest sendMessageDto);

    /**
     *  多条消息的发送
     *
     * @param sendMessageDtoList 待发送的消息数据的集合
     */
    List<SendMessageResponse> batchSendMsg(List<SendMessageRequest> sendMessageDtoList);
}
