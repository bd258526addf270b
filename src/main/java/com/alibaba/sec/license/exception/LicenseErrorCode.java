/*
 * Contract for error types that expose a numeric code and a text description.
 */
package com.alibaba.sec.license.exception;

public interface LicenseErrorCode {

    Integer getCode();

    String getDescription();

}
