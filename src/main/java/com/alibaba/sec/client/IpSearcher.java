/*
 * Lookup engine contract: loadContext fills an engine from a decrypted context, after which search
 * maps an address to a result string.
 */
package com.alibaba.sec.client;

import com.alibaba.sec.context.IpGeoContext;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.exception.LicenseException;

public interface IpSearcher {
    String search(String ip) throws LicenseException, FastIPGeoException;
    boolean loadContext(IpGeoContext context) throws Exception;
}
