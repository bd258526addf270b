package com.alibaba.sec.exception;

/**
 * A numeric code paired with a readable message; FastIPGeoErrorCodeEnum implements it.
 */
public interface FastIPGeoErrorCode {

    Integer getCode();

    String getDescription();

}
