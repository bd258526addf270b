/*
 * Renders one stored record as a JSON string and supplies the MD5 used to verify data files. A
 * record holds NUL-separated values in storedProperties order. Only properties in the loaded set
 * are emitted, blanks are optionally skipped, and when both coordinates are loaded
 * decodeCoordinates rewrites them.
 */
package com.alibaba.sec.codec;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.config.Constants;
import com.alibaba.sec.domain.FastGeoConf;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public final class IpDataFormatter {
    /**
     * Always seven fraction digits, so the three characters replaced later are digits of the
     * fraction.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###.0000000");
    private static final String separator = "_";

    public static String computeMd5(byte[] bytes) {
        // Lowercase hex MD5 of the whole array, from Commons Codec.
        return DigestUtils.md5Hex(bytes);
    }

    public static String parseContent(String version, String id, String rawContent, List<String> storedProperties, Set<String> loadProperties) {
        // The limit stops splitting at storedProperties.size() fields, so a NUL inside the last
        // value stays in it, and a record with fewer fields leaves the remaining properties empty.
        String[] splits = rawContent.split(Constants.nulSeparator, storedProperties.size());
        JSONObject jsonObject = new JSONObject();
        // When this system property is "true", blank values are dropped instead of being emitted
        // as empty strings.
        String property = System.getProperty(FastGeoConf.IP_SDK_FILTER_EMPTY_PROPERTY_CONF_KEY);
        for (int i = 0; i < storedProperties.size(); ++i) {
            String value = "";
            if (i < splits.length) {
                value = splits[i].trim().length() > 0 ? splits[i].trim() : "";
            }
            if (!"true".equals(property) || !"".equals(value)) {
                if (!loadProperties.contains(storedProperties.get(i))) {
                    continue;
                }
                jsonObject.put(storedProperties.get(i), value);
            }
        }

        if (loadProperties.contains(Constants.longitudeKey) && loadProperties.contains(Constants.latitudeKey)) {
            decodeCoordinates(version, id, jsonObject);
        }

        return jsonObject.toJSONString();
    }

    // Latitude is stored as "value_order"; the last three digits of both coordinates
    // are replaced by a marker taken from the version and the id at that order.
    private static void decodeCoordinates(String version, String id, JSONObject jsonObject) {
        String latitude = jsonObject.getString(Constants.latitudeKey);
        String longitude = jsonObject.getString(Constants.longitudeKey);
        // Latitude without the separator is left as stored. Example: version "104" gives 0,0,1,0,4
        // and id "a1b2c3" gives a1,b2,c3; latitude "30.2741_2" has order 2, so the postfix is
        // "1c3" and 30.2741000 becomes 30.27411c3.
        if (latitude != null && latitude.contains(separator)) {
            if (!isEmptyText(latitude)) {
                if (!isEmptyText(longitude)) {
                    String[] splits = latitude.split(separator, 2);
                    String realLatitude = decimalFormat.format(Double.valueOf(splits[0]));
                    String realLongitude = decimalFormat.format(Double.valueOf(longitude));
                    List<String> versions = splitByLength(version, 1);
                    versions.addAll(0, Arrays.asList("0", "0"));
                    List<String> marks = splitByLength(id, 2);
                    // order indexes both lists, so it must be below both sizes or get throws
                    // IndexOutOfBoundsException.
                    int order = Integer.parseInt(splits[1]);
                    String postfix = versions.get(order) + marks.get(order);
                    String finalLatitude = realLatitude.substring(0, realLatitude.length() - 3) + postfix;
                    String finalLongitude = realLongitude.substring(0, realLongitude.length() - 3) + postfix;
                    jsonObject.put(Constants.longitudeKey, finalLongitude);
                    jsonObject.put(Constants.latitudeKey, finalLatitude);
                }
            }
        }
    }

    /**
     * Chunks text into pieces of the given length with a shorter final piece, so "abcde" by 2
     * gives ab, cd, e; empty text gives an empty list.
     */
    private static List<String> splitByLength(String text, int length) {
        List<String> splits = new ArrayList<>();
        int charCount = 0;
        StringBuilder current = new StringBuilder();

        for (int i = 0; i < text.length(); ++i) {
            ++charCount;
            current.append(text.charAt(i));
            if (charCount == length) {
                splits.add(current.toString());
                current = new StringBuilder();
                charCount = 0;
            }

            if (i == text.length() - 1 && current.length() > 0) {
                splits.add(current.toString());
            }
        }

        return splits;
    }

    private static boolean isEmptyText(String str) {
        return str == null || str.length() == 0;
    }
}
