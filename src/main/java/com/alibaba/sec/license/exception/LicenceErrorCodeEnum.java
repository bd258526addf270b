/*
 * Lists license error codes, each pairing a numeric code with a Chinese description, and maps raw
 * codes back to constants. getByCode and contains both scan values() in order and compare with
 * Integer.equals. getByCode falls back to UNKNOWN (500) for a code that matches nothing. Callers
 * therefore cannot tell an unmatched code from a real 500 without calling contains.
 */
package com.alibaba.sec.license.exception;

public enum LicenceErrorCodeEnum implements LicenseErrorCode {

    /**
     * 未知异常
     */
    UNKNOWN(500, "未知异常"),

    /**
     * 文件已经存在
     */
    ALREADY_EXIST(100, "文件已经存在"),

    /**
     * 不是绝对路径
     */
    NOT_ABS_PATH(101, "不是绝对路径"),

    /**
     * 文件夹不存在
     */
    DIR_NOT_EXIST(102, "文件夹不存在"),

    /**
     * 证书异常
     */
    LICENSE_INVALID(501, "证书异常"),

    /**
     * 系统时间异常
     */
    SYSTEM_TIME_ERR(502, "系统时间异常"),

    /**
     * 证书快要到期
     */
    LICENSE_WILL_EXPIRE(503, "证书即将过期，请提前申请，过期后将无法使用"),

    /**
     * 证书过期
     */
    LICENSE_EXPIRE(504, "证书过期, 请重新申请"),

    /**
     * 证书延期异常
     */
    LICENSE_DELAY_ERR(505, "证书延期异常"),

    /**
     * 非法回应
     */
    LICENCE_ERR_ECHO(506, "非法回应"),

    /**
     * 超过购买的qps阈值
     */
    LICENSE_ERR_RATELIMIT(507, "超过购买的qps阈值"),

    /**
     * no compatible version found for dataset and sdk.
     */
    VERSION_NOT_COMPATIBLE(508, "数据/SDK版本不兼容");

    private final Integer code;
    private final String description;

    LicenceErrorCodeEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public static LicenceErrorCodeEnum getByCode(Integer code) {
        for (LicenceErrorCodeEnum value : LicenceErrorCodeEnum.values()) {
            // value.getCode() is the receiver, so a null argument simply fails to match:
            // getByCode(null) returns UNKNOWN and contains(null) returns FALSE.
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        // Example: 504 matches LICENSE_EXPIRE, but 999 matches nothing and falls through to
        // UNKNOWN.
        return UNKNOWN;
    }

    public static Boolean contains(Integer code) {
        for (LicenceErrorCodeEnum value : LicenceErrorCodeEnum.values()) {
            if (value.getCode().equals(code)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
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
