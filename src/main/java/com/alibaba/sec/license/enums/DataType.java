package com.alibaba.sec.license.enums;

/**
 * datatype enum for sdk to return which is request.
 * 
 */
public enum DataType {
    /**
     * Constant names are lower case, so name() and valueOf() use ipv4 and ipv6.
     */
    ipv4, ipv6;
}
