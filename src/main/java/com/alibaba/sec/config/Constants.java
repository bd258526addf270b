package com.alibaba.sec.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constants {
    private static String version = "1.0.4";
    private static int smallBufferSize = 1024;
    private static int largeBufferSize = 8196;
    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    private static String emptyString = "";
    private static String nulSeparator = new String(new char[]{0});
    private static String longitudeKey = "longitude";
    private static String latitudeKey = "latitude";
    private static String versionMarker = "@v";
    private static int headerSize = 2048;
    private static int keySize = 16;
    private static int keyOffset = 714;
    private static String cipherAlgorithm = "RC4";
}
