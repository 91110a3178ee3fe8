/*
 * Payload returned by APICrossNet.queryStatus, holding send and receive status codes plus the
 * sending and receiving system names.
 */
package com.pelvario.sdk.transport.apiFormat.vo;

import com.pelvario.sdk.annotation.WithinEnumValue;
import com.pelvario.sdk.constant.RequestConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode and toString; the no-args constructor lets Jackson
 * build the object from JSON.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryStatusResponse {
    /**
     * 发送方发送状态
     */
    @WithinEnumValue(value = RequestConstants.SendStatus.class, message = "getCode")
    private Integer sendStatus;
    /**
     * 接收方接收状态
     */
    @WithinEnumValue(value = RequestConstants.RecvStatus.class, message = "getCode")
    private Integer recvStatus;

    /**
     * 发送方系统名
     */
    private String startSystemName;

    /**
     * 接收方系统名
     */
    private String endSystemName;
}
