/*
 * Forwards single and batch message requests to SendMessageCrossNet with a freshly generated
 * basic-auth header and unwraps the R result. Unlike the file service, a failed call does not
 * throw: it logs the server's message and returns null, so callers must check for null.
 */
package com.pelvario.sdk.service.impl;

import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.http.R;
import com.pelvario.sdk.service.SendMsgService;
import com.pelvario.sdk.transport.messageFormat.SendMessageCrossNet;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SendMsgServiceImpl implements SendMsgService {

    private static final Logger log = LoggerFactory.getLogger(SendMsgServiceImpl.class);
    @Autowired
    private SendMessageCrossNet sendMessageCrossNet;
    @Autowired
    private CrossNetProperties crossNetProperties;

    @Override
    public SendMessageResponse singleSendMsg(SendMessageRequest request) {
        // The auth header is generated on each call, so changes in the properties take effect on
        // the next request.
        R<SendMessageResponse> result = sendMessageCrossNet.sendMessage(crossNetProperties.generateBasicAuth(),request);
        if (!result.getSuccess())
        {
            log.warn("接口调用单发消息失败：错误信息如下：{}",result.getMsg());
            // Null is the only failure signal here, so a caller cannot tell a failure from a
            // success whose data is null.
            return null;
        }
        else
            return result.getData();
    }

    @Override
    public List<SendMessageResponse> batchSendMsg(List<SendMessageRequest> sendMessageRequests) {
        R<List<SendMessageResponse>> result=  sendMessageCrossNet.sendBatchMessage(crossNetProperties.generateBasicAuth(),sendMessageRequests);
        if (!result.getSuccess())
        {
            log.warn("接口调用批发消息失败：错误信息如下：{}",result.getMsg());
            // A failed batch yields null for the whole list; no per-message results are returned.
            return null;
        }
        else
            return result.getData();
    }
}
