package com.pelvario.sdk.transport.fileFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件信息返回对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileInfoListResponse {
    /**
     * 文件唯一凭证Id
     */
    private String fileId;

    /**
     * 发送方社区客户端Id
     */
    private String sendClientId;

    /**
     * 接受方社区客户端Id
     */
    private String receiveClientId;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 第三方merchantId
     */
    private String thirdPartyId;
}
