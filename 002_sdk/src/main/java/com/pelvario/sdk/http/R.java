package com.pelvario.sdk.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交换网关的统一返回对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class R<T> {
    private Boolean success;
    private String msg;
    private T data;
}
