/*
 * Lists four error kinds as plain constants, with no code or message attached.
 */
package com.pelvario.sdk.http.exception;

public enum ErrorCode {
    PRE_SIGNED_ERR,
    ALREADY_EXIST,
    PRE_SEND_ERR,
    SEND_ERR
}
