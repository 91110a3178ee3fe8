package com.pelvario.sdk.transport.fileFormat.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * 预签名发送文件DTO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PreSendFileRequest {

    /**
     * amz的时间
     */
    @JsonProperty(value = "x-amz-date")
    @NotEmpty(message = "预签时间不能为空")
    private String x_amz_date;

    /**
     * 预签签名
     */
    @JsonProperty(value = "x-amz-signature")
    @NotEmpty(message = "预签签名不能为空")
    private String x_amz_signature;

    /**
     * 预签算法
     */
    @JsonProperty(value = "x-amz-algorithm")
    @NotEmpty(message = "预签算法不能为空")
    private String x_amz_algorithm;

    /**
     * 预签凭证
     */
    @JsonProperty(value = "x-amz-credential")
    @NotEmpty(message = "预签凭证不能为空")
    private String x_amz_credential;

    /**
     * 预签策略
     */
    @NotEmpty(message = "预签策略不能为空")
    private String policy;

    /**
     * 文件存储路径
     */
    @NotEmpty(message = "文件存储路径不能为空")
    private String key;

    /**
     * 文件类型
     */
    @NotNull(message = "文件类型不能为空，如image/png")
    private String contentType;

    /**
     * 文件对象
     */
    @NotNull(message = "文件对象不能为空")
    private MultipartFile file;

}
