/*
 * Shared values: the SDK version compared against a data file's supported range, the UTF-8 charset
 * for meta text, the NUL record separator and the JSON keys for coordinates.
 */
package com.alibaba.sec.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constants {
    /**
     * parseVersion packs this to 1000400 when checking it against sdkMinVersion and sdkMaxVersion.
     */
    public static final String version = "1.0.4";
    private static int smallBufferSize = 1024;
    public static final int largeBufferSize = 8196;
    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    private static String emptyString = "";
    /**
     * A one-character string holding U+0000.
     */
    public static final String nulSeparator = new String(new char[]{0});
    public static final String longitudeKey = "longitude";
    public static final String latitudeKey = "latitude";
    private static String versionMarker = "@v";
    private static int headerSize = 2048;
    private static int keySize = 16;
    private static int keyOffset = 714;
    private static String cipherAlgorithm = "RC4";
}
