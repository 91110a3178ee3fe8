/*
 * Request parameters for sending a file directly: the uploaded file stream, its name, the sender
 * and receiver Ids, the classification level, and optional exchange area, download mode and
 * business parameters. Bean validation checks these fields against the annotated constraints and
 * enum ranges. Jackson leaves null fields out of the JSON. Lombok generates accessors and
 * constructors, and burn-after-reading defaults to true.
 */
package com.pelvario.sdk.transport.fileFormat.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.pelvario.sdk.annotation.WithinEnumValue;
import com.pelvario.sdk.constant.RequestConstants;

import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 发送文件请求参数
 **/
@Deprecated
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DirectSendFileRequest {


    /**
     * 文件流
     */
    @NotNull(message = "文件流不能为空")
    private MultipartFile file;

    /**
     * 文件名称
     */
    @NotEmpty(message = "文件名称不能为空")
    private String fileName;

    /**
     * 发送方Id
     */
    @NotEmpty(message = "发送方Id不能为空")
    private String sendClientId;

    /**
     * 接收方Id
     */
    @NotEmpty(message = "接收方Id不能为空")
    private String recvClientId;

    /**
     * 交换区
     */
    @WithinEnumValue(value = RequestConstants.ExchangeType.class, message = "交换类型参数值不满足限定范围")
    private Integer exchangeType;

    /**
     * 密级
     */
    @WithinEnumValue(value = RequestConstants.SecretLevel.class, message = "密级参数值不满足限定范围")
    @NotNull(message = "密级参数值必填")
    private Integer secretLevel;

    /**
     * 是否阅后即焚
     */
    private Boolean burnFile = true;

    /**
     * 下载方式
     */
    @WithinEnumValue(value = RequestConstants.DownloadType.class, message = "下载方式参数值不满足", method = "getCode")
    private Integer downloadType;

    /**
     * 业务参数
     */
    private Map<String, String> content;


    /**
     * Replaces any existing content map with the one built by the given BizContent, rather than
     * merging into it. A null argument throws NullPointerException.
     */
    public void generateContent(BizContent bizContent) {
        content = bizContent.toContent();
    }
}
