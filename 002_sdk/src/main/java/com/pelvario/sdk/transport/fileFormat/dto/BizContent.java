/*
 * Business fields sent with a file, which toContent flattens into string parameters for a file
 * send request.
 */
package com.pelvario.sdk.transport.fileFormat.dto;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;

import com.pelvario.sdk.util.IContent;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 随文件发送的业务内容
 */
@Data
public class BizContent implements IContent {
    private Long sendTime;
    private Object content;
    private Integer from;
    private Boolean doDBLog = true;

    /**
     * 转为文件发送请求的业务参数，空值不放入
     */
    public Map<String, String> toContent() {
        Map<String, String> map = new HashMap<>();
        // Keys keep their camelCase names and null fields are dropped. The remaining values become
        // strings, so sendTime 1500 gives "1500" and the default doDBLog gives "true".
        BeanUtil.beanToMap(this, false, true).forEach((key, value) -> map.put(key, Convert.toStr(value)));
        return map;
    }
}
