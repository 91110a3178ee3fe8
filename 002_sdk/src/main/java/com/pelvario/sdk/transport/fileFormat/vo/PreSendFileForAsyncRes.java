/*
 * Pairs a file ticket id with a flag that marks chunked transfer. Lombok supplies the builder,
 * constructors and accessors.
 */
package com.pelvario.sdk.transport.fileFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PreSendFileForAsyncRes {
    /**
     * 文件唯一凭证
     */
    private String fileTicketId;

    /**
     * 标记该文件是否是按块传的
     */
    private Boolean isPart;
}
