/*
 * Gateway answer to a message send, holding only the task id that status queries take.
 */
package com.pelvario.sdk.transport.messageFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息发送后网关返回的任务
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SendMessageResponse {
    private String taskId;
}
