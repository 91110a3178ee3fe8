/*
 * Declares a Feign client that posts JSON message requests to the proxy_message endpoints. The
 * host comes from the nicg.cross-net.common-ip-and-port property, and the caller's token is passed
 * as the Authorization header. @Validated together with @Valid marks the request bodies for Spring
 * method validation.
 */
package com.pelvario.sdk.transport.messageFormat;

import com.pelvario.sdk.http.R;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;

import java.util.List;

import javax.validation.Valid;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * @description: 发送数据
 **/
@Service
@FeignClient(name = "proxyMessage", url = "${nicg.cross-net.common-ip-and-port}")
@Validated
public interface SendMessageCrossNet {

    /**
     * Sends one message and returns one SendMessageResponse inside the R wrapper.
     */
    @PostMapping(value = "/proxy_message/send/message", consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    R<SendMessageResponse> sendMessage(@RequestHeader(value = "Authorization") String token, @Valid @RequestBody SendMessageRequest sendMessageRequest);

    @PostMapping(value = "/proxy_message/send/batchMessage", consumes = {MediaType.APPLICATION_JSON_UTF8_VALUE})
    R<List<SendMessageResponse>> sendBatchMessage(@RequestHeader(value = "Authorization") String token,
                                                  @Valid @RequestBody List<SendMessageRequest> sendMessageRequestList);

}
