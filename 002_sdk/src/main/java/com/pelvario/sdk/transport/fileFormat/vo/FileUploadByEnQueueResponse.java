/*
 * Gateway answer to an enqueued file send, giving the file id and the task id.
 */
package com.pelvario.sdk.transport.fileFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件入队发送后网关返回的文件与任务
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileUploadByEnQueueResponse {
    private String fileId;
    private String taskId;
}
