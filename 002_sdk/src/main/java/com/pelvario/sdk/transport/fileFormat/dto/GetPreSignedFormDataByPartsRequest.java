/*
 * Fields sent when asking for a pre-signed form for a parted upload; fileSize is carried as a
 * string.
 */
package com.pelvario.sdk.transport.fileFormat.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分片上传获取预签表单的请求参数
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetPreSignedFormDataByPartsRequest {
    private String md5;
    private String fileName;
    private String contentType;
    private String fileSize;
}
