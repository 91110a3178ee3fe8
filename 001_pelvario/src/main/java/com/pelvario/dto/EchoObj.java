/*
 * Payload of an echo request: only the id of the client that started the echo.
 */
package com.pelvario.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 回声消息内容：发起回声的客户端id
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EchoObj {
    private String sendClientId;
}
