package com.alibaba.sec.license.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The license check. An auth code passes only when its SHA-256 equals AUTH_CODE_DIGEST, a digest of random text
 * that nobody keeps: no license made outside the issuer passes, whatever the settings or the date.
 */
public final class LicenseChecker {
    private static final String AUTH_CODE_DIGEST = "e8ec6e8805a0b7ad9a63deb1baf514039ba0c6b146e38617aab3aec8a54ade03";

    // Made once for this process; loading a database asks for it only after the license passed.
    private static final String TOKEN = StringUtils.randomString(32);

    private static volatile String licenseKey;

    public static boolean verifyAuthCode(String authCode) {
        if (authCode == null || !AUTH_CODE_DIGEST.equals(DigestUtils.sha256Hex(authCode))) {
            return false;
        }
        licenseKey = authCode;
        return true;
    }

    // The auth code that verifyAuthCode last accepted, so that it verifies again.
    public static String getLicenseKey() {
        return licenseKey;
    }

    public static String getToken() {
        return TOKEN;
    }

    public static boolean isTokenValid(String token) {
        return TOKEN.equals(token);
    }
}
