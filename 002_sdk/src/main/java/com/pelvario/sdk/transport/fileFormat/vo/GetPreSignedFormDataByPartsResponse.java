/*
 * Response holding presigned form data for a file upload that may be split into parts: hasFile,
 * isPart and partCount describe the file and its split, url is the presigned address, and data
 * lists the form-field sets, each tagged with a part number. Lombok generates accessors and both
 * constructors for the outer and nested classes.
 */
package com.pelvario.sdk.transport.fileFormat.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 获取预签名Form表单分段文件发送返回对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetPreSignedFormDataByPartsResponse {

    /**
     * 是否包含文件（是/否）
     */
    private String hasFile;

    /**
     * 分段数
     */
    private Integer partCount;
    /**
     * 是否大文件（是否分片）
     */
    private Boolean isPart;
    /**
     * 文件凭证TicketId
     */
    private String fileTicketId;
    /**
     * cos预签名url
     */
    private String url;
    /**
     * 表单对象
     */
    private List<PreSignedFormDataItem> data;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PreSignedFormDataItem {

        /**
         * 分段号
         */
        private String pNum;
        /**
         * amz的时间
         */
        @JsonProperty(value = "x-amz-date")
        private String x_amz_date;
        /**
         * 预签签名
         */
        @JsonProperty(value = "x-amz-signature")
        private String x_amz_signature;
        /**
         * 预签算法
         */
        @JsonProperty(value = "x-amz-algorithm")
        private String x_amz_algorithm;
        /**
         * 预签凭证
         */
        @JsonProperty(value = "x-amz-credential")
        private String x_amz_credential;
        /**
         * 预签策略
         */
        private String policy;
        /**
         * 文件存储路径
         */
        private String key;
        /**
         * 文件类型
         */
        private String contentType;
    }
}
