/*
 * Models the response for a presigned form upload. The hyphenated x-amz-* JSON properties map onto
 * underscore-named Java fields through @JsonProperty, and the other fields bind under their own
 * names.
 */
package com.pelvario.sdk.transport.fileFormat.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, equals/hashCode and two constructors: a no-argument one and an
 * all-field one. Jackson can use the no-argument constructor and setters when it reads JSON.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetPreSignedFormDataResponse {
    /**
     * 表示是否有这个文件
     */
    private String hasFile;

    /**
     * 表示签名时间
     */
    @JsonProperty("x-amz-date")
    private String x_amz_date;

    /**
     * 表示验证签名
     */
    @JsonProperty("x-amz-signature")
    private String x_amz_signature;

    /**
     * 文件上传的算法类型
     */
    @JsonProperty("x-amz-algorithm")
    private String x_amz_algorithm;

    /**
     * 表示该文件上传的凭证
     */
    @JsonProperty("x-amz-credential")
    private String x_amz_credential;

    /**
     * 上传策略
     */
    private String policy;

    /**
     * 文件存放路径
     */
    private String key;

    private String fileTicketId;

    /**
     * 文件上传地址
     */
    private String url;
}
