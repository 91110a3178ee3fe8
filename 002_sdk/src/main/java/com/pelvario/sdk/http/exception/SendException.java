/*
 * Unchecked exception for a failed send that carries an ErrorCode beside its message.
 */
package com.pelvario.sdk.http.exception;

import lombok.Getter;

/**
 * 发送失败时抛出的异常
 */
@Getter
public class SendException extends RuntimeException {
    private final ErrorCode errorCode;

    public SendException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
