/*
 * Unchecked exception for errors reported by the server, optionally keeping an underlying
 * throwable as root.
 */
package com.bellano.library.exception;

/**
 * 服务器抛出的异常
 */
public class WBApiException extends WBRuntimeException {

    public WBApiException(String msg) {
        super(msg);
    }

    public WBApiException(String msg, Throwable t) {
        super(msg, t);
    }

    public WBApiException(Throwable t) {
        this(t.getMessage(), t);
    }
}
