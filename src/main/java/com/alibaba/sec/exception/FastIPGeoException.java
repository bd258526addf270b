/*
 * Carries a FastIPGeoErrorCode whose description becomes the message, or, with extra text,
 * "description: text", e.g. description D and text t give "D: t".
 */
package com.alibaba.sec.exception;

/**
 * @description Exception carrying a FastIPGeoErrorCode
 */
public final class FastIPGeoException extends Exception {
    private final FastIPGeoErrorCode errorCode;
    private Integer code;

    public FastIPGeoException(FastIPGeoErrorCode errorCode) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public FastIPGeoException(FastIPGeoErrorCode errorCode, String message) {
        super(String.format("%s: %s", errorCode.getDescription(), message));
        this.errorCode = errorCode;
    }

    public final FastIPGeoErrorCode getErrorCode() {
        return this.errorCode;
    }
}
