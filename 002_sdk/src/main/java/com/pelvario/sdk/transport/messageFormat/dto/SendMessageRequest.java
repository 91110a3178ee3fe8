/*
 * Request body for one message: the sender and receiver system ids, the content, a route key, and
 * exchange-type and secret-level codes. The codes are checked by WithinEnumValue against
 * RequestConstants types. NON_NULL leaves unset optional fields, such as the encryption and
 * callback settings, out of the JSON.
 */
package com.pelvario.sdk.transport.messageFormat.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.pelvario.sdk.annotation.WithinEnumValue;
import com.pelvario.sdk.constant.RequestConstants;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NotEmpty rejects both null and empty strings for the ids and the route key. NotNull on the
 * content and on the integer codes only rejects null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendMessageRequest {
    /**
     * 发送端业务系统id
     */
    @NotEmpty(message = "发送端业务系统id不能为空")
    private String sendClientId;

    /**
     * 接收端业务系统id
     */
    @NotEmpty(message = "接收端业务系统id不能为空")
    private String recvClientId;

    /**
     * 消息内容
     */
    @NotNull(message = "消息内容不能为空")
    private MessageContent content;

    /**
     * 路由key
     */
    @NotEmpty(message = "路由key不能为空")
    private String routeKey;

    /**
     * 交换类型
     */
    @WithinEnumValue(value = RequestConstants.ExchangeType.class, message = "交换类型参数值不满足限定范围")
    @NotNull(message = "交换类型参数值必填")
    private Integer exchangeType;

    /**
     * 密级
     */
    @WithinEnumValue(value = RequestConstants.SecretLevel.class, message = "密级参数值不满足限定范围")
    @NotNull(message = "密级参数值必填")
    private Integer secretLevel;

    /**
     * 数据是否加密传输
     */
    private Boolean isEncrypt;

    /**
     * 消息是否回调
     */
    private Boolean isCallBack;

    /**
     * 回调地址
     */
    private String callBackUrl;
}
