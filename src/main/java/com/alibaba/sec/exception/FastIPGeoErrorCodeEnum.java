package com.alibaba.sec.exception;

/**
 * Errors of the IP database itself, beside the license errors of LicenceErrorCodeEnum.
 */
public enum FastIPGeoErrorCodeEnum implements FastIPGeoErrorCode {

    /**
     * 数据文件无效
     */
    INVALID_DAT(600, "数据文件无效"),

    /**
     * 数据类型与证书不匹配
     */
    NOT_MATCH(601, "数据类型与证书不匹配");

    private final Integer code;
    private final String description;

    FastIPGeoErrorCodeEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public final Integer getCode() {
        return code;
    }

    @Override
    public final String getDescription() {
        return description;
    }

}
