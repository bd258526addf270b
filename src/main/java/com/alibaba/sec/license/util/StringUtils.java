/*
 * Wraps commons-lang3: the substrings give null for null text, count a negative index back from
 * the end and clamp indexes past the end, and random strings come from its SecureRandom-backed
 * generator.
 */
package com.alibaba.sec.license.util;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Substrings and random strings, handed on to commons-lang3.
 */
public final class StringUtils {

    public static String substring(String text, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(text, start, end);
    }

    public static String substringFrom(String text, int start) {
        return org.apache.commons.lang3.StringUtils.substring(text, start);
    }

    public static String randomString(int count, int start, int end, boolean letters, boolean numbers, char[] chars) {
        return RandomStringUtils.secure().next(count, start, end, letters, numbers, chars);
    }

    // Letters and digits only.
    public static String randomString(int count) {
        // Bounds 0 and 0 with null chars let commons-lang3 pick its own ASCII range, which is then
        // filtered to letters and digits.
        return randomString(count, 0, 0, true, true, null);
    }
}
