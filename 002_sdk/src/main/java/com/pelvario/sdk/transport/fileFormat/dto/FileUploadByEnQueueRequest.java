/*
 * Request that submits an already uploaded file, identified by its upload ticket, to a queue for
 * delivery from sender to receiver. Bean validation checks Ids, classification level, enum-ranged
 * codes and the slicing flag, and Jackson omits null fields and writes compose as "isCompose". The
 * queue route key defaults to "706_dcpDirect" and is derived only inside setDownloadType. The
 * Lombok all-args constructor and the six-argument constructor assign fields directly, so they
 * leave that default in place.
 */
package com.pelvario.sdk.transport.fileFormat.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvario.sdk.annotation.WithinEnumValue;
import com.pelvario.sdk.constant.RequestConstants;

import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: 文件上传数据提交到队列
 **/
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileUploadByEnQueueRequest {

    /**
     * 文件上传凭据
     */
    @NotEmpty(message = "文件上传票据不能为空")
    private String fileTicketId;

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
     * 是否组合成包
     */
    @JsonProperty("isCompose")
    private Boolean compose = true;

    /**
     * 下载方式
     */
    @WithinEnumValue(value = RequestConstants.DownloadType.class, message = "下载方式不能为空", method = "getCode")
    private Integer downloadType;

    /**
     * 阅后即焚，默认删除所有数据
     */
    private Integer burnFile = RequestConstants.DoBurnFile.ALL_DELETE.ordinal();

    /**
     * 队列key值
     */
    private String routeKey = "706_dcpDirect";

    /**
     * 是否分片
     */
    @NotNull(message = "是否分片不能为空")
    private Boolean isPart;

    /**
     * 业务参数
     */
    private Map<String, String> content;


    /**
     * Sets only the six required fields. The field initializers still apply: compose is true,
     * burnFile is the ordinal of ALL_DELETE, routeKey is "706_dcpDirect", and downloadType and
     * content stay null.
     */
    public FileUploadByEnQueueRequest(String fileTicketId, String sendClientId, String recvClientId, Integer exchangeType, Integer secretLevel, Boolean isPart) {
        this.fileTicketId = fileTicketId;
        this.sendClientId = sendClientId;
        this.recvClientId = recvClientId;
        this.exchangeType = exchangeType;
        this.secretLevel = secretLevel;
        this.isPart = isPart;
    }

    /**
     * Overrides the Lombok setter so the route key follows the download mode. For example, the
     * SLICE_MODE code gives "706_fileParts", and any other value resets it to "706_dcpDirect". A
     * later setRouteKey call overrides either choice.
     */
    public void setDownloadType(Integer downloadType) {
        if(RequestConstants.DownloadType.SLICE_MODE.getCode().equals(downloadType)){
            setRouteKey("706_fileParts");
        } else {
            setRouteKey("706_dcpDirect");
        }
        this.downloadType = downloadType;
    }

    /**
     * Overwrites content with the map produced by the given BizContent. A null argument throws
     * NullPointerException.
     */
    public void generateContent(BizContent bizContent) {
        content = bizContent.toContent();
    }

}
