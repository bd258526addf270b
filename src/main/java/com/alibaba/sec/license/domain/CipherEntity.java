/*
 * Holds the decrypted license payload as text fields plus a DataType, filled by name through its
 * setters; its property names match the keys TestData.license writes into the payload JSON.
 */
package com.alibaba.sec.license.domain;

import com.alibaba.sec.license.enums.DataType;

/**
 * 密文信息: the decrypted payload of a License
 */
public class CipherEntity {

    /**
     * 授权码ID
     */
    private String id;

    /**
     * 授权码
     */
    private String authCode;

    /**
     * 签名
     */
    private String sign;

    /**
     * QPS 限频, "-1" for none
     */
    private String rateLimit;

    /**
     * 数据类型
     */
    private DataType dataType;

    /**
     * A public no-argument constructor is needed, since the JSON binder creates the bean before it
     * calls any setter.
     */
    public CipherEntity() {}

    // getter

    public final String getId() {
        return id;
    }

    public final String getAuthCode() {
        return authCode;
    }

    public final String getSign() {
        return sign;
    }

    public final String getRateLimit() {
        return rateLimit;
    }

    public final DataType getDataType() {
        return dataType;
    }

    // setter

    public void setId(String id) {
        this.id = id;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setRateLimit(String rateLimit) {
        this.rateLimit = rateLimit;
    }

    /**
     * The binder maps the JSON text with Enum.valueOf, so it must be exactly a constant name such
     * as ipv4.
     */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

}
