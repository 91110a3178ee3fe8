/*
 * Request body holding only the id of the task whose status is queried.
 */
package com.pelvario.sdk.transport.apiFormat.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 任务状态查询参数
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaskStatusRequest {
    private String taskId;
}
