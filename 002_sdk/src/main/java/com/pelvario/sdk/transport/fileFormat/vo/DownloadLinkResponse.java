/*
 * Gateway answer holding one direct download link for a file.
 */
package com.pelvario.sdk.transport.fileFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件的直接下载地址
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DownloadLinkResponse {
    private String link;
}
