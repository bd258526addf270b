package com.alibaba.sec.license.exception;

/**
 * @description Exception carrying a LicenseErrorCode; one made from another exception carries UNKNOWN
 */
public final class LicenseException extends Exception {
    private final LicenseErrorCode errorCode;

    public LicenseException(LicenseErrorCode errorCode) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public LicenseException(Exception cause) {
        super(cause);
        this.errorCode = LicenceErrorCodeEnum.UNKNOWN;
    }

    public final LicenseErrorCode getErrorCode() {
        return this.errorCode;
    }
}
